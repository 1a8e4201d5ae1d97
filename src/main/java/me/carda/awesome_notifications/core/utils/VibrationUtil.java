/*
 * Starts an endless vibration and stops it later, keeping the Vibrator in a static field so close
 * can cancel what vibrateRepeatedly started.
 */
package me.carda.awesome_notifications.core.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationUtil {
    // 振动 1 秒，停 1 秒
    private static final long[] PATTERN = {0, 1000, 1000};

    private static Vibrator vibrator;

    /**
     * 重复振动，直到 close
     */
    public static void vibrateRepeatedly(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 loops the whole pattern: a 0 ms delay, 1000 ms on, 1000 ms off, then
            // again until cancel.
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
        } else {
            vibrator.vibrate(PATTERN, 0);
        }
    }

    public static void close() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
