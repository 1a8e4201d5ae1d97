/*
 * Closes, snoozes and reschedules alarms, reads alarm rows from a local SQLite database, and
 * builds a spoken announcement that text-to-speech reads before the alarm sound plays. The owner
 * must set the context, mediaPlayer, ttsUtils, alarmUtil and scheduleAlarm fields before the alarm
 * methods run. The constructor only records whether closing goes through an activity or a service.
 * The announcement runs from alarmBroadcastContentResult into alarmBroadcastContent, then waits
 * for speech to finish, posts to the main thread and plays the ringtone, whose completion calls
 * closeAlarm back into the owner. Static helpers fill one shared static dateCountdown list with
 * [days, name] pairs for solar terms, lunar and solar festivals and user dates, sorted ascending
 * by days, while star sign fortunes are fetched over HTTP with OkHttp and cached per calendar day
 * in shared preferences.
 */
package me.carda.awesome_notifications.core.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.carda.awesome_notifications.AwesomeNotificationsPlugin;
import me.carda.awesome_notifications.core.models.DateTypeAdapter;
import me.carda.awesome_notifications.core.window.Alarm;
import me.carda.awesome_notifications.core.window.AlarmWindowActivity;
import me.carda.awesome_notifications.core.window.AlarmWindowService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Instances hold mutable public state that callers assign directly; apart from the volatile
 * isServiceActive flag, nothing here coordinates access to it across threads.
 */
public class CommonUtil {

    /**
     * The same player is used for every playback: alarmBroadcastContent resets it before loading
     * the ringtone and closeAlarmCommon stops it, so it must be assigned before either runs.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Must be set by the owner before use; most instance methods dereference it without a null
     * check, while the static helpers take their own Context argument.
     */
    public Context context;

    /**
     * The registered DateTypeAdapter decides how Date fields are written and read when an
     * AlarmUtil is stored as an alarm's configuration JSON and parsed back in updateTime, so
     * changing it changes the stored format.
     */
    public Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .create();
    public FrameLayout bg;
    public TextView close;
    public TextView dateWeekLunar;
    public TextView hint;
    public TextView label;
    public TextView time;

//    =====================================  vivo start  ===================================

