/*
 * Turns stored Alarm rows into one-shot scheduled notifications. reportTimeSet reads an alarm's
 * JSON configuration into an AlarmUtil, then walks a Calendar forward by the repeat rule in its
 * period string until it finds a time later than now. It hands that time to updateTimeQuantumSet,
 * which gives the alarm a fresh id, builds the notification through scheduleAlarm and writes the
 * updated configuration back with Alarm.updateAlarm. setAlarm runs this for a list of alarms on a
 * shared thread pool, and setAlarmItem cancels an alarm's current notification before recomputing
 * it. The instance fields are the configuration that Gson and fromJson/toJson move between
 * storage, the platform channel and notification payloads.
 */
package me.carda.awesome_notifications.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.nlf.calendar.SolarMonth;
import com.nlf.calendar.SolarYear;
import com.nlf.calendar.util.HolidayUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.carda.awesome_notifications.AwesomeNotificationsPlugin;
import me.carda.awesome_notifications.core.AwesomeNotifications;
import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;
import me.carda.awesome_notifications.core.models.NotificationModel;
import me.carda.awesome_notifications.core.window.Alarm;
import me.carda.awesome_notifications.core.window.ResidentNotificationService;

public class AlarmUtil {
    long id;
    /**
     * Hash-separated repeat rule. reportTimeSet takes the first segment as the repeat type.
     * Depending on that type, the later segments hold weekday flags, a day number with an S or L
     * suffix, a month number, or 14-day flags plus a cycle index.
     */
    String period;
    int interval;
    String label;
    /**
     * Id used for both the notification and its schedule. updateTimeQuantumSet replaces it on
     * every reschedule, and deleteAlarm cancels by it.
     */
    int alarmId;
    String audio;
    String broadcastContent;
    boolean vibrate;
    /**
     * Time of the next firing. reportTimeSet overwrites it with each computed time, and repeat
     * type 7 also starts its search from it.
     */
    Date scheduledNotificationDateTime;

