/*
 * Shows a Material dialog with the fields of one Deviazione: route short name, getInizio,
 * getFinePresunta, getDirezione, getDescrizione and getMotivo. show() stores the activity and
 * deviation in static fields and then constructs the dialog. The constructor builds a separate
 * MaterialDialog from those statics into the static dialog field. show() displays that built
 * dialog, not the constructed instance, and then clears the statics.
 */
package app.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.orariGTT.Model.Deviazione;
import com.fenvozo.orariGTT.R;

import com.afollestad.materialdialogs.MaterialDialog;

public class DeviationInfoDialog extends MaterialDialog {

    /**
     * State reaches the constructor through static fields, so show() must set them before
     * building. show() clears them again once the dialog is shown.
     */
    private static MaterialDialog dialog;
    private static FragmentActivity activity;
    private static Deviazione deviation;

    protected DeviationInfoDialog(MaterialDialog.Builder builder) {
        super(builder);
        // The useful output of the constructor is the separately built dialog stored here. show()
        // displays that dialog, not this instance.
        dialog = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder){
        // With no activity set, nothing is inflated and builder.build() yields a dialog without
        // the custom view.
        if(activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.dialog_deviation_info, null);

            builder.title(R.string.dialogDeviationInfoTitle);
            builder.customView(v, true);

            TextView line = v.findViewById(R.id.textViewLine);
            // deviation is read here without a check, so it must be set whenever activity is;
            // show() sets both before building.
            line.setText(deviation.getRouteShortName());

            TextView start = v.findViewById(R.id.textViewStart);
            start.setText(deviation.getInizio());

            TextView end = v.findViewById(R.id.textViewEnd);
            String finePresunta = deviation.getFinePresunta();
            // An empty getFinePresunta() is shown as "-" instead of a blank field.
            if (finePresunta.equals("")) {
                end.setText("-");
            } else {
                end.setText(finePresunta);
            }

            TextView direction = v.findViewById(R.id.textViewDirection);
            direction.setText(deviation.getDirezione());

            TextView descrizione = v.findViewById(R.id.textViewDescription);
            descrizione.setText(deviation.getDescrizione());

            TextView motivo = v.findViewById(R.id.textViewCause);
            motivo.setText(deviation.getMotivo());
        }
        return builder.build();
    }

    public static void show(final FragmentActivity act, Deviazione deviation){
        activity = act;
        DeviationInfoDialog.deviation = deviation;
        // The builder is created from the static activity, so that static has to be assigned on
        // the line before.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        new DeviationInfoDialog(builder);
        // Shows the dialog built inside the constructor.
        DeviationInfoDialog.dialog.show();
        // Once shown, the statics let go of the activity and its views
        DeviationInfoDialog.dialog = null;
        DeviationInfoDialog.activity = null;
        DeviationInfoDialog.deviation = null;
    }
}