    /**
     * 判断是否允许亮屏弹出页面
     **/
    public static boolean canShowLockView(Context context) {
        // Below KitKat the manager stays null, so getClass throws inside the try and the method
        // returns false; the same catch also returns false when the reflective lookup or call
        // fails.
        AppOpsManager appOpsManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            Class<?> appOpsClass = appOpsManager.getClass();
            // The op check is reached through reflection with a raw integer op code;
            // checkOpNoThrow returns a mode instead of throwing, and only MODE_ALLOWED counts as
            // permitted.
            Method checkOp = appOpsClass.getMethod("checkOpNoThrow", int.class,
                    int.class, String.class);
            return (Integer) checkOp.invoke(appOpsManager, 10020, Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取弹出页面权限状态
     *
     * @param context 上下文
     */
    public static int getVivoLockStatus(Context context) {
        // Queries a permission content provider for this package's row, matching on the pkgname
        // column.
        String pkg = context.getPackageName();
        Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
        String selection = "pkgname = ?";
        String[] selectionArgs = new String[]{pkg};

        try {
            Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read, and its currentstate column value is
                    // returned as is.
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(cursor.getColumnIndex("currentstate"));
                    }
                } finally {
                    // The finally block closes the cursor both on the return path and when reading
                    // throws.
                    cursor.close();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Returned when the provider is unavailable, the query gives null or no row, or any
        // Throwable is raised, so callers cannot tell these cases apart from a stored value of 1.
        return 1;
    }
//    =====================================  vivo end  =====================================

//   =====================================  魅族 start ==========================


    /**
     * 判断是否允许亮屏弹出页面
     **/
    public static boolean meizuCanShowLockView(Context context) {
        AppOpsManager appOpsManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            Class<?> appOpsClass = appOpsManager.getClass();
            // Unlike canShowLockView this calls checkOp, which can throw instead of returning a
            // mode; any exception is caught and reported as not allowed.
            Method checkOp = appOpsClass.getMethod("checkOp", int.class, int.class, String.class);
            return (Integer) checkOp.invoke(appOpsManager, 24, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

//   =====================================  魅族 end ==========================


    public AudioManager audioManager;
    private CountDownTimer countDownTimer = null;
    private LoudnessEnhancer loudnessEnhancer = null;

    /**
     * Volatile so that a write from any thread is seen by the main-thread callback after speech;
     * when false, the ringtone is not started.
     */
    public volatile boolean isServiceActive = true;

    /**
     * Speaks the announcement and is shut down in closeAlarmCommon; the owner assigns it.
     */
    public TTsUtils ttsUtils;


    /**
     * Built from the LinkedHashMap keys, so its order matches starLuck's insertion order: the
     * number stored under flutter.star_luck indexes it, e.g. 0 selects baiyang and 11 selects
     * shuangyu. The static map is initialized before this instance field, so the list holds all
     * twelve keys.
     */
    List<String> keyList = new ArrayList<>(starLuck.keySet());


    /**
     * 获取屏幕真实高度
     */
    public int getRealScreenHeight() {
        // getRealSize reports the full display size, including areas covered by system
        // decorations; only the height is returned, in pixels.
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.y;
    }


    /**
     * 关闭闹钟
     */
    public void closeAlarmCommon(boolean delayed) {
        // Vibration is stopped only if the alarm config enabled it, and speech is shut down
        // unconditionally before the player is stopped.
        if (alarmUtil.isVibrate()) {
            VibrationUtil.close();
        }
        ttsUtils.shutdown();
        try {
            // If stop throws IllegalStateException, the catch below also skips deletion and
            // rescheduling, though the Flutter notification at the end still goes out.
            mediaPlayer.stop();
            // A snooze passes delayed as true and needs its newly scheduled alarm id to survive,
            // so the system alarm is deleted only on a real close.
            if (!delayed) {
                int alarmId = alarmUtil.getAlarmId();
                AlarmUtil.deleteAlarm(alarmId);
            }

            // Linear search by database id; when the alarm is absent from the list, nothing is
            // hidden or rescheduled.
            int index = -1;
            for (int i = 0; i < scheduleAlarm.size(); i++) {
                if (scheduleAlarm.get(i).getId() == alarmUtil.getId()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                // The period string holds '#'-separated parts and only the first is compared, e.g.
                // '7#...' or '0' takes the first branch while '1#...' is rescheduled.
                String[] strings = alarmUtil.getPeriod().split("#");
                String period = strings[0];
                // 周期为 0 或 7 时处理关闭逻辑
                if (new HashSet<>(Arrays.asList("0", "7")).contains(period)) {
                    // For periods 0 and 7 a real close hides the alarm (is_show 0) and clears its
                    // alarm id in the database; a snooze leaves the record untouched.
                    if (!delayed) {
                        Alarm oldAlarm = scheduleAlarm.get(index);
                        oldAlarm.setIsShow(0);
                        oldAlarm.setAlarmId(0);
                        Alarm.updateAlarm(context, oldAlarm);
                    }
                } else {
                    // 其他周期重新设置闹钟
                    AlarmUtil.setAlarmItem(context, scheduleAlarm.get(index));
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // 通知 Flutter 端更新闹钟
        MethodChannel pluginChannel = AwesomeNotificationsPlugin.pluginChannel;
        // The static channel may be null, and the update is sent only when it is set; the map
        // carries a single updateAlarm flag.
        if (pluginChannel != null) {
            pluginChannel.invokeMethod("updateAlarm", new HashMap<String, Object>() {{
                put("updateAlarm", true);
            }});
        }
    }

    /**
     * Public entry that starts building and speaking the announcement through
     * reportTimeNextBroadcastContent.
     */
    public void alarmBroadcastContentResult() {
        reportTimeNextBroadcastContent();
    }

    public void dispose() {
        // Each resource is touched only when non-null, so calling this repeatedly or before any
        // setup does not throw.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
        }
    }

    void alarmBroadcastContent() {
        // Only the part before the first '#' is used, and each character is a digit choosing one
        // piece of the announcement, in order; for example '0135' speaks the time, the date, the
        // weekday, then the star sign fortune.
        String[] strings = alarmUtil.getBroadcastContent().split("#");
        String contentItems = strings[0];
        // The lunar date comes from the scheduled time, not the current time, so an alarm that
        // rings late still announces its scheduled day.
        Lunar lunar = Lunar.fromDate(alarmUtil.getScheduledNotificationDateTime());

        StringBuilder textToRead = new StringBuilder();
        for (int i = 0; i < contentItems.length(); i++) {
            // A non-digit character makes parseInt throw NumberFormatException, and a digit above
            // 6 reaches the default branch and throws; either aborts the whole announcement.
            switch (Integer.parseInt(String.valueOf(contentItems.charAt(i)))) {
                case 0:
                    // Digit 0 replaces the builder instead of appending, so any piece chosen
                    // before it is discarded; put 0 first to keep the others.
                    textToRead = new StringBuilder("现在时间 " + DateUtils.formatDate(alarmUtil.getScheduledNotificationDateTime(), Arrays.asList(getTimePeriod(alarmUtil.getScheduledNotificationDateTime()), "H", "点", "n", "分"), Locale.getDefault()) + "。");
                    // Spoken-form tweaks on the formatted text: '30分' becomes '半' and '点0分'
                    // becomes '点整', e.g. '8点30分' is read as '8点半'.
                    textToRead = new StringBuilder(textToRead.toString().replaceAll("30分", "半").replaceAll("点0分", "点整"));
                    break;
                case 1:
                    textToRead.append(DateUtils.formatDate(alarmUtil.getScheduledNotificationDateTime(), Arrays.asList("m", "月", "d", "日"), Locale.getDefault())).append("。");
                    break;
                case 2:
                    // Math.abs strips the negative sign the lunar library uses for a leap month,
                    // so a leap fourth month is spoken as 4月; 廿 is replaced with 二十.
                    textToRead.append("农历").append(Math.abs(lunar.getMonth())).append("月").append(lunar.getDayInChinese().replaceAll("廿", "二十")).append("。");
                    break;
                case 3:
                    textToRead.append("星期").append(lunar.getWeekInChinese()).append("。");
                    break;
                case 4:
                    // Suitable and unsuitable activities for the lunar day, each list joined with
                    // 、.
                    textToRead.append("宜：").append(String.join("、", lunar.getDayYi())).append("。忌：").append(String.join("、", lunar.getDayJi())).append("。");
                    break;
                case 5:
                    // Fortunes are cached per calendar day: when today's date equals the stored
                    // date, the cached text is reused without a network call.
                    SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context);
                    String data;
                    if (getCurrentDate().equals(getSpLastUpdateDate())) {
                        data = getSpStarLuck();
                    } else {
                        // The stored long is cast to an int index into keyList, so a value outside
                        // 0 to 11 throws IndexOutOfBoundsException.
                        data = getStarLuck(keyList.get((int) sharedPreferences.getLong("flutter.star_luck", 0L)));
                        if (isNotEmptyOrNull(data)) {
                            // The date and text are cached only when the fetch produced text, so a
                            // failed fetch is retried on the next announcement.
                            setSpLastUpdateDate(getCurrentDate());
                            setSpStarLuck(data);

                            // 查找当前闹钟在 scheduleAlarm 中的索引
                            int index = -1;
                            for (int j = 0; j < scheduleAlarm.size(); j++) {
                                if (scheduleAlarm.get(j).getId() == alarmUtil.getId()) {
                                    index = j;
                                    break;
                                }
                            }

                            if (index != -1) {
                                // 获取当前的闹钟并更新其配置
                                Alarm oldAlarm = scheduleAlarm.get(index);

                                // The matching in-memory alarm gets the current alarmUtil
                                // serialized as its configuration; only the list changes here, not
                                // the database.
                                oldAlarm.setConfiguration(gson.toJson(alarmUtil));

                                // 将更新后的闹钟重新放回列表中
                                scheduleAlarm.set(index, oldAlarm);
                            }

                        } else {
                            // A null or empty result makes this piece silent.
                            data = "";
                        }
                    }
                    textToRead.append(data);
                    break;
                case 6:
                    // Refills the shared static dateCountdown list. After sorting, entry 0 is the
                    // nearest date, with its day count at index 0 and its name at index 1. Solar
                    // festivals always add entries, so get(0) has something to read.
                    getDateCountdown(context);
                    List<Object> firstDateCountdown = (List<Object>) dateCountdown.get(0);
                    // A day count of 0 means the date is today and is spoken that way instead of
                    // as a countdown: [0, 春节] gives 今天是春节 and [12, 春节] gives 距离春节，还剩12天.
                    if (firstDateCountdown.get(0).equals(0)) {
                        textToRead.append("今天是").append(firstDateCountdown.get(1));
                    } else {
                        textToRead.append("距离").append(firstDateCountdown.get(1)).append("，还剩").append(firstDateCountdown.get(0)).append("天");
                    }
                    textToRead.append("。");
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + i);
            }
        }

        // Below API 24 nothing is spoken and no ringtone is started here, since speak returns a
        // CompletableFuture that is chained on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // When speech finishes, playback is posted to the main thread, and the ringtone starts
            // only if isServiceActive is still true at that moment.
            ttsUtils.speak(textToRead.toString(), 1.0f, AudioManager.STREAM_ALARM, 1, 1.0f, 1.0f)
                    .thenRun(() -> runOnUiThread(() -> {
                        // 确保服务状态有效
                        if (isServiceActive) {
                            // alarmUtil.audio is JSON with a uri entry; an empty uri skips the
                            // ringtone entirely, while a uri whose file cannot be found falls back
                            // to the system default alarm ringtone.
                            Map map = gson.fromJson(alarmUtil.audio, Map.class);
                            if (map != null && !Objects.equals(map.get("uri"), "")) {
                                Uri uri = Uri.parse((String) map.get("uri"));
                                if (uri == null || !uriExists(context, uri)) {
                                    uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
                                }
                                if (uri != null) {
                                    try {
                                        // reset returns the player to idle, so a new data source
                                        // can be set even after an earlier playback.
                                        mediaPlayer.reset(); // 重置 MediaPlayer，准备下一次播放
                                        mediaPlayer.setDataSource(context, uri);
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                                        // prepare blocks the main thread until the source is ready
                                        // to play.
                                        mediaPlayer.prepare(); // 使用 prepare() 而不是 prepareAsync()
                                        mediaPlayer.start();
                                        Log.i("AlarmWindowService:", "开始播放铃声");
                                        // Closing is tied to the end of the ringtone with delayed
                                        // false, so the alarm is treated as dismissed when
                                        // playback completes.
                                        mediaPlayer.setOnCompletionListener(mp -> closeAlarm(false));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }));
        }
    }


    /**
     * Converts using the display density and rounds to the nearest pixel, e.g. 10 dp at density
     * 2.0 gives 20.
     */
    public int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Like dpToPx, but also scaled by the user's font size setting.
     */
    public int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    private String getCurrentDate() {
        // Uses the same yyyy-MM-dd format as the stored flutter.starLuckLastDateTime value, so
        // plain string equality detects a new day in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(new Date());
    }

    private String getSpLastUpdateDate() {
        // An empty default means nothing has been cached yet, which never equals today's date.
        return SharedPreferencesUtils.getSharedPreferences(context).getString("flutter.starLuckLastDateTime", "");
    }

    private String getSpStarLuck() {
        return SharedPreferencesUtils.getSharedPreferences(context).getString("flutter.starLuckData", "");
    }

    private void setSpLastUpdateDate(String date) {
        // apply writes to disk asynchronously, while later reads in this process see the new value
        // at once.
        SharedPreferencesUtils.getSharedPreferences(context).edit().putString("flutter.starLuckLastDateTime", date).apply();
    }

    private void setSpStarLuck(String data) {
        SharedPreferencesUtils.getSharedPreferences(context).edit().putString("flutter.starLuckData", data).apply();
    }

    private static void quickSort(List<Object> list, int low, int high) {
        // Lomuto quicksort over [days, name] lists, ascending by element 0; recursion ends when
        // low is not below high, which covers empty and one-element ranges.
        if (low < high) {
            // 分区操作，并获取分区点（基准值的最终位置）
            int pivotIndex = partition(list, low, high);

            // 递归排序分区点左边的子列表
            quickSort(list, low, pivotIndex - 1);

            // 递归排序分区点右边的子列表
            quickSort(list, pivotIndex + 1, high);
        }
    }

    // 分区函数，使用基准值对子列表进行分区
    private static int partition(List<Object> list, int low, int high) {
        // 选择最后一个元素作为基准值
        int pivot = (int) ((List<?>) list.get(high)).get(0);
        int i = low - 1; // i 是较小元素的索引

        // 遍历子列表，如果当前元素小于基准值，将其交换到较小元素区域
        for (int j = low; j < high; j++) {
            // Strict less-than leaves entries equal to the pivot on its right, and the sort is not
            // stable, so dates with the same day count may not keep their insertion order.
            if ((int) ((List<?>) list.get(j)).get(0) < pivot) {
                i++; // 增加较小元素的索引
                swap(list, i, j); // 交换元素
            }
        }

        // 将基准值放到它的正确位置（即较小元素区域的下一个位置）
        swap(list, i + 1, high);
        return i + 1; // 返回基准值的最终位置
    }

    // 交换列表中两个元素的位置
    private static void swap(List<Object> list, int i, int j) {
        Object temp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, temp);
    }

    public static void quickSort(List<Object> list) {
        // An empty list gives high -1, so nothing happens; element 0 of each entry must be an
        // Integer or the cast throws.
        quickSort(list, 0, list.size() - 1);
    }


    public String updateTime(Context context, Alarm alarm) {
        // The alarm's configuration JSON is parsed back into an AlarmUtil, and its scheduled time
        // is compared with now.
        AlarmUtil alarmConfig = gson.fromJson(alarm.getConfiguration(), AlarmUtil.class);
        long currentTime = System.currentTimeMillis();
        long targetTime = alarmConfig.getScheduledNotificationDateTime().getTime();
        long timeDifference = targetTime - currentTime;
        // Integer division splits the millisecond gap, e.g. 93,780,000 ms is 1 day, 2 hours and 3
        // minutes; seconds are used only for the under-a-minute case.
        long days = timeDifference / (24 * 60 * 60 * 1000);
        long hours = (timeDifference % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (timeDifference % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (timeDifference / 1000) % 60;
        // 根据差值生成提示语
        if (days > 0 && hours > 0 && minutes > 0) {
            return days + "天" + hours + "小时" + minutes + "分钟后响铃";
        } else if (days > 0 && hours > 0) {
            return days + "天" + hours + "小时后响铃";
        } else if (days > 0 && minutes > 0) {
            return days + "天" + minutes + "分钟后响铃";
        } else if (hours > 0 && minutes > 0) {
            return hours + "小时" + minutes + "分钟后响铃";
        } else if (days > 0) {
            return days + "天后响铃";
        } else if (hours > 0) {
            return hours + "小时后响铃";
        } else if (minutes > 0) {
            return minutes + "分钟后响铃";
        } else if (seconds > 0) {
            return "不到1分钟响铃";
        } else {
            return "无闹钟响铃";
        }
    }


    /**
     * In-memory alarm list searched by id in closeAlarmCommon and in the star luck step; the owner
     * sets it.
     */
    public List<Alarm> scheduleAlarm;

    /**
     * Configuration of the alarm currently ringing, serialized back into the database by
     * delayRemindAlarm.
     */
    public AlarmUtil alarmUtil;

    /**
     * Each entry is name, lunar month, lunar day. The last entry has only a month, and
     * getLunarDateCountdown treats the last index as that month's final day, so it must stay last.
     */
    private static final List<Object[]> lunarCount = new ArrayList<Object[]>() {{
        add(new Object[]{"春节", 1, 1});
        add(new Object[]{"元宵节", 1, 15});
        add(new Object[]{"龙头节", 2, 2});
        add(new Object[]{"端午节", 5, 5});
        add(new Object[]{"七夕节", 7, 7});
        add(new Object[]{"中秋节", 8, 15});
        add(new Object[]{"重阳节", 9, 9});
        add(new Object[]{"腊八节", 12, 8});
        add(new Object[]{"除夕", 12});
    }};


    /**
     * Each entry is name, month from 1 to 12, and day of month; months are shifted down by one
     * when set on a Calendar.
     */
    private static final List<Object[]> solarCount = new ArrayList<Object[]>() {{
        add(new Object[]{"元旦节", 1, 1});
        add(new Object[]{"情人节", 2, 14});
        add(new Object[]{"妇女节", 3, 8});
        add(new Object[]{"植树节", 3, 12});
        add(new Object[]{"消费者权益日", 3, 15});
        add(new Object[]{"愚人节", 4, 1});
        add(new Object[]{"劳动节", 5, 1});
        add(new Object[]{"青年节", 5, 4});
        add(new Object[]{"儿童节", 6, 1});
        add(new Object[]{"建党节", 7, 1});
        add(new Object[]{"建军节", 8, 1});
        add(new Object[]{"教师节", 9, 10});
        add(new Object[]{"国庆节", 10, 1});
        add(new Object[]{"万圣节前夜", 10, 31});
        add(new Object[]{"万圣节", 11, 1});
        add(new Object[]{"平安夜", 12, 24});
        add(new Object[]{"圣诞节", 12, 25});
    }};

    /**
     * The absolute difference is used, so argument order does not matter and a past date also
     * gives a positive count.
     */
    static int differenceInDays(Calendar startDate, Calendar endDate) {
        // 获取两个日期的本地时间差（以毫秒为单位）
        long differenceInMillis = Math.abs(startDate.getTimeInMillis() - endDate.getTimeInMillis());

        // 计算天数
        long millisInDay = 1000 * 60 * 60 * 24; // 每天的毫秒数

        // Rounding half up absorbs small gaps, such as the milliseconds between two
        // Calendar.getInstance calls or a daylight saving hour: 36 hours gives 1.5 and rounds to
        // 2, while 23 hours gives about 0.96 and rounds to 1.
        double differenceInDays = (double) differenceInMillis / (double) millisInDay;

        BigDecimal res = new BigDecimal(differenceInDays);

        return (int) res.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * LinkedHashMap keeps insertion order, which keyList relies on; the keys are sent to the
     * fortune API and the values are the spoken names.
     */
    static final Map<String, String> starLuck = new LinkedHashMap<String, String>() {{
        put("baiyang", "白羊座");
        put("jinniu", "金牛座");
        put("shuangzi", "双子座");
        put("juxie", "巨蟹座");
        put("shizi", "狮子座");
        put("chunv", "处女座");
        put("tiancheng", "天秤座");
        put("tianxie", "天蝎座");
        put("sheshou", "射手座");
        put("mojie", "摩羯座");
        put("shuiping", "水瓶座");
        put("shuangyu", "双鱼座");
    }};

    /**
     * 获取时间段
     */
    public String getTimePeriod(Date iTime) {
        // 使用 Calendar 获取时间的时
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(iTime);
        // Boundaries: 0–5 凌晨, 6–8 早上, 9–11 上午, 12 中午, 13–16 下午, 17–18 傍晚, 19–21 晚上, 22–23 深夜; e.g.
        // 12:45 gives 中午 and 13:00 gives 下午.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // 根据时间判断所属时间段
        if (hour < 6) {
            return "凌晨";
        } else if (hour < 9) {
            return "早上";
        } else if (hour < 12) {
            return "上午";
        } else if (hour == 12) {
            return "中午";
        } else if (hour < 17) {
            return "下午";
        } else if (hour < 19) {
            return "傍晚";
        } else if (hour < 22) {
            return "晚上";
        } else {
            return "深夜";
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // A new Handler on the main Looper is created per call, and post only queues the task, so
        // it runs later even when called from the main thread.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(runnable);
    }

    private AlarmWindowService alarmWindowService;
    private AlarmWindowActivity alarmWindowActivity;

    void closeAlarm(boolean delayed) {
        // An activity owner takes precedence; with neither owner set, as after the no-argument
        // constructor, closing does nothing.
        if (alarmWindowActivity != null) {
            alarmWindowActivity.closeAlarm(delayed);
            return;
        }
        if (alarmWindowService != null) {
            alarmWindowService.closeAlarm(delayed);
        }
    }

    // 获取特定标签日期倒计时
    @SuppressLint("Range")
    static void getSelfDateCountdown(Context context) {
        // SelfTimer rows become lists [id, name, lunarOrSolar, month, day], the positions
        // getSelfDateCountdownValue reads by index.
        List<Object> selfTimer = new ArrayList<>();
        SQLiteOpenHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A missing table leaves the list empty, but getSelfDateCountdownValue still runs and
        // sorts the entries already gathered.
        if (isTableExist(db, "SelfTimer")) {
            Cursor cursor = db.rawQuery("select * from SelfTimer", null);
            while (cursor.moveToNext()) {
                List<Object> info = new ArrayList<>();
                info.add(cursor.getInt(cursor.getColumnIndex("id")));
                info.add(cursor.getString(cursor.getColumnIndex("name")));
                info.add(cursor.getInt(cursor.getColumnIndex("lunarOrSolar")));
                info.add(cursor.getInt(cursor.getColumnIndex("month")));
                info.add(cursor.getInt(cursor.getColumnIndex("day")));
                selfTimer.add(info);
            }
            cursor.close();
        }
        getSelfDateCountdownValue(selfTimer);
        // The helper and the database are closed after the values are computed; the cursor is
        // closed above.
        dbHelper.close();
        db.close();
    }

    // 获取特定标签日期倒计时值
    static void getSelfDateCountdownValue(List<Object> selfTimer) {
        // Each date adds one [days, name] entry to dateCountdown, and the whole list is sorted
        // after the loop.
        for (int i = 0; i < selfTimer.size(); i++) {
            // A fresh Calendar keeps the current time of day and set changes only date fields, so
            // the gap to now is close to whole days before rounding.
            Calendar currentDate = Calendar.getInstance();
            int month = (int) ((List<?>) selfTimer.get(i)).get(3);
            int day = (int) ((List<?>) selfTimer.get(i)).get(4);

            // lunarOrSolar 0 selects the lunar calendar; any other value is treated as a solar
            // date.
            if (((int) ((List<?>) selfTimer.get(i)).get(2)) == 0) {
                // 当前日期对应的公历
                Solar solar = Solar.fromDate(currentDate.getTime());
                // Today's lunar year is used, which is one less than the Gregorian year before the
                // lunar new year.
                int year = solar.getLunar().getYear(); // 今年农历年份
                // 闰月为负数，比较时按下一个月处理；该年没有这个闰月时按同一个月处理
                int compareMonth = month;
                if (month < 0) {
                    // E.g. month -4 in a year whose leap month is 4 compares as 5, so the leap
                    // month counts as after the regular fourth month; in a year without that leap
                    // month it compares as 4.
                    compareMonth = Math.abs(month) + (LunarYear.fromYear(year).getLeapMonth() == -month ? 1 : 0);
                }
                // 判断今年农历日期是否已经过去
                if (solar.getLunar().getMonth() > compareMonth || (solar.getLunar().getMonth() == compareMonth && solar.getLunar().getDay() > day)) {
                    // A date already past in this lunar year moves to the next; the same day as
                    // today still counts as this year.
                    year = year + 1; // 如果已经过去，计算明年的日期
                }
                // 该年没有这个闰月时用同一个月，这个月没有该日（如三十）时用月末
                int lunarMonth = LunarYear.fromYear(year).getLeapMonth() == -month ? month : Math.abs(month);
                // The day is clamped to the month length, so day 30 in a 29-day month becomes 29.
                Lunar lunar = Lunar.fromYmd(year, lunarMonth, Math.min(day, LunarMonth.fromYm(year, lunarMonth).getDayCount()));

                // 获取农历对应的公历日期
                Solar targetSolar = lunar.getSolar();

                // 设置公历日期
                currentDate.set(targetSolar.getYear(), targetSolar.getMonth() - 1, targetSolar.getDay());


                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        ((List<?>) selfTimer.get(i)).get(1)
                ));
            } else {
                // 设置公历日期，处理月份偏移
                currentDate.set(currentDate.get(Calendar.MONTH) + 1 > month || (currentDate.get(Calendar.MONTH) + 1 == month && currentDate.get(Calendar.DAY_OF_MONTH) > day) ? currentDate.get(Calendar.YEAR) + 1 : currentDate.get(Calendar.YEAR), month - 1, day);

                // The year set just above is next year when the month and day have passed, e.g. on
                // 10 March a date of 8 March counts toward next year, while 10 March itself stays
                // this year with 0 days.
                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        ((List<?>) selfTimer.get(i)).get(1)
                ));
            }
        }

        // Sorting here, after all four sources have added entries, is what makes element 0 the
        // nearest date for the announcement.
        quickSort(dateCountdown);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public CompletableFuture<Map> httpStarLuck(String star) {

        // Runs on the common ForkJoinPool via supplyAsync, posts {"star": star} as JSON and
        // returns the parsed body, or an empty map on a failed status, a network error or a parse
        // error.
        return CompletableFuture.supplyAsync(() -> {
            Map map = new HashMap<>();
            try {
                Map<String, String> params = new HashMap<>();
                params.put("star", star);
                JSONObject jsonObject = new JSONObject(params);
                RequestBody body = RequestBody.create(MediaType.get("application/json"), jsonObject.toString());
                Request request = new Request.Builder()
                        .url("https://luck-api.example/baseapi/open/app/v1/clock/starluck/getTodayStar")
                        .post(body)
                        .build();
                // 发送请求并获取响应
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // Gson reads JSON numbers in an untyped Map as Double, which is why
                        // getStarLuck compares code with 200.0.
                        map = gson.fromJson(response.body().string(), Map.class);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return map;
        });
    }

    public String getStarLuck(String star) {

        // Returns null when the fetch fails, times out after 5 seconds or gives a code other than
        // 200, and when the API level is below 24.
        String data = null;
        try {

            CompletableFuture<Map> future = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                future = httpStarLuck(star);
            }

            Map map = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // get blocks the calling thread for up to 5000 ms; a timeout throws
                // TimeoutException, which the catch turns into a null result.
                map = future.get(5000, TimeUnit.MILLISECONDS);
            }
            if (map != null && map.containsKey("code")) {
                if (Objects.equals(map.get("code"), 200.0)) {
                    // Expects data.day with luckyNum, luckyColor, grxz and loveStar; a missing
                    // data map throws and gives null.
                    Map day = (Map) ((Map) map.get("data")).get("day");
                    // loveStar is cast to int and then multiplied by 20, e.g. 4.0 is spoken as
                    // 百分之80.
                    data = starLuck.get(star) + "，" +
                            "今日幸运数字，" + day.get("luckyNum") + "；" +
                            "幸运颜色，" + day.get("luckyColor") + "；" +
                            "贵人星座，" + day.get("grxz") + "；" +
                            "爱情指数，百分之" + (int) ((double) day.get("loveStar")) * 20 + "。";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    // 特定日期倒计时列表
    static List<Object> dateCountdown = new ArrayList<>();

    // 获取节气日期倒计时值
    static void getJieQiDateCountdown(int year) {
        // Solar terms from the lunar year table for year are converted to Gregorian days, and
        // terms falling in another Gregorian year are skipped.
        Calendar currentDate = Calendar.getInstance();
        List<Double> jieQi = LunarYear.fromYear(year).getJieQiJulianDays();
        for (int i = 0; i < jieQi.size(); i++) {
            Solar solar = Solar.fromJulianDay(jieQi.get(i));
            Lunar lunar = solar.getLunar();
            currentDate.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());

            // A term that is today or later is added at most once per name, checked with
            // getIndexOfDate.
            if (solar.getYear() == year) {
                // 如果日期为今天或者还没过，则加入到 dateCountdown
                if (isSameDay(currentDate, Calendar.getInstance()) || solar.isAfter(Solar.fromDate(new Date()))) {
                    // 避免重复添加
                    if (getIndexOfDate(dateCountdown, lunar.getJieQi()) == -1) {
                        dateCountdown.add(Arrays.asList(
                                differenceInDays(currentDate, Calendar.getInstance()),
                                lunar.getJieQi()));
                    }
                } else {
                    // For a passed term, the following year's table is searched; an entry is added
                    // only when its name equals this term's name and no entry with that name is
                    // listed yet, and the search then stops.
                    List<Double> nextYearJieQi = LunarYear.fromYear(year + 1).getJieQiJulianDays();

                    for (int j = 0; j < nextYearJieQi.size(); j++) {
                        Solar nextYearSolar = Solar.fromJulianDay(nextYearJieQi.get(i));
                        Lunar nextYearLunar = nextYearSolar.getLunar();
                        currentDate.set(nextYearSolar.getYear(), nextYearSolar.getMonth() - 1, nextYearSolar.getDay());
                        if (Objects.equals(lunar.getJieQi(), nextYearLunar.getJieQi())) {
                            // 避免重复添加
                            if (getIndexOfDate(dateCountdown, nextYearLunar.getJieQi()) == -1) {
                                dateCountdown.add(Arrays.asList(
                                        differenceInDays(currentDate, Calendar.getInstance()),
                                        nextYearLunar.getJieQi()));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    // 获取农历日期倒计时值
    static void getLunarDateCountdown(int year) {
        Calendar currentDate = Calendar.getInstance();
        // Festivals are handled in table order, and the last index is handled separately and
        // returns, so it must be the month-only entry.
        for (int i = 0; i < lunarCount.size(); i++) {
            if (lunarCount.size() - 1 == i) {
                // The month's day count gives its last day, so the end of the twelfth lunar month
                // is used whether it has 29 or 30 days.
                LunarMonth lunarMonth = LunarMonth.fromYm(year, (int) lunarCount.get(i)[1]);

                Lunar lunar = Lunar.fromYmd(year, (int) lunarCount.get(i)[1], lunarMonth.getDayCount());

                // 获取农历对应的公历日期
                Solar solar = lunar.getSolar();

                // 设置公历日期
                currentDate.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());

                // 如果日期为今天或者还没过，则加入到 dateCountdown
                if (isSameDay(currentDate, Calendar.getInstance()) || solar.isAfter(Solar.fromDate(new Date()))) {
                    dateCountdown.add(Arrays.asList(
                            differenceInDays(currentDate, Calendar.getInstance()),
                            lunarCount.get(i)[0]));
                } else {
                    Lunar nextYearLunar = Lunar.fromYmd(year + 1, (int) lunarCount.get(i)[1], (int) lunarCount.get(i)[2]);

                    // 获取农历对应的公历日期
                    Solar nextYearSolar = nextYearLunar.getSolar();

                    // 设置公历日期
                    currentDate.set(nextYearSolar.getYear(), nextYearSolar.getMonth() - 1, nextYearSolar.getDay());

                    dateCountdown.add(Arrays.asList(
                            differenceInDays(currentDate, Calendar.getInstance()),
                            lunarCount.get(i)[0]));
                }
                return;
            }
            // 设置农历日期
            Lunar lunar = Lunar.fromYmd(year, (int) lunarCount.get(i)[1], (int) lunarCount.get(i)[2]);

            // 获取农历对应的公历日期
            Solar solar = lunar.getSolar();

            // 设置公历日期
            currentDate.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());

            // 如果日期为今天或者还没过，则加入到 dateCountdown
            if (isSameDay(currentDate, Calendar.getInstance()) || solar.isAfter(Solar.fromDate(new Date()))) {
                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        lunarCount.get(i)[0]));
            } else {
                // A festival already past in this lunar year is taken from the next lunar year
                // instead, so each non-final festival adds exactly one entry.
                Lunar nextYearLunar = Lunar.fromYmd(year + 1, (int) lunarCount.get(i)[1], (int) lunarCount.get(i)[2]);

                // 获取农历对应的公历日期
                Solar nextYearSolar = nextYearLunar.getSolar();

                // 设置公历日期
                currentDate.set(nextYearSolar.getYear(), nextYearSolar.getMonth() - 1, nextYearSolar.getDay());

                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        lunarCount.get(i)[0]));
            }
        }
    }

    // 获取节气日期倒计时或者获取农历日期或者获取阳历日期倒计时
    static void getDateCountdown(Context context) {
        Calendar currentDate = Calendar.getInstance();
        int year = currentDate.get(Calendar.YEAR);

        // 清空旧的倒计时数据，准备重新计算
        dateCountdown.clear();

        // 计算新的倒计时数据
        getJieQiDateCountdown(year);
        // Lunar festivals use today's lunar year, which before the lunar new year is one less than
        // the Gregorian year used for terms and solar festivals.
        getLunarDateCountdown(Lunar.fromDate(currentDate.getTime()).getYear());
        getSolarDateCountdown(year);
        // Runs last because it ends by sorting the whole list.
        getSelfDateCountdown(context);
    }

    // 获取阳历日期倒计时值
    static void getSolarDateCountdown(int year) {
        // A single Calendar is reused, and set replaces only the date fields while keeping the
        // time of day, so an entry for today matches isSameDay and gives 0 days.
        Calendar currentDate = Calendar.getInstance();
        for (int i = 0; i < solarCount.size(); i++) {
            // 设置公历日期
            currentDate.set(year, (int) solarCount.get(i)[1] - 1, (int) solarCount.get(i)[2]);

            // 如果日期为今天或者还没过，则加入到 dateCountdown
            if (isSameDay(currentDate, Calendar.getInstance()) || currentDate.after(Calendar.getInstance())) {
                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        solarCount.get(i)[0]));
            } else {
                // Passed dates move to the same month and day next year, e.g. on 2 January, 元旦节
                // counts 364 or 365 days ahead.
                currentDate.set(year + 1, (int) solarCount.get(i)[1] - 1, (int) solarCount.get(i)[2]);

                dateCountdown.add(Arrays.asList(
                        differenceInDays(currentDate, Calendar.getInstance()),
                        solarCount.get(i)[0]));
            }
        }
    }

    static int getIndexOfDate(List<Object> dateCountdown, String date) {
        // Linear search on the name at element 1, returning -1 when absent; a null date argument
        // throws.
        int index = -1;
        for (int i = 0; i < dateCountdown.size(); i++) {
            if (date.equals(((List<?>) dateCountdown.get(i)).get(1))) {
                index = i;
                break;
            }
        }
        return index;
    }

    static boolean isSameDay(Calendar date1, Calendar date2) {
        // Returns false if either side is null; otherwise compares year, month and day of month,
        // ignoring time of day, each in its Calendar's own time zone.
        if (date1 == null || date2 == null) {
            return false;
        }
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
                date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
                date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    // 判断表是否存在
    private static boolean isTableExist(SQLiteDatabase db, String tableName) {
        // 查询 sqlite_master 系统表，检索表是否存在
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        // try-with-resources here closes the already declared cursor when the check returns.
        try (cursor) {
            // 如果查询结果大于 0，说明表存在
            return cursor.getCount() > 0;
        }
    }


    @SuppressLint("Range")
    public List<Alarm> getAllAlarms(Context context) {
        // Every row of Alarm is read regardless of is_show; any error, including a missing table
        // or column, is logged and the rows read so far are returned.
        List<Alarm> alarmList = new ArrayList<>();
        // 获取数据库的可读实例
        try (SQLiteOpenHelper dbHelper = DBHelper.getInstance(context)) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                // 查询 Alarm 表中的所有记录
                try (Cursor cursor = db.query("Alarm", null, null, null, null, null, null)) {
                    // 获取列的索引
                    int idIndex = cursor.getColumnIndexOrThrow("id");
                    int alarmIdIndex = cursor.getColumnIndexOrThrow("alarm_id");
                    int timeIndex = cursor.getColumnIndexOrThrow("time");
                    int isShowIndex = cursor.getColumnIndexOrThrow("is_show");
                    int labelIndex = cursor.getColumnIndexOrThrow("label");
                    int periodIndex = cursor.getColumnIndexOrThrow("period");
                    int configurationIndex = cursor.getColumnIndexOrThrow("configuration");

                    // 遍历查询结果并构建 Alarm 对象列表
                    while (cursor.moveToNext()) {
                        Alarm alarm = new Alarm();
                        alarm.setId(cursor.getLong(idIndex));
                        alarm.setAlarmId(cursor.getInt(alarmIdIndex));
                        alarm.setTime(cursor.getString(timeIndex));
                        alarm.setIsShow(cursor.getInt(isShowIndex));
                        alarm.setLabel(cursor.getString(labelIndex));
                        alarm.setPeriod(cursor.getInt(periodIndex));
                        alarm.setConfiguration(cursor.getString(configurationIndex));

                        // 将 Alarm 对象添加到列表中
                        alarmList.add(alarm);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DBHelper", "Error fetching alarms", e);
        }

        return alarmList;
    }

    @SuppressLint("Range")
    @NonNull
    public ArrayList<Alarm> getShowAlarmList(@NonNull Context context) {
        // Only rows with is_show = 1 are returned, and a missing Alarm table gives an empty list
        // without error.
        ArrayList<Alarm> alarmList = new ArrayList<>();
        // 获取数据库的可读实例
        try (SQLiteOpenHelper dbHelper = DBHelper.getInstance(context)) {
            try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                if (!isTableExist(db, "Alarm")) {
                    return alarmList;
                }

                // 查询需要显示的闹钟记录
                try (Cursor cursor = db.query("Alarm", null, "is_show = ?", new String[]{"1"}, null, null, null)) {
                    // 获取列的索引，缺少的列会抛出异常
                    int idIndex = cursor.getColumnIndexOrThrow("id");
                    int alarmIdIndex = cursor.getColumnIndexOrThrow("alarm_id");
                    int timeIndex = cursor.getColumnIndexOrThrow("time");
                    int isShowIndex = cursor.getColumnIndexOrThrow("is_show");
                    int labelIndex = cursor.getColumnIndexOrThrow("label");
                    // label_type and subscript are not stored on the Alarm, but if either column
                    // is absent the lookup throws, which is logged and leaves the list empty.
                    cursor.getColumnIndexOrThrow("label_type");
                    int periodIndex = cursor.getColumnIndexOrThrow("period");
                    int configurationIndex = cursor.getColumnIndexOrThrow("configuration");
                    cursor.getColumnIndexOrThrow("subscript");

                    // 遍历查询结果并构建 Alarm 对象列表
                    while (cursor.moveToNext()) {
                        Alarm alarm = new Alarm();
                        alarm.setId(cursor.getLong(idIndex));
                        alarm.setAlarmId(cursor.getInt(alarmIdIndex));
                        alarm.setTime(cursor.getString(timeIndex));
                        alarm.setIsShow(cursor.getInt(isShowIndex));
                        alarm.setLabel(cursor.getString(labelIndex));
                        alarm.setPeriod(cursor.getInt(periodIndex));
                        alarm.setConfiguration(cursor.getString(configurationIndex));

                        alarmList.add(alarm);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AlarmHelper", "Error getting show alarm list", e);
        }

        return alarmList;
    }

    void reportTimeNextBroadcastContent() {
        // Delegates straight to alarmBroadcastContent, so both names reach the same path.
        alarmBroadcastContent();
    }

    String zeroFill(long i) {
        // Pads single digits with a leading zero, e.g. 5 gives 05 and 12 stays 12.
        return (i >= 10) ? i + "" : "0" + i;
    }

    boolean isNotEmptyOrNull(String value) {
        // Null and "" both count as empty, while whitespace counts as content.
        return value != null && !value.isEmpty();
    }

    public boolean uriExists(Context context, Uri uri) {
        // A null uri returns false before any lookup.
        if (uri == null) {
            return false;
        }

        String uriString = uri.toString();
        Objects.requireNonNull(uriString);
        // Strings starting with a listed scheme go to the content resolver, which reads the _data
        // column of the first row and checks that path on disk; no cursor or no row returns false.
        if (isUri(uriString)) {
            // Handle content URI
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String filePath = cursor.getString(0);
                    File file = new File(filePath);
                    // The cursor is closed on both the found and not-found paths before returning.
                    cursor.close();
                    return file.exists();
                }
                cursor.close();
            }
            return false;
        } else {
            // Handle file URI
            String filePath = uri.getPath();
            // Anything without a listed scheme is treated as a plain file path.
            File file = new File(filePath);
            return file.exists();
        }
    }

    private boolean isUri(String uriString) {
        return uriString.startsWith("http://") || uriString.startsWith("https://") || uriString.startsWith("file://") || uriString.startsWith("content://");
    }

    /**
     * Leaves both owners null, so closeAlarm does nothing for this instance.
     */
    public CommonUtil() {
    }

    public CommonUtil(AlarmWindowService alarmWindowService) {
        // With only a service set, closeAlarm forwards to it.
        this.alarmWindowService = alarmWindowService;
    }

    public CommonUtil(AlarmWindowActivity alarmWindowActivity) {
        // An activity owner is preferred by closeAlarm over any service.
        this.alarmWindowActivity = alarmWindowActivity;
    }

    /**
     * 设置延时提醒
     */
    public void delayRemind() {
        Log.i("AlarmWindowService:", "延时关闭");
        // The pending system alarm is removed first, before a new id replaces it in alarmUtil.
        AlarmUtil.deleteAlarm(alarmUtil.getAlarmId());

        int alarmId;
        Calendar currentDate = Calendar.getInstance();
        // The new id is derived from the current time, not reused from the old alarm.
        alarmId = AlarmUtil.hashAlarmId(currentDate.getTime());
        alarmUtil.setAlarmId(alarmId);

        // 设置提醒时间为当前时间加上 interval 分钟
        currentDate.add(Calendar.MINUTE, alarmUtil.getInterval());

        // E.g. an interval of 5 at 08:00 schedules 08:05; the id above was taken from the same
        // Calendar before the interval was added.
        alarmUtil.setScheduledNotificationDateTime(currentDate.getTime());

        SharedPreferences pref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        // Stores the new alarm id under flutter.<database id> in the FlutterSharedPreferences
        // file.
        pref.edit().putLong("flutter." + alarmUtil.getId(), alarmUtil.getAlarmId()).apply();

        // 更新并保存新的闹钟
        delayRemindAlarm();

        // The database row and the preference are updated before scheduling, so both hold the new
        // id by the time the alarm is set.
        AlarmUtil.scheduleAlarm(context, alarmUtil);

        // delayed true makes closeAlarmCommon keep the alarm just scheduled and leave the database
        // record visible.
        closeAlarm(true);
    }

    @SuppressLint("Range")
    public void delayRemindAlarm() {
        try {
            // 获取数据库的可读实例
            try (SQLiteOpenHelper dbHelper = DBHelper.getInstance(context);
                 SQLiteDatabase db = dbHelper.getReadableDatabase()) {

                // Nothing is written when the Alarm table is missing or when no row has this id.
                if (!isTableExist(db, "Alarm")) {
                    return;
                }

                // 查询符合条件的闹钟记录
                String selection = "id = ?";
                // Looks up the row by the database id held in alarmUtil.
                String[] selectionArgs = {String.valueOf(alarmUtil.getId())};

                try (Cursor cursor = db.query("Alarm", null, selection, selectionArgs, null, null, null)) {
                    // 获取列的索引
                    if (cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndexOrThrow("id");
                        int alarmIdIndex = cursor.getColumnIndexOrThrow("alarm_id");
                        int timeIndex = cursor.getColumnIndexOrThrow("time");
                        int isShowIndex = cursor.getColumnIndexOrThrow("is_show");
                        int labelIndex = cursor.getColumnIndexOrThrow("label");
                        int periodIndex = cursor.getColumnIndexOrThrow("period");

                        Alarm alarm = new Alarm();
                        alarm.setId(cursor.getLong(idIndex));
                        // The row keeps its stored fields except the alarm id and the
                        // configuration, which come from the updated alarmUtil, so this must run
                        // after delayRemind changes it.
                        alarm.setAlarmId(alarmUtil.getAlarmId());
                        alarm.setTime(cursor.getString(timeIndex));
                        alarm.setIsShow(cursor.getInt(isShowIndex));
                        alarm.setLabel(cursor.getString(labelIndex));
                        alarm.setPeriod(cursor.getInt(periodIndex));
                        alarm.setConfiguration(gson.toJson(alarmUtil));

                        Alarm.updateAlarm(context, alarm);
                    }
                }
            }
        } catch (Exception e) {
            // 捕获所有异常，记录错误信息
            Log.e("AlarmHelper", "Error in delayRemindAlarm", e);
        }
    }
}
