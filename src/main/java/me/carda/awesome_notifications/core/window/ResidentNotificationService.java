/*
 * Keeps the resident notification alive as a foreground service: each start promotes the service
 * to foreground with a freshly built notification.
 */
package me.carda.awesome_notifications.core.window;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ResidentNotificationService extends Service {


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts the notification again unless closeNotification has set isClose.
        if (!ResidentNotification.isClose) {
            startForeground(ResidentNotification.NOTIFICATION_ID, ResidentNotification.createNotification(this));
        }
        Log.i("NotificationServiceTAG","onDestroy: 服务被销毁");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NotificationServiceTAG","onCreate: 服务被创建");
        startForeground(ResidentNotification.NOTIFICATION_ID, ResidentNotification.createNotification(this));
        // Returns the default Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




}
