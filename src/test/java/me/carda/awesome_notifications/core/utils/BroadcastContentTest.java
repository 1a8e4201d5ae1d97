/*
 * Checks how CommonUtil builds the spoken alarm announcement from the broadcast-content digits.
 * spoken() wires a CommonUtil by hand with a TTS wrapper, a media player, an empty schedule list
 * and an AlarmUtil holding the digits and scheduled time. It then sets the star-luck index, runs
 * alarmBroadcastContentResult and returns the text TestSupport captured. Star luck is served by a
 * local AppServer, so the cases also count its requests and read what was cached in the Flutter
 * preferences. Rows inserted into the SelfTimer table feed the date countdown.
 */
package me.carda.awesome_notifications.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.nlf.calendar.Lunar;
import com.ralvifen.icalendar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class BroadcastContentTest {
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** 按闹钟的播报内容说一遍，返回说出的话 */
    private String spoken(String broadcastContent, String scheduled) {
        // Only the broadcast digits and the scheduled time change between calls; the rest of the
        // alarm is fixed.
        CommonUtil commonUtil = new CommonUtil();
        commonUtil.context = context;
        commonUtil.ttsUtils = new TTsUtils(context);
        commonUtil.mediaPlayer = new MediaPlayer();
        commonUtil.scheduleAlarm = new ArrayList<>();
        commonUtil.alarmUtil = new AlarmUtil(1, "1", 0, "", 1, "", broadcastContent, false, AlarmUtil.parseIso8601String(scheduled));
        // Flutter 按星座顺序存下标：巨蟹座是第四个
        prefs.edit().putLong("flutter.star_luck", 3).commit();
        commonUtil.alarmBroadcastContentResult();
        return TestSupport.spoken();
    }

    private void selfTimer(String name, int month, int day) {
        ContentValues selfTimer = new ContentValues();
        selfTimer.put("name", name);
        // Every row here uses lunarOrSolar 0 with a lunar month and day.
        selfTimer.put("lunarOrSolar", 0);
        selfTimer.put("month", month);
        selfTimer.put("day", day);
        DBHelper.getInstance(context).getWritableDatabase().insert("SelfTimer", null, selfTimer);
    }

    /**
     * Finds the countdown entry by name in the static CommonUtil.dateCountdown list and returns
     * its first element. It is only compared between two names, never against a fixed number.
     */
    private static Object daysTo(String name) {
        return ((List<?>) CommonUtil.dateCountdown.get(CommonUtil.getIndexOfDate(CommonUtil.dateCountdown, name))).get(0);
    }

    @Test
    public void everyDigitAddsItsPartAndStarLuckIsAskedOncePerDay() throws Exception {
        Lunar today = Lunar.fromDate(new Date());
        // A row on today's lunar date makes the countdown part end with "今天是奶奶生日".
        selfTimer("奶奶生日", today.getMonth(), today.getDay());

        // The scheduled day 2026-12-11 is lunar 11/3, so the date parts and the lists of suitable
        // and unsuitable activities come from that lunar day. The digit order 0 to 6 gives time,
        // date, lunar date, weekday, those lists, star luck and countdown, in that order.
        Lunar lunar = Lunar.fromYmd(2026, 11, 3);
        String expected = "现在时间 早上7点半。12月11日。农历11月初三。星期五。宜：" + String.join("、", lunar.getDayYi())
                + "。忌：" + String.join("、", lunar.getDayJi()) + "。"
                + "巨蟹座，今日幸运数字，2；幸运颜色，白色；贵人星座，双鱼座；爱情指数，百分之100。今天是奶奶生日。";
        try (AppServer server = AppServer.start()) {
            assertEquals(expected, spoken("0123456", "2026-12-11T07:30:00.000"));
            assertEquals(expected, spoken("0123456", "2026-12-11T07:30:00.000"));
            // Two announcements with one request: the second star-luck text comes from the cache.
            assertEquals(1, server.requests(AppServer.TODAY_STAR));
        }
        // The saved fetch date is today's real date, not the alarm's scheduled date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getString("flutter.starLuckLastDateTime", ""));
    }

    @Test
    public void anOwnLeapMonthOrThirtiethMissingFromTheYearFallsOnTheMonthOrItsLastDay() {
        // 腊月没有闰月，也常只有二十九天：同腊八节、除夕一天
        selfTimer("闰腊月初八", -12, 8);
        selfTimer("腊月三十", 12, 30);
        // Digit 6 alone fills dateCountdown; the spoken text is not needed here.
        spoken("6", "2026-12-11T07:30:00.000");
        assertEquals(daysTo("腊八节"), daysTo("闰腊月初八"));
        assertEquals(daysTo("除夕"), daysTo("腊月三十"));
    }

    @Test
    public void whenTheStarLuckServerFailsNothingIsSaidOrCachedForIt() {
        // No AppServer is running, so the star-luck fetch fails. Digits "05" then give only the
        // time sentence, here midnight, and leave the cache key empty.
        assertEquals("现在时间 凌晨0点整。", spoken("05", "2026-12-11T00:00:00.000"));
        assertEquals("", prefs.getString("flutter.starLuckData", ""));
    }
}
