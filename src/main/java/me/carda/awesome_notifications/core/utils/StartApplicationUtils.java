/*
 * Helpers for bringing the app up from a received notification. launchAPK asks TgSystem whether
 * the app is running and, if so, calls TgSystem.setTopApp. Otherwise it saves one payload value
 * into FlutterSharedPreferences and starts the launcher activity found by
 * getAppOpenIntentByPackageName for the app's own package. isServiceRunning is a separate check of
 * running services by class name.
 */
package me.carda.awesome_notifications.core.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import me.carda.awesome_notifications.core.models.NotificationModel;

public class StartApplicationUtils {
    //根据包名启动app
    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        String mainAct = null;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // NEW_TASK lets the returned intent be started from a non-activity context such as the one
        // launchAPK receives.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Lists the launcher activities PackageManager returns and keeps the first one belonging
        // to the given package.
        @SuppressLint("QueryPermissionsNeeded") List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(packageName)) {
                mainAct = info.activityInfo.name;
                break;
            }
        }
        // Null when the package has no launcher entry, which launchAPK treats as nothing to start.
        if (TextUtils.isEmpty(mainAct)) {
            return null;
        }
        intent.setComponent(new ComponentName(packageName, mainAct));
        return intent;
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isServiceRunning(Context context, Class<?> clz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matches on the fully qualified class name of the service.
                if (clz.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void launchAPK(Context context, NotificationModel receivedModel) {

        if (TgSystem.isAppRunning(context)) {
            TgSystem.setTopApp(context);
        } else {
            //拉起app
            SharedPreferences sharePreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePreferences.edit();
            Intent launchIntent = StartApplicationUtils.getAppOpenIntentByPackageName(context, context.getPackageName());
            // Only the first key found is stored, checked in the order alarm, event, timer,
            // advance timer record. The flutter. prefix follows the key naming the Flutter
            // shared_preferences plugin uses in this file.
            if (receivedModel.content.payload.containsKey("payloadAlarm")) {
                editor.putString("flutter.payloadAlarm", receivedModel.content.payload.get("payloadAlarm")).apply();
            } else if (receivedModel.content.payload.containsKey("payloadEvent")) {
                editor.putString("flutter.payloadEvent", receivedModel.content.payload.get("payloadEvent")).apply();
            } else if (receivedModel.content.payload.containsKey("payloadTimer")) {
                editor.putString("flutter.payloadTimer", receivedModel.content.payload.get("payloadTimer")).apply();
            } else if (receivedModel.content.payload.containsKey("payloadAdvanceTimerRecord")) {
                editor.putString("flutter.payloadAdvanceTimerRecord", receivedModel.content.payload.get("payloadAdvanceTimerRecord")).apply();
            }
            // The payload is saved even when no launch intent was found.
            if (launchIntent != null) {
                context.startActivity(launchIntent);//如果存在就启动
            }
        }

    }
}
