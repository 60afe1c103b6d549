/*
 * Lists the stored transit alarms sorted by transit time and keeps the list current while the
 * dialog is open. show() records the activity and hint flag, then constructs the dialog. Building
 * loads the alarms and starts a Timer that posts a check to the main thread once per second; the
 * built dialog is stored statically and shown. The check reloads the list only when the count or
 * the set of alarm ids has changed. The dismiss listener cancels the timer.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.loader.RealmManager;
import app.ui.TransitAlarmAdapter;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransitAlarmsDialog extends MaterialDialog {
    public static final int ZERO = 0;
    private static MaterialDialog dialog = null;
    private static FragmentActivity activity = null;
    /**
     * Whether the empty state also shows the hint on how to add an alarm.
     */
    private static boolean showAddHint;
    private View dialogView = null;
    private Timer refreshTimer = null;
    /**
     * The alarms currently shown, sorted by transit time; each refresh tick compares fresh data
     * against it.
     */
    private List<TransitAlarm> alarms;

    private TransitAlarmsDialog(MaterialDialog.Builder builder) {
        super(builder);
        dialog = buildDialog(builder);
    }

    
   /**
    * Ascending by transitTimeMillis; Long.compare avoids the overflow that subtracting two longs
    * could cause.
    */
   private static int compareByTransitTime(TransitAlarm alarm, TransitAlarm other) {
        return Long.compare(alarm.transitTimeMillis, other.transitTimeMillis);
    }
		
		
    private void startRefresh() {
        refreshTimer = new Timer();
        // Timer ticks run on the Timer's own thread, so each tick is posted to the main looper
        // before it touches views.
        final Handler handler = new Handler(Looper.getMainLooper());
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {

                        List<TransitAlarm> storedAlarms = RealmManager.getAllAlarms();

                        Collections.sort(storedAlarms, (TransitAlarm lhs, TransitAlarm rhs) -> compareByTransitTime(lhs,rhs) );

                        // Reload only when the stored alarms differ from the shown ones
                        boolean updateAlarms = false;

                        // Example: shown ids {1,2} and stored ids {1,3} have the same size, but 3
                        // is not found, so the list reloads; a changed transit time under an
                        // unchanged id triggers no reload.
                        if (storedAlarms.size()!= alarms.size()){
                            updateAlarms = true ;
                        }else {
                            for (TransitAlarm stored : storedAlarms) {
                                boolean found = false;
                                for (TransitAlarm shown : alarms) {
                                    if (stored.getAlarmId() == shown.getAlarmId()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    updateAlarms = true;
                                    break;
                                }
                            }
                        }

                        if (updateAlarms){
                            alarms = storedAlarms;
                            // loadAlarms queries again and replaces alarms itself, so the list
                            // assigned above is overwritten by a freshly sorted one.
                            loadAlarms();
                        }



                    } catch (Exception ex) {
                        ex.toString();
                    }
                });
            }
        };

        // First run immediately, then every 1000 ms until stopTimer cancels it.
        refreshTimer.schedule(task, 0L, 1000L);
    }

    
    
    public static void show(FragmentActivity _activity, boolean _showAddHint) {
        activity = _activity;
        showAddHint = _showAddHint;
        new TransitAlarmsDialog(new MaterialDialog.Builder(activity));
        dialog.show();

    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        if (activity != null) {
            dialogView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_transit_alarms_list, null);

            builder.title(R.string.dialogTransitAlarmsTitle);
            builder.customView(dialogView, false);

            // Runs after customView, so dialogView exists; the timer starts only when an activity
            // was set.
            loadAlarms();

            startRefresh();
        }

        setCancelable(true);
        // Cancelling the timer when the built (shown) dialog is dismissed ends the one-second
        // polling. Without it, the Timer thread would go on scheduling work.
        builder.dismissListener(di -> stopTimer(di));

        return builder.build();

    }

    private void loadAlarms() {
        try {
            alarms = RealmManager.getAllAlarms();

            Collections.sort(alarms,  (TransitAlarm lhs, TransitAlarm rhs) -> compareByTransitTime(lhs,rhs) );

            TextView noActiveAlarms = dialogView.findViewById(R.id.noActiveAlarms);
            TextView howtoAlarm = dialogView.findViewById(R.id.howToAddAnAlarm);
            ListView listViewActiveAlarms = dialogView.findViewById(R.id.listViewActiveAlarms);

            // A non-empty list hides both empty-state texts and hands this dialog instance to the
            // adapter.
            if (alarms.isEmpty() == false) {
                listViewActiveAlarms.setVisibility(View.VISIBLE);
                noActiveAlarms.setVisibility(View.GONE);
                howtoAlarm.setVisibility(View.GONE);

                TextView selectAlarm = dialogView.findViewById(R.id.textViewSelectAlarm);
                selectAlarm.setText(R.string.dialogTransitAlarmsTextView);
                listViewActiveAlarms.setAdapter(new TransitAlarmAdapter(activity, R.layout.listview_transit_alarms_items, alarms, TransitAlarmsDialog.this));
            } else {
                listViewActiveAlarms.setVisibility(View.GONE);
                noActiveAlarms.setVisibility(View.VISIBLE);
                if (showAddHint) {
                    howtoAlarm.setVisibility(View.VISIBLE);
                } else {
                    howtoAlarm.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * refreshTimer is null when no activity was set, because no timer was started then.
     */
    private void stopTimer(DialogInterface dialogInterface) {
        try {
            if (refreshTimer != null)
                refreshTimer.cancel();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Returns the static dialog that was shown, which is a different object from this instance.
     */
    public MaterialDialog getDialog() {
        return dialog;
    }
}
