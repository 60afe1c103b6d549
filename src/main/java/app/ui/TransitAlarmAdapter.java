/*
 * Shows transit alarms in list rows with the route, the stop code, the transit time and the alarm
 * time, each formatted as HH:mm  dd/MM/yyyy in the default time zone. Unlike the other adapters,
 * it keeps its activity, inflater, layout and listener in instance fields set by a public
 * constructor, so each instance has its own. A delete click opens TransitAlarmDeleteDialog with
 * the activity, this adapter, the listener and the alarm of that row.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.orariGTT.Model.TransitAlarm;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;

import app.dialogs.TransitAlarmDeleteDialog;
import app.dialogs.TransitAlarmsDialog;

public class TransitAlarmAdapter extends ArrayAdapter {

    private final FragmentActivity activity;
    private final LayoutInflater inflater;
    private final int layoutResId;
    private TransitAlarmAdapter self = this;

    private TransitAlarmsDialog listener = null;

    public TransitAlarmAdapter(FragmentActivity activity, int resId, List objectList, TransitAlarmsDialog listener){
        super(activity, resId, objectList);

        this.activity = activity;
        this.layoutResId = resId;
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Declared final so the click listener below can capture the alarm shown by this bind.
        final TransitAlarm alarm = (TransitAlarm)getItem(position);
        View newView;
        AlarmItemViewHolder holder;

        if (convertView == null) {
            newView = inflater.inflate(layoutResId, null);
            holder = new AlarmItemViewHolder(newView);
            newView.setTag(holder);
        } else {
            newView = convertView;
            holder = (AlarmItemViewHolder) convertView.getTag();
        }

        // A new Calendar and formatter are made on every bind. The Calendar is reused for both
        // timestamps, since setTimeInMillis replaces its whole time.
        final Calendar cal = Calendar.getInstance();
        // "00" pads to at least two digits, so hour 7 and minute 5 print as "07:05". A four-digit
        // year still prints all four digits.
        final NumberFormat formatter = new DecimalFormat("00");

        holder.getRouteView().setText(alarm.routeShortName);
        holder.getStopNumberText().setText(alarm.stopCode);

        cal.setTimeInMillis(alarm.transitTimeMillis);
        // Calendar.MONTH counts from zero, hence the +1: month index 0 prints as "01". Two spaces
        // separate the time from the date.
        holder.getTransitTimeText().setText(formatter.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(cal.get(Calendar.MINUTE)) + "  " + formatter.format(cal.get(Calendar.DAY_OF_MONTH)) + "/" + formatter.format(cal.get(Calendar.MONTH) + 1) + "/" + formatter.format(cal.get(Calendar.YEAR)));

        cal.setTimeInMillis(alarm.alarmTimeMillis);
        holder.getAlarmTimeText().setText(formatter.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + formatter.format(cal.get(Calendar.MINUTE)) + "  " + formatter.format(cal.get(Calendar.DAY_OF_MONTH)) + "/" + formatter.format(cal.get(Calendar.MONTH) + 1) + "/" + formatter.format(cal.get(Calendar.YEAR)));

        View deleteButton = holder.getDeleteButton();
        deleteButton.setTag(alarm);
        // The listener is set on every bind, so a recycled row deletes the alarm it now shows
        // rather than the one it showed before.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TransitAlarmDeleteDialog.showDeleteAlarm(activity, self, listener, alarm);
            }
        });
        return newView;
    }
}
