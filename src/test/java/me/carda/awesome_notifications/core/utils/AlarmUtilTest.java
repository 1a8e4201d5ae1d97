/*
 * Checks alarm scheduling in AlarmUtil against Robolectric's AlarmManager and the Flutter engine
 * started by MainActivity. Each case inserts rows through TestSupport and asks AlarmUtil to
 * compute and store the next ring. It then reads the row back and checks the stored JSON
 * configuration, the system alarm, the started resident service and the call sent to Dart.
 * Expected times are rebuilt separately with Calendar and the lunar calendar library, so the cases
 * depend on the current date only through today(). The last case checks that row maps and JSON
 * maps round-trip and that hidden rows drop out of the shown list.
 */
package me.carda.awesome_notifications.core.utils;

import static com.ralvifen.icalendar.TestSupport.config;
import static com.ralvifen.icalendar.TestSupport.insertAlarm;
import static com.ralvifen.icalendar.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.HolidayUtil;
import com.ralvifen.icalendar.MainActivity;
import com.ralvifen.icalendar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import me.carda.awesome_notifications.core.window.Alarm;
import me.carda.awesome_notifications.core.window.ResidentNotificationService;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilTest {
    private Application context;
    private DartExecutor dart;

    /** 启动 App：引擎接入 awesome_notifications 插件 */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // Setting up MainActivity starts its Flutter engine; its DartExecutor is kept so the cases
        // can read the method calls received on the awesome_notifications channel.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Month is 1-based here and converted to Calendar's 0-based field, e.g. (2026, 12, 11) sets
     * month 11. clear() first zeroes hours through milliseconds, so the result is exactly
     * 00:00:00.000 and compares equal to stored dates.
     */
    private static Calendar midnight(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        // Adding 1 turns Calendar's 0-based month back into the 1-based month that midnight
        // expects.
        return midnight(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar midnight(Solar solar) {
        return midnight(solar.getYear(), solar.getMonth(), solar.getDay());
    }

    /** 写入一行 00:00 的闹钟，按 period 计算下次响铃，返回写回的行 */
    private Alarm next(String period) {
        // The time string is milliseconds after midnight, so "0" is 00:00. With today's midnight
        // as the configured date, every period's next ring is measured from the start of today,
        // which is already past.
        long id = insertAlarm(context, "0", 0, new AlarmUtil(0, period, 0, "", 0, "", "0", false, today().getTime()));
        AlarmUtil.reportTimeSet(context, row(context, id));
        // The row is read again because reportTimeSet writes the new schedule into the stored row,
        // not into the object it was given.
        return row(context, id);
    }

    private Date nextTime(String period) {
        return config(next(period)).getScheduledNotificationDateTime();
    }

    @Test
    public void setAlarmItemSchedulesTheNextRingSavesItStartsTheResidentServiceAndTellsDart() {
        // Preferences written by Flutter carry the "flutter." prefix; turning resident on is what
        // makes setAlarmItem expected to start ResidentNotificationService.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.resident", true).commit();
        // 22 * 60 * 60 * 1000 = 79,200,000 ms after midnight, i.e. 22:00 today, with the
        // configuration date set to now.
        long id = insertAlarm(context, String.valueOf(22 * 60 * 60 * 1000), 0,
                new AlarmUtil(0, "0", 5, "睡觉", 0, "", "0", false, new Date()));

        AlarmUtil.setAlarmItem(context, row(context, id));
        // Runs anything setAlarmItem posted to the main looper, so the Dart call and service start
        // are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Calendar expected = today();
        expected.add(Calendar.HOUR_OF_DAY, 22);
        Alarm alarm = row(context, id);
        assertNotEquals(0, alarm.getAlarmId());
        assertEquals(alarm.getAlarmId(), config(alarm).getAlarmId());
        assertEquals(expected.getTime(), config(alarm).getScheduledNotificationDateTime());
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis(), scheduled.getTriggerAtMs());
        // The pending intent's request code is the row's alarm id, which ties the system alarm to
        // this row.
        assertEquals(alarm.getAlarmId(), shadowOf(scheduled.operation).getRequestCode());
        assertEquals(ResidentNotificationService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals("updateAlarm", dart.receivedCalls("awesome_notifications").get(0).method);
    }

    @Test
    public void eachRepeatTypeFindsItsNextRing() {
        Calendar now = Calendar.getInstance();
        Calendar expected = today();
        expected.add(Calendar.DATE, 1);
        // Daily: today's 00:00 is already past, so the ring moves to 00:00 tomorrow.
        assertEquals("daily", expected.getTime(), nextTime("1"));

        expected = today();
        // The seventh flag, the only one set, is Sunday by the case's label. The loop starts from
        // tomorrow, so on a Sunday the expected ring is a week later.
        do {
            expected.add(Calendar.DATE, 1);
        } while (expected.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertEquals("weekly, Sunday only", expected.getTime(), nextTime("2#0000001"));

        expected = today();
        // The day is set to the 1st before adding a month, so a date such as Jan 31 cannot roll
        // past the next month. Today's 1st at 00:00 is never in the future, so the ring is next
        // month's 1st.
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, 1);
        assertEquals("monthly, solar 1st", expected.getTime(), nextTime("3#1S"));

        Lunar lunar = Lunar.fromDate(now.getTime());
        LunarMonth month = LunarMonth.fromYm(lunar.getYear(), lunar.getMonth());
        // Walks lunar months from the current one and skips any with only 29 days or whose 30th at
        // midnight is not after now. A 30th that a month lacks is skipped, not moved to the 29th.
        while (month.getDayCount() < 30 || !midnight(Lunar.fromYmd(month.getYear(), month.getMonth(), 30).getSolar()).after(now)) {
            month = month.next(1);
        }
        assertEquals("monthly, lunar 30th skips short months",
                midnight(Lunar.fromYmd(month.getYear(), month.getMonth(), 30).getSolar()).getTime(), nextTime("3#30L"));

        int year = now.get(Calendar.YEAR);
        // Leap rule: divisible by 4 and not by 100, or by 400. Starting from 2026, the loop stops
        // at 2028.
        while (!(year % 4 == 0 && year % 100 != 0 || year % 400 == 0) || !midnight(year, 2, 29).after(now)) {
            year++;
        }
        assertEquals("yearly, solar Feb 29th", midnight(year, 2, 29).getTime(), nextTime("4#2#29S"));

        // lunar.getYear() is the lunar year; if this lunar year's 8/15 is already past, the next
        // lunar year's is expected.
        Calendar midAutumn = midnight(Lunar.fromYmd(lunar.getYear(), 8, 15).getSolar());
        if (!midAutumn.after(now)) {
            midAutumn = midnight(Lunar.fromYmd(lunar.getYear() + 1, 8, 15).getSolar());
        }
        assertEquals("yearly, lunar 8/15", midAutumn.getTime(), nextTime("5#8#15L"));

        expected = today();
        while (true) {
            expected.add(Calendar.DATE, 1);
            // A day listed in the holiday table counts only if isWork marks it as a make-up
            // working day. Any other day counts when it is Monday to Friday, so from a plain
            // Friday the next ring is Monday.
            Holiday holiday = HolidayUtil.getHoliday(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH) + 1, expected.get(Calendar.DAY_OF_MONTH));
            int weekday = expected.get(Calendar.DAY_OF_WEEK);
            if (holiday != null ? holiday.isWork() : weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                break;
            }
        }
        assertEquals("working days", expected.getTime(), nextTime("6"));

        // Fourteen flags with only the second set, and cycle index 0 after the last '#'.
        Alarm cycle = next("7#01000000000000#0");
        expected = today();
        expected.add(Calendar.DATE, 1);
        assertEquals("14-day cycle", expected.getTime(), config(cycle).getScheduledNotificationDateTime());
        // The index stored in the period moves from 0 to 1, so the position in the cycle is kept
        // in the row between rings.
        assertEquals("7#01000000000000#1", config(cycle).getPeriod());

        // A once alarm at 00:00 today is already past, so reportTimeSet hides the row instead of
        // scheduling it.
        assertEquals("a past once alarm is no longer shown", 0, next("0").getIsShow());
    }

    @Test
    public void rowsAndTheDartSidesMapsCarryTheSameValuesBothWays() {
        // Map.of boxes the numbers as Integer; after the Alarm round trip the id comes back as a
        // Long, so only that key is swapped for 3L before comparing.
        Map<String, Object> fromDart = new HashMap<>(Map.of("id", 3, "alarm_id", 11, "time", "27000000", "is_show", 1,
                "label", "起床", "period", 2, "configuration", "{}"));
        Map<String, Object> toDart = new Alarm(fromDart).toMap();
        fromDart.put("id", 3L);
        assertEquals(fromDart, toDart);

        // The date is an ISO-8601 local time with milliseconds, and audio is a nested JSON string.
        // As with the row map, only id changes type on the way back.
        Map<String, Object> json = new HashMap<>(Map.of("id", 3, "period", "2#1111100", "interval", 5, "label", "起床",
                "alarmId", 11, "audio", "{\"uri\":\"\"}", "broadcastContent", "01", "vibrate", true,
                "scheduledNotificationDateTime", "2026-12-11T07:30:00.000"));
        Map<String, Object> back = AlarmUtil.fromJson(json).toJson();
        json.put("id", 3L);
        assertEquals(json, back);

        // Two daily rows with alarm ids 21 and 22; the second is then hidden through updateAlarm.
        long shown = insertAlarm(context, "0", 21, new AlarmUtil(0, "1", 0, "显示", 0, "", "0", false, new Date()));
        long hidden = insertAlarm(context, "0", 22, new AlarmUtil(0, "1", 0, "隐藏", 0, "", "0", false, new Date()));
        Alarm alarm = row(context, hidden);
        alarm.setIsShow(0);
        Alarm.updateAlarm(context, alarm);
        CommonUtil commonUtil = new CommonUtil();
        List<Alarm> showList = commonUtil.getShowAlarmList(context);
        assertEquals(1, showList.size());
        assertEquals("显示", showList.get(0).getLabel());
        // deleteAlarm returns the number of rows removed. Afterwards the hidden row is the only
        // one left, and nothing is shown.
        assertEquals(1, Alarm.deleteAlarm(context, shown));
        assertEquals(1, commonUtil.getAllAlarms(context).size());
        assertEquals(0, commonUtil.getShowAlarmList(context).size());
    }
}
