/*
 * Lets the user set a reminder a chosen number of minutes before a stop time, with an option to
 * repeat it. showTransitAlarmSet stores the stop time statically and builds the dialog, which
 * offers 0–60 minutes with 10 as the default. buildDialog takes the activity from the application
 * object, not from the argument, which only feeds the builder. Pressing the button closes the
 * popup and calls scheduleAlarm. scheduleAlarm computes the alarm time and fills a TransitAlarm
 * from the stop and route. It then schedules it through TransitAlarmsReceiver, hides the keyboard
 * and shows the time as HH:MM.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.BroadcastReceivers.TransitAlarmsReceiver;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;

import java.text.DecimalFormat;
import java.util.Calendar;

import app.menu.AndroidUtils;
import app.search.TimeUtils;

public class TransitAlarmSetDialog extends MaterialDialog {
    private static StopTime stopTime;
    /**
     * 60000 ms is one minute, so the repeat label shows 60000 / 60000 = 1.
     */
    private final long repeatIntervalMillis = 60000;
    private static MaterialDialog popup;
    /**
     * This checkbox is set in buildDialog and read later by scheduleAlarm. The click lambda calls
     * back into this same instance.
     */
    private CheckBox repeatCheckBox;

    protected TransitAlarmSetDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        Context ctx = MyApplication.getInstance().getApplicationContext();
        Activity activity = ((OrariGTT) MyApplication.getInstance()).getActivity();
        // Nothing is inflated when the application activity is missing or finishing. The dialog
        // then has no button, so scheduleAlarm cannot run.
        if (ctx != null && activity != null && !activity.isFinishing()) {
            View custom = LayoutInflater.from(activity).inflate(R.layout.dialog_transit_alarm_start, null);
            builder.title(R.string.transit_reminder_set_dialog_title);
            builder.customView(custom, false);
            final NumberPicker numberPicker = custom.findViewById(R.id.numberPicker);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(60);
            numberPicker.setValue(10);
            Button startTimerButton = custom.findViewById(R.id.setTimerButton);
            startTimerButton.setOnClickListener(
                    view -> onSetTimerClicked(activity, numberPicker, view));
            repeatCheckBox = custom.findViewById(R.id.repeatCheckBox);
            repeatCheckBox.setText(String.format(ctx.getString(R.string.dialogTransitAlarmRepeatEverySec), String.valueOf(repeatIntervalMillis / 60000)));
        }
        return builder.build();
    }

    private void onSetTimerClicked(Activity activity, NumberPicker numberPicker, View view) {
        // The popup is closed before scheduling, so it is gone even if scheduling fails.
        popup.dismiss();
        scheduleAlarm(activity, numberPicker.getValue());
    }

    private void scheduleAlarm(Activity activity, int numberOfMinutes) {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(stopTime.getTransitTimeMillis());
        // The 60000L literal keeps the product in long arithmetic. For example, a transit at 08:30
        // with 10 minutes picked gives an alarm at 08:20.
        long alarmTimeMillis = alarmTime.getTimeInMillis() - numberOfMinutes * 60000L;
        alarmTime.setTimeInMillis(alarmTimeMillis);
        // A lead time that is already past is clamped. A transit 3 minutes away with 10 minutes
        // picked would fall in the past, so the alarm moves to now plus 5 seconds.
        if (alarmTime.getTimeInMillis() < TimeUtils.Moment.create().getMillis())
            alarmTime.setTimeInMillis(TimeUtils.Moment.create().getMillis() + 5000); // Now + 5s
        // Create transit alarm model 
        TransitAlarm transitAlarm = new TransitAlarm();
        transitAlarm.stopGtfsId = stopTime.stop.realmGet$gtfsId();
        transitAlarm.stopCode = stopTime.stop.realmGet$code();
        transitAlarm.routeGtfsId = stopTime.trip.route.realmGet$gtfsId();
        transitAlarm.routeShortName = stopTime.trip.route.realmGet$shortName();
        transitAlarm.transitTimeMillis = stopTime.getTransitTimeMillis();
        // The stored alarm time is the value after clamping, while the transit time is left
        // unchanged.
        transitAlarm.alarmTimeMillis = alarmTime.getTimeInMillis();
        // Repeat
        if (repeatCheckBox.isChecked())
            transitAlarm.frequencyMillis = repeatIntervalMillis;
        // frequencyMillis is set only when repeat is checked; otherwise it keeps whatever value
        // TransitAlarm starts with.
        TransitAlarmsReceiver.scheduleAlarm(activity, transitAlarm);
        AndroidUtils.hideKeyboard(activity);
        // The "00" pattern pads to two digits, so hour 8 and minute 5 show as 08 and 05.
        DecimalFormat formatter = new DecimalFormat("00");
        Toast.makeText(activity, String.format(activity.getString(R.string.reminder_set),
                formatter.format(alarmTime.get(Calendar.HOUR_OF_DAY)),
                formatter.format(alarmTime.get(Calendar.MINUTE))), Toast.LENGTH_LONG).show();
    }

    public static void showTransitAlarmSet(FragmentActivity activity, StopTime stopTime) {
        // The stop time is kept statically because scheduleAlarm reads it later, when the button
        // is pressed.
        TransitAlarmSetDialog.stopTime = stopTime;
        new TransitAlarmSetDialog(new MaterialDialog.Builder(activity));
        popup.show();
    }


}
