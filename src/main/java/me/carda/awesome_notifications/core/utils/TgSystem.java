/*
 * Static helpers over Context and ActivityManager: starting a service with plain startService, and
 * checking or raising this app's own tasks from getAppTasks.
 */
package me.carda.awesome_notifications.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class TgSystem {
    /**
     * 启动服务
     */
    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * app 是否有任务在运行
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only tasks owned by this app, so true means at least one such task
        // exists, not that it is in the foreground.
        return !activityManager.getAppTasks().isEmpty();
    }

    /**
     * 把 app 的任务移到前台
     */
    public static void setTopApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        if (!appTasks.isEmpty()) {
            // Only the first listed task is raised; if there are several, the others stay where
            // they are.
            appTasks.get(0).moveToFront();
        }
    }
}
