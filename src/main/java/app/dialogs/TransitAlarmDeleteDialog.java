/*
 * Asks the user to confirm deleting one transit alarm and deletes it on confirmation.
 * showDeleteAlarm stores the activity, adapter, parent alarms dialog and alarm statically, and the
 * constructor builds the popup from the builder. On confirmation, removeAlarm cancels the alarm
 * through TransitAlarmsReceiver by its id and then drops it from the adapter. The parent alarms
 * dialog is closed once the list is empty, and cancelling only dismisses.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.BroadcastReceivers.TransitAlarmsReceiver;
import com.fenvozo.orariGTT.Model.TransitAlarm;
import com.fenvozo.orariGTT.R;

import app.ui.TransitAlarmAdapter;

public class TransitAlarmDeleteDialog extends MaterialDialog {
    private static FragmentActivity activity;
    private static MaterialDialog popup;
    private static TransitAlarmAdapter adapter;
    private static TransitAlarmsDialog parentDialog;
    private static TransitAlarm alarm;

    protected TransitAlarmDeleteDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        builder.title(R.string.dialogTransitAlarmDeleteTitle);
        // The message and yes/no labels are the same strings the favourite deletion uses.
        builder.content(R.string.DialogFavMsg);
        builder.positiveText(R.string.DialogFavYES);
        builder.negativeText(R.string.DialogFavNO);
        builder.onPositive(TransitAlarmDeleteDialog::removeAlarm);
        builder.onNegative(TransitAlarmDeleteDialog::cancelDelete);
        return builder.build();
    }


    private static void removeAlarm(MaterialDialog materialDialog, DialogAction dialogAction) {
        // The alarm is cancelled through the receiver first, so it is no longer scheduled even if
        // updating the list below fails.
        TransitAlarmsReceiver.removeAlarm(activity, alarm.getAlarmId(), true);
        adapter.remove(alarm);
        adapter.notifyDataSetChanged();
        // The parent is closed through getDialog, and only when this removal left the adapter
        // empty.
        if (adapter.isEmpty() && parentDialog != null)
            parentDialog.getDialog().dismiss();
        materialDialog.dismiss();
    }

    private static void cancelDelete(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
    }

    public static void showDeleteAlarm(FragmentActivity activity, TransitAlarmAdapter adapter, TransitAlarmsDialog parentDialog, TransitAlarm alarm) {
        TransitAlarmDeleteDialog.activity = activity;
        TransitAlarmDeleteDialog.adapter = adapter;
        TransitAlarmDeleteDialog.parentDialog = parentDialog;
        TransitAlarmDeleteDialog.alarm = alarm;
        // Construction assigns popup, which must happen before show.
        new TransitAlarmDeleteDialog(new MaterialDialog.Builder(activity));
        popup.show();
    }


}
