/*
 * Shows the same alarm page as AlarmWindowActivity, but as an overlay window that a started
 * service adds through WindowManager, so it can appear over other apps. Each start that carries
 * extras replaces any ringing alarm. The old overlay is closed and removed, a new CommonUtil is
 * built from the "detail" notification JSON, and the view is inflated, added and filled in.
 * CommonUtil is static, so it outlives the instance, and onDestroy and closeAlarm both act on it;
 * closeAlarm also removes the overlay and stops the service.
 */
package me.carda.awesome_notifications.core.window;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import me.carda.awesome_notifications.R;
import me.carda.awesome_notifications.core.models.NotificationModel;
import me.carda.awesome_notifications.core.utils.AlarmUtil;
import me.carda.awesome_notifications.core.utils.CommonUtil;
import me.carda.awesome_notifications.core.utils.TTsUtils;
import me.carda.awesome_notifications.core.utils.VibrationUtil;

public class AlarmWindowService extends Service {

    /**
     * Root view of the current overlay; null until the first start with a "detail" extra.
     */
    private View floatingWidgetView;
    private WindowManager windowManager;

    /**
     * Static, so it is shared across instances. It is replaced on each start with extras and stays
     * null before the first one.
     */
    static CommonUtil commonUtil;


    public AlarmWindowService() {
    }

