// Stand-in for awesome_notifications core's AwesomeNotifications, which no registry here serves. A scheduled
// alarm is an exact AlarmManager alarm that opens the ringing overlay (AlarmWindowService) when the app may draw
// over other apps, else the ringing screen (AlarmWindowActivity), with the model's JSON as extra "detail".
package me.carda.awesome_notifications.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;
import me.carda.awesome_notifications.core.models.NotificationModel;
import me.carda.awesome_notifications.core.window.AlarmWindowActivity;
import me.carda.awesome_notifications.core.window.AlarmWindowService;

public class AwesomeNotifications {
    private final Context context;

    public interface CreationCompletionHandler {
        void handle(boolean created, Exception exception);
    }

    public AwesomeNotifications(Context context) throws AwesomeNotificationsException {
        this.context = context.getApplicationContext();
    }

    /**
     * Unlike the published awesome_notifications, which builds and posts a notification and
     * supports repeating schedules, this stub posts nothing: without a schedule it throws, and
     * with one it sets a single exact alarm at the given date fields that starts the ringing
     * service or screen, then reports success at once.
     */
    public void createNotification(NotificationModel model, CreationCompletionHandler completion)
            throws AwesomeNotificationsException {
        Map<String, Object> schedule = model.schedule;
        if (schedule == null) {
            throw new AwesomeNotificationsException("Notification " + model.content.id + " has no schedule");
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone((String) schedule.get("timeZone")));
        calendar.set(number(schedule, "year"), number(schedule, "month") - 1, number(schedule, "day"),
                number(schedule, "hour"), number(schedule, "minute"), number(schedule, "second"));
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = Settings.canDrawOverlays(context)
                ? new Intent(context, AlarmWindowService.class)
                : new Intent(context, AlarmWindowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("detail", model.toJson());
        PendingIntent pendingIntent = Settings.canDrawOverlays(context)
                ? PendingIntent.getService(context, model.content.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, model.content.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        completion.handle(true, null);
    }

    public void cancelSchedule(int id) throws AwesomeNotificationsException {
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent service = PendingIntent.getService(context, id, new Intent(context, AlarmWindowService.class), flags);
        PendingIntent activity = PendingIntent.getActivity(context, id,
                new Intent(context, AlarmWindowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);
        for (PendingIntent pendingIntent : new PendingIntent[]{service, activity}) {
            if (pendingIntent != null) {
                alarmManager().cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }

    public void cancelNotification(int id) throws AwesomeNotificationsException {
        notificationManager().cancel(id);
    }

    public void cancelAllNotifications() throws AwesomeNotificationsException {
        notificationManager().cancelAll();
    }

    private static int number(Map<String, Object> schedule, String key) {
        return ((Number) schedule.get(key)).intValue();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
