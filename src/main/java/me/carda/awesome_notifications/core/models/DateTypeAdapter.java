/*
 * Lets Gson store java.util.Date values as strings, with AlarmUtil doing both formatting and
 * parsing so each direction uses the same format; JSON null and Java null map to each other.
 */
package me.carda.awesome_notifications.core.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import me.carda.awesome_notifications.core.utils.AlarmUtil;

/**
 * Gson 的 Date 读写，使用 AlarmUtil 的 ISO 8601 格式
 */
public class DateTypeAdapter extends TypeAdapter<Date> {
    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(AlarmUtil.iso8601String(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A JSON null must be consumed with nextNull, because nextString on it throws
        // IllegalStateException.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return AlarmUtil.parseIso8601String(in.nextString());
    }
}
