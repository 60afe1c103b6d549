/*
 * Runs as a WorkManager job that turns a stored transit alarm into a notification. doWork reads
 * the alarm id from the input data and loads the alarm. If the transit time is more than a minute
 * in the past it removes the alarm; otherwise it builds two MainActivity intents and hands them to
 * showNotification. The alarm id serves as both the PendingIntent request code and the
 * notification id, so repeated runs for one alarm replace their own notification.
 */
package com.fenvozo.orariGTT.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenvozo.orariGTT.BroadcastReceivers.TransitAlarmsReceiver;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;

import java.text.DecimalFormat;
import java.util.Calendar;

import app.loader.RealmManager;

public class NotifyTransitAlarm extends Worker {

    public NotifyTransitAlarm(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private int getNotificationIcon() {
        int icon;
        // From Lollipop on, small icons are drawn as a white silhouette of their alpha channel, so
        // a dedicated silhouette drawable is chosen there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_silouette;
        } else {
            icon = R.drawable.ic_launcher;
        }
        return icon;
    }

    private void showNotification(int requestCode, String title, String message, Uri sound, PendingIntent contentIntent, String actionText, PendingIntent actionIntent) {
        Context context = this.getApplicationContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel whose id already exists keeps
        // its earlier sound and importance, so a change to the sound here reaches only a channel
        // that is new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, null);
            notificationManager.createNotificationChannel(channel);
        }

        // Auto-cancel is off, so tapping the content leaves the notification in place. The single
        // action has no icon and carries the disable intent.
        Notification notification = new NotificationCompat.Builder(context, "default")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(this.getNotificationIcon())
                .setContentIntent(contentIntent)
                .setSound(sound)
                .setAutoCancel(false)
                .addAction(0, actionText, actionIntent)
                .build();

        // Before Android O these vibration and LED fields on the Notification apply, blinking blue
        // for 300 ms on and 6000 ms off; from O on, the channel's settings govern them.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 300;
        notification.ledOffMS = 6000;


        // Posting again with the same id replaces the earlier notification for this alarm.
        notificationManager.notify(requestCode, notification);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = this.getApplicationContext();

        // A missing key reads as 0, which is then looked up like any other id.
        int alarmId = this.getInputData().getInt("alarmId", 0);

        TransitAlarm alarm = RealmManager.getAlarmById(alarmId);

        if (alarm == null) {
            new StringBuilder().append("Alarm with id ").append(alarmId).append(" not found.");
            // With no stored alarm there is nothing to show, so the work reports failure.
            return Result.failure();
        }

        new StringBuilder().append("Alarm with id ").append(alarm.getAlarmId()).append(" transit time: ").append(alarm.transitTimeMillis).append(" Current: ").append(System.currentTimeMillis());

        final long ONE_MINUTE = 60 * 1000;
        // Example: for a transit at 10:00:00, a run at 10:00:50 gives 09:59:50, which is not
        // later, so it notifies; a run at 10:01:30 gives 10:00:30, which is later, so the alarm is
        // removed.
        final boolean alreadyExpired = (System.currentTimeMillis() - ONE_MINUTE) > alarm.transitTimeMillis;

        if (alreadyExpired) {
            new StringBuilder().append("Alarm with id ").append(alarm.getAlarmId()).append(" already expired, canceling.");
            // Already expired
            TransitAlarmsReceiver.removeAlarm(context, alarmId, false);
            return Result.success();
        }


        // The sound URI names the raw resource by its numeric id under the app's package.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.stomp);
        Intent viewTransitIntent = new Intent(context, MainActivity.class);
        viewTransitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewTransitIntent.setAction("showTransit");
        viewTransitIntent.putExtra("alarmId", alarmId);
        PendingIntent viewTransitPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The branch exists because FLAG_IMMUTABLE is available from API 23.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
            viewTransitPendingIntent = PendingIntent.getActivity(context, alarmId, viewTransitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            viewTransitPendingIntent = PendingIntent.getActivity(context, alarmId, viewTransitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent disableAlarmIntent = new Intent(context, MainActivity.class);
        disableAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        disableAlarmIntent.setAction("removeAlarm");
        disableAlarmIntent.putExtra("alarmId", alarmId);
        PendingIntent disableAlarmPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This uses the same request code as the view intent, but the different action makes
            // the two intents unequal under Intent.filterEquals, so the two PendingIntents stay
            // separate.
            disableAlarmPendingIntent = PendingIntent.getActivity(context, alarmId, disableAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            disableAlarmPendingIntent = PendingIntent.getActivity(context, alarmId, disableAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar cal = Calendar.getInstance();
        // The shown time comes from the stored millisecond value, read in the device's default
        // time zone.
        cal.setTimeInMillis(alarm.transitTimeMillis);

        DecimalFormat formatter = new DecimalFormat("00");

        // Arguments are passed to the format in this order: route short name, stop code, two-digit
        // hour, two-digit minute.
        String message = String.format(context.getString(R.string.transit_notification), alarm.routeShortName, alarm.stopCode,
                formatter.format(cal.get(Calendar.HOUR_OF_DAY)), formatter.format(cal.get(Calendar.MINUTE)));
        // Send notification
        showNotification(alarmId, context.getString(R.string.app_name), message, sound, viewTransitPendingIntent, context.getString(R.string.disable_transit_notification), disableAlarmPendingIntent);

        return Result.success();
    }
}
