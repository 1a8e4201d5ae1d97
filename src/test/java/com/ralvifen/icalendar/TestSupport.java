/*
 * Shared helpers for the Robolectric tests. reset clears static state that survives between tests
 * in the same process: the DBHelper singleton, the notification plugin's statics, and the request
 * counters and list used by the weather code. The rest polls the main looper until a condition
 * holds, writes and reads alarm rows the way the Flutter side does, drives the shadow
 * text-to-speech engine, and reads TextView text.
 */
package com.ralvifen.icalendar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.carda.awesome_notifications.AwesomeNotificationsPlugin;
import me.carda.awesome_notifications.core.utils.AlarmUtil;
import me.carda.awesome_notifications.core.utils.CommonUtil;
import me.carda.awesome_notifications.core.utils.DBHelper;
import me.carda.awesome_notifications.core.window.Alarm;

/** 每个测试前清掉上一个测试留下的静态状态，并提供等待和读取视图的帮助方法 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The DBHelper singleton field is private, so reflection sets it to null and the next
     * getInstance opens a fresh database for the new test's context. Call this before building any
     * activity, service or widget in a test.
     */
    public static void reset() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AwesomeNotificationsPlugin.awesomeNotifications = null;
        AwesomeNotificationsPlugin.pluginChannel = null;
        WeatherNotificationService.list.clear();
        WeatherNotificationService.requestNum = 0;
        Day5WeatherWidget.requestNum = 0;
    }

    /** 运行主线程消息，直到条件成立 */
    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time because work runs on real background threads. Each pass
        // first runs pending main-looper messages, then checks the condition, then sleeps 50 ms.
        // On timeout the test fails with the time limit in the message.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in " + timeoutMillis + " ms");
    }

    /** 像 Flutter 端一样写入一行闹钟，configuration 为 CommonUtil 的 gson 写出的 AlarmUtil，返回行 id */
    public static long insertAlarm(Context context, String time, int alarmId, AlarmUtil model) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("alarm_id", alarmId);
        values.put("time", time);
        values.put("is_show", 1);
        values.put("label", model.getLabel());
        values.put("label_type", 1);
        values.put("period", model.getPeriod());
        values.put("subscript", 0);
        long id = db.insert("Alarm", null, values);
        model.setId(id);
        model.setAlarmId(alarmId);
        values.put("configuration", new CommonUtil().gson.toJson(model));
        db.update("Alarm", values, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /**
     * Linear scan over every alarm; returns null when no row has the id.
     */
    public static Alarm row(Context context, long id) {
        for (Alarm alarm : new CommonUtil().getAllAlarms(context)) {
            if (alarm.getId() == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Parses the configuration column with the same gson instance type that insertAlarm used to
     * write it.
     */
    public static AlarmUtil config(Alarm alarm) {
        return new CommonUtil().gson.fromJson(alarm.getConfiguration(), AlarmUtil.class);
    }

    /** TTS 引擎初始化完成，等播报说完，返回最后说出的话 */
    public static String spoken() {
        // The shadow engine never finishes initialising on its own, so SUCCESS is delivered by
        // hand. The looper then advances 200 ms so queued speech runs before the last spoken text
        // is read.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * not in the tree.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
