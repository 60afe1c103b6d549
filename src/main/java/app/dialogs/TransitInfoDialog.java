/*
 * Shows the details of one stop time: line name, scheduled and real-time arrival and departure,
 * and wheelchair boarding at the stop, with a button that opens the alarm setup. show() stores the
 * activity and stop time statically, the constructor builds from them and stores the result, and
 * show() displays it. The view is inflated with the application's current activity, not with the
 * activity passed to show().
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.OrariGTT;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;

public class TransitInfoDialog extends MaterialDialog {
    private static MaterialDialog dialog = null;
    /**
     * Read by buildDialog and setReminder; each show() call replaces it.
     */
    private static StopTime stopTime;
    private static FragmentActivity activity = null;

    protected TransitInfoDialog(MaterialDialog.Builder builder) {
        super(builder);
        dialog = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        Context context = MyApplication.getInstance().getApplicationContext();

        // This local shadows the static activity field, so only the application's current activity
        // is used below.
        FragmentActivity activity = ((OrariGTT) MyApplication.getInstance()).getActivity();

        // When there is no current activity, or it is finishing, nothing is inflated and
        // builder.build() runs on the builder as received.
        if (context != null) {
            // If there is no current activity, or it is finishing, no view is inflated and
            // builder.build() is called on the builder exactly as received.
            if (activity != null && !activity.isFinishing()) {
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_transit_info, null);


                builder.title(R.string.transit_details_dialog_title);
                builder.customView(dialogView, false);

                TextView textViewLine = dialogView.findViewById(R.id.textViewLine);
                textViewLine.setText(stopTime.trip.route.realmGet$shortName());

                TextView textViewScheduledArrival = dialogView.findViewById(R.id.textViewScheduledArrival);
                textViewScheduledArrival.setText(stopTime.getScheduledArrivalTime());

                TextView textViewScheduledDeparture = dialogView.findViewById(R.id.textViewScheduledDeparture);
                textViewScheduledDeparture.setText(stopTime.getScheduledDepartureTime());


                TextView textViewRealtimeArrival = dialogView.findViewById(R.id.textViewRealtimeArrival);
                textViewRealtimeArrival.setText(stopTime.getRealtimeArrivalTime());

                TextView textViewRealtimeDeparture = dialogView.findViewById(R.id.textViewRealtimeDeparture);
                textViewRealtimeDeparture.setText(stopTime.getRealtimeDepartureTime());

                LinearLayout realtimeArrivalRow = dialogView.findViewById(R.id.realtimeArrivalRow);
                LinearLayout realtimeDepartureRow = dialogView.findViewById(R.id.realtimeDepartureRow);
                // The real-time rows appear only when the stop time has real-time data; their
                // texts are set either way.
                if (stopTime.realtime == true) {
                    realtimeArrivalRow.setVisibility(View.VISIBLE);
                    realtimeDepartureRow.setVisibility(View.VISIBLE);
                } else {
                    realtimeArrivalRow.setVisibility(View.GONE);
                    realtimeDepartureRow.setVisibility(View.GONE);

                }

                TextView textViewWheelchairBoarding = dialogView.findViewById(R.id.textViewWheelchairBoarding);
                // Any wheelchair value other than POSSIBLE or NOT_POSSIBLE shows the
                // no-information text.
                switch (stopTime.stop.getWheelchairBoarding()) {
                    case POSSIBLE:
                        textViewWheelchairBoarding.setText(activity.getString(R.string.dialogTDetailsWheelChairBoardingPossible));
                        break;
                    case NOT_POSSIBLE:
                        textViewWheelchairBoarding.setText(activity.getString(R.string.dialogTDetailsWheelChairBoardingNotPossible));
                        break;
                    default:
                        textViewWheelchairBoarding.setText(activity.getString(R.string.dialogTDetailsWheelChairBoardingNoInformation));
                }

                Button buttonSetReminder = dialogView.findViewById(R.id.buttonSetTransitReminder);
                buttonSetReminder.setOnClickListener(v -> setReminder(activity, v));
            }
        }

        return builder.build();
    }

    /**
     * Opens the alarm dialog for the same stop time, then closes the static dialog.
     */
    private static void setReminder(FragmentActivity _activity, View view) {
        TransitAlarmSetDialog.showTransitAlarmSet(_activity, stopTime);
        dialog.dismiss();
    }

    /**
     * The static fields must be set before construction, because buildDialog reads stopTime.
     */
    public static void show(FragmentActivity _activity, StopTime _stopTime) {
        activity = _activity;
        stopTime = _stopTime;

        new TransitInfoDialog(new MaterialDialog.Builder(activity));

        dialog.show();
    }
}
