/*
 * Foreground service that keeps the lunar notification showing and up to date. onCreate posts it
 * immediately and schedules refreshTask on a Handler. Each run re-posts the notification if it is
 * no longer active, rebuilds it when the formatted date differs from lastDate, and then schedules
 * itself again one minute later. onDestroy removes the pending task, which ends the loop.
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
import android.text.TextUtils;
import android.util.Log;

import com.nlf.calendar.Lunar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LunarNotificationService extends Service {
    /**
     * Time the notification content was last built for; it starts at service construction.
     */
    Date lastDate = new Date();
    Handler handler = new Handler();
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            checkNotificationStatus(getApplicationContext());
            SimpleDateFormat sdfDate = MainActivity.sdfDate;
            // Compares the strings from MainActivity.sdfDate rather than the raw Dates, so the
            // rebuild happens only when the formatted values differ.
            if (!sdfDate.format(lastDate).equals(sdfDate.format(new Date()))) {
                lastDate = new Date();
                startForeground(2323225, LunarNotification.createNotification(getCurrentLunarData(), getApplicationContext()));
            }
            // Reposting the runnable keeps the loop going; 60000 ms is one minute.
            handler.postDelayed(this, 60000L);
        }
    };

    private void checkNotificationStatus(Context context) {
        if (!isNotificationActive()) {
            startForeground(2323225, LunarNotification.createNotification(getCurrentLunarData(), this));
        }
    }

    /**
     * Returns the four entries createNotification reads by index: lunar month and day; the year,
     * zodiac, month and day ganzhi line; and the yi and ji lists joined with spaces.
     */
    public static List<Object> getCurrentLunarData() {
        List<Object> list = new ArrayList<Object>();
        Lunar lunar = Lunar.fromDate(new Date());
        list.add(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());
        list.add(lunar.getYearInGanZhi() + "年 " + lunar.getYearShengXiao() + "  " + lunar.getMonthInGanZhi() + "月  " + lunar.getDayInGanZhi() + "日");
        list.add(TextUtils.join(" ", lunar.getDayYi()));
        list.add(TextUtils.join(" ", lunar.getDayJi()));
        return list;
    }

    private boolean isNotificationActive() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications exists only from API 23. Below that the method reports active, so
        // checkNotificationStatus never re-posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                if (statusBarNotification.getId() == 2323225) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("NotificationServiceTAG", "onCreate: 服务被创建");
        startForeground(2323225, LunarNotification.createNotification(getCurrentLunarData(), this));
        handler.postDelayed(refreshTask, 60000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending refreshTask stops the one-minute loop along with the service.
        handler.removeCallbacks(refreshTask);
        Log.i("NotificationServiceTAG", "onCreate: 服务被销毁");
    }
}
