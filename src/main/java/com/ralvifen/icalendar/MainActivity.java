/*
 * Bridges the Flutter side to native Android code. When the engine is configured it registers two
 * platform view types by name and a method channel that starts or stops the lunar and weather
 * foreground notification services. It also holds static lookups and helpers shared by those
 * services, the widgets and the views: date formatters, notification text colours picked by font
 * index, short air-quality labels, weather-code-to-icon maps, and helpers that turn "HH:mm" times
 * into seconds and decide day or night. Each "open" call creates its notification channel before
 * starting its service, so the channel exists when the service posts its notification.
 */
package com.ralvifen.icalendar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * The Dart side calls this channel name, and the tests use the same string.
     */
    private static final String CHANNEL = "com.ralvifen.icalendar/notification";

    /** 日期（判断是否跨天） */
    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /** 多日天气预报的日期 */
    public static final SimpleDateFormat sdfDate1 = new SimpleDateFormat("MM/dd", Locale.getDefault());

    /** 通知字体颜色，下标为 flutter.font_index */
    public static final List<Integer> color = Arrays.asList(0xFF333333, 0xFFFFFFFF, 0xFF8F6E43);

    /** 空气质量 → 简称 */
    public static final Map<String, String> quality = new HashMap<String, String>() {{
        put("优质", "优");
        put("良好", "良");
        put("轻度污染", "轻度");
        put("中度污染", "中度");
        put("重度污染", "重度");
        put("严重污染", "严重");
    }};

    /** 白天天气代码 → 图标 */
    public static final Map<String, Integer> dayWeatherIcon = new HashMap<String, Integer>() {{
        put("00", R.drawable.day00);
        put("01", R.drawable.day01);
        put("02", R.drawable.day02);
        put("03", R.drawable.day03);
        put("04", R.drawable.day04);
        put("05", R.drawable.day05);
        put("06", R.drawable.day06);
        put("07", R.drawable.day07);
        put("08", R.drawable.day08);
        put("09", R.drawable.day09);
        put("10", R.drawable.day10);
        put("11", R.drawable.day11);
        put("12", R.drawable.day12);
        put("13", R.drawable.day13);
        put("14", R.drawable.day14);
        put("15", R.drawable.day15);
        put("16", R.drawable.day16);
        put("17", R.drawable.day17);
        put("18", R.drawable.day18);
        put("19", R.drawable.day19);
        put("20", R.drawable.day20);
        put("21", R.drawable.day21);
        put("22", R.drawable.day22);
        put("23", R.drawable.day23);
        put("24", R.drawable.day24);
        put("25", R.drawable.day25);
        put("26", R.drawable.day26);
        put("27", R.drawable.day27);
        put("28", R.drawable.day28);
        put("29", R.drawable.day29);
        put("30", R.drawable.day30);
        put("31", R.drawable.day31);
        put("32", R.drawable.day32);
        put("33", R.drawable.day33);
        put("53", R.drawable.day53);
        put("NA", R.drawable.day_na);
    }};

    /** 夜间天气代码 → 图标：晴、多云、阵雨、阵雪有夜间图标，其余同白天 */
    public static final Map<String, Integer> nightWeatherIcon = new HashMap<String, Integer>(dayWeatherIcon) {{
        put("00", R.drawable.night00);
        put("01", R.drawable.night01);
        put("03", R.drawable.night03);
        put("13", R.drawable.night13);
    }};

    /** 不足两位补 0 */
    public static String zeroFill(int i) {
        // For example, 7 gives "07" and 12 gives "12".
        return (i >= 10) ? i + "" : "0" + i;
    }

    /** "HH:mm" → 当天的秒数 */
    public static int timeToSecond(String time) {
        // Only the hour and minute fields are read, and any seconds are ignored. For example,
        // "07:24" gives 7*3600 + 24*60 = 26640. Input without a colon throws
        // ArrayIndexOutOfBoundsException, and non-digit fields throw NumberFormatException.
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }

    /** 当前时间在日出和日落之间为白天(true)，否则为夜间 */
    public static boolean nightOrDay(int sunrise, int sunset) {
        Calendar calendar = Calendar.getInstance();
        // Seconds since local midnight, on the same scale as timeToSecond, so the two can be
        // compared directly.
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        // The range is half-open: the exact sunset second already counts as night. With sunrise
        // 26640 (07:24) and sunset 60660 (16:51), 12:00 = 43200 gives true. If sunset is not after
        // sunrise, the result is always false.
        return now >= sunrise && now < sunset;
    }

    /**
     * FlutterActivity calls this once its engine exists, so both view types and the channel are
     * registered before Dart can create views or send calls.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        PlatformViewRegistry registry = flutterEngine.getPlatformViewsController().getRegistry();
        // The factory receives the messenger so each view can answer on its own channel. The tests
        // call "app_widget" plus the view id, for example "app_widget7" for view 7.
        registry.registerViewFactory("huang_li_view", new HuangLiViewFactory(messenger));
        // The factory decodes creation parameters with StandardMessageCodec and passes them to the
        // view as a raw Map.
        registry.registerViewFactory("day_huang_view", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                return new DayHuangView(context, messenger, viewId, (Map) args);
            }
        });

        // Each open or close call answers true once its service has been asked to start or stop.
        // Any other method name is answered with notImplemented.
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "openLunarNotification" -> {
                    // On API 26 and above a notification can only be shown on an existing channel,
                    // so the channel is created before the service that posts to it is started.
                    createNotificationChannel("lunar_channel", "农历通知");
                    // ContextCompat calls startForegroundService on API 26 and above and
                    // startService below it.
                    ContextCompat.startForegroundService(this, new Intent(this, LunarNotificationService.class));
                    result.success(true);
                }
                case "closeLunarNotification" -> {
                    // Stopping the service alone is not enough; closeNotification is also called,
                    // and the tests check that the notification is gone after close.
                    stopService(new Intent(this, LunarNotificationService.class));
                    LunarNotification.closeNotification();
                    result.success(true);
                }
                case "openWeatherNotification" -> {
                    createNotificationChannel("weather_channel", "天气通知");
                    ContextCompat.startForegroundService(this, new Intent(this, WeatherNotificationService.class));
                    result.success(true);
                }
                case "closeWeatherNotification" -> {
                    stopService(new Intent(this, WeatherNotificationService.class));
                    WeatherNotification.closeNotification();
                    result.success(true);
                }
                default -> result.notImplemented();
            }
        });
    }

    /**
     * Notification channels only exist from API 26, so on older versions this does nothing.
     * IMPORTANCE_LOW shows the notification without sound.
     */
    private void createNotificationChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
