/*
 * Holds typed references to the views of the today_weather_widget resource: two ImageViews and
 * four TextViews under a LinearLayout root. Both inflate overloads inflate the resource and pass
 * the root to bind. bind first casts the root, then looks up the six children by ID in order,
 * returning a complete instance or throwing at the first one missing. The root is stored twice, as
 * rootView and as llTodayWeather.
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

public final class TodayWeatherWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root; bind assigns the cast root here instead of searching for it.
   */
  @NonNull
  public final LinearLayout llTodayWeather;

  @NonNull
  public final ImageView todayWeatherIcon;

  @NonNull
  public final TextView todayWeatherLocationCity;

  @NonNull
  public final ImageView todayWeatherLocationIcon;

  @NonNull
  public final TextView todayWeatherTemp;

  @NonNull
  public final TextView todayWeatherWeather;

  @NonNull
  public final TextView todayWeatherWindAqi;

  /**
   * Private; only bind builds instances, after every lookup has succeeded.
   */
  private TodayWeatherWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llTodayWeather, @NonNull ImageView todayWeatherIcon,
      @NonNull TextView todayWeatherLocationCity, @NonNull ImageView todayWeatherLocationIcon,
      @NonNull TextView todayWeatherTemp, @NonNull TextView todayWeatherWeather,
      @NonNull TextView todayWeatherWindAqi) {
    this.rootView = rootView;
    this.llTodayWeather = llTodayWeather;
    this.todayWeatherIcon = todayWeatherIcon;
    this.todayWeatherLocationCity = todayWeatherLocationCity;
    this.todayWeatherLocationIcon = todayWeatherLocationIcon;
    this.todayWeatherTemp = todayWeatherTemp;
    this.todayWeatherWeather = todayWeatherWeather;
    this.todayWeatherWindAqi = todayWeatherWindAqi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so no parent layout params are applied and the caller must attach
   * the view.
   */
  @NonNull
  public static TodayWeatherWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null or addView throws a NullPointerException;
   * the view is added only after inflation, then bound.
   */
  @NonNull
  public static TodayWeatherWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.today_weather_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TodayWeatherWidgetBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so the error after a break names the missing view.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException even when children are also missing.
      LinearLayout llTodayWeather = (LinearLayout) rootView;

      // Order decides the message: if today_weather_icon and today_weather_temp are both absent,
      // only today_weather_icon is reported.
      id = R.id.today_weather_icon;
      ImageView todayWeatherIcon = rootView.findViewById(id);
      if (todayWeatherIcon == null) {
        break missingId;
      }

      id = R.id.today_weather_location_city;
      TextView todayWeatherLocationCity = rootView.findViewById(id);
      if (todayWeatherLocationCity == null) {
        break missingId;
      }

      id = R.id.today_weather_location_icon;
      ImageView todayWeatherLocationIcon = rootView.findViewById(id);
      if (todayWeatherLocationIcon == null) {
        break missingId;
      }

      id = R.id.today_weather_temp;
      TextView todayWeatherTemp = rootView.findViewById(id);
      if (todayWeatherTemp == null) {
        break missingId;
      }

      id = R.id.today_weather_weather;
      TextView todayWeatherWeather = rootView.findViewById(id);
      if (todayWeatherWeather == null) {
        break missingId;
      }

      id = R.id.today_weather_wind_aqi;
      TextView todayWeatherWindAqi = rootView.findViewById(id);
      if (todayWeatherWindAqi == null) {
        break missingId;
      }

      return new TodayWeatherWidgetBinding((LinearLayout) rootView, llTodayWeather, todayWeatherIcon,
          todayWeatherLocationCity, todayWeatherLocationIcon, todayWeatherTemp, todayWeatherWeather,
          todayWeatherWindAqi);
    }
    // Reached only through a break; converts the ID to its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
