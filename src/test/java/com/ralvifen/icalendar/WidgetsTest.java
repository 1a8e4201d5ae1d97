/*
 * Checks the home-screen widgets and the platform views that mirror them. Widgets are created
 * through Robolectric's AppWidgetManager shadow and read back as rendered views. Tests check
 * today's calendar text, weather shown from a local AppServer, day or night and missing-code
 * icons, retry counts when cities or forecasts fail, and click intents. One test checks that
 * enabling a widget schedules a periodic job that refreshes every widget. The last test checks
 * that each platform view shows the same text as its widget and answers its "app_widget" plus view
 * id channel.
 */
package com.ralvifen.icalendar;

import static com.ralvifen.icalendar.TestSupport.await;
import static com.ralvifen.icalendar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import appserver.AppServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Returns the drawable resource id the ImageView's drawable was created from, so icons can be
     * compared with R.drawable constants.
     */
    private static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicking fires the view's PendingIntent; Robolectric records the resulting activity start
     * instead of launching it.
     */
    private Intent clickOpens(View view) {
        view.performClick();
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void huangLiWidgetShowsTodayAndOpensTheApp() {
        View view = widgets.getViewFor(widgets.createWidget(HuangLiWidget.class, R.layout.huang_li_widget));
        Solar solar = Solar.fromDate(new Date());
        Lunar lunar = solar.getLunar();
        // The date is formatted as year.month.day with two-digit month and day; for example, month
        // 3 and day 7 end in ".03.07".
        assertEquals(String.format("%d.%02d.%02d", solar.getYear(), solar.getMonth(), solar.getDay()), text(view, R.id.huang_li_year_month));
        assertEquals(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(view, R.id.huang_li_lunar));
        assertEquals(TextUtils.join(" ", lunar.getDayYi()), text(view, R.id.huang_li_yi));
        assertEquals(TextUtils.join(" ", lunar.getDayJi()), text(view, R.id.huang_li_ji));
        Intent opened = clickOpens(view.findViewById(R.id.ll_huang_li));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("huangLi", opened.getDataString());
    }

    @Test
    public void dayHuangWidgetShowsTodayAndOpensTheApp() {
        View view = widgets.getViewFor(widgets.createWidget(DayHuangWidget.class, R.layout.day_huang_widget));
        Solar solar = Solar.fromDate(new Date());
        assertEquals(String.format("%02d", solar.getDay()), text(view, R.id.day_huang_day));
        assertEquals(String.format("%d.%02d", solar.getYear(), solar.getMonth()), text(view, R.id.day_huang_year_month));
        // The lunar library's weekday name gets the "周" prefix.
        assertEquals("周" + solar.getWeekInChinese(), text(view, R.id.day_huang_week));
        assertEquals(TextUtils.join(" ", solar.getLunar().getDayYi()), text(view, R.id.day_huang_yi));
        assertEquals("dayHuang", clickOpens(view.findViewById(R.id.ll_day_huang)).getDataString());
    }

    /**
     * The city is stored before the widget is created so the widget reads it on its first update.
     */
    private View day5Widget(String city) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.location", city).commit();
        return widgets.getViewFor(widgets.createWidget(Day5WeatherWidget.class, R.layout.day5_weather_widget));
    }

    @Test
    public void day5WeatherWidgetShowsTheCityNowAndFiveDaysByDay() throws Exception {
        try (AppServer server = AppServer.start()) {
            View view = day5Widget("中山站");
            // The fifth day's temperature is used as the sign that the forecast has been filled
            // in.
            await(() -> !text(view, R.id.day5_weather_temp5).isEmpty(), 10000);
            assertEquals("中山站", text(view, R.id.day5_weather_location_city));
            assertEquals("-2°", text(view, R.id.day5_weather_weather_temp));
            assertEquals(R.drawable.day00, icon(view, R.id.day5_weather_weather_icon));
            Calendar day = Calendar.getInstance();
            assertEquals("今天", text(view, R.id.day5_weather_day1));
            assertEquals(new SimpleDateFormat("MM/dd").format(day.getTime()), text(view, R.id.day5_weather_date1));
            assertEquals("明天", text(view, R.id.day5_weather_day2));
            // Moves from today to the day after tomorrow, the third column. The Chinese "EEE"
            // weekday such as "星期三" is expected with "星期" replaced by "周".
            day.add(Calendar.DATE, 2);
            assertEquals(new SimpleDateFormat("EEE", java.util.Locale.CHINA).format(day.getTime()).replace("星期", "周"),
                    text(view, R.id.day5_weather_day3));
            assertEquals(new SimpleDateFormat("MM/dd").format(day.getTime()), text(view, R.id.day5_weather_date3));
            assertEquals(R.drawable.day53, icon(view, R.id.day5_weather_weather3));
            assertEquals("0°/-4°", text(view, R.id.day5_weather_temp1));
            assertEquals("-2°/-7°", text(view, R.id.day5_weather_temp5));
            assertEquals("day5Weather", clickOpens(view.findViewById(R.id.ll_day_5_weather)).getDataString());
        }
    }

    @Test
    public void day5WeatherWidgetUsesNightIconsAndNaForMissingCodes() throws Exception {
        try (AppServer server = AppServer.start()) {
            View view = day5Widget("朗伊尔城");
            await(() -> !text(view, R.id.day5_weather_temp5).isEmpty(), 10000);
            assertEquals(R.drawable.day_na, icon(view, R.id.day5_weather_weather_icon));
            assertEquals(R.drawable.night13, icon(view, R.id.day5_weather_weather1));
            assertEquals(R.drawable.night00, icon(view, R.id.day5_weather_weather3));
            assertEquals(R.drawable.day_na, icon(view, R.id.day5_weather_weather5));
        }
    }

    @Test
    public void day5WeatherWidgetAsksTwiceForAnUnknownCityAndKeepsItsViews() throws Exception {
        try (AppServer server = AppServer.start()) {
            View view = day5Widget("火星");
            await(() -> server.requests(AppServer.NOW_WEATHER) == 2, 15000);
            Thread.sleep(6000);
            assertEquals(2, server.requests(AppServer.NOW_WEATHER));
            assertEquals(0, server.requests(AppServer.WEATHER_DAY15));
            assertEquals("", text(view, R.id.day5_weather_location_city));
        }
    }

    @Test
    public void day5WeatherWidgetKeepsTheLastForecastAndAsksTwiceWhenTheForecastFails() throws Exception {
        try (AppServer server = AppServer.start()) {
            View view = day5Widget("中山站");
            await(() -> !text(view, R.id.day5_weather_temp5).isEmpty(), 10000);
            server.fail(AppServer.WEATHER_DAY15);
            // The job service is run directly with null parameters to force the same refresh the
            // scheduled job performs.
            Robolectric.buildService(MyJobService.class).create().get().onStartJob(null);
            await(() -> server.requests(AppServer.WEATHER_DAY15) == 3, 15000);
            Thread.sleep(6000);
            assertEquals(3, server.requests(AppServer.WEATHER_DAY15));
            assertEquals("-2°/-7°", text(view, R.id.day5_weather_temp5));
        }
    }

    @Test
    public void placingAWidgetSchedulesTheJobThatRefreshesEveryWidget() {
        int huangLi = widgets.createWidget(HuangLiWidget.class, R.layout.huang_li_widget);
        int dayHuang = widgets.createWidget(DayHuangWidget.class, R.layout.day_huang_widget);
        // ACTION_APPWIDGET_ENABLED is delivered by hand, since Robolectric does not send it when a
        // widget is created.
        widgets.getAppWidgetProviderFor(huangLi).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(MyJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        ((TextView) widgets.getViewFor(huangLi).findViewById(R.id.huang_li_lunar)).setText("");
        ((TextView) widgets.getViewFor(dayHuang).findViewById(R.id.day_huang_lunar)).setText("");
        Robolectric.buildService(MyJobService.class).create().get().onStartJob(null);
        Lunar lunar = Lunar.fromDate(new Date());
        assertEquals(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(widgets.getViewFor(huangLi), R.id.huang_li_lunar));
        assertEquals(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(widgets.getViewFor(dayHuang), R.id.day_huang_lunar));
    }

    @Test
    public void platformViewsShowTheWidgetsValuesAndAnswerTheirChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        View huangLiView = engine.getPlatformViewsController().getRegistry().createView(activity, "huang_li_view", 7, new HashMap<>()).getView();
        View dayHuangView = engine.getPlatformViewsController().getRegistry().createView(activity, "day_huang_view", 8, new HashMap<>()).getView();

        assertEquals(false, dart.invokeMethod("app_widget7", "exist_app_widget", null));
        assertEquals(false, dart.invokeMethod("app_widget8", "exist_app_widget", null));
        View huangLiWidget = widgets.getViewFor(widgets.createWidget(HuangLiWidget.class, R.layout.huang_li_widget));
        View dayHuangWidget = widgets.getViewFor(widgets.createWidget(DayHuangWidget.class, R.layout.day_huang_widget));
        assertEquals(true, dart.invokeMethod("app_widget7", "exist_app_widget", null));
        assertEquals(true, dart.invokeMethod("app_widget8", "exist_app_widget", null));
        for (int id : new int[]{R.id.huang_li_year_month, R.id.huang_li_lunar, R.id.huang_li_yi, R.id.huang_li_ji}) {
            assertEquals(text(huangLiWidget, id), text(huangLiView, id));
        }
        for (int id : new int[]{R.id.day_huang_day, R.id.day_huang_year_month, R.id.day_huang_week, R.id.day_huang_lunar, R.id.day_huang_yi, R.id.day_huang_ji}) {
            assertEquals(text(dayHuangWidget, id), text(dayHuangView, id));
        }

        assertEquals("该手机不支持快捷添加小组件", dart.invokeMethod("app_widget7", "add_app_widget", null));
        widgets.setRequestPinAppWidgetSupported(true);
        assertEquals(true, dart.invokeMethod("app_widget7", "shortcut_app_widget", null));
        assertTrue(String.valueOf(dart.invokeMethod("app_widget7", "add_app_widget", null)).startsWith("添加"));
        // Sets the given app-op code to MODE_IGNORED for this app's uid and package, which changes
        // add_app_widget's answer below.
        shadowOf(context.getSystemService(android.app.AppOpsManager.class))
                .setMode(10017, android.os.Process.myUid(), context.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        assertEquals("-1", dart.invokeMethod("app_widget7", "add_app_widget", null));
        assertEquals(DartExecutor.NOT_IMPLEMENTED, dart.invokeMethod("app_widget7", "remove_app_widget", null));
    }
}
