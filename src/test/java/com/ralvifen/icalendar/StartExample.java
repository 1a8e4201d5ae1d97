/*
 * Runnable example rather than a check: it starts MainActivity under Robolectric and acts as the
 * Dart side. It creates a huang_li_view, asks whether a widget exists for it, opens the lunar
 * notification and runs the started service. It then prints the text shown in both the view and
 * the notification.
 */
package com.ralvifen.icalendar;

import static com.ralvifen.icalendar.TestSupport.text;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashMap;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * 启动示例（不是测试）：在 Robolectric 里启动 MainActivity，扮演 Flutter 端打开黄历视图和农历通知，打印它们显示的内容。
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so no static state from other runs leaks into it.
        TestSupport.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();

        // Dart 端显示 huang_li_view
        View huangLi = engine.getPlatformViewsController().getRegistry()
                .createView(activity, "huang_li_view", 0, new HashMap<>()).getView();
        System.out.println("黄历视图:");
        System.out.println("  " + text(huangLi, R.id.huang_li_year_month) + "  " + text(huangLi, R.id.huang_li_lunar));
        System.out.println("  宜: " + text(huangLi, R.id.huang_li_yi));
        System.out.println("  忌: " + text(huangLi, R.id.huang_li_ji));
        // View id 0 answers on channel "app_widget0", so this prints whether a home-screen widget
        // of this kind is placed.
        System.out.println("  exist_app_widget -> " + engine.getDartExecutor().invokeMethod("app_widget0", "exist_app_widget", null));

        // Dart 端打开农历通知，系统启动服务
        engine.getDartExecutor().invokeMethod("com.ralvifen.icalendar/notification", "openLunarNotification", null);
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        // Unlike the tests' open helper, this also runs onStartCommand, with flags 0 and start id
        // 1, after create.
        Robolectric.buildService(LunarNotificationService.class, service).create().startCommand(0, 1);
        Notification notification = Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2323225);
        // Inflates the posted RemoteViews so their TextViews can be read like an ordinary view.
        View lunar = notification.contentView.apply(activity, new FrameLayout(activity));
        System.out.println("农历通知:");
        System.out.println("  " + text(lunar, R.id.tv_lunar1));
        System.out.println("  " + text(lunar, R.id.tv_lunar2));
        System.out.println("  宜: " + text(lunar, R.id.tv_yi));
        System.out.println("  忌: " + text(lunar, R.id.tv_ji));
    }
}
