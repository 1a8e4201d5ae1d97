package com.ralvifen.icalendar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import me.carda.awesome_notifications.AwesomeNotificationsPlugin;
import me.carda.awesome_notifications.core.utils.DBHelper;

/** 每个测试前清掉上一个测试留下的静态状态，并提供等待和读取视图的帮助方法 */
public final class TestSupport {
    private TestSupport() {
    }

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

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
