/*
 * Builds the ongoing lunar-calendar notification from a four-item data list, posts it, and returns
 * a Notification for startForeground. The builder, view and manager live in static fields, so
 * closeNotification can cancel later with the manager from the last build. Three text lines take
 * their colour from MainActivity.color, indexed by the font_index value read from the Flutter
 * shared preferences file.
 */
package com.ralvifen.icalendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;

import java.util.List;

public class LunarNotification {
    static NotificationCompat.Builder builder;
    static RemoteViews remoteViews;

    static NotificationManager notificationManager;

    /**
     * data needs at least four entries, in the order getCurrentLunarData produces: lunar date,
     * ganzhi line, yi, ji.
     */
    public static Notification createNotification(List<Object> data, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
        );
        int fontIndex = 0;
        try {
            // Flutter's shared_preferences stores ints as longs under a flutter. prefix. If the
            // key holds another type, getLong throws and fontIndex stays 0.
            fontIndex = (int) prefs.getLong("flutter.font_index", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions inside this block are only printed and do not stop the method.
        try {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.lunar_layout);
            // Posts on the lunar_channel channel id; on API 26 and later that channel has to exist
            // for the notification to appear.
            builder = new NotificationCompat.Builder(context, "lunar_channel");
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent intent = HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class, Uri.parse("lunar"));

            remoteViews.setTextViewText(R.id.tv_lunar1, data.get(0).toString());
            remoteViews.setTextViewText(R.id.tv_lunar2, data.get(1).toString());
            remoteViews.setTextColor(R.id.tv_lunar2, MainActivity.color.get(fontIndex));
            remoteViews.setTextViewText(R.id.tv_yi, data.get(2).toString());
            remoteViews.setTextColor(R.id.tv_yi, MainActivity.color.get(fontIndex));
            remoteViews.setTextViewText(R.id.tv_ji, data.get(3).toString());
            remoteViews.setTextColor(R.id.tv_ji, MainActivity.color.get(fontIndex));

            // Marked ongoing and not auto-cancelled, so tapping it opens the app and leaves the
            // notification in place.
            builder.setCustomContentView(remoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the fixed id 2323225, the same id the service passes to startForeground and that
        // closeNotification cancels, so each call replaces the previous notification.
        notificationManager.notify(2323225, builder.build());
        // build runs a second time, so the caller gets a separate Notification object with the
        // same content.
        return builder.build();
    }

    public static void closeNotification(){
        // Does nothing until createNotification has set the manager at least once.
        if(notificationManager != null){
            notificationManager.cancel(2323225);
        }
    }
}
