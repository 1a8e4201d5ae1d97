/*
 * Holds typed references to the views of the solar_layout resource: seven numbered LinearLayouts
 * (lvDay1 to lvDay7) plus TextViews tvSolar, tvLunar and tvWeek numbered 1 to 7. Either inflate
 * overload inflates the resource and passes the root to bind. bind looks up every required child
 * by ID in a fixed order and returns a fully populated instance, or throws at the first one not
 * found. The root must be a LinearLayout and is stored both as the root and as solarLayout.
 */
package com.ralvifen.icalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralvifen.icalendar.R;

public final class SolarLayoutBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot; it is the same object as solarLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * lvDay1 to lvDay7 are found by ID anywhere under the root, and share their suffix numbers with
   * the tvSolar, tvLunar and tvWeek fields.
   */
  @NonNull
  public final LinearLayout lvDay1;

  @NonNull
  public final LinearLayout lvDay2;

  @NonNull
  public final LinearLayout lvDay3;

  @NonNull
  public final LinearLayout lvDay4;

  @NonNull
  public final LinearLayout lvDay5;

  @NonNull
  public final LinearLayout lvDay6;

  @NonNull
  public final LinearLayout lvDay7;

  /**
   * Not looked up by ID: bind assigns the root itself here, so this field and getRoot() always
   * return the same view.
   */
  @NonNull
  public final LinearLayout solarLayout;

  /**
   * Every tvLunar, tvSolar and tvWeek field is checked for null in bind before construction, so
   * none is null on a returned instance.
   */
  @NonNull
  public final TextView tvLunar1;

  @NonNull
  public final TextView tvLunar2;

  @NonNull
  public final TextView tvLunar3;

  @NonNull
  public final TextView tvLunar4;

  @NonNull
  public final TextView tvLunar5;

  @NonNull
  public final TextView tvLunar6;

  @NonNull
  public final TextView tvLunar7;

  @NonNull
  public final TextView tvSolar1;

  @NonNull
  public final TextView tvSolar2;

  @NonNull
  public final TextView tvSolar3;

  @NonNull
  public final TextView tvSolar4;

  @NonNull
  public final TextView tvSolar5;

  @NonNull
  public final TextView tvSolar6;

  @NonNull
  public final TextView tvSolar7;

  @NonNull
  public final TextView tvWeek1;

  @NonNull
  public final TextView tvWeek2;

  @NonNull
  public final TextView tvWeek3;

  @NonNull
  public final TextView tvWeek4;

  @NonNull
  public final TextView tvWeek5;

  @NonNull
  public final TextView tvWeek6;

  @NonNull
  public final TextView tvWeek7;

  /**
   * Private, so instances come only from bind once every lookup has succeeded; it just stores
   * references and does no checks of its own.
   */
  private SolarLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout lvDay1,
      @NonNull LinearLayout lvDay2, @NonNull LinearLayout lvDay3, @NonNull LinearLayout lvDay4,
      @NonNull LinearLayout lvDay5, @NonNull LinearLayout lvDay6, @NonNull LinearLayout lvDay7,
      @NonNull LinearLayout solarLayout, @NonNull TextView tvLunar1, @NonNull TextView tvLunar2,
      @NonNull TextView tvLunar3, @NonNull TextView tvLunar4, @NonNull TextView tvLunar5,
      @NonNull TextView tvLunar6, @NonNull TextView tvLunar7, @NonNull TextView tvSolar1,
      @NonNull TextView tvSolar2, @NonNull TextView tvSolar3, @NonNull TextView tvSolar4,
      @NonNull TextView tvSolar5, @NonNull TextView tvSolar6, @NonNull TextView tvSolar7,
      @NonNull TextView tvWeek1, @NonNull TextView tvWeek2, @NonNull TextView tvWeek3,
      @NonNull TextView tvWeek4, @NonNull TextView tvWeek5, @NonNull TextView tvWeek6,
      @NonNull TextView tvWeek7) {
    this.rootView = rootView;
    this.lvDay1 = lvDay1;
    this.lvDay2 = lvDay2;
    this.lvDay3 = lvDay3;
    this.lvDay4 = lvDay4;
    this.lvDay5 = lvDay5;
    this.lvDay6 = lvDay6;
    this.lvDay7 = lvDay7;
    this.solarLayout = solarLayout;
    this.tvLunar1 = tvLunar1;
    this.tvLunar2 = tvLunar2;
    this.tvLunar3 = tvLunar3;
    this.tvLunar4 = tvLunar4;
    this.tvLunar5 = tvLunar5;
    this.tvLunar6 = tvLunar6;
    this.tvLunar7 = tvLunar7;
    this.tvSolar1 = tvSolar1;
    this.tvSolar2 = tvSolar2;
    this.tvSolar3 = tvSolar3;
    this.tvSolar4 = tvSolar4;
    this.tvSolar5 = tvSolar5;
    this.tvSolar6 = tvSolar6;
    this.tvSolar7 = tvSolar7;
    this.tvWeek1 = tvWeek1;
    this.tvWeek2 = tvWeek2;
    this.tvWeek3 = tvWeek3;
    this.tvWeek4 = tvWeek4;
    this.tvWeek5 = tvWeek5;
    this.tvWeek6 = tvWeek6;
    this.tvWeek7 = tvWeek7;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from one and the caller must attach
   * it.
   */
  @NonNull
  public static SolarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and calls addView afterwards only when asked; parent still
   * lets the inflater build layout params. When attachToParent is true, parent must be non-null or
   * addView throws a NullPointerException.
   */
  @NonNull
  public static SolarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.solar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated view whose hierarchy holds all the required IDs; each lookup
   * must succeed or a NullPointerException naming the missing ID is thrown.
   */
  @NonNull
  public static SolarLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names the view that was not
    // found.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the throw below.
    missingId: {
      // Lookups run in this order and stop at the first miss, so if lv_day2 and tv_week5 are both
      // absent, only lv_day2 is reported.
      id = R.id.lv_day1;
      LinearLayout lvDay1 = rootView.findViewById(id);
      if (lvDay1 == null) {
        break missingId;
      }

      id = R.id.lv_day2;
      LinearLayout lvDay2 = rootView.findViewById(id);
      if (lvDay2 == null) {
        break missingId;
      }

      id = R.id.lv_day3;
      LinearLayout lvDay3 = rootView.findViewById(id);
      if (lvDay3 == null) {
        break missingId;
      }

      id = R.id.lv_day4;
      LinearLayout lvDay4 = rootView.findViewById(id);
      if (lvDay4 == null) {
        break missingId;
      }

      id = R.id.lv_day5;
      LinearLayout lvDay5 = rootView.findViewById(id);
      if (lvDay5 == null) {
        break missingId;
      }

      id = R.id.lv_day6;
      LinearLayout lvDay6 = rootView.findViewById(id);
      if (lvDay6 == null) {
        break missingId;
      }

      id = R.id.lv_day7;
      LinearLayout lvDay7 = rootView.findViewById(id);
      if (lvDay7 == null) {
        break missingId;
      }

      // A cast, not a lookup: a root that is not a LinearLayout throws ClassCastException here,
      // but only after the seven lv_day lookups have passed.
      LinearLayout solarLayout = (LinearLayout) rootView;

      id = R.id.tv_lunar1;
      TextView tvLunar1 = rootView.findViewById(id);
      if (tvLunar1 == null) {
        break missingId;
      }

      id = R.id.tv_lunar2;
      TextView tvLunar2 = rootView.findViewById(id);
      if (tvLunar2 == null) {
        break missingId;
      }

      id = R.id.tv_lunar3;
      TextView tvLunar3 = rootView.findViewById(id);
      if (tvLunar3 == null) {
        break missingId;
      }

      id = R.id.tv_lunar4;
      TextView tvLunar4 = rootView.findViewById(id);
      if (tvLunar4 == null) {
        break missingId;
      }

      id = R.id.tv_lunar5;
      TextView tvLunar5 = rootView.findViewById(id);
      if (tvLunar5 == null) {
        break missingId;
      }

      id = R.id.tv_lunar6;
      TextView tvLunar6 = rootView.findViewById(id);
      if (tvLunar6 == null) {
        break missingId;
      }

      id = R.id.tv_lunar7;
      TextView tvLunar7 = rootView.findViewById(id);
      if (tvLunar7 == null) {
        break missingId;
      }

      id = R.id.tv_solar1;
      TextView tvSolar1 = rootView.findViewById(id);
      if (tvSolar1 == null) {
        break missingId;
      }

      id = R.id.tv_solar2;
      TextView tvSolar2 = rootView.findViewById(id);
      if (tvSolar2 == null) {
        break missingId;
      }

      id = R.id.tv_solar3;
      TextView tvSolar3 = rootView.findViewById(id);
      if (tvSolar3 == null) {
        break missingId;
      }

      id = R.id.tv_solar4;
      TextView tvSolar4 = rootView.findViewById(id);
      if (tvSolar4 == null) {
        break missingId;
      }

      id = R.id.tv_solar5;
      TextView tvSolar5 = rootView.findViewById(id);
      if (tvSolar5 == null) {
        break missingId;
      }

      id = R.id.tv_solar6;
      TextView tvSolar6 = rootView.findViewById(id);
      if (tvSolar6 == null) {
        break missingId;
      }

      id = R.id.tv_solar7;
      TextView tvSolar7 = rootView.findViewById(id);
      if (tvSolar7 == null) {
        break missingId;
      }

      id = R.id.tv_week1;
      TextView tvWeek1 = rootView.findViewById(id);
      if (tvWeek1 == null) {
        break missingId;
      }

      id = R.id.tv_week2;
      TextView tvWeek2 = rootView.findViewById(id);
      if (tvWeek2 == null) {
        break missingId;
      }

      id = R.id.tv_week3;
      TextView tvWeek3 = rootView.findViewById(id);
      if (tvWeek3 == null) {
        break missingId;
      }

      id = R.id.tv_week4;
      TextView tvWeek4 = rootView.findViewById(id);
      if (tvWeek4 == null) {
        break missingId;
      }

      id = R.id.tv_week5;
      TextView tvWeek5 = rootView.findViewById(id);
      if (tvWeek5 == null) {
        break missingId;
      }

      id = R.id.tv_week6;
      TextView tvWeek6 = rootView.findViewById(id);
      if (tvWeek6 == null) {
        break missingId;
      }

      id = R.id.tv_week7;
      TextView tvWeek7 = rootView.findViewById(id);
      if (tvWeek7 == null) {
        break missingId;
      }

      // All 28 lookups succeeded; the root is passed twice, once as rootView and once as
      // solarLayout.
      return new SolarLayoutBinding((LinearLayout) rootView, lvDay1, lvDay2, lvDay3, lvDay4, lvDay5,
          lvDay6, lvDay7, solarLayout, tvLunar1, tvLunar2, tvLunar3, tvLunar4, tvLunar5, tvLunar6,
          tvLunar7, tvSolar1, tvSolar2, tvSolar3, tvSolar4, tvSolar5, tvSolar6, tvSolar7, tvWeek1,
          tvWeek2, tvWeek3, tvWeek4, tvWeek5, tvWeek6, tvWeek7);
    }
    // Reached only through a break; getResourceName turns the ID into its full package:type/entry
    // name, such as one ending in id/tv_lunar3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
