/*
 * Shows a dialog explaining why a journey search failed, through a static entry point. show()
 * stores the activity and journey in static fields and then constructs the dialog. The constructor
 * builds a second MaterialDialog from the same builder and keeps it in the static dialog field,
 * which show() displays and returns. The inflated view shows the journey's error text followed by
 * a generic suggestion. The origin and destination rows are made visible only when that text
 * equals one of three address-not-found messages.
 */
package app.dialogs;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.R;

public class JourneyErrorDialog extends MaterialDialog {
    /**
     * Holds the dialog that is actually shown, not this instance; each show() call replaces it.
     */
    private static MaterialDialog dialog = null;
    private static FragmentActivity activity = null;
    private static Journey journey;
    private View dialogView = null;

    private JourneyErrorDialog(MaterialDialog.Builder builder) {
        super(builder);
        // The result of buildDialog, not this object, is what show() displays and returns.
        dialog = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        // With no activity set, nothing is inflated and builder.build() runs on the builder as
        // received, so the dialog gets no title or custom view.
        if (activity != null) {

            dialogView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_journey_error, null);

            builder.title(R.string.dialogTRoutingErrorTitle);
            builder.customView(dialogView, false);

            // Runs after customView has been given dialogView, so the views it looks up exist.
            fillErrorViews();

        }

        setCancelable(true);

        return builder.build();

    }

    private void fillErrorViews() {
        try {
            LinearLayout layoutAddresses = dialogView.findViewById(R.id.layoutNoOriginNoDestination);
            TextView message = dialogView.findViewById(R.id.errorMessage);
            TextView origin = dialogView.findViewById(R.id.origin);
            TextView originContent = dialogView.findViewById(R.id.originContent);
            TextView destination = dialogView.findViewById(R.id.destination);
            TextView destinationContent = dialogView.findViewById(R.id.destinatinContent);

            // Example: errorMessage "No route" gives "No route", a blank line, then the suggestion
            // text; a null message is concatenated as the text null.
            message.setText(journey.errorMessage + "\n\n" + MyApplication.getInstance().getApplicationContext().getString(R.string.genericRouteNotFoundSudgestionMessage));

            // Appends a colon to the label text that the layout already holds.
            origin.setText(origin.getText() + ":");
            // A missing address is shown as two dashes.
            originContent.setText(journey.originAddress != null ? journey.originAddress : "--");
            destination.setText(destination.getText() + ":");
            destinationContent.setText(journey.destinationAddress != null ? journey.destinationAddress : "--");

            // The match is exact equality with localized strings. The journey's text must equal
            // the resource text for the rows to show; if none of the three match, the rows keep
            // the visibility set in the layout.
            if (journey.errorMessage != null && journey.errorMessage.equals(MyApplication.getInstance().getApplicationContext().getString(R.string.com_direction_route_originDestAddressNotFoundError))) {
                layoutAddresses.setVisibility(View.VISIBLE);
                origin.setVisibility(View.VISIBLE);
                originContent.setVisibility(View.VISIBLE);
                destination.setVisibility(View.VISIBLE);
                destinationContent.setVisibility(View.VISIBLE);
            } else if (journey.errorMessage != null && journey.errorMessage.equals(MyApplication.getInstance().getApplicationContext().getString(R.string.com_direction_route_originAddressNotFoundError))) {
                layoutAddresses.setVisibility(View.VISIBLE);
                origin.setVisibility(View.VISIBLE);
                originContent.setVisibility(View.VISIBLE);
                destination.setVisibility(View.GONE);
                destinationContent.setVisibility(View.GONE);
            } else if (journey.errorMessage != null && journey.errorMessage.equals(MyApplication.getInstance().getApplicationContext().getString(R.string.com_direction_route_destinationAddressNotFoundError))) {
                layoutAddresses.setVisibility(View.VISIBLE);
                origin.setVisibility(View.GONE);
                originContent.setVisibility(View.GONE);
                destination.setVisibility(View.VISIBLE);
                destinationContent.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            // Any failure while filling the views ends the filling here, leaving what was set
            // before it.
            Log.getStackTraceString(e);
        }
    }


    /**
     * The static fields must be set before construction, because buildDialog and fillErrorViews
     * read them.
     */
    public static MaterialDialog show(FragmentActivity _activity, Journey _journey) {
        activity = _activity;
        journey = _journey;

        new JourneyErrorDialog(new MaterialDialog.Builder(activity));


        dialog.show();

        return dialog;
    }

}
