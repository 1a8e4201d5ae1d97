// Stand-in for the home_widget Flutter plugin's HomeWidgetLaunchIntent, which no registry here serves:
// a PendingIntent that opens the given activity with the given uri.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HomeWidgetLaunchIntent {
    public static final HomeWidgetLaunchIntent INSTANCE = new HomeWidgetLaunchIntent();

    private HomeWidgetLaunchIntent() {
    }

    public PendingIntent getActivity(Context context, Class<? extends Activity> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass);
        // Unlike the plugin's, this sets no launch action on the intent.
        intent.setData(uri);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
