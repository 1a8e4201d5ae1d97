/*
 * Home-screen widget provider that writes today's Gregorian date, weekday, lunar date and yi/ji
 * lists into RemoteViews for each widget instance. onUpdate loops over the ids it is given and
 * calls updateWidgetViews for each. updateWidgetViews computes the date again on every call.
 * onEnabled schedules MyJobService when the provider becomes enabled. Tapping the card opens
 * MainActivity with the dayHuang URI.
 */
package com.ralvifen.icalendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;
import es.antonborri.home_widget.HomeWidgetProvider;

import java.util.Date;

public class DayHuangWidget extends HomeWidgetProvider {
    private static final String TAG = "DayHuangWidget";

    /** 用当天的公历、农历和宜忌刷新小组件 */
    static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Uses the same layout and view ids as DayHuangView, so the widget and the in-app view
        // show the same fields.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.day_huang_widget);
        Solar solar = Solar.fromDate(new Date());
        Lunar lunar = solar.getLunar();

        views.setTextViewText(R.id.day_huang_day, MainActivity.zeroFill(solar.getDay()));
        views.setTextViewText(R.id.day_huang_year_month, solar.getYear() + "." + MainActivity.zeroFill(solar.getMonth()));
        views.setTextViewText(R.id.day_huang_week, "周" + solar.getWeekInChinese());
        views.setTextViewText(R.id.day_huang_lunar, lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());
        views.setTextViewText(R.id.day_huang_yi, TextUtils.join(" ", lunar.getDayYi()));
        views.setTextViewText(R.id.day_huang_ji, TextUtils.join(" ", lunar.getDayJi()));
        // The PendingIntent starts MainActivity carrying the URI dayHuang. HuangLiWidget uses
        // huangLi and the notification uses lunar, so the URI tells which surface was tapped.
        views.setOnClickPendingIntent(R.id.ll_day_huang, HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class, Uri.parse("dayHuang")));

        // Pushes the complete RemoteViews for this one id; onUpdate updates other instances
        // through separate calls.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("DayHuangWidget", "onDisabled");
    }

    /** widget创建时调用 */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled fires when the first instance of this provider is added, not once per
        // instance, so the job is scheduled once per enable.
        MyJobService.scheduleJob(context);
        Log.d("DayHuangWidget", "onEnabled");
    }

    /** widget更新时调用 */
    @Override
    public void onUpdate(
            @NonNull Context context,
            @NonNull AppWidgetManager appWidgetManager,
            @NonNull int[] appWidgetIds,
            @NonNull SharedPreferences widgetData
    ) {
        Log.d("DayHuangWidget", "onUpdate");
        // An empty id array updates nothing.
        for (int widgetId : appWidgetIds) {
            updateWidgetViews(context, appWidgetManager, widgetId);
        }
    }

}
