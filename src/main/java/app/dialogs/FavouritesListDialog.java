/*
 * Lists the stored favourite stops and lets the user pick one as the search input. buildDialog
 * turns every key/value pair in the favourites preferences into a FavouriteStop and shows them
 * through a FavouriteStopAdapter. Tapping a row writes the stop key into the shared search item,
 * clears its gtfs id, notifies the fragment through StopSearchInterface and closes the popup.
 * getPopup exposes the static popup, so the delete dialog can close the list when it empties.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.SearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.interfaces.StopSearchInterface;
import app.ui.FavouriteStopAdapter;
import app.utils.FavouriteStop;

public class FavouritesListDialog extends MaterialDialog {
    private static FragmentActivity activity;
    private static MaterialDialog popup;
    private static Fragment fragment;

    protected FavouritesListDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        if (activity != null) {
            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.USER_FAVOURITES_STOPS), Context.MODE_PRIVATE);
            Map<String, ?> keys = settings.getAll();
            builder.title(R.string.dialogfavouritelistTitle);
            View custom = LayoutInflater.from(activity).inflate(R.layout.dialog_favourite_list, null);
            builder.customView(custom, false);
            // With no favourites, no adapter or click listener is set and the list stays empty.
            if (!keys.isEmpty()) {
                List<FavouriteStop> favourites = new ArrayList<>();
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Every stored value must be a String, or this cast throws. The rows follow
                    // the map's iteration order, with no sorting.
                    favourites.add(new FavouriteStop(entry.getKey(), (String) entry.getValue()));
                }
                ListView listView = custom.findViewById(R.id.listViewFavourite);
                // This instance is passed to the adapter. It is the type FavouriteDeleteDialog
                // takes as parent, and it reaches the popup through getPopup.
                FavouriteStopAdapter adapter = FavouriteStopAdapter.create(activity, R.layout.listview_favourite_items, favourites, this);
                listView.setAdapter(adapter);
                ((TextView) custom.findViewById(R.id.textViewFavouriteList)).setText(R.string.textViewFavouriteList);
                listView.setOnItemClickListener(FavouritesListDialog::onFavouriteClicked);
            }
            builder.cancelable(true);
        }
        return builder.build();
    }

    private static void onFavouriteClicked(AdapterView<?> parent, View v, int position, long id) {
        try {
            FavouriteStop item = (FavouriteStop) parent.getItemAtPosition(position);
            StopSearchInterface searchInterface;
            // A null fragment casts to null and skips the search. A fragment that lacks the
            // interface throws, but the outer catch swallows that silently.
            try {
                searchInterface = (StopSearchInterface) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment + " must implement StopPtArrivalSearchInterface");
            }
            if (searchInterface != null) {
                SearchFragment.Companion.getSearchItem().setGtfsId(null);
                SearchFragment.Companion.getSearchItem().setExitText(item.key, SearchItem.InputSource.AUTO_FILL);
                searchInterface.onStopSelected();
            }
        } catch (Exception e) {
        }
        // The popup is dismissed whether or not the selection went through.
        popup.dismiss();
    }

    public MaterialDialog getPopup() {
        return popup;
    }

    public static void showFavouritesList(FragmentActivity activity, Fragment fragment) {
        FavouritesListDialog.activity = activity;
        FavouritesListDialog.fragment = fragment;
        new FavouritesListDialog(new MaterialDialog.Builder(FavouritesListDialog.activity));
        popup.show();
    }


}
