/*
 * Drives both notification services end to end under Robolectric. Each test opens a notification
 * through the same channel Dart uses and builds the service from the recorded intent. It then
 * renders the posted RemoteViews to read their text, colours, icons and tap intents. The weather
 * tests start or omit a local AppServer to check shown data, retry counts and placeholder text,
 * and they advance the paused main looper to trigger timed reposts and refreshes.
 */
package com.ralvifen.icalendar;

import static com.ralvifen.icalendar.TestSupport.await;
import static com.ralvifen.icalendar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nlf.calendar.Lunar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import appserver.AppServer;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String CHANNEL = "com.ralvifen.icalendar/notification";

    private MainActivity activity;
    private DartExecutor dart;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        manager = activity.getSystemService(NotificationManager.class);
    }

    /** Dart 端打开通知，系统按 MainActivity 发出的 Intent 创建服务 */
    private <T extends android.app.Service> ServiceController<T> open(String method, Class<T> service) {
        dart.invokeMethod(CHANNEL, method, null);
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create();
    }

    /**
     * Returns null when nothing is posted under the id. Otherwise it inflates the notification's
     * content RemoteViews into a throwaway FrameLayout so its children can be read.
     */
    private View shown(int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.contentView.apply(activity, new FrameLayout(activity));
    }

    @Test
    public void lunarNotificationShowsTodayInTheChosenColourAndCloses() {
        // Written under Flutter's "flutter." key prefix as a long, the way the Dart side stores
        // it. Index 1 selects 0xFFFFFFFF from MainActivity.color, which is checked below.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putLong("flutter.font_index", 1).commit();
        open("openLunarNotification", LunarNotificationService.class);
        assertNotNull(manager.getNotificationChannel("lunar_channel"));

        Lunar lunar = Lunar.fromDate(new Date());
        View view = shown(2323225);
        assertEquals(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(view, R.id.tv_lunar1));
        assertEquals(lunar.getYearInGanZhi() + "年 " + lunar.getYearShengXiao() + "  " + lunar.getMonthInGanZhi() + "月  "
                + lunar.getDayInGanZhi() + "日", text(view, R.id.tv_lunar2));
        assertEquals(TextUtils.join(" ", lunar.getDayYi()), text(view, R.id.tv_yi));
        assertEquals(TextUtils.join(" ", lunar.getDayJi()), text(view, R.id.tv_ji));
        assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(R.id.tv_ji)).getCurrentTextColor());
        // The PendingIntent's saved Intent must open MainActivity with data "lunar".
        Intent tap = shadowOf(shadowOf(manager).getNotification(2323225).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("lunar", tap.getDataString());

        assertEquals(true, dart.invokeMethod(CHANNEL, "closeLunarNotification", null));
        assertEquals(LunarNotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(manager).getNotification(2323225));
    }

    @Test
    public void lunarNotificationIsPostedAgainWhenDismissedAndWhenTheDayChanges() {
        LunarNotificationService service = open("openLunarNotification", LunarNotificationService.class).get();
        manager.cancel(2323225);
        // idleFor moves the paused looper's clock forward and runs every delayed message that
        // falls due, which is how the service's timed check runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Notification posted = shadowOf(manager).getNotification(2323225);
        assertNotNull(posted);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // assertSame shows that the service did not post again when the day was unchanged.
        assertSame(posted, shadowOf(manager).getNotification(2323225));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        service.lastDate = yesterday.getTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotSame(posted, shadowOf(manager).getNotification(2323225));
        // Both sides are formatted with sdfDate, so only the calendar day is compared, not the
        // time of day.
        assertEquals(MainActivity.sdfDate.format(new Date()), MainActivity.sdfDate.format(service.lastDate));
    }

    @Test
    public void weatherNotificationShowsTheServersWeatherAndCloses() throws Exception {
        // try-with-resources closes the local server even when an assertion fails.
        try (AppServer server = AppServer.start()) {
            open("openWeatherNotification", WeatherNotificationService.class);
            assertNotNull(manager.getNotificationChannel("weather_channel"));
            // The weather arrives from a background request, so the test polls until the city text
            // has been filled in.
            await(() -> shown(2323226) != null && "北京".equals(text(shown(2323226), R.id.tv_city)), 10000);

            View view = shown(2323226);
            assertEquals("3°", text(view, R.id.tv_now_temp));
            assertEquals("5°/-6°", text(view, R.id.tv_today_temp));
            assertEquals("多云", text(view, R.id.tv_weather));
            assertEquals("良", text(view, R.id.tv_weather_quality));
            assertEquals(R.drawable.excellent_shape, shadowOf(view.findViewById(R.id.tv_weather_quality).getBackground()).getCreatedFromResId());
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Rebuilds the day/night choice in minutes: 07:24 is 444 and 16:51 is 1011. A minute
            // from 444 up to but not including 1011 expects day01, anything else night01, matching
            // nightOrDay's half-open range.
            assertEquals(minute >= 7 * 60 + 24 && minute < 16 * 60 + 51 ? R.drawable.day01 : R.drawable.night01,
                    shadowOf(((ImageView) view.findViewById(R.id.iv_weather_icon)).getDrawable()).getCreatedFromResId());
            assertEquals("weather", shadowOf(shadowOf(manager).getNotification(2323226).contentIntent).getSavedIntent().getDataString());
            // Exactly one NOW_WEATHER request was made, so a successful fetch is not repeated.
            assertEquals(1, server.requests(AppServer.NOW_WEATHER));

            dart.invokeMethod(CHANNEL, "closeWeatherNotification", null);
            assertEquals(WeatherNotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
            assertNull(shadowOf(manager).getNotification(2323226));
        }
    }

    @Test
    public void weatherNotificationKeepsItsPlaceholdersAsksTwiceWhenTheServerFailsAndAgainAtTheNextRefresh() throws Exception {
        open("openWeatherNotification", WeatherNotificationService.class);
        // Runs what the service posted to the main looper during create, so its first request
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> WeatherNotificationService.requestNum == 2, 15000);
        // Real time is needed here, because the requests run off the main looper; a third attempt
        // would show up within this wait.
        Thread.sleep(6000);
        assertEquals(2, WeatherNotificationService.requestNum);

        View view = shown(2323226);
        assertEquals("00°", text(view, R.id.tv_now_temp));
        assertEquals("00°/00°", text(view, R.id.tv_today_temp));
        assertEquals("未知", text(view, R.id.tv_weather));
        assertEquals("未知", text(view, R.id.tv_weather_quality));
        assertEquals("未知位置", text(view, R.id.tv_city));

        try (AppServer server = AppServer.start()) {
            // Moving the looper clock ahead by 30 minutes fires the next scheduled refresh, which
            // now reaches the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            await(() -> "北京".equals(text(shown(2323226), R.id.tv_city)), 10000);
        }
    }
}
