/*
 * Shows the favourites menu, which offers three things: open the favourites list, add the stop
 * code typed in the fragment, and choose whether this menu appears at startup.
 * showFavouriteOptions stores the activity and fragment statically, and the constructor builds the
 * popup. buildDialog reads two preference files. The interface preferences set the startup
 * checkbox, and the favourites file decides whether the list button is usable. Each button
 * dismisses the popup and hands over to FavouritesListDialog or FavouriteAddDialog. The listeners
 * read shared state through the static getters at click time.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.util.BackupAgent;

import java.util.Map;

public class FavouriteOptionsDialog extends MaterialDialog {
    private static FragmentActivity activity;
    private static Fragment fragment;
    private static MaterialDialog popup;

    protected FavouriteOptionsDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    /**
     * These getters give the anonymous listeners the static state as it is when they run.
     */
    static FragmentActivity getActivity() {
        return activity;
    }

    static MaterialDialog getPopup() {
        return popup;
    }

    static Fragment getFragment() {
        return fragment;
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        // When no activity has been set, a bare dialog is built from the builder with no content.
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            EditText stopCode = null;
            View custom = inflater.inflate(R.layout.dialog_favourite, null);
            builder.title(R.string.dialogFavouritesTitle);
            builder.customView(custom, true);
            SharedPreferences uiSettings = activity.getSharedPreferences(activity.getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE);
            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.USER_FAVOURITES_STOPS), Context.MODE_PRIVATE);
            Map<String, ?> keys = settings.getAll();
            // stopCode stays null when there is no fragment or it has no view yet, and that null
            // is what the add button passes on.
            if (fragment != null && fragment.getView() != null)
                stopCode = fragment.getView().findViewById(R.id.editTextFermata);
            ((TextView) custom.findViewById(R.id.textViewSelectWhatToDo)).setText(R.string.textViewSelectWhatToDo);
            Button listButton = custom.findViewById(R.id.buttonShowFavourites);
            Button addButton = custom.findViewById(R.id.buttonAddToFavourites);
            TextView advise = custom.findViewById(R.id.TextViewAdvise1);
            CheckBox startupCheckBox = custom.findViewById(R.id.checkBox1);
            // The listener is attached before the initial setChecked below. When the saved value
            // is true, setChecked(true) changes the state and fires it, writing true again and
            // requesting a backup.
            startupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences preferences = FavouriteOptionsDialog.getActivity().getSharedPreferences(
                            FavouriteOptionsDialog.getActivity().getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE);
                    preferences.edit().putBoolean(FavouriteOptionsDialog.getActivity().getString(R.string.ShowFavouriteDialogOnStartupBool), isChecked).apply();
                    BackupAgent.requestBackup();
                }
            });
            // A missing key reads as false, so the box starts unchecked.
            if (uiSettings.getBoolean(activity.getString(R.string.ShowFavouriteDialogOnStartupBool), false)) {
                startupCheckBox.setChecked(true);
            } else {
                startupCheckBox.setChecked(false);
            }
            // With no stored favourites, the advice text turns red and the list button is disabled
            // and greyed. Otherwise the advice is made INVISIBLE, which still keeps its space in
            // the layout.
            if (keys.isEmpty()) {
                advise.setText(R.string.TextViewAdvise1);
                advise.setTextColor(ContextCompat.getColor(activity, R.color.m_red));
                listButton.setEnabled(false);
                listButton.setTextColor(Color.GRAY);
            } else {
                advise.setVisibility(View.INVISIBLE);
            }
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed before the list opens, and the list opens only when a
                    // fragment was given.
                    FavouriteOptionsDialog.getPopup().dismiss();
                    if (FavouriteOptionsDialog.getFragment() != null)
                        FavouritesListDialog.showFavouritesList(FavouriteOptionsDialog.getActivity(), FavouriteOptionsDialog.getFragment());
                }
            });
            addButton.setEnabled(true);
            // The edit text is copied to a final local so the anonymous listener can capture it.
            final EditText finalStopCode = stopCode;
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavouriteOptionsDialog.getPopup().dismiss();
                    // The fragment check gates the add dialog, even though only the activity and
                    // edit text are passed to it.
                    if (FavouriteOptionsDialog.getFragment() != null)
                        FavouriteAddDialog.showAddFavourite(FavouriteOptionsDialog.getActivity(), finalStopCode);
                }
            });
        }
        return builder.build();
    }

    public static void showFavouriteOptions(FragmentActivity activity, Fragment fragment) {
        FavouriteOptionsDialog.activity = activity;
        FavouriteOptionsDialog.fragment = fragment;
        // Constructing the instance assigns popup, which is why popup can be shown on the next
        // line.
        new FavouriteOptionsDialog(new MaterialDialog.Builder(activity));
        popup.show();
    }


}
