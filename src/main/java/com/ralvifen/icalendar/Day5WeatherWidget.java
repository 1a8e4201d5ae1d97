/*
 * Shows a home-screen widget with the current weather and a five-day forecast for the city saved
 * in the Flutter shared preferences. onUpdate resets the retry counter and calls refreshWidget for
 * each widget id. refreshWidget builds a RemoteViews and makes a tap open MainActivity. While
 * requestNum is at most 1, it starts a background thread that posts the city name first to a
 * current-weather endpoint and then to a 15-day endpoint, and fills in icons, dates and
 * temperatures. On failure it increments requestNum, sleeps five seconds and calls itself again.
 * The static counter, JSON buffers and client are shared by every widget id and thread.
 */
package com.ralvifen.icalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;
import es.antonborri.home_widget.HomeWidgetProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Day5WeatherWidget extends HomeWidgetProvider {
    private static final String TAG = "Day5WeatherWidget";

    /**
     * Content type for both POST bodies; each request sends the same JSON object holding only the
     * city name.
     */
    public static final MediaType JSON = MediaType.get("application/json");

    /**
     * One static client reused by every refresh and every retry, so connections are pooled across
     * widget ids.
     */
    static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Body of the latest successful current-weather response; static, so refreshes running at the
     * same time overwrite each other's value.
     */
    static String nowWeatherJson = "";
    /**
     * Body of the last successful forecast response. A failed forecast call does not clear it, so
     * the parsing below can still render data from an earlier success.
     */
    static String forecastJson = "";

    /**
     * 重试次数 , 最大两次
     */
    static int requestNum = 0;

    /**
     * 星期
     */
    private static String[] week = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Expects a yyyyMMdd string: the first four characters are the year, the next two the 1-based
     * month (minus 1 for Calendar's 0-based month), and the rest the day. Hour and minute keep the
     * current time from getInstance. Strings that are too short or hold non-digits throw an
     * unchecked exception.
     */
    static Calendar parseDate(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6)));
        return calendar;
    }

    /**
     * Returns at once; the network work and the final widget update run on a new thread, while the
     * update at the end of this method pushes the views immediately with only the click intent
     * set.
     */
    static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d(TAG, "updateAppWidget requestNum=" + requestNum);

        // A fresh RemoteViews each call; the background thread changes this same instance before
        // passing it to updateAppWidget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.day5_weather_widget);
        // The Flutter plugin stores its values under keys with the "flutter." prefix in this
        // preference file; cityName is null when no location has been saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String cityName = sharedPreferences.getString("flutter.location", null);

        // 点击打开 MainActivity
        PendingIntent pendingIntent = HomeWidgetLaunchIntent.INSTANCE.getActivity(
                context,
                MainActivity.class,
                Uri.parse("day5Weather")
        );
        // The tap target is the widget's root layout, and the launch intent carries the
        // "day5Weather" URI so the Flutter side can tell where the launch came from.
        views.setOnClickPendingIntent(R.id.ll_day_5_weather, pendingIntent);

        // Network work runs only when requestNum is 0 or 1. Every failure path increments it
        // before recursing, so once it reaches 2 the recursive call only pushes the click intent
        // and stops.
        if (requestNum <= 1) {
            try {
                // 在线程中请求天气数据
                new Thread(() -> {
                    Map<String, Object> requestMap = new HashMap<>();

                    requestMap.put("cityName", cityName);

                    JSONObject requestObj = new JSONObject(requestMap);

                    // Built once and reused by both the current-weather and the 15-day request.
                    RequestBody body = RequestBody.create(requestObj.toString(), JSON);

                    // The current retry count is sent as a query parameter on both requests.
                    Request request = new Request.Builder()
                            .url("https://base.service.example/baseapi/open/app/v1/icalendar/weather/getNowWeather?source=day5&requestNum=" + requestNum)
                            .post(body)
                            .build();

                    // try-with-resources closes the response, and its body, on every path,
                    // including the early return below.
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            // string() reads the whole body at once; a body can be consumed only
                            // once.
                            nowWeatherJson = response.body().string();

                            // An empty body ends the thread without a retry and without any update
                            // from this thread.
                            if (nowWeatherJson == null || nowWeatherJson.equals("")) {
                                return;
                            }

                            // 解析JSON数据
                            JSONObject data = new JSONObject(nowWeatherJson);

                            // The nested "data" value is turned back into text and parsed again as
                            // its own object; a missing key throws JSONException, which the outer
                            // catch handles.
                            JSONObject dataObj = new JSONObject(data.get("data").toString());

                            JSONObject weatherF1 = new JSONObject(dataObj.get("f1").toString());

                            // Expected as two times joined by "|"; the pipe is escaped because
                            // split takes a regular expression.
                            String sunBeginEnd = weatherF1.get("sunBeginEnd").toString();

                            int weatherIcon;
                            // When MainActivity.nightOrDay returns true for the sunrise and sunset
                            // seconds, the day icon table is used, otherwise the night table. An
                            // empty weatherCode is looked up as "NA".
                            if (MainActivity.nightOrDay(MainActivity.timeToSecond(sunBeginEnd.split("\\|")[0]), MainActivity.timeToSecond(sunBeginEnd.split("\\|")[1]))) {
                                weatherIcon = MainActivity.dayWeatherIcon.get("".equals(dataObj.get("weatherCode")) ? "NA" : dataObj.get("weatherCode"));
                            } else {
                                weatherIcon = MainActivity.nightWeatherIcon.get("".equals(dataObj.get("weatherCode")) ? "NA" : dataObj.get("weatherCode"));
                            }

                            views.setImageViewResource(R.id.day5_weather_weather_icon, weatherIcon);

                            // 设置天气信息
                            views.setTextViewText(R.id.day5_weather_location_city, cityName);
                            // The temperature is shown with a degree sign appended, e.g. 23
                            // becomes "23°".
                            views.setTextViewText(R.id.day5_weather_weather_temp, dataObj.get("temperature") + "°");

                            // Second call, for the 15-day forecast; only the first five entries of
                            // the response are shown.
                            Request dayRequest = new Request.Builder()
                                    .url("https:///base.service.example/baseapi/open/app/v1/icalendar/weather/getWeatherDay15?source=day5&requestNum=" + requestNum)
                                    .post(body)
                                    .build();

                            // 设置多日天气预报
                            try (Response dayResponse = httpClient.newCall(dayRequest).execute()) {
                                // The retry runs synchronously on this same thread. When it
                                // returns, execution falls through to the parsing below, which
                                // uses whatever forecastJson already holds.
                                if (!dayResponse.isSuccessful()) {
                                    requestNum += 1;
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // 请求失败重新调用当前函数 , 最大两次请求
                                    refreshWidget(context, appWidgetManager, appWidgetId);
                                } else {
                                    forecastJson = dayResponse.body().string();
                                    // A successful forecast resets the shared counter, so later
                                    // refreshes get their full number of attempts again.
                                    requestNum = 0;
                                }

                                if (forecastJson != null && !forecastJson.equals("")) {
                                    // 解析JSON数据
                                    JSONObject dayData = new JSONObject(forecastJson);
                                    JSONObject dayDataObj = new JSONObject(dayData.get("data").toString());

                                    // dayList must have at least five entries. get(index) beyond
                                    // the end throws JSONException, which sends control to the
                                    // retry in the catch below.
                                    JSONArray dayArr = dayDataObj.getJSONArray("dayList");

                                    // daytime is cast to String and later passed to parseDate, so
                                    // it must be empty or in yyyyMMdd form.
                                    String dayTime1 = (String) ((JSONObject) dayArr.get(0)).get("daytime");
                                    String dayTime2 = (String) ((JSONObject) dayArr.get(1)).get("daytime");
                                    String dayTime3 = (String) ((JSONObject) dayArr.get(2)).get("daytime");
                                    String dayTime4 = (String) ((JSONObject) dayArr.get(3)).get("daytime");
                                    String dayTime5 = (String) ((JSONObject) dayArr.get(4)).get("daytime");

                                    // The first two slots show fixed labels for today and tomorrow
                                    // instead of a weekday. An empty daytime shows dash
                                    // placeholders for both the label and the date.
                                    views.setTextViewText(R.id.day5_weather_day1, dayTime1.equals("") ? "--" : "今天");
                                    views.setTextViewText(R.id.day5_weather_date1, dayTime1.equals("") ? "--/--" : MainActivity.sdfDate1.format(parseDate(dayTime1).getTime()));

                                    views.setTextViewText(R.id.day5_weather_day2, dayTime2.equals("") ? "--" : "明天");
                                    views.setTextViewText(R.id.day5_weather_date2, dayTime2.equals("") ? "--/--" : MainActivity.sdfDate1.format(parseDate(dayTime2).getTime()));

                                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday),
                                    // so subtracting 1 indexes week, whose index 0 is Sunday. For
                                    // example, Wednesday gives 4, so week[3] is "周三".
                                    views.setTextViewText(R.id.day5_weather_day3, dayTime3.equals("") ? "--" : week[parseDate(dayTime3).get(Calendar.DAY_OF_WEEK) - 1]);
                                    views.setTextViewText(R.id.day5_weather_date3, dayTime3.equals("") ? "--/--" : MainActivity.sdfDate1.format(parseDate(dayTime3).getTime()));

                                    views.setTextViewText(R.id.day5_weather_day4, dayTime4.equals("") ? "--" : week[parseDate(dayTime4).get(Calendar.DAY_OF_WEEK) - 1]);
                                    views.setTextViewText(R.id.day5_weather_date4, dayTime4.equals("") ? "--/--" : MainActivity.sdfDate1.format(parseDate(dayTime4).getTime()));

                                    views.setTextViewText(R.id.day5_weather_day5, dayTime5.equals("") ? "--" : week[parseDate(dayTime5).get(Calendar.DAY_OF_WEEK) - 1]);
                                    views.setTextViewText(R.id.day5_weather_date5, dayTime5.equals("") ? "--/--" : MainActivity.sdfDate1.format(parseDate(dayTime5).getTime()));

                                    JSONObject weatherData1 = dayArr.getJSONObject(0);
                                    JSONObject weatherData2 = dayArr.getJSONObject(1);
                                    JSONObject weatherData3 = dayArr.getJSONObject(2);
                                    JSONObject weatherData4 = dayArr.getJSONObject(3);
                                    JSONObject weatherData5 = dayArr.getJSONObject(4);

                                    String dayWeatherCode1 = null;
                                    String dayWeatherCode2 = null;
                                    String dayWeatherCode3 = null;
                                    String dayWeatherCode4 = null;
                                    String dayWeatherCode5 = null;

                                    // Repeats the sunrise and sunset test using the
                                    // current-weather f1 times, so all five forecast icons follow
                                    // the present time of day rather than each day's own.
                                    boolean nightOrDay = MainActivity.nightOrDay(MainActivity.timeToSecond(sunBeginEnd.split("\\|")[0]), MainActivity.timeToSecond(sunBeginEnd.split("\\|")[1]));

                                    if (nightOrDay) {
                                        // Empty codes are replaced by "NA" so they still match a
                                        // key in the icon tables.
                                        dayWeatherCode1 = weatherData1.getString("dayWeatherCode").isEmpty() ? "NA" : weatherData1.getString("dayWeatherCode");
                                        dayWeatherCode2 = weatherData2.getString("dayWeatherCode").isEmpty() ? "NA" : weatherData2.getString("dayWeatherCode");
                                        dayWeatherCode3 = weatherData3.getString("dayWeatherCode").isEmpty() ? "NA" : weatherData3.getString("dayWeatherCode");
                                        dayWeatherCode4 = weatherData4.getString("dayWeatherCode").isEmpty() ? "NA" : weatherData4.getString("dayWeatherCode");
                                        dayWeatherCode5 = weatherData5.getString("dayWeatherCode").isEmpty() ? "NA" : weatherData5.getString("dayWeatherCode");
                                    } else {
                                        dayWeatherCode1 = weatherData1.getString("nightWeatherCode").isEmpty() ? "NA" : weatherData1.getString("nightWeatherCode");
                                        dayWeatherCode2 = weatherData2.getString("nightWeatherCode").isEmpty() ? "NA" : weatherData2.getString("nightWeatherCode");
                                        dayWeatherCode3 = weatherData3.getString("nightWeatherCode").isEmpty() ? "NA" : weatherData3.getString("nightWeatherCode");
                                        dayWeatherCode4 = weatherData4.getString("nightWeatherCode").isEmpty() ? "NA" : weatherData4.getString("nightWeatherCode");
                                        dayWeatherCode5 = weatherData5.getString("nightWeatherCode").isEmpty() ? "NA" : weatherData5.getString("nightWeatherCode");
                                    }

                                    // The same flag chooses the table that chose the codes: day
                                    // codes are looked up in dayWeatherIcon and night codes in
                                    // nightWeatherIcon.
                                    views.setImageViewResource(R.id.day5_weather_weather1, nightOrDay ? MainActivity.dayWeatherIcon.get(dayWeatherCode1) : MainActivity.nightWeatherIcon.get(dayWeatherCode1));
                                    views.setImageViewResource(R.id.day5_weather_weather2, nightOrDay ? MainActivity.dayWeatherIcon.get(dayWeatherCode2) : MainActivity.nightWeatherIcon.get(dayWeatherCode2));
                                    views.setImageViewResource(R.id.day5_weather_weather3, nightOrDay ? MainActivity.dayWeatherIcon.get(dayWeatherCode3) : MainActivity.nightWeatherIcon.get(dayWeatherCode3));
                                    views.setImageViewResource(R.id.day5_weather_weather4, nightOrDay ? MainActivity.dayWeatherIcon.get(dayWeatherCode4) : MainActivity.nightWeatherIcon.get(dayWeatherCode4));
                                    views.setImageViewResource(R.id.day5_weather_weather5, nightOrDay ? MainActivity.dayWeatherIcon.get(dayWeatherCode5) : MainActivity.nightWeatherIcon.get(dayWeatherCode5));

                                    // 设置多日天气预报温度
                                    views.setTextViewText(R.id.day5_weather_temp1, weatherData1.get("dayAirTemperature") + "°/" + weatherData1.get("nightAirTemperature") + "°");
                                    // Shows the day and night temperatures as "day°/night°", e.g.
                                    // 28 and 19 give "28°/19°".
                                    views.setTextViewText(R.id.day5_weather_temp2, weatherData2.get("dayAirTemperature") + "°/" + weatherData2.get("nightAirTemperature") + "°");
                                    views.setTextViewText(R.id.day5_weather_temp3, weatherData3.get("dayAirTemperature") + "°/" + weatherData3.get("nightAirTemperature") + "°");
                                    views.setTextViewText(R.id.day5_weather_temp4, weatherData4.get("dayAirTemperature") + "°/" + weatherData4.get("nightAirTemperature") + "°");
                                    views.setTextViewText(R.id.day5_weather_temp5, weatherData5.get("dayAirTemperature") + "°/" + weatherData5.get("nightAirTemperature") + "°");

                                    // 更新视图
                                    appWidgetManager.updateAppWidget(appWidgetId, views);
                                }
                            } catch (IOException | JSONException e) {
                                // Reached on an I/O failure of the forecast call or on any JSON
                                // error while parsing the forecast. The retry repeats the whole
                                // refresh, current weather included.
                                requestNum += 1;
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e2) {
                                    e2.printStackTrace();
                                }

                                // 请求失败重新调用当前函数 , 最大两次请求
                                refreshWidget(context, appWidgetManager, appWidgetId);
                            }

                            // 更新视图
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        } else {
                            // A non-2xx current-weather response; the forecast is not requested,
                            // and the refresh starts over after the delay.
                            requestNum += 1;
                            Log.d(TAG, "updateAppWidget http failed requestNum=" + requestNum);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // 请求失败重新调用当前函数 , 最大两次请求
                            refreshWidget(context, appWidgetManager, appWidgetId);
                        }
                    } catch (IOException | JSONException e) {
                        // Catches I/O errors of the current-weather call and JSON errors while
                        // parsing it. A failure during a nested retry can also reach this point,
                        // adding another increment.
                        requestNum += 1;
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }

                        // 请求失败重新调用当前函数 , 最大两次请求
                        refreshWidget(context, appWidgetManager, appWidgetId);
                    }
                }).start();
            } catch (Exception e) {
                // Catches only failures in creating or starting the thread, since errors inside
                // run() occur on the other thread. This sleep blocks the thread that called
                // refreshWidget.
                requestNum += 1;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }

                // 失败后重新调用当前函数 , 最大两次请求
                refreshWidget(context, appWidgetManager, appWidgetId);

                e.printStackTrace();
            }
        }
        // 更新视图
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        // Only logs; no job is cancelled here when the last widget is removed.
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Android calls onEnabled when the first instance of this widget is added, so MyJobService
        // is scheduled at that point.
        MyJobService.scheduleJob(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds, @NonNull SharedPreferences widgetData) {
        // Resets the shared counter so each system update starts with fresh attempts. Because the
        // counter is shared, failures for one widget id use up attempts for the others.
        requestNum = 0;
        Log.d(TAG, "onUpdate");
        if (appWidgetIds == null) {
            return;
        }

        // Each id gets its own RemoteViews and its own request thread; the threads run at the same
        // time and share the static buffers.
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "onUpdate appWidgetId=" + appWidgetId);

            // 刷新组件
            refreshWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
