/*
 * Runs an alarm from scheduling through ringing under Robolectric. alarm() inserts a row and
 * schedules it with AlarmUtil.setAlarmItem. ring() fires the earliest system alarm and returns the
 * Intent it led to: a service start when overlays are allowed, an activity start otherwise. Each
 * case builds AlarmWindowActivity or AlarmWindowService from that Intent and checks the screen,
 * speech, ringtone, vibration, the row and the rescheduling. The last case covers the ongoing
 * resident notification. setUp builds MainActivity first so its Flutter engine's DartExecutor can
 * be read for calls.
 */
package me.carda.awesome_notifications.core.window;

import static com.ralvifen.icalendar.TestSupport.await;
import static com.ralvifen.icalendar.TestSupport.config;
import static com.ralvifen.icalendar.TestSupport.insertAlarm;
import static com.ralvifen.icalendar.TestSupport.row;
import static com.ralvifen.icalendar.TestSupport.spoken;
import static com.ralvifen.icalendar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.ralvifen.icalendar.MainActivity;
import com.ralvifen.icalendar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import io.flutter.embedding.engine.dart.DartExecutor;
import me.carda.awesome_notifications.R;
import me.carda.awesome_notifications.core.utils.AlarmUtil;

@RunWith(RobolectricTestRunner.class)
public class AlarmWindowTest {
    /**
     * 7:30 as milliseconds after midnight: (7 * 60 + 30) * 60 * 1000 = 27,000,000.
     */
    private static final String HALF_PAST_SEVEN = String.valueOf((7 * 60 + 30) * 60 * 1000);

    private Application context;
    private AlarmManager alarmManager;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        alarmManager = context.getSystemService(AlarmManager.class);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    private static String audio(String uri) {
        return "{\"uri\":\"" + uri + "\"}";
    }

    private long alarm(String time, String period, int interval, String audio, boolean vibrate) {
        // Every alarm here has the label "起床" and broadcast digit "0", so only the time sentence
        // is spoken. The configuration date is now.
        long id = insertAlarm(context, time, 0, new AlarmUtil(0, period, interval, "起床", 0, audio, "0", vibrate, new Date()));
        AlarmUtil.setAlarmItem(context, row(context, id));
        return id;
    }

    /** 像系统一样触发最近的闹钟，返回它打开的 Intent */
    private Intent ring() {
        // fireAlarm sends the earliest alarm's pending intent, as the system would at trigger
        // time.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Where to look for the result depends on the overlay permission, since the routing
        // differs.
        Intent intent = Settings.canDrawOverlays(context) ? shadowOf(context).getNextStartedService() : shadowOf(context).getNextStartedActivity();
        // The "detail" extra carries the notification payload, which must refer to payloadAlarm.
        assertTrue(intent.getStringExtra("detail").contains("payloadAlarm"));
        return intent;
    }

    private static ShadowMediaPlayer ringtoneOf(AlarmWindowActivity activity) {
        return shadowOf(activity.commonUtil.mediaPlayer);
    }

