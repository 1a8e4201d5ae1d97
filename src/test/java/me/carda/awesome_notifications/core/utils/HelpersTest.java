/*
 * Covers several helpers: StartApplicationUtils for the launch intent, tapped notifications and
 * the service-running check; DateUtils.formatDate with token lists; the countdown text from
 * CommonUtil.updateTime; and the lock-screen permission checks. Robolectric shadows of
 * ActivityManager, AppOpsManager and the started-activity queue are set up per case, and the
 * helper's return value or started component is checked.
 */
package me.carda.awesome_notifications.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.ralvifen.icalendar.MainActivity;
import com.ralvifen.icalendar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.carda.awesome_notifications.core.models.NotificationModel;
import me.carda.awesome_notifications.core.window.Alarm;
import me.carda.awesome_notifications.core.window.ResidentNotificationService;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private static NotificationModel tapped(String key) {
        // Builds a model shaped like the plugin's map: content with id 1 and a payload holding one
        // key whose value is a JSON string.
        return new NotificationModel().fromMap(Map.of("content", Map.of("id", 1, "payload", Map.of(key, "{\"id\":3}"))));
    }

    @Test
    public void launchIntentPayloadAndBringingTheAppToTheFront() {
        // The app's own package resolves to MainActivity, and an uninstalled package gives null
        // instead of an error.
        Intent launch = StartApplicationUtils.getAppOpenIntentByPackageName(context, context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNull(StartApplicationUtils.getAppOpenIntentByPackageName(context, "com.example.other"));

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // With no app task, each payload key is copied into the Flutter preferences under
        // "flutter." plus the key, and MainActivity is started.
        for (String key : List.of("payloadAlarm", "payloadEvent", "payloadTimer", "payloadAdvanceTimerRecord")) {
            StartApplicationUtils.launchAPK(context, tapped(key));
            assertEquals("{\"id\":3}", prefs.getString("flutter." + key, null));
            assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        }

        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(activityManager).setAppTasks(List.of(task));
        // The preferences are cleared first, so a value left from the loop cannot satisfy the null
        // check below.
        prefs.edit().clear().commit();
        // Once an app task exists, launchAPK moves it to the front. It starts no activity and
        // saves no payload.
        StartApplicationUtils.launchAPK(context, tapped("payloadAlarm"));
        assertTrue(shadowOf(task).hasMovedToFront());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(prefs.getString("flutter.payloadAlarm", null));
    }

    @Test
    public void serviceRunningCheck() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ResidentNotificationService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(List.of(running));
        assertTrue(StartApplicationUtils.isServiceRunning(context, ResidentNotificationService.class));
        // Only the listed running services count, so a class that is not among them reports false.
        assertFalse(StartApplicationUtils.isServiceRunning(context, DBHelper.class));
    }

    @Test
    public void dateFormattingByParts() {
        Calendar calendar = Calendar.getInstance();
        // 2026-03-05 07:08:09; leftover milliseconds do not matter because no token prints them.
        calendar.set(2026, Calendar.MARCH, 5, 7, 8, 9);
        Date date = calendar.getTime();
        // "HH" and "nn" are two-digit hour and minute. "m" and "d" are unpadded month and day, and
        // "MM" is the month name in the given locale. A token starting with a backslash is printed
        // without it, and plain text such as ":" or "日" passes through unchanged.
        assertEquals("07:08", DateUtils.formatDate(date, Arrays.asList("HH", ":", "nn"), Locale.CHINA));
        assertEquals("3月5日", DateUtils.formatDate(date, Arrays.asList("m", "\\月", "d", "日"), Locale.CHINA));
        assertEquals("3月5日 at 07:08", DateUtils.formatDate(date, Arrays.asList("m", "\\月", "d", "日", "\\ at ", "HH", ":", "nn"), Locale.CHINA));
        assertEquals("March", DateUtils.formatDate(date, Arrays.asList("MM"), Locale.ENGLISH));
    }

    private static String countdown(long millisFromNow) {
        CommonUtil commonUtil = new CommonUtil();
        Alarm alarm = new Alarm();
        // The configuration is the Gson JSON of an AlarmUtil scheduled millisFromNow ahead, which
        // is what updateTime reads; its first argument is null here.
        alarm.setConfiguration(commonUtil.gson.toJson(new AlarmUtil(1, "1", 0, "", 1, "", "0", false,
                new Date(System.currentTimeMillis() + millisFromNow))));
        return commonUtil.updateTime(null, alarm);
    }

    @Test
    public void ringCountdownText() {
        long minute = 60_000L, hour = 60 * minute, day = 24 * hour;
        // Each case adds 30 s so the remaining time stays above the whole minutes while the call
        // runs. Zero parts are left out: 2 days + 30 s gives "2天后响铃".
        assertEquals("1天2小时3分钟后响铃", countdown(day + 2 * hour + 3 * minute + 30_000));
        assertEquals("2天后响铃", countdown(2 * day + 30_000));
        assertEquals("3小时后响铃", countdown(3 * hour + 30_000));
        assertEquals("5分钟后响铃", countdown(5 * minute + 30_000));
        assertEquals("不到1分钟响铃", countdown(30_000));
        // A time already past gives the no-alarm text, not a negative count.
        assertEquals("无闹钟响铃", countdown(-minute));
    }

    @Test
    public void lockScreenChecksFollowTheAppOpsAndAnswerWithoutTheVivoProvider() {
        // With the default AppOps state all three checks allow the lock view. The status query
        // answers 1 even though no provider for it is installed.
        assertTrue(CommonUtil.canShowLockView(context));
        assertTrue(CommonUtil.meizuCanShowLockView(context));
        assertEquals(1, CommonUtil.getVivoLockStatus(context));

        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Setting only op 10020 to ignored makes canShowLockView false, so that check reads this
        // op.
        shadowOf(appOps).setMode(10020, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(CommonUtil.canShowLockView(context));
    }
}
