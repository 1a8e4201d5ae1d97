/*
 * Holds typed references to the views of the weather_layout resource: one ImageView and five
 * TextViews under a LinearLayout root. The inflate overloads inflate the resource and pass the
 * root to bind. bind looks up the six children by ID in order, then casts the root, returning a
 * populated instance or throwing. The root is held both as rootView and as weatherLayout.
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

public final class WeatherLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivWeatherIcon;

  @NonNull
  public final TextView tvCity;

  @NonNull
  public final TextView tvNowTemp;

  @NonNull
  public final TextView tvTodayTemp;

  @NonNull
  public final TextView tvWeather;

  @NonNull
  public final TextView tvWeatherQuality;

  /**
   * Same view as the root; bind fills it with the cast root rather than a lookup.
   */
  @NonNull
  public final LinearLayout weatherLayout;

  /**
   * Private; instances come only from bind, after all six lookups succeed.
   */
  private WeatherLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivWeatherIcon,
      @NonNull TextView tvCity, @NonNull TextView tvNowTemp, @NonNull TextView tvTodayTemp,
      @NonNull TextView tvWeather, @NonNull TextView tvWeatherQuality,
      @NonNull LinearLayout weatherLayout) {
    this.rootView = rootView;
    this.ivWeatherIcon = ivWeatherIcon;
    this.tvCity = tvCity;
    this.tvNowTemp = tvNowTemp;
    this.tvTodayTemp = tvTodayTemp;
    this.tvWeather = tvWeather;
    this.tvWeatherQuality = tvWeatherQuality;
    this.weatherLayout = weatherLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used for layout params during inflation, and must be non-null when attachToParent is
   * true, because addView is then called on it.
   */
  @NonNull
  public static WeatherLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.weather_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherLayoutBinding bind(@NonNull View rootView) {
    // Last ID tried; after a break it identifies the missing view.
    int id;
    missingId: {
      // Stops at the first miss: with tv_city and tv_weather both absent, the exception names
      // tv_city.
      id = R.id.iv_weather_icon;
      ImageView ivWeatherIcon = rootView.findViewById(id);
      if (ivWeatherIcon == null) {
        break missingId;
      }

      id = R.id.tv_city;
      TextView tvCity = rootView.findViewById(id);
      if (tvCity == null) {
        break missingId;
      }

      id = R.id.tv_now_temp;
      TextView tvNowTemp = rootView.findViewById(id);
      if (tvNowTemp == null) {
        break missingId;
      }

      id = R.id.tv_today_temp;
      TextView tvTodayTemp = rootView.findViewById(id);
      if (tvTodayTemp == null) {
        break missingId;
      }

      id = R.id.tv_weather;
      TextView tvWeather = rootView.findViewById(id);
      if (tvWeather == null) {
        break missingId;
      }

      id = R.id.tv_weather_quality;
      TextView tvWeatherQuality = rootView.findViewById(id);
      if (tvWeatherQuality == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a missing child is reported before a wrong root type
      // causes ClassCastException.
      LinearLayout weatherLayout = (LinearLayout) rootView;

      return new WeatherLayoutBinding((LinearLayout) rootView, ivWeatherIcon, tvCity, tvNowTemp,
          tvTodayTemp, tvWeather, tvWeatherQuality, weatherLayout);
    }
    // Reached only through a break; getResourceName turns the ID into its full name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