    /**
     * Shared helper that supplies the gson instance, UI-thread posting and the isServiceActive
     * flag used below.
     */
    static final CommonUtil commonUtil = new CommonUtil();
    /**
     * Pool sized to the processor count. Each setAlarm call submits its whole list as one task, so
     * the alarms in one list are handled in order on a single worker.
     */
    private static final ExecutorService alarmExecutor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors());

    /**
     * Stores the values exactly as given; defaults for missing keys come only from fromJson.
     */
    public AlarmUtil(long id, String period, int interval, String label, int alarmId, String audio,
                     String broadcastContent, boolean vibrate, Date scheduledNotificationDateTime) {
        this.id = id;

        this.period = period;
        this.interval = interval;
        this.label = label;
        this.alarmId = alarmId;

        this.audio = audio;
        this.broadcastContent = broadcastContent;
        this.vibrate = vibrate;
        this.scheduledNotificationDateTime = scheduledNotificationDateTime;
    }

    /**
     * Does nothing when the plugin instance is not set yet. Otherwise it cancels both the shown
     * notification and its pending schedule for the id. A thrown exception is only printed, so
     * callers carry on as if the cancel succeeded.
     */
    public static void deleteAlarm(Integer alarmId) {
        if (AwesomeNotificationsPlugin.awesomeNotifications != null) {
            try {
                AwesomeNotificationsPlugin.awesomeNotifications.cancelNotification(alarmId);
                AwesomeNotificationsPlugin.awesomeNotifications.cancelSchedule(alarmId);
            } catch (AwesomeNotificationsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only calls cancelAllNotifications on the plugin. As with deleteAlarm, a missing plugin or a
     * thrown exception leaves the call a silent no-op.
     */
    public static void deleteAllAlarm() {
        if (AwesomeNotificationsPlugin.awesomeNotifications != null) {
            try {
                AwesomeNotificationsPlugin.awesomeNotifications.cancelAllNotifications();
            } catch (AwesomeNotificationsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an instance from a decoded map. Numbers are read through Number, so Integer and Long
     * entries both work. Missing keys fall back to 0, an empty string or false, and a missing time
     * becomes now. A time string that matches no accepted pattern yields a null time, because
     * parseIso8601String returns null in that case.
     */
    public static AlarmUtil fromJson(Map<String, Object> target) {
        return new AlarmUtil(
                target.get("id") != null ? ((Number) target.get("id")).longValue() : 0,
                target.get("period") != null ? (String) target.get("period") : "",
                target.get("interval") != null ? ((Number) target.get("interval")).intValue() : 0,
                target.get("label") != null ? (String) target.get("label") : "",
                target.get("alarmId") != null ? ((Number) target.get("alarmId")).intValue() : 0,
                target.get("audio") != null ? (String) target.get("audio") : "",
                target.get("broadcastContent") != null ? (String) target.get("broadcastContent") : "",
                target.get("vibrate") != null ? (boolean) target.get("vibrate") : false,
                target.get("scheduledNotificationDateTime") != null? parseIso8601String(target.get("scheduledNotificationDateTime").toString()) : new Date());
    }

    /**
     * Mixes the epoch millis of the time, a fixed seed string and a random value from 0 to 999
     * through Objects.hash, so two calls for the same time usually give different ids. The mask
     * clears the sign bit, which keeps the id between 0 and 2147483647.
     */
    public static int hashAlarmId(Date scheduledNotificationDateTime) {
        Random random = new Random();
        int randomNumber = random.nextInt(1000);

        return Objects.hash(scheduledNotificationDateTime.getTime(), "AlarmIdSeed", randomNumber) & 0x7FFFFFFF;
    }

    /**
     * A date counts as working when the holiday table marks it as a work day, or when it has no
     * holiday entry and falls Monday to Friday. DAY_OF_WEEK runs from Sunday as 1 to Saturday as
     * 7, hence the exclusive bounds 1 and 7. A holiday entry that is not a work day makes the
     * result false even on a weekday.
     */
    public static boolean isWorkingDays(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, while HolidayUtil takes 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Holiday holiday = HolidayUtil.getHoliday(year, month, day);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);

        return (holiday != null && holiday.isWork()) || (holiday == null && weekday < 7 && weekday > 1);
    }

    /**
     * Formats in the default time zone with no offset, which matches the third pattern
     * parseIso8601String tries. toJson output therefore parses back to the same instant on the
     * same device.
     */
    public static String iso8601String(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        return dateFormat.format(date);
    }

    /**
     * Returns null for null, blank or unparseable input instead of throwing.
     */
    public static Date parseIso8601String(String iso8601Date) {

        if (iso8601Date == null || iso8601Date.trim().isEmpty()) {
            return null;
        }

        // The patterns are tried in order, covering forms with and without an offset and
        // milliseconds, and the first one that parses wins. Non-lenient parsing rejects
        // out-of-range fields such as a month of 13 instead of rolling them over.
        String[] formatStrings = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        };

        for (String formatString : formatStrings) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
                dateFormat.setLenient(false);
                return dateFormat.parse(iso8601Date);

            } catch (ParseException ignored) {
            }
        }

        return null;
    }

    /**
     * Computes the next future firing of a stored alarm and schedules it. selectedTime is read as
     * milliseconds after local midnight, for example 28800000 for 08:00, and is added to each
     * candidate day's midnight. Every search loop runs only while isShow is 1 and stops at the
     * first candidate strictly after the current moment, which it passes to updateTimeQuantumSet.
     * A repeat type not listed below schedules nothing.
     */
    public static void reportTimeSet(Context context, Alarm alarm) {
        Calendar calendar = Calendar.getInstance();
        String selectedTime = alarm.getTime();
        // The configuration is the gson JSON of an AlarmUtil, in the form updateTimeQuantumSet
        // writes back.
        AlarmUtil alarmModel = commonUtil.gson.fromJson(alarm.getConfiguration(), AlarmUtil.class);

        String repeatType = alarmModel.period.split("#")[0];
        Date base = alarmModel.getScheduledNotificationDateTime();

        Calendar baseCalendar = Calendar.getInstance();
        baseCalendar.setTime(base);

        switch (repeatType) {
            // Type 0 fires once, at today's midnight plus the offset.
            case "0" -> {
                if (alarm.getIsShow() == 1) {

                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            0,
                            0,
                            0);

                    calendar.setTimeInMillis(calendar.getTimeInMillis() + Integer.parseInt(selectedTime));
                    calendar.set(Calendar.MILLISECOND, 0);

                    // If today's time has already passed, the row is marked hidden, so a later
                    // setAlarmItem skips it, and the time is still passed on. The id set to 0 here
                    // is replaced by updateTimeQuantumSet.
                    if (!calendar.after(Calendar.getInstance())) {
                        alarm.setIsShow(0);
                        alarm.setAlarmId(0);

                        updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());
                    } else {
                        updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());
                    }
                }
            }

            // Type 1 repeats daily. It tries today at the offset, then each following day until
            // one lies in the future.
            case "1" -> {
                while (alarm.getIsShow() == 1) {
                    // Each pass rebuilds the candidate from that day's midnight, so after
                    // calendar.add moves the date the offset is not added on top of the previous
                    // one.
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            0,
                            0,
                            0);

                    calendar.setTimeInMillis(calendar.getTimeInMillis() + Integer.parseInt(selectedTime));
                    calendar.set(Calendar.MILLISECOND, 0);

                    if (calendar.after(Calendar.getInstance())) {
                        updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                        break;
                    }

                    calendar.add(Calendar.DATE, 1);
                }
            }

            // Type 2 repeats on chosen weekdays. The second segment holds seven '0' or '1' flags,
            // starting with Monday.
            case "2" -> {
                while (alarm.getIsShow() == 1) {
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            0,
                            0,
                            0);

                    calendar.setTimeInMillis(calendar.getTimeInMillis() + Integer.parseInt(selectedTime));
                    calendar.set(Calendar.MILLISECOND, 0);

                    String period = alarmModel.getPeriod();
                    if (calendar.after(Calendar.getInstance())) {
                        // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 through Saturday (7) to 5,
                        // and Sunday (1) to 6. A flag string of 1111100 therefore selects Monday
                        // to Friday.
                        char selectedWeek = period.split("#")[1].charAt((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
                        if (selectedWeek == '1') {
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                            break;
                        }
                    }

                    calendar.add(Calendar.DATE, 1);
                }
            }

            // Type 3 repeats monthly on a day number. The second segment is that day followed by S
            // for the solar calendar or L for the lunar one, so 15S means the 15th of each solar
            // month.
            case "3" -> {
                String type = String.valueOf(alarmModel.getPeriod().split("#")[1].charAt(alarmModel.getPeriod().split("#")[1].length() - 1));
                int day = Integer.parseInt(alarmModel.getPeriod().split("#")[1].substring(0, alarmModel.getPeriod().split("#")[1].length() - 1));

                if (type.equals("S")) {
                    // The search starts in the current solar month; SolarMonth takes a 1-based
                    // month.
                    SolarMonth solarMonth = SolarMonth.fromYm(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);

                    while (alarm.getIsShow() == 1) {
                        // A month shorter than the chosen day leaves calendar at its earlier,
                        // already-past value. The after-now test then fails and the loop moves to
                        // the next month, so a day of 31 fires only in 31-day months.
                        if (solarMonth.getDays().size() >= day) {
                            Calendar calendarSolarMonth = Calendar.getInstance();
                            calendarSolarMonth.set(
                                    solarMonth.getYear(),
                                    solarMonth.getMonth() - 1,
                                    day,
                                    0, 0, 0);
                            calendarSolarMonth.set(Calendar.MILLISECOND, 0);

                            calendar.setTimeInMillis(calendarSolarMonth.getTimeInMillis() + Integer.parseInt(selectedTime));
                            calendar.set(Calendar.MILLISECOND, 0);
                        }

                        if (calendar.after(Calendar.getInstance())) {
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                            break;
                        }

                        solarMonth = solarMonth.next(1);
                    }

                } else if (type.equals("L")) {
                    // Today is converted to its lunar year and month to start the lunar search.
                    Lunar lunar = Lunar.fromDate(calendar.getTime());
                    LunarMonth lunarMonth = LunarMonth.fromYm(lunar.getYear(), lunar.getMonth());

                    while (alarm.getIsShow() == 1) {
                        if (lunarMonth.getDayCount() >= day) {
                            // The lunar day is converted back to a solar date, so it can be placed
                            // on a java.util.Calendar at midnight plus the offset.
                            Solar solar = Lunar.fromYmdHms(
                                    lunarMonth.getYear(),
                                    lunarMonth.getMonth(),
                                    day,
                                    0, 0, 0).getSolar();

                            Calendar calendarSolarMonth = Calendar.getInstance();
                            calendarSolarMonth.set(
                                    solar.getYear(),
                                    solar.getMonth() - 1,
                                    solar.getDay(),
                                    0, 0, 0);
                            calendarSolarMonth.set(Calendar.MILLISECOND, 0);

                            calendar.setTimeInMillis(calendarSolarMonth.getTimeInMillis() + Integer.parseInt(selectedTime));
                            calendar.set(Calendar.MILLISECOND, 0);
                        }

                        if (calendar.after(Calendar.getInstance())) {
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                            break;
                        }

                        // Advances one lunar month at a time until a candidate lands after now.
                        lunarMonth = lunarMonth.next(1);
                    }
                }
            }
            // 从计划时间起，按 14 天循环的周期表逐日查找下一个提醒日
            case "7" -> {
                // Type 7 uses a 14-day cycle. The second segment holds 14 flags and the third
                // holds the cycle index of the stored scheduled date. The walk starts at that
                // stored date and index rather than today, which keeps the date and the index
                // aligned.
                int intervals = Integer.parseInt(alarmModel.getPeriod().split("#")[2]);
                calendar.setTimeInMillis(alarmModel.scheduledNotificationDateTime.getTime());
                calendar.set(Calendar.MILLISECOND, 0);

                while (alarm.getIsShow() == 1) {
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            0,
                            0,
                            0);

                    calendar.setTimeInMillis(calendar.getTimeInMillis() + Integer.parseInt(selectedTime));
                    calendar.set(Calendar.MILLISECOND, 0);

                    String period = alarmModel.getPeriod();
                    if (calendar.after(Calendar.getInstance())) {
                        // This indexes the 14 flags, not the weekday; the index advances in step
                        // with each added day.
                        char selectedDay = period.split("#")[1].charAt(intervals);
                        if (selectedDay == '1') {
                            // This overload also stores the matching index in the third segment,
                            // so the next run restarts from this date with the right position.
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime(), intervals);

                            break;
                        }
                    }

                    // Wraps the index, so the day after position 13 uses position 0.
                    intervals = (intervals + 1) % 14;
                    calendar.add(Calendar.DATE, 1);
                }
            }

            // Types 4 and 5 share one yearly rule. Segment two is the month number and segment
            // three the day with an S or L suffix, so 3#15S means the 15th of the third solar
            // month each year.
            case "4", "5" -> {
                String period = alarmModel.getPeriod();

                String type = String.valueOf(period.split("#")[2].charAt(period.split("#")[2].length() - 1));
                int month = Integer.parseInt(period.split("#")[1]);
                int day = Integer.parseInt(period.split("#")[2].substring(0, period.split("#")[2].length() - 1));

                if (type.equals("S")) {

                    // The search starts in the current year. If that year's date is already past,
                    // the loop moves to the same month of the next year.
                    SolarYear solarYear = SolarYear.fromYear(calendar.get(Calendar.YEAR));
                    SolarMonth solarMonth = SolarMonth.fromYm(solarYear.getYear(), month);

                    while (alarm.getIsShow() == 1) {
                        // A month too short for the day keeps the earlier past value, so that year
                        // is skipped.
                        if (solarMonth.getDays().size() >= day) {
                            Calendar calendarSolarMonth = Calendar.getInstance();
                            calendarSolarMonth.set(
                                    solarMonth.getYear(),
                                    solarMonth.getMonth() - 1,
                                    day,
                                    0, 0, 0);
                            calendarSolarMonth.set(Calendar.MILLISECOND, 0);

                            calendar.setTimeInMillis(calendarSolarMonth.getTimeInMillis() + Integer.parseInt(selectedTime));
                            calendar.set(Calendar.MILLISECOND, 0);
                        }

                        if (calendar.after(Calendar.getInstance())) {
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                            break;
                        }

                        // The month is rebuilt for the new year, because SolarYear.next only
                        // advances the year.
                        solarYear = solarYear.next(1);
                        solarMonth = SolarMonth.fromYm(solarYear.getYear(), month);
                    }

                } else if (type.equals("L")) {
                    // The starting year comes from today's lunar date, and the month number is
                    // read as a lunar month of that year.
                    Lunar lunar = Lunar.fromDate(calendar.getTime());
                    LunarYear lunarYear = LunarYear.fromYear(lunar.getYear());
                    LunarMonth lunarMonth = LunarMonth.fromYm(lunar.getYear(), month);

                    while (alarm.getIsShow() == 1) {
                        if (lunarMonth.getDayCount() >= day) {
                            Solar solar = Lunar.fromYmdHms(
                                    lunarMonth.getYear(),
                                    lunarMonth.getMonth(),
                                    day,
                                    0, 0, 0).getSolar();

                            Calendar calendarSolarMonth = Calendar.getInstance();
                            calendarSolarMonth.set(
                                    solar.getYear(),
                                    solar.getMonth() - 1,
                                    solar.getDay(),
                                    0, 0, 0);
                            calendarSolarMonth.set(Calendar.MILLISECOND, 0);

                            calendar.setTimeInMillis(calendarSolarMonth.getTimeInMillis() + Integer.parseInt(selectedTime));
                            calendar.set(Calendar.MILLISECOND, 0);
                        }

                        if (calendar.after(Calendar.getInstance())) {
                            updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                            break;
                        }

                        // The month is rebuilt for each next lunar year, mirroring the solar
                        // branch.
                        lunarYear = lunarYear.next(1);
                        lunarMonth = LunarMonth.fromYm(lunarYear.getYear(), month);
                    }
                }
            }

            // Type 6 fires only on working days. Each day at the offset is tested with
            // isWorkingDays, so holiday-table entries override the plain Monday-to-Friday rule.
            case "6" -> {
                while (alarm.getIsShow() == 1) {
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            0,
                            0,
                            0);
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + Integer.parseInt(selectedTime));
                    calendar.set(Calendar.MILLISECOND, 0);

                    if (calendar.after(Calendar.getInstance()) && isWorkingDays(calendar)) {
                        updateTimeQuantumSet(context, alarm, alarmModel, calendar.getTime());

                        break;
                    }

                    calendar.add(Calendar.DATE, 1);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Builds a single precise, non-repeating scheduled notification for the model's time and id.
     * It then optionally starts the resident service and tells the Dart side that alarms changed.
     * The model's full gson JSON travels in the payload under payloadAlarm, so the receiver of the
     * notification can rebuild the AlarmUtil.
     */
    public static void scheduleAlarm(Context context, AlarmUtil alarmModel) {
        Map<String, Object> content = new HashMap<>() {
            {
                // The notification id is the alarm id, which is what deleteAlarm cancels by.
                put("id", alarmModel.alarmId);
                put("channelKey", "remind_channel");
                put("groupKey", null);
                put("title", "闹钟");
                // The body shows the scheduled time, built from hour and minute pattern pieces in
                // the default locale.
                put("body", DateUtils.formatDate(alarmModel.getScheduledNotificationDateTime(), Arrays.asList("HH", ":", "nn"), Locale.getDefault()));
                put("summary", "闹钟");
                put("showWhen", true);
                put("icon", null);
                put("payload", new HashMap<String, Object>() {
                    {
                        put("payloadAlarm", commonUtil.gson.toJson(alarmModel));
                    }
                });
                put("largeIcon", null);
                put("bigPicture", null);
                put("customSound", null);
                put("autoDismissible", true);
                put("privacy", null);
                put("category", "Alarm");
                put("actionType", "Default");
                put("color", 0xFFFFFFFFL);
                put("backgroundColor", null);
                put("wakeUpScreen", true);
                put("fullScreenIntent", false);
                put("criticalAlert", true);
                put("roundedLargeIcon", false);
                put("roundedBigPicture", false);
                put("createdSource", null);
                put("createdLifeCycle", null);
                put("displayedLifeCycle", null);
                put("createdDate", null);
                put("displayedDate", null);
                put("hideLargeIconOnExpand", false);
                put("progress", null);

                put("ticker", "ticker");

                put("locked", false);
                put("notificationLayout", "Default");
                put("displayOnForeground", false);
                put("displayOnBackground", false);
            }
        };

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(alarmModel.getScheduledNotificationDateTime());
        Map<String, Object> schedule = new HashMap<>() {
            {
                // The calendar fields are sent with the device's current time zone, so the
                // schedule matches the local wall-clock time computed above.
                put("timeZone", TimeZone.getDefault().getID());
                put("allowWhileIdle", true);

                // Each firing is scheduled on its own. Repetition comes from computing and
                // scheduling each next time separately, not from the schedule itself.
                put("repeats", false);
                put("preciseAlarm", true);
                put("era", null);
                put("year", calendar.get(Calendar.YEAR));
                // The +1 turns Calendar's zero-based month into 1 to 12.
                put("month", calendar.get(Calendar.MONTH) + 1);
                put("day", calendar.get(Calendar.DAY_OF_MONTH));
                put("hour", calendar.get(Calendar.HOUR_OF_DAY));
                put("minute", calendar.get(Calendar.MINUTE));
                put("second", calendar.get(Calendar.SECOND));
                put("weekday", null);
                put("weekOfMonth", null);
                put("weekOfYear", null);
            }
        };

        NotificationModel model = new NotificationModel().fromMap(new HashMap<String, Object>() {
            {
                put("content", content);
                put("schedule", schedule);
                put("actionButtons", null);
            }
        });

        // Without a plugin instance the model is built but nothing is scheduled; the steps below
        // still run.
        if (AwesomeNotificationsPlugin.awesomeNotifications != null) {
            try {
                AwesomeNotificationsPlugin.awesomeNotifications.createNotification(model, (a, b) -> {});
            } catch (AwesomeNotificationsException e) {
                e.printStackTrace();
            }
        }

        // Reads the file and the flutter.-prefixed key used by the Flutter shared_preferences
        // plugin, so the Dart-side resident setting decides whether the service starts.
        SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE);

        boolean isResident = prefs.getBoolean("flutter.resident", false);
        if (isResident) {
            Intent intent = new Intent(context, ResidentNotificationService.class);

            // From Android 8.0, a service started while the app may be in the background has to go
            // through startForegroundService; older versions use TgSystem.startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                TgSystem.startService(context, intent);
            }
        }

        if (AwesomeNotificationsPlugin.pluginChannel != null) {
            // The channel call is posted to the UI thread because setAlarm runs this on a worker,
            // and Flutter platform channels must be invoked on the main thread.
            commonUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (commonUtil.isServiceActive) {
                        AwesomeNotificationsPlugin.pluginChannel.invokeMethod("updateAlarm", new HashMap<>() {
                            {
                                put("updateAlarm", true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns at once, and the list is processed later on alarmExecutor, so the caller should not
     * change it afterwards. The alarm whose id equals existAlarmId is skipped, which lets a caller
     * reschedule all the others without touching that one.
     */
    public static void setAlarm(Context context, List<Alarm> alarmList, int existAlarmId) {
        alarmExecutor.execute(() -> {
            for (Alarm alarmItem : alarmList) {
                if (existAlarmId != alarmItem.getAlarmId()) {
                    setAlarmItem(context, alarmItem);
                }
            }
        });
    }

    /**
     * Hidden alarms are ignored. The current notification and schedule are cancelled by the old id
     * before reportTimeSet picks a new time and id, so no stale copy stays pending.
     */
    public static void setAlarmItem(Context context, Alarm alarm) {
        if (alarm.getIsShow() == 1) {
            deleteAlarm(alarm.getAlarmId());

            reportTimeSet(context, alarm);
        }
    }

    /**
     * Order matters here. The new id and time go into the model before scheduleAlarm, so the
     * notification id and its payload JSON carry them. Only after that is the configuration saved
     * and the row updated.
     */
    public static void updateTimeQuantumSet(Context context, Alarm alarm, AlarmUtil model, Date scheduleTime) {
        int alarmId = hashAlarmId(scheduleTime);
        alarm.setAlarmId(alarmId);

        model.setAlarmId(alarmId);
        model.setScheduledNotificationDateTime(scheduleTime);

        scheduleAlarm(context, model);

        alarm.setConfiguration(commonUtil.gson.toJson(model));
        Alarm.updateAlarm(context, alarm);
    }

    /**
     * Same as the four-argument version, but it also replaces the third period segment with the
     * cycle index. A period ending in #0 becomes one ending in #3 when the match was at position
     * 3, and the rebuilt period keeps only the first three segments.
     */
    public static void updateTimeQuantumSet(Context context, Alarm alarm, AlarmUtil model, Date scheduleTime, int intervals) {
        int alarmId = hashAlarmId(scheduleTime);
        alarm.setAlarmId(alarmId);

        model.setAlarmId(alarmId);
        model.setScheduledNotificationDateTime(scheduleTime);
        String[] period = model.getPeriod().split("#");
        period[2] = String.valueOf(intervals);
        model.setPeriod(period[0] + "#" + period[1] + "#" + period[2]);

        scheduleAlarm(context, model);

        alarm.setConfiguration(commonUtil.gson.toJson(model));
        Alarm.updateAlarm(context, alarm);
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getAudio() {
        return audio;
    }

    public String getBroadcastContent() {
        return broadcastContent;
    }

    public long getId() {
        return id;
    }

    public int getInterval() {
        return interval;
    }

    public String getLabel() {
        return label;
    }

    public String getPeriod() {
        return period;
    }

    public Date getScheduledNotificationDateTime() {
        return scheduledNotificationDateTime;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setBroadcastContent(String broadcastContent) {
        this.broadcastContent = broadcastContent;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setScheduledNotificationDateTime(Date scheduledNotificationDateTime) {
        this.scheduledNotificationDateTime = scheduledNotificationDateTime;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Mirror of fromJson, with the time written through iso8601String, which needs a non-null
     * scheduled time.
     */
    public Map<String, Object> toJson() {
        return new HashMap<>() {
            {
                put("id", id);
                put("period", period);
                put("interval", interval);
                put("label", label);
                put("alarmId", alarmId);
                put("audio", audio);
                put("broadcastContent", broadcastContent);
                put("vibrate", vibrate);
                put("scheduledNotificationDateTime", iso8601String(scheduledNotificationDateTime));
            }
        };
    }
}
