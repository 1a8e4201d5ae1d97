/*
 * Keeps the home-screen widgets up to date: scheduleJob registers a periodic job with
 * JobScheduler, and on each run onStartJob redraws every placed HuangLiWidget and DayHuangWidget
 * and asks each Day5WeatherWidget to refresh. The job id is fixed, so scheduling again replaces
 * the earlier job instead of adding another.
 */
package com.ralvifen.icalendar;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * 定时刷新所有已添加的小组件
 */
public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    private static final int JOB_ID = 2323227;

    /** 刷新间隔，系统允许的最短周期 15 分钟 */
    private static final long INTERVAL_MILLIS = 15 * 60 * 1000L;

    /** 添加小组件时调用 */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                .setPeriodic(INTERVAL_MILLIS)
                .build();
        jobScheduler.schedule(jobInfo);
        Log.d(TAG, "scheduleJob");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(this, HuangLiWidget.class))) {
            HuangLiWidget.updateWidgetViews(this, appWidgetManager, appWidgetId);
        }
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(this, DayHuangWidget.class))) {
            DayHuangWidget.updateWidgetViews(this, appWidgetManager, appWidgetId);
        }
        // Reset once per run, before the weather loop, not once per widget.
        Day5WeatherWidget.requestNum = 0;
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(this, Day5WeatherWidget.class))) {
            Day5WeatherWidget.refreshWidget(this, appWidgetManager, appWidgetId);
        }
        // false reports the job done when this method returns, so jobFinished is not needed; any
        // work the refresh calls leave running is not held open by the job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
