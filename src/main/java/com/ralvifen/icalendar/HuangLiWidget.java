/*
 * Home-screen widget provider that fills the huang_li layout with the dotted date, the lunar date
 * and the day's yi and ji lists. onUpdate calls updateWidgetViews once per widget id. Each call
 * reads the current date, sets the texts and the tap intent, and pushes the views to that
 * instance. onEnabled schedules MyJobService when the first instance is added.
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

public class HuangLiWidget extends HomeWidgetProvider {
    private static final String TAG = "HuangLiWidget";

    /** 用当天的公历、农历和宜忌刷新小组件 */
    static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.huang_li_widget);
        Solar solar = Solar.fromDate(new Date());
        Lunar lunar = solar.getLunar();

        // Year, month and day are joined with dots; month and day pass through
        // MainActivity.zeroFill.
        views.setTextViewText(R.id.huang_li_year_month, solar.getYear() + "." + MainActivity.zeroFill(solar.getMonth()) + "." + MainActivity.zeroFill(solar.getDay()));
        views.setTextViewText(R.id.huang_li_lunar, lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());
        views.setTextViewText(R.id.huang_li_yi, TextUtils.join(" ", lunar.getDayYi()));
        views.setTextViewText(R.id.huang_li_ji, TextUtils.join(" ", lunar.getDayJi()));
        // The tap opens MainActivity with the URI huangLi, which differs from the dayHuang and
        // lunar URIs used elsewhere.
        views.setOnClickPendingIntent(R.id.ll_huang_li, HomeWidgetLaunchIntent.INSTANCE.getActivity(context, MainActivity.class, Uri.parse("huangLi")));

        // Replaces this instance's views as a whole with the ones just built.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("HuangLiWidget", "onDisabled");
    }

    /** widget创建时调用 */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called once when the provider goes from no instances to one, so the job is scheduled
        // then.
        MyJobService.scheduleJob(context);
        Log.d("HuangLiWidget", "onEnabled");
    }

    /** widget更新时调用 */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         @NonNull int[] appWidgetIds,
                         @NonNull SharedPreferences widgetData) {
        Log.d("HuangLiWidget", "onUpdate");
        // Every id given is refreshed with the same content; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidgetViews(context, appWidgetManager, appWidgetId);
        }
    }

}
