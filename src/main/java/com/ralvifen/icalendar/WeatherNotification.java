/*
 * Builds one ongoing notification, id 2323226, from a seven-element weather list, renders it into
 * a custom RemoteViews layout and posts it through the system NotificationManager. Every
 * createNotification call replaces the static remoteViews, builder and manager fields, and
 * closeNotification uses the stored manager to cancel the same id. It does nothing while that
 * manager is still null. Icons, text colours and quality labels come from lookup tables on
 * MainActivity, keyed by list elements and by a font index read from the Flutter shared
 * preferences. The built Notification is also returned, so a service can hand it to
 * startForeground.
 */
package com.ralvifen.icalendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and manages the ongoing weather notification.
 */
public class WeatherNotification {

    // Custom layout shown in the notification
    static RemoteViews remoteViews;

    // Builder for the notification
    static NotificationCompat.Builder notificationBuilder;

    // System notification manager
    static NotificationManager notificationManager;

    // Background drawable for each air quality level
    static final Map<String, Integer> weatherQualityBackgrounds = new HashMap<String, Integer>() {{
        // Keys must match the quality values found at list position 5. A value that is not a key
        // yields null, which throws when unboxed for setInt and is caught by the outer try. The
        // first two levels share excellent_shape and the other four share today_shape.
        put("优质", R.drawable.excellent_shape);
        put("良好", R.drawable.excellent_shape);
        put("轻度污染", R.drawable.today_shape);
        put("中度污染", R.drawable.today_shape);
        put("重度污染", R.drawable.today_shape);
        put("严重污染", R.drawable.today_shape);
    }};

    /**
     * Cancels the weather notification.
     */
    public static void closeNotification() {
        if (null != notificationManager) {
            // The id must equal the one used in notify below and in the service's startForeground
            // calls, or this would cancel some other notification.
            notificationManager.cancel(2323226);
        }
    }

    /**
     * Creates the weather notification and posts it.
     *
     * @param listData weather data list
     * @param context context
     */
    public static Notification createNotification(List<Object> listData, Context context) {
        // Font color index chosen in the Flutter settings
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Starting at 0 means a missing or unreadable preference selects the first entry of
        // MainActivity.color.
        int index = 0;
        try {
            Log.i("WeatherNotification", "getLong: " + prefs.getLong("flutter.font_index", 0));
            // The Flutter shared_preferences plugin stores ints as longs under a "flutter." key
            // prefix, so the value is read with getLong and narrowed. If the value was stored with
            // another type, getLong throws, the exception is caught, and index stays 0.
            index = (int) prefs.getLong("flutter.font_index", 0);
            Log.i("WeatherNotification", "index: " + index);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("WeatherNotification", "Exception: " + e);
        }

        try {
            // A fresh RemoteViews is built on each call, so setter actions recorded by an earlier
            // call are not replayed on top of the new values.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_layout);

            // On API 26 and later the notification is only shown if a channel with this id has
            // been registered.
            notificationBuilder = new NotificationCompat.Builder(context, "weather_channel");

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Positions 0 to 6 are read: sunrise|sunset, weather code, current temperature,
            // day/night range, weather text, quality and city. Any list shorter than seven falls
            // through to the placeholders.
            if (listData != null && !listData.isEmpty() && listData.size() >= 7) {
                // Day or night icon depending on sunrise|sunset times
                if (MainActivity.nightOrDay(MainActivity.timeToSecond(listData.get(0).toString().split("\\|")[0]),
                        MainActivity.timeToSecond(listData.get(0).toString().split("\\|")[1]))) {
                    // This branch runs when nightOrDay returns true for the two times split from
                    // element 0 at "|". Element 1 is the icon map key, and an unknown code gives
                    // null, which throws on unboxing and is caught below.
                    remoteViews.setImageViewResource(R.id.iv_weather_icon,
                            MainActivity.dayWeatherIcon.get(listData.get(1).toString()));
                } else {
                    remoteViews.setImageViewResource(R.id.iv_weather_icon, MainActivity.nightWeatherIcon.get(listData.get(1).toString()));
                }
                
                remoteViews.setTextViewText(R.id.tv_now_temp, listData.get(2).toString());
                // All four text views get the same colour: with font_index 2, each uses
                // MainActivity.color.get(2).
                remoteViews.setTextColor(R.id.tv_now_temp, MainActivity.color.get(index));
                remoteViews.setTextViewText(R.id.tv_today_temp, listData.get(3).toString());
                remoteViews.setTextColor(R.id.tv_today_temp, MainActivity.color.get(index));
                remoteViews.setTextViewText(R.id.tv_weather, listData.get(4).toString());
                remoteViews.setTextColor(R.id.tv_weather, MainActivity.color.get(index));
                // MainActivity.quality is keyed by the raw element-5 object, while the background
                // map on the next line is keyed by its string form.
                remoteViews.setTextViewText(R.id.tv_weather_quality, MainActivity.quality.get(listData.get(5)));
                remoteViews.setInt(R.id.tv_weather_quality, "setBackgroundResource", weatherQualityBackgrounds.get(listData.get(5).toString()));
                remoteViews.setTextViewText(R.id.tv_city, listData.get(6).toString());
                remoteViews.setTextColor(R.id.tv_city, MainActivity.color.get(index));
            } else {
                // No data yet: show placeholders
                remoteViews.setImageViewResource(R.id.iv_weather_icon, R.drawable.day00);
                remoteViews.setTextViewText(R.id.tv_now_temp, "00°");
                remoteViews.setTextColor(R.id.tv_now_temp, MainActivity.color.get(index));
                remoteViews.setTextViewText(R.id.tv_today_temp, "00°/00°");
                remoteViews.setTextColor(R.id.tv_today_temp, MainActivity.color.get(index));
                remoteViews.setTextViewText(R.id.tv_weather, "未知");
                remoteViews.setTextColor(R.id.tv_weather, MainActivity.color.get(index));
                remoteViews.setTextViewText(R.id.tv_weather_quality, "未知");
                // The placeholder badge reuses the background of the second quality key, so it
                // keeps a shape even with no data.
                remoteViews.setInt(R.id.tv_weather_quality, "setBackgroundResource", weatherQualityBackgrounds.get("良好"));
                remoteViews.setTextViewText(R.id.tv_city, "未知位置");
                remoteViews.setTextColor(R.id.tv_city, MainActivity.color.get(index));
            }
            // Opens the app when the notification is tapped
            PendingIntent backgroundIntent = HomeWidgetLaunchIntent.INSTANCE.getActivity(
                    context,
                    MainActivity.class,
                    Uri.parse("weather"));

            // Ongoing with auto-cancel off, so the user cannot swipe it away and tapping it opens
            // the app without dismissing it.
            notificationBuilder
                    .setCustomContentView(remoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(backgroundIntent);

            // Posting here as well as returning the notification means callers outside the service
            // also refresh the shade.
            notificationManager.notify(2323226, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is a second build of the same builder state. It is separate from the Notification
        // posted above but has the same content.
        return notificationBuilder.build();
    }
}
