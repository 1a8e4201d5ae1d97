/*
 * Opens the app-private FlutterSharedPreferences file, the same file launchAPK writes its
 * flutter.-prefixed payload keys into.
 */
package me.carda.awesome_notifications.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String PREFERENCES_NAME = "FlutterSharedPreferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