    /**
     * Any exception while stopping playback or removing the view is logged, and stopSelf still
     * runs, so the service ends even when cleanup fails partway. The isAttachedToWindow check
     * keeps a second call from removing a view that is already gone.
     */
    public void closeAlarm(boolean delayed) {
        try {
            commonUtil.closeAlarmCommon(delayed);
            if (floatingWidgetView.isAttachedToWindow()) {
                windowManager.removeView(floatingWidgetView);
            }
        } catch (Exception e) {
            Log.e("AlarmWindowService:", "关闭闹钟失败", e);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the service was started and destroyed without ever receiving extras.
        if (commonUtil != null) {
            commonUtil.dispose();
            commonUtil.isServiceActive = false;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null, so no client can bind.
        return null;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a restart by the system, or an empty extras bundle skips all
        // work. An intent whose getExtras() returns null makes requireNonNull throw
        // NullPointerException.
        if (intent != null && !Objects.requireNonNull(intent.getExtras()).isEmpty()) {
            // 上一个闹钟的悬浮窗还在时，先按关闭处理它
            if (floatingWidgetView != null && floatingWidgetView.isAttachedToWindow()) {
                commonUtil.isServiceActive = false;
                commonUtil.closeAlarmCommon(false);
                windowManager.removeView(floatingWidgetView);
            }
            commonUtil = new CommonUtil(this);
            // CommonUtil works with the application context, while the view below is inflated from
            // the service context.
            commonUtil.context = getApplicationContext();

            String data = intent.getStringExtra("detail");

            if (data != null) {
                commonUtil.audioManager = (AudioManager) commonUtil.context.getSystemService(Context.AUDIO_SERVICE);
                NotificationModel model = new NotificationModel().fromJson(data);
                commonUtil.alarmUtil = commonUtil.gson.fromJson(model.content.payload.get("payloadAlarm"), AlarmUtil.class);
                commonUtil.ttsUtils = new TTsUtils(commonUtil.context);
                commonUtil.mediaPlayer = new MediaPlayer();
                SharedPreferences sharedPreferences = commonUtil.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                sharedPreferences.edit().putLong("flutter.alarmId", commonUtil.alarmUtil.getAlarmId()).apply();

                commonUtil.scheduleAlarm = commonUtil.getAllAlarms(commonUtil.context);

                boolean resident = sharedPreferences.getBoolean("flutter.resident", false);
                if (resident) { // 如果常驻通知开启，则启动服务
                    Intent service = new Intent(commonUtil.context, ResidentNotificationService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 启动前台服务
                        startForegroundService(service);
                    } else {
                        // 启动普通服务
                        startService(service);
                    }
                }


                // 设置浮动窗口布局参数
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        commonUtil.getRealScreenHeight(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        // FLAG_LAYOUT_IN_SCREEN 全屏展示：窗口位置将被设置为屏幕的左上角，并且窗口的大小将被设置为屏幕的全尺寸
                        // FLAG_LAYOUT_NO_LIMITS 窗口布局不受其他限制，可以覆盖到系统状态栏等其他窗口区域之上，使您的窗口拥有最大的绘制范围，允许视图覆盖到屏幕的任何位置
                        // FLAG_KEEP_SCREEN_ON 窗口显示时屏亮着
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);

                // 添加浮动窗口
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Inflated with a null parent because the window manager, not a view group, hosts
                // the view. The LayoutParams above set full width, a height from
                // getRealScreenHeight, TYPE_APPLICATION_OVERLAY on Android 8.0+ or TYPE_PHONE
                // before that, and flags that keep the screen on and show over the lock screen.
                floatingWidgetView = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null);
                // addView needs the draw-over-other-apps permission; without it the platform
                // throws, and nothing here catches that.
                windowManager.addView(floatingWidgetView, params);

                // Views are looked up on the overlay root rather than through an activity, then
                // stored in CommonUtil for its playback and delay logic.
                commonUtil.bg = floatingWidgetView.findViewById(R.id.fl_bg);
                commonUtil.time = floatingWidgetView.findViewById(R.id.tv_time);
                commonUtil.dateWeekLunar = floatingWidgetView.findViewById(R.id.tv_date_week_lunar);
                commonUtil.label = floatingWidgetView.findViewById(R.id.tv_remark);
                commonUtil.hint = floatingWidgetView.findViewById(R.id.tv_hint);
                commonUtil.close = floatingWidgetView.findViewById(R.id.tv_close);


                // 主题 0 默认 1 夜间模式
                if (sharedPreferences.getLong("flutter.theme_index", 0) == 0) {
                    // 背景色
                    commonUtil.bg.setBackgroundResource(R.drawable.bg_shape);
                    // 字体颜色
                    commonUtil.time.setTextColor(0xFF8F6E43);
                    commonUtil.dateWeekLunar.setTextColor(0xFF8F6E43);
                    commonUtil.label.setTextColor(0xFF8F6E43);
                } else {
                    // Any theme index other than 0 selects the dark background and white text.
                    commonUtil.bg.setBackgroundResource(R.drawable.dark_bg_shape);
                    commonUtil.time.setTextColor(0xFFFFFFFF);
                    commonUtil.dateWeekLunar.setTextColor(0xFFFFFFFF);
                    commonUtil.label.setTextColor(0xFFFFFFFF);
                }


                Date currentDate = new Date();
                // 获取阳历对象
                Solar solar = Solar.fromDate(currentDate);

// 获取农历对象
                Lunar lunar = solar.getLunar();


                // 播放内容音频
                commonUtil.alarmBroadcastContentResult();

                if (commonUtil.alarmUtil.isVibrate()) {
                    VibrationUtil.vibrateRepeatedly(commonUtil.context);
                }

                commonUtil.time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(currentDate));

                // The date line joins the month and day, the weekday, and the lunar month and day,
                // all from the current clock rather than the scheduled time.
                commonUtil.dateWeekLunar.setText(new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(new Date()) + " 周" + solar.getWeekInChinese() + "  " + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());

                commonUtil.label.setText(commonUtil.alarmUtil.getLabel());

                // A positive interval such as 10 shows "10" plus the minutes suffix and makes a
                // tap call delayRemind. Zero or less hides the hint and turns close into a
                // 47dp-high, full-width bar with 113.33dp side margins.
                if (commonUtil.alarmUtil.getInterval() > 0) { // 是否开启延时提醒
                    commonUtil.hint.setText(commonUtil.alarmUtil.getInterval() + "分钟后提醒");
                } else {
                    commonUtil.hint.setVisibility(View.GONE);
                    // 创建布局参数
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commonUtil.dpToPx(47f));
                    // 设置间距
                    layoutParams.setMargins(commonUtil.dpToPx(113.33f), 0, commonUtil.dpToPx(113.33f), 0); // 设置上下左右的间距

                    // 将布局参数设置给关闭按钮
                    commonUtil.close.setLayoutParams(layoutParams);
                }

                // Reschedules through AlarmUtil.setAlarm only while isServiceActive is true; both
                // the replacement path above and onDestroy set it to false.
                commonUtil.runOnUiThread(() -> {
                    if (commonUtil.isServiceActive) {
                        AlarmUtil.setAlarm(commonUtil.context, commonUtil.scheduleAlarm, commonUtil.alarmUtil.getAlarmId());
                        Log.i("AlarmWindowService:", "Update All Notifications");
                    }
                });

                commonUtil.hint.setOnClickListener(view -> commonUtil.delayRemind());


                // A manual close goes through closeAlarm(false), which also stops this service.
                commonUtil.close.setOnClickListener(view -> {
                    Log.i("AlarmWindowService:", "手动关闭");
                    closeAlarm(false);
                });
            }
        }
        // Returns the default Service start mode whether or not an alarm was shown.
        return super.onStartCommand(intent, flags, startId);
    }
}