    @Test
    public void ringingScreenShowsSpeaksRingsVibratesReschedulesTheOthersAndClosesWhenTheRingtoneEnds() throws Exception {
        File ringtone = new File(context.getFilesDir(), "ring.mp3");
        ringtone.createNewFile();
        // A 3000 ms ringtone, so the screen is expected to close within the 4 s idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(ringtone.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A second daily row with alarm id 99 at the same time, inserted but not scheduled;
        // ringing is expected to reschedule it, which shows up as a new id.
        long other = insertAlarm(context, HALF_PAST_SEVEN, 99, new AlarmUtil(0, "1", 0, "上班", 99, "", "0", false, new Date()));
        // The ringing alarm: daily, 5-minute snooze, the ringtone file and vibration on.
        long id = alarm(HALF_PAST_SEVEN, "1", 5, audio(ringtone.getPath()), true);
        // Kept so the id can be checked as unchanged while ringing and changed afterwards.
        int ringingId = row(context, id).getAlarmId();

        AlarmWindowActivity activity = Robolectric.buildActivity(AlarmWindowActivity.class, ring()).setup().get();
        View screen = activity.findViewById(R.id.fl_bg);
        Date now = new Date();
        Solar solar = Solar.fromDate(now);
        Lunar lunar = solar.getLunar();
        assertEquals(new SimpleDateFormat("HH:mm").format(now), text(screen, R.id.tv_time));
        // The screen shows the current moment, not the alarm's time: "MM月dd日 周" plus the weekday,
        // two spaces, then the lunar month, "月" and the lunar day.
        assertEquals(new SimpleDateFormat("MM月dd日").format(now) + " 周" + solar.getWeekInChinese() + "  "
                + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(screen, R.id.tv_date_week_lunar));
        assertEquals("起床", text(screen, R.id.tv_remark));
        // The hint text comes from the 5-minute snooze interval.
        assertEquals("5分钟后提醒", text(screen, R.id.tv_hint));
        // No theme_index is saved here, so the bg_shape background and this time color apply;
        // theme 1 switches both in the overlay case.
        assertEquals(R.drawable.bg_shape, shadowOf(screen.getBackground()).getCreatedFromResId());
        assertEquals(0xFF8F6E43, ((TextView) screen.findViewById(R.id.tv_time)).getCurrentTextColor());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());

