/*
 * Starts MainActivity under Robolectric and checks what configureFlutterEngine wires up. Both
 * platform view types are built and must show today's lunar data. Then "openLunarNotification"
 * must answer true, ask for LunarNotificationService to start and create "lunar_channel", while an
 * unknown method must come back as not implemented.
 */
package com.ralvifen.icalendar;

import static com.ralvifen.icalendar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.text.TextUtils;
import android.view.View;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Date;
import java.util.HashMap;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.ralvifen.icalendar/notification";

    @Before
    public void setUp() throws Exception {
        // Clears static state left over by earlier tests before a new activity is built.
        TestSupport.reset();
    }

    @Test
    public void startRegistersBothViewTypesAndTheNotificationChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        // Expected values come from the same lunar calendar library that the views use for today's
        // date.
        Lunar lunar = Solar.fromDate(new Date()).getLunar();

        View huangLi = engine.getPlatformViewsController().getRegistry()
                .createView(activity, "huang_li_view", 1, new HashMap<>()).getView();
        assertEquals(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese(), text(huangLi, R.id.huang_li_lunar));
        View dayHuang = engine.getPlatformViewsController().getRegistry()
                .createView(activity, "day_huang_view", 2, new HashMap<>()).getView();
        assertEquals(TextUtils.join(" ", lunar.getDayJi()), text(dayHuang, R.id.day_huang_ji));

        DartExecutor dart = engine.getDartExecutor();
        // The handler's success value, true, comes back as the call result.
        assertEquals(true, dart.invokeMethod(CHANNEL, "openLunarNotification", null));
        assertEquals(LunarNotificationService.class.getName(),
                Shadows.shadowOf(activity).getNextStartedService().getComponent().getClassName());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(manager.getNotificationChannel("lunar_channel") != null);
        // Any name the switch does not list reaches its default branch.
        assertEquals(DartExecutor.NOT_IMPLEMENTED, dart.invokeMethod(CHANNEL, "openCalendar", null));
    }
}
