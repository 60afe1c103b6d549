/*
 * Asks the user to confirm deleting one favourite stop and deletes it on confirmation.
 * showDeleteFavourite first stores the activity, adapter, parent list dialog and stop in static
 * fields. It then constructs an instance, whose constructor builds the actual popup from the same
 * builder and stores it in the static popup, which is shown. On confirmation, removeFavourite
 * removes the stop from the favourites preferences and from the adapter, and closes the parent
 * list once no favourites remain.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.util.BackupAgent;

import app.ui.FavouriteStopAdapter;
import app.utils.FavouriteStop;

public class FavouriteDeleteDialog extends MaterialDialog {
    /**
     * These statics are filled by showDeleteFavourite and read by the button callbacks, so the
     * values from the latest call are the ones in effect.
     */
    private static FragmentActivity activity;
    private static MaterialDialog popup;
    private static FavouriteStopAdapter adapter;
    private static FavouritesListDialog parentDialog;
    private static FavouriteStop favourite;

    protected FavouriteDeleteDialog(MaterialDialog.Builder builder) {
        super(builder);
        // The instance is never shown; the dialog built here from the builder is.
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        builder.title(R.string.DialogFavTitle);
        builder.content(R.string.DialogFavMsg);
        builder.positiveText(R.string.DialogFavYES);
        builder.negativeText(R.string.DialogFavNO);
        builder.onPositive(FavouriteDeleteDialog::removeFavourite);
        builder.onNegative(FavouriteDeleteDialog::cancelDelete);
        return builder.build();
    }

    private static void removeFavourite(MaterialDialog materialDialog, DialogAction dialogAction) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.USER_FAVOURITES_STOPS), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The stop's key is its preferences key, so removing it drops the stored favourite.
        editor.remove(favourite.key);
        editor.apply();
        BackupAgent.requestBackup();
        adapter.remove(favourite);
        adapter.notifyDataSetChanged();
        // Once the last favourite is removed the list would be empty, so the favourites list
        // dialog is closed as well.
        if (adapter != null && adapter.isEmpty()
                && parentDialog != null) {
            parentDialog.getPopup().dismiss();
        }
        materialDialog.dismiss();
    }

    private static void cancelDelete(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
    }

    public static void showDeleteFavourite(FragmentActivity activity, FavouriteStopAdapter adapter,
                                           FavouritesListDialog parentDialog, FavouriteStop item) {
        FavouriteDeleteDialog.activity = activity;
        FavouriteDeleteDialog.adapter = adapter;
        FavouriteDeleteDialog.parentDialog = parentDialog;
        FavouriteDeleteDialog.favourite = item;
        // Construction must come before popup.show(), because the constructor is what assigns
        // popup.
        new FavouriteDeleteDialog(new MaterialDialog.Builder(activity));
        popup.show();
    }


}
