/*
 * Runs a service that keeps the weather notification in the foreground and refreshes its data.
 * onCreate posts refreshTask at once on the main-thread handler. The task re-shows the
 * notification if it is gone, resets the retry counter, starts a fetch, and reschedules itself
 * every 30 minutes until onDestroy removes it. Each fetch runs on a new thread, posts a JSON body
 * to the weather endpoint and turns the response into the seven-element list WeatherNotification
 * reads. It publishes that list through the static volatile field. Failures raise the shared
 * requestNum and retry after 5 seconds, giving at most two requests per refresh.
 */
package com.ralvifen.icalendar;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that fetches the current weather and keeps the weather notification in the foreground.
 */
public class WeatherNotificationService extends Service {

    /**
     * Media type of the JSON request body.
     */
    public static final MediaType JSON = MediaType.get("application/json");

    /**
     * Latest weather data.
     */
    public static volatile List<Object> list = new ArrayList<>();

    /**
     * HTTP client.
     */
    static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Log tag.
     */
    private static final String TAG = "WeatherNotificationService";

    /**
     * Number of consecutive failed requests.
     */
    static int requestNum = 0;

    /**
     * Built during construction on the main thread, so the handler and every task it runs use the
     * main looper.
     */
    Handler handler = new Handler();

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // If the user or system removed the notification, this posts it again before the
            // slower network refresh finishes.
            checkNotificationStatus(getApplicationContext());
            // Each refresh gets its own retries
            requestNum = 0;
            getCurrentWeatherData();
            // Refresh every 30 minutes
            handler.postDelayed(this, 1800000L);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("NotificationServiceTAG", "onCreate: 服务被创建");

        // A delay of 0 runs the first refresh on the next pass of the main loop rather than inside
        // onCreate.
        handler.postDelayed(refreshTask, 0);
    }

    /**
     * Shows the notification again if it is no longer active.
     */
    private void checkNotificationStatus(Context context) {
        if (!isNotificationActive()) {
            // Uses the same id as WeatherNotification, so startForeground replaces that
            // notification instead of adding a second one.
            startForeground(2323226, WeatherNotification.createNotification(list, context));
        }
    }

    /**
     * Whether the weather notification is currently shown; always true below API 23.
     */
    private boolean isNotificationActive() {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications exists only from API 23 and lists only this app's
            // notifications, so matching the id alone is enough.
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getId() == 2323226) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending callback stops the self-rescheduling chain, which would otherwise
        // keep running after the service is destroyed.
        handler.removeCallbacks(refreshTask);
        Log.i("NotificationServiceTAG", "onCreate: 服务被销毁");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fetches the current weather from the server and updates the notification.
     */
    public void getCurrentWeatherData() {
        Log.d(TAG, "getCurrentWeatherData requestNum=" + requestNum);

        // Shows the cached list at once, or placeholders if it is still empty, so the service is
        // in the foreground before any network result.
        startForeground(2323226, WeatherNotification.createNotification(list, getApplicationContext()));

        // Trace of one refresh with every request failing: requestNum 0 sends a request, failure
        // sets it to 1 and the retry sends again, failure sets 2. The next call skips the request
        // and only reposts the notification.
        if (requestNum <= 1) {
            // Network access must not run on the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<>();
                    map.put("cityName", null);
                    RequestBody body = RequestBody.create(new JSONObject(map).toString(), JSON);
                    // The query string carries the current attempt number, 0 or 1, alongside the
                    // notification source.
                    Request request = new Request.Builder()
                            .url("https:///api.weather.example/baseapi/open/app/v1/icalendar/weather/getNowWeather" + "?source=notification" + "&requestNum=" + requestNum)
                            .post(body)
                            .build();
                    // Try-with-resources closes the response and its body on every path, including
                    // the retry branches.
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            // The local list shadows the static field and is published only after
                            // all seven values parse. A JSONException partway through therefore
                            // leaves the previous data in place.
                            List<Object> list = new ArrayList<>();
                            // Most fields sit directly under "data". The nested "f1" object holds
                            // the sunrise/sunset string and the day and night temperatures.
                            JSONObject json = new JSONObject(new JSONObject(response.body().string()).get("data").toString());
                            JSONObject jsonObject = new JSONObject(json.get("f1").toString());
                            // Sunrise|sunset time
                            list.add(jsonObject.get("sunBeginEnd"));
                            list.add(json.get("weatherCode"));
                            // Current temperature
                            list.add(json.get("temperature") + "°");
                            // Day/night temperature
                            list.add(jsonObject.get("dayAirTemperature") + "°/" + jsonObject.get("nightAirTemperature") + "°");
                            list.add(json.get("weather"));
                            // Air quality
                            list.add(json.get("quality"));
                            list.add(json.get("cityName"));
                            requestNum = 0;
                            // Replacing the whole list through the volatile field lets main-thread
                            // reads see either the old or the new complete list.
                            WeatherNotificationService.list = list;
                        } else {
                            // The counter is shared with the retry call below, which reads it to
                            // decide whether to send another request.
                            requestNum++;
                            Log.d(TAG, "getCurrentWeatherData failed requestNum=" + requestNum);
                            try {
                                // Wait 5 seconds before retrying
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The retry runs on its own thread, so this thread continues to the
                            // repost below without waiting for it.
                            getCurrentWeatherData();
                        }
                        // Runs after a success, or after a failure has started its retry, and
                        // reposts from the static list, which holds the latest successful data.
                        startForeground(2323226, WeatherNotification.createNotification(WeatherNotificationService.list, getApplicationContext()));
                    } catch (IOException | JSONException e) {
                        // I/O errors and malformed JSON take the same retry path as a non-success
                        // HTTP status.
                        requestNum++;
                        try {
                            // Wait 5 seconds before retrying
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        getCurrentWeatherData();
                        startForeground(2323226, WeatherNotification.createNotification(WeatherNotificationService.list, getApplicationContext()));
                    }
                }
            }).start();
        }
    }
}