        assertEquals("现在时间 早上7点半。", spoken());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtoneOf(activity).getState());
        assertEquals(DataSource.toDataSource(context, Uri.parse(ringtone.getPath())), ringtoneOf(activity).getDataSource());
        // Other rows are rescheduled off the main thread, so this polls for up to 5 s. The ringing
        // row keeps its id until the screen closes.
        await(() -> row(context, other).getAlarmId() != 99, 5000);
        assertEquals(ringingId, row(context, id).getAlarmId());

        // After 4 s the 3 s ringtone has ended. The screen finishes, vibration stops and the TTS
        // engine is shut down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(1, row(context, id).getIsShow());
        // A daily row stays shown and gets a new alarm id for its next ring; Dart is sent
        // updateAlarm.
        assertNotEquals(ringingId, row(context, id).getAlarmId());
        assertEquals("updateAlarm", dart.receivedCalls("awesome_notifications").get(0).method);
    }

    @Test
    public void snoozeRingsAgainIntervalMinutesLaterAndCloseThenHidesAOnceAlarm() {
        // Sets a system alarm tone with a 60 s length. The alarm's own file below does not exist,
        // so the player is expected to fall back to this tone.
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/7");
        Uri systemTone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, systemTone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Calendar inAnHour = Calendar.getInstance();
        // Milliseconds after midnight of the current hour and minute plus one hour, so this once
        // alarm is still in the future.
        long time = (inAnHour.get(Calendar.HOUR_OF_DAY) * 3600L + inAnHour.get(Calendar.MINUTE) * 60L + 3600) * 1000;
        long id = alarm(String.valueOf(time), "0", 5, audio(new File(context.getFilesDir(), "missing.mp3").getPath()), false);

        AlarmWindowActivity activity = Robolectric.buildActivity(AlarmWindowActivity.class, ring()).setup().get();
        spoken();
        assertEquals(DataSource.toDataSource(context, systemTone), ringtoneOf(activity).getDataSource());
        long snoozedAt = System.currentTimeMillis();
        // Tapping the hint snoozes. The screen finishes, and exactly one system alarm remains, set
        // about 5 minutes after the tap within a 2 s margin.
        activity.findViewById(R.id.tv_hint).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        long trigger = shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(Math.abs(trigger - (snoozedAt + 5 * 60 * 1000)) < 2000);
        assertEquals(1, row(context, id).getIsShow());
        // The snooze alarm's request code equals the alarm id in the row's configuration, which
        // links it to the row.
        assertEquals(config(row(context, id)).getAlarmId(), shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getRequestCode());

        // ring() now fires the snooze alarm itself.
        activity = Robolectric.buildActivity(AlarmWindowActivity.class, ring()).setup().get();
        spoken();
        // Closing a once alarm cancels everything: no system alarm is left, the row is hidden and
        // its alarm id is 0.
        activity.findViewById(R.id.tv_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(0, row(context, id).getIsShow());
        assertEquals(0, row(context, id).getAlarmId());
        assertEquals("updateAlarm", dart.receivedCalls("awesome_notifications").get(0).method);
    }

    @Test
    public void overlayRingsOverOtherAppsInTheDarkThemeWithoutSnoozeAndCloses() {
        // With overlays allowed, ring() returns the service start. Theme index 1 selects the dark
        // background and white text.
        ShadowSettings.setCanDrawOverlays(true);
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putLong("flutter.theme_index", 1).commit();
        // Interval 0 hides the snooze hint and stretches the close button to the full width.
        long id = alarm(HALF_PAST_SEVEN, "1", 0, "", false);

        AlarmWindowService service = Robolectric.buildService(AlarmWindowService.class, ring()).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // The WindowManager shadow lists MainActivity's window first and the overlay at index 1.
        assertEquals("the app's window, the overlay over it", 2, windows.getViews().size());
        View overlay = windows.getViews().get(1);
        assertEquals("起床", text(overlay, R.id.tv_remark));
        assertEquals(R.drawable.dark_bg_shape, shadowOf(overlay.findViewById(R.id.fl_bg).getBackground()).getCreatedFromResId());
        assertEquals(0xFFFFFFFF, ((TextView) overlay.findViewById(R.id.tv_date_week_lunar)).getCurrentTextColor());
        assertEquals(View.GONE, overlay.findViewById(R.id.tv_hint).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.findViewById(R.id.tv_close).getLayoutParams().width);
        assertEquals("现在时间 早上7点半。", spoken());

        // Closing removes the overlay, the service stops itself, and the daily row stays shown.
        overlay.findViewById(R.id.tv_close).performClick();
        assertEquals(1, windows.getViews().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, row(context, id).getIsShow());
    }

    @Test
    public void aSecondAlarmTakesThePlaceOfTheOverlayStillShown() {
        ShadowSettings.setCanDrawOverlays(true);
        alarm(HALF_PAST_SEVEN, "0", 0, "", false);
        // The first once alarm's overlay stays on screen while a second alarm is scheduled and
        // fired.
        ServiceController<AlarmWindowService> service = Robolectric.buildService(AlarmWindowService.class, ring()).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(WindowManager.class));
        View first = windows.getViews().get(1);

        alarm(HALF_PAST_SEVEN, "0", 0, "", false);
        // The same service instance gets the new Intent with start id 2.
        service.withIntent(ring()).startCommand(0, 2);
        assertEquals("the app's window, the second overlay", 2, windows.getViews().size());
        // The overlay is replaced, not stacked: the count stays at two and index 1 holds a new
        // view.
        assertNotSame(first, windows.getViews().get(1));
        windows.getViews().get(1).findViewById(R.id.tv_close).performClick();
        assertEquals(1, windows.getViews().size());
    }

    @Test
    public void residentNotificationRunsUntilClosed() {
        // The started service posts an ongoing notification with id 2323225 on the
        // "resident_notif" channel. Its title is "语音闹钟" and tapping it opens MainActivity.
        Robolectric.buildService(ResidentNotificationService.class).create().startCommand(0, 1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(2323225);
        assertEquals("语音闹钟", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("resident_notif", notification.getChannelId());
        assertTrue(manager.getNotificationChannel("resident_notif") != null);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // closeNotification is static and cancels that notification without a service reference.
        ResidentNotification.closeNotification();
        assertNull(shadowOf(manager).getNotification(2323225));
        // getTypeName maps 0, 1 and 2 to the time-report, alarm and reminder labels.
        assertEquals("报时", ResidentNotification.getTypeName(0));
        assertEquals("闹钟", ResidentNotification.getTypeName(1));
        assertEquals("提醒", ResidentNotification.getTypeName(2));
    }
}
