/*
 * Shows a full-screen alarm page when launched with a "detail" extra that holds a notification
 * JSON, and hands playback, delay and dismissal work to a CommonUtil instance. onCreate parses the
 * alarm settings from the payload, records the alarm id in Flutter shared preferences, loads the
 * schedule, may start the resident notification service, and fills the layout with time, date,
 * lunar date and label. View references are stored in CommonUtil fields, so they must be bound
 * before the listeners or playback use them. onDestroy releases CommonUtil's resources.
 */
package me.carda.awesome_notifications.core.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.carda.awesome_notifications.AwesomeNotificationsFlutterExtension;
import me.carda.awesome_notifications.AwesomeNotificationsPlugin;
import me.carda.awesome_notifications.R;
import me.carda.awesome_notifications.core.AwesomeNotifications;
import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;
import me.carda.awesome_notifications.core.models.NotificationModel;
import me.carda.awesome_notifications.core.utils.AlarmUtil;
import me.carda.awesome_notifications.core.utils.CommonUtil;
import me.carda.awesome_notifications.core.utils.SharedPreferencesUtils;
import me.carda.awesome_notifications.core.utils.TTsUtils;
import me.carda.awesome_notifications.core.utils.VibrationUtil;

public class AlarmWindowActivity extends Activity {

    private String data;
    CommonUtil commonUtil;

    /**
     * Lets CommonUtil stop the alarm first, passing delayed through, then finishes the activity
     * once. The isFinishing flag makes any second call, such as a repeated tap on close, skip
     * finish().
     */
    public void closeAlarm(boolean delayed) {
        commonUtil.closeAlarmCommon(delayed);
        if (!isFinishing) {
            isFinishing = true;
            finish();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the plugin and creates a fresh AwesomeNotifications bound to this activity
        // before the payload is parsed. A failure here is only logged, so the page still appears.
        try {
            AwesomeNotificationsFlutterExtension.initialize();
            AwesomeNotificationsPlugin.awesomeNotifications = new AwesomeNotifications(this);
        } catch (AwesomeNotificationsException e) {
            e.printStackTrace();
        }
        // Get the intent that started this activity
        commonUtil = new CommonUtil(this);
        commonUtil.context = this;
        Intent intent = getIntent();
        if (intent.hasExtra("detail")) {
            data = intent.getStringExtra("detail");
            if (data != null) {
                commonUtil.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The "payloadAlarm" payload entry is itself a JSON string that Gson turns into
                // AlarmUtil. Every later step reads the interval, label, vibration flag and id
                // from this object.
                NotificationModel model = new NotificationModel().fromJson(data);
                commonUtil.alarmUtil = commonUtil.gson.fromJson(model.content.payload.get("payloadAlarm"), AlarmUtil.class);
                commonUtil.ttsUtils = new TTsUtils(this);
                commonUtil.mediaPlayer = new MediaPlayer();
                SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                // The "flutter." prefix in "FlutterSharedPreferences" is the key form used by
                // Flutter's shared_preferences plugin, so the Dart side can read which alarm is
                // ringing.
                sharedPreferences.edit().putLong("flutter.alarmId", commonUtil.alarmUtil.getAlarmId()).apply();

                // Snapshot of the stored alarms, later handed to AlarmUtil.setAlarm for
                // rescheduling.
                commonUtil.scheduleAlarm = commonUtil.getAllAlarms(this);

                boolean resident = sharedPreferences.getBoolean("flutter.resident", false);
                if (resident) { // 如果常驻通知开启，则启动服务
                    Intent service = new Intent(this, ResidentNotificationService.class);
                    // From Android 8.0 on, this start uses startForegroundService, and the service
                    // then calls startForeground with the resident notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 启动前台服务
                        startForegroundService(service);
                    } else {
                        // 启动普通服务
                        startService(service);
                    }
                }
                // Uses the same layout as the floating window in AlarmWindowService, so view ids
                // and theming must stay in step between the two.
                setContentView(R.layout.floating_widget_layout);

                commonUtil.bg = findViewById(R.id.fl_bg);
                commonUtil.time = findViewById(R.id.tv_time);
                commonUtil.dateWeekLunar = findViewById(R.id.tv_date_week_lunar);
                commonUtil.label = findViewById(R.id.tv_remark);
                commonUtil.hint = findViewById(R.id.tv_hint);
                commonUtil.close = findViewById(R.id.tv_close);


                // 主题 0 默认 1 夜间模式
                if (sharedPreferences.getLong("flutter.theme_index", 0) == 0) {
                    // 背景色
                    commonUtil.bg.setBackgroundResource(R.drawable.bg_shape);
                    // 字体颜色
                    commonUtil.time.setTextColor(0xFF8F6E43);
                    commonUtil.dateWeekLunar.setTextColor(0xFF8F6E43);
                    commonUtil.label.setTextColor(0xFF8F6E43);
                } else {
                    // Any stored theme index other than 0, for example 1, selects the dark
                    // background and white text.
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

                // Both the time and the date line are formatted from the device clock at display
                // time, not from the scheduled time in the payload.
                commonUtil.time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(currentDate));

                commonUtil.dateWeekLunar.setText(new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(new Date()) + " 周" + solar.getWeekInChinese() + "  " + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese());

                commonUtil.label.setText(commonUtil.alarmUtil.getLabel());

                // With a positive interval, for example 5, the hint shows "5" followed by the
                // minutes text and a tap calls delayRemind. Otherwise the hint is hidden and the
                // close button becomes a 47dp-high, full-width bar with 113.33dp side margins.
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

                // The next occurrence is scheduled through AlarmUtil.setAlarm only while
                // CommonUtil's isServiceActive is true.
                commonUtil.runOnUiThread(() -> {
                    if (commonUtil.isServiceActive) {
                        AlarmUtil.setAlarm(commonUtil.context, commonUtil.scheduleAlarm, commonUtil.alarmUtil.getAlarmId());
                        Log.i("AlarmWindowActivity:", "Update All Notifications");
                    }
                });

                commonUtil.hint.setOnClickListener(view -> commonUtil.delayRemind());

                commonUtil.close.setOnClickListener(view -> {
                    Log.i("AlarmWindowActivity:", "手动关闭");
                    closeAlarm(false);
                });
            }
        }

        // This block runs even without a "detail" extra. On Android 8.1 and later, the window
        // shows over the lock screen and wakes the display unless flutter.ring_lock_screen is
        // false; the preference defaults to true.
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(this);
        boolean ringLockScreen = sharedPreferences.getBoolean("flutter.ring_lock_screen", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && ringLockScreen) {
            // 锁屏时显示并点亮屏幕
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose runs before isServiceActive is cleared and the MediaPlayer is released. Nulling
        // the field after release means no later call touches a released player.
        commonUtil.dispose();
        commonUtil.isServiceActive = false;
        // 释放MediaPlayer资源
        if (commonUtil.mediaPlayer != null) {
            commonUtil.mediaPlayer.release();
            commonUtil.mediaPlayer = null;
        }
    }

    /**
     * Guards closeAlarm against finishing twice; it is never reset.
     */
    private boolean isFinishing = false;
}
