/*
 * Builds and posts a persistent, ongoing notification under a fixed id on a high-importance
 * channel, and lets other code cancel it. All state is static. notificationManager is cached on
 * the first createNotification call, and isClose records whether closeNotification cancelled the
 * notification; ResidentNotificationService reads isClose before posting again. createNotification
 * both posts the notification itself and returns it for startForeground.
 */
package me.carda.awesome_notifications.core.window;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import me.carda.awesome_notifications.R;
import me.carda.awesome_notifications.core.utils.AlarmUtil;
import me.carda.awesome_notifications.core.utils.CommonUtil;

public class ResidentNotification {
    /**
     * Shared with ResidentNotificationService, so startForeground and notify address the same
     * notification.
     */
    static final int NOTIFICATION_ID = 2323225;

    private static final String CHANNEL_ID = "resident_notif";

    private static final String CHANNEL_NAME = "常驻通知";

    private static CommonUtil commonUtil = new CommonUtil();

    public static boolean isClose = false;

    /**
     * Does nothing before the first createNotification call, because the manager is cached there;
     * in that case isClose stays false.
     */
    public static void closeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            isClose = true;
        }
    }


    static NotificationManager notificationManager;

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public static Notification createNotification(Context context) {
        // Runs on every build; re-creating an existing channel id keeps the importance already set
        // on it.
        createNotificationChannel(context);
        Date targetTime = null;
        List<Alarm> showAlarmList = commonUtil.getShowAlarmList(context);
        for (Alarm alarm : showAlarmList) {
            AlarmUtil alarmUtil = commonUtil.gson.fromJson(alarm.getConfiguration(), AlarmUtil.class);
            if (alarmUtil.getScheduledNotificationDateTime().after(new Date()) && (targetTime == null || alarmUtil.getScheduledNotificationDateTime().before(targetTime))) {
                targetTime = alarmUtil.getScheduledNotificationDateTime();
            }
        }
        // Reset before posting, so a later destroy of the service posts the notification again
        // until closeNotification is called.
        isClose = false;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        Intent notificationIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE is required for
        // PendingIntents when targeting Android 12 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        builder.setOngoing(true)  //此处为true，系统会认为该通知一直在执行一直不会销毁
                .setAutoCancel(false)  //设置为false表示点击后不会自动清除
                .setSmallIcon(R.drawable.res_app_icon)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentTitle("语音闹钟")
                .setContentText("服务运行保障您的闹钟稳定运行")
                .setTicker("ticker")
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);  //设置高优先级
        Notification notification = builder.build();


        // The manager is cached on first use, and closeNotification depends on this cached
        // instance.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription("常驻通知");
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Maps 0 and 1 to their own labels; every other value, including negatives, gets the third
     * label.
     */
    public static String getTypeName(int alarmType) {
        if (alarmType == 0) {
            return "报时";
        } else if (alarmType == 1) {
            return "闹钟";
        } else {
            return "提醒";
        }
    }

}
