/*
 * Native Android view embedded in Flutter that shows today's date card: day, year.month, weekday,
 * lunar date and the day's yi and ji lists, built with the lunar calendar library. The constructor
 * inflates the layout once and fills it with the date at construction time. The view also answers
 * Flutter method calls about the DayHuangWidget home-screen widget: asking the launcher to pin it,
 * whether an instance exists, and whether quick add is possible. Each instance listens on its own
 * channel, and dispose detaches that channel's handler.
 */
package com.ralvifen.icalendar;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Date;
import java.util.Map;

public class DayHuangView implements PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Wrapper returned by getView; the inflated date card is its only child.
     */
    private LinearLayout mWidgetContainer;
    private MethodChannel methodChannel;
    private Context context;

    @SuppressLint("SetTextI18n")
    public DayHuangView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> params) {
        this.context = context;
        mWidgetContainer = new LinearLayout(context);
        View view = View.inflate(context, R.layout.day_huang_widget, null);

        // The channel name includes viewId, so view 3 listens on app_widget3 and separate embedded
        // views do not share one handler.
        methodChannel = new MethodChannel(messenger, "app_widget" + viewId);
        methodChannel.setMethodCallHandler(this);

        // Solar and Lunar come from the same instant, so the Gregorian and lunar fields describe
        // the same day.
        Solar solar = Solar.fromDate(new Date());
        Lunar lunar = solar.getLunar();
        ((TextView) view.findViewById(R.id.day_huang_day)).setText(MainActivity.zeroFill(solar.getDay()));
        ((TextView) view.findViewById(R.id.day_huang_year_month)).setText(solar.getYear() + "." + MainActivity.zeroFill(solar.getMonth()));
        ((TextView) view.findViewById(R.id.day_huang_week)).setText("周" + solar.getWeekInChinese());
        ((TextView) view.findViewById(R.id.day_huang_lunar)).setText(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());
        ((TextView) view.findViewById(R.id.day_huang_yi)).setText(TextUtils.join(" ", lunar.getDayYi()));
        ((TextView) view.findViewById(R.id.day_huang_ji)).setText(TextUtils.join(" ", lunar.getDayJi()));
        view.setOnClickListener((v) -> {
        });

        mWidgetContainer.addView(view);

    }

    @Override
    public View getView() {
        return mWidgetContainer;
    }

    @Override
    public void dispose() {
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every branch below works on DayHuangWidget, so the answers concern that provider only.
        ComponentName provider = new ComponentName(context, DayHuangWidget.class);
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // add_app_widget replies with a display string in each branch, except when
        // ShortcutPermission.check returns non-zero; then it replies with the string -1.
        if (call.method.equals("add_app_widget")) {
            // Pinning a widget needs API 26 (O), so older devices get the not-supported message
            // without the manager being queried.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                result.success("该手机不支持快捷添加小组件");
            } else if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                if (ShortcutPermission.check(context) == 0) {
                    // requestPinAppWidget only passes the request to the launcher; true means the
                    // launcher accepted the request, not that a widget was placed.
                    result.success(mAppWidgetManager.requestPinAppWidget(provider, null, null) ? "添加成功" : "添加失败，请手动添加");
                } else {
                    result.success("-1");
                }
            } else {
                result.success("该手机不支持快捷添加小组件");
            }
        } else if (call.method.equals("exist_app_widget")) {
            // True when at least one instance of this provider is on the home screen.
            result.success(mAppWidgetManager.getAppWidgetIds(provider).length > 0);
        } else if (call.method.equals("shortcut_app_widget")) {
            // Combines the API-level check and the launcher check from add_app_widget into one
            // boolean; && short-circuits, so the manager is not called below API 26.
            result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAppWidgetManager.isRequestPinAppWidgetSupported());
        } else {
            // Any other method name is reported back to Flutter as not implemented.
            result.notImplemented();
        }
    }
}
