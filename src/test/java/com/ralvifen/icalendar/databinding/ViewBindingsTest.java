/*
 * Robolectric checks of the generated view-binding classes. Each binding is inflated from a real
 * LayoutInflater, and its fields are compared with the layout's resource IDs and parent views. A
 * separate case binds a bare LinearLayout to check the error raised when a required child view is
 * absent.
 */
package com.ralvifen.icalendar.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralvifen.icalendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewBindingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void eachBindingInflatesItsLayoutAndBindsEveryView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        SolarLayoutBinding solar = SolarLayoutBinding.inflate(inflater);
        assertEquals(R.id.solar_layout, solar.getRoot().getId());
        assertEquals(R.id.tv_lunar7, solar.tvLunar7.getId());
        // The week text view must sit directly inside the day container, so a field bound to a
        // view from another row or column would fail here.
        assertEquals(solar.lvDay7, solar.tvWeek7.getParent());
        WeatherLayoutBinding weather = WeatherLayoutBinding.inflate(inflater);
        assertEquals(R.id.iv_weather_icon, weather.ivWeatherIcon.getId());
        // In this layout the root is itself one of the bound views, so the root and the named
        // field must be the same View object.
        assertEquals(weather.getRoot(), weather.weatherLayout);
        TodayWeatherWidgetBinding today = TodayWeatherWidgetBinding.inflate(inflater);
        assertEquals(R.id.today_weather_wind_aqi, today.todayWeatherWindAqi.getId());
        DateCountdownWidgetBinding countdown = DateCountdownWidgetBinding.inflate(inflater);
        assertEquals(R.id.date_countdown_date2_day, countdown.dateCountdownDate2Day.getId());
        assertEquals(R.id.ll_countdown, countdown.llCountdown.getId());
    }

    @Test
    public void bindingALayoutWithoutAViewNamesTheMissingId() {
        // A new LinearLayout has none of the layout's children, so bind fails on a required
        // lookup; the expected message gives the full resource name of the weather icon, which is
        // the lookup that fails first.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> WeatherLayoutBinding.bind(new LinearLayout(context)));
        assertEquals("Missing required view with ID: com.ralvifen.icalendar:id/iv_weather_icon", missing.getMessage());
    }
}
