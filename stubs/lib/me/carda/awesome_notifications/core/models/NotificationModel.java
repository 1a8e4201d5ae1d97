// Stand-in for awesome_notifications core's NotificationModel, which no registry here serves: the content id and
// payload, the schedule, and the JSON the model came from (what the ringing screen receives as "detail").
package me.carda.awesome_notifications.core.models;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NotificationModel {
    public NotificationContentModel content;
    public Map<String, Object> schedule;
    private String json;

    @SuppressWarnings("unchecked")
    public NotificationModel fromMap(Map<String, Object> map) {
        Map<String, Object> contentMap = (Map<String, Object>) map.get("content");
        content = new NotificationContentModel();
        content.id = ((Number) contentMap.get("id")).intValue();
        Map<String, Object> payload = (Map<String, Object>) contentMap.get("payload");
        if (payload != null) {
            for (Map.Entry<String, Object> entry : payload.entrySet()) {
                content.payload.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        schedule = (Map<String, Object>) map.get("schedule");
        json = new JSONObject(map).toString();
        return this;
    }

    @SuppressWarnings("unchecked")
    public NotificationModel fromJson(String json) {
        fromMap(new Gson().fromJson(json, Map.class));
        this.json = json;
        return this;
    }

    public String toJson() {
        return json;
    }

    public static class NotificationContentModel {
        public Integer id;
        public Map<String, String> payload = new HashMap<>();
    }
}
