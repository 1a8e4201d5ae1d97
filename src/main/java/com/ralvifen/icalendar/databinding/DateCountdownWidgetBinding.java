/*
 * View binding for the date_countdown_widget layout, holding typed references to its countdown
 * text views, weather icon and weather text. inflate creates the layout without attaching it,
 * attaches it to the parent if asked, and then hands it to bind. bind looks up each required child
 * by id and throws a NullPointerException naming the first id it cannot find. The root
 * LinearLayout itself serves as both the binding root and llCountdown.
 */
package com.ralvifen.icalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralvifen.icalendar.R;

/**
 * View binding for the date countdown widget layout.
 */
public final class DateCountdownWidgetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView dateCountdownDate1;

    @NonNull
    public final TextView dateCountdownDate1Day;

    @NonNull
    public final TextView dateCountdownDate2;

    @NonNull
    public final TextView dateCountdownDate2Day;

    @NonNull
    public final LinearLayout llCountdown;

    @NonNull
    public final ImageView todayWeatherIcon;

    @NonNull
    public final TextView todayWeatherWeather;

    private DateCountdownWidgetBinding(@NonNull LinearLayout rootView,
                                       @NonNull TextView dateCountdownDate1, @NonNull TextView dateCountdownDate1Day,
                                       @NonNull TextView dateCountdownDate2, @NonNull TextView dateCountdownDate2Day,
                                       @NonNull LinearLayout llCountdown, @NonNull ImageView todayWeatherIcon,
                                       @NonNull TextView todayWeatherWeather) {
        this.rootView = rootView;
        this.dateCountdownDate1 = dateCountdownDate1;
        this.dateCountdownDate1Day = dateCountdownDate1Day;
        this.dateCountdownDate2 = dateCountdownDate2;
        this.dateCountdownDate2Day = dateCountdownDate2Day;
        this.llCountdown = llCountdown;
        this.todayWeatherIcon = todayWeatherIcon;
        this.todayWeatherWeather = todayWeatherWeather;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the same object as llCountdown, since bind passes the root for both.
        return rootView;
    }

    @NonNull
    public static DateCountdownWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout parameters are not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DateCountdownWidgetBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout root itself rather than the parent. When
        // attachToParent is true, parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.date_countdown_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DateCountdownWidgetBinding bind(@NonNull View rootView) {
        // Holds the id of the latest lookup, so the code after the labelled block can name the
        // view that was missing.
        int id;
        // A break out of this labelled block skips the return and lands on the throw below.
        missingId:
        {
            id = R.id.date_countdown_date1;
            TextView dateCountdownDate1 = rootView.findViewById(id);
            if (dateCountdownDate1 == null) {
                break missingId;
            }

            id = R.id.date_countdown_date1_day;
            TextView dateCountdownDate1Day = rootView.findViewById(id);
            if (dateCountdownDate1Day == null) {
                break missingId;
            }

            id = R.id.date_countdown_date2;
            TextView dateCountdownDate2 = rootView.findViewById(id);
            if (dateCountdownDate2 == null) {
                break missingId;
            }

            id = R.id.date_countdown_date2_day;
            TextView dateCountdownDate2Day = rootView.findViewById(id);
            if (dateCountdownDate2Day == null) {
                break missingId;
            }

            // llCountdown is the root cast to LinearLayout, not a child lookup, so it can never be
            // missing. A root of another type throws ClassCastException instead.
            LinearLayout llCountdown = (LinearLayout) rootView;

            id = R.id.today_weather_icon;
            ImageView todayWeatherIcon = rootView.findViewById(id);
            if (todayWeatherIcon == null) {
                break missingId;
            }

            id = R.id.today_weather_weather;
            TextView todayWeatherWeather = rootView.findViewById(id);
            if (todayWeatherWeather == null) {
                break missingId;
            }

            return new DateCountdownWidgetBinding((LinearLayout) rootView, dateCountdownDate1,
                    dateCountdownDate1Day, dateCountdownDate2, dateCountdownDate2Day, llCountdown,
                    todayWeatherIcon, todayWeatherWeather);
        }
        // getResourceName gives the package:type/entry form, for example
        // "com.ralvifen.icalendar:id/today_weather_icon", which becomes part of the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
