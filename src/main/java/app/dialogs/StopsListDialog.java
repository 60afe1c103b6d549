/*
 * Lists candidate stops and turns a tap into a search. showStops stores the fragment, its activity
 * and the stop list statically before construction. bindStops maps each stop to a row through a
 * simple adapter, adding them in list order, so a row's position is also its index in stops, and
 * the click handler relies on that. On a click the popup is closed first and the search item is
 * filled. onStopSelected is then posted to run 100 ms later.
 */
package app.dialogs;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.SearchFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.interfaces.StopSearchInterface;

/**
 * Dialog listing candidate stops for a search. Choosing one fills the shared search item and
 * notifies the fragment.
 */
public class StopsListDialog extends MaterialDialog {
    private static FragmentActivity activity;
    private static Fragment fragment;
    private static MaterialDialog popup;
    /**
     * The same list feeds the rows and the click lookups, so it must not change while the dialog
     * is open.
     */
    private static List<Stop> stops;

    protected StopsListDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        // With no activity, for example when showStops got a detached fragment, the dialog is
        // built with no list.
        if (activity != null) {
            View custom = LayoutInflater.from(activity).inflate(R.layout.dialog_fermate_list, null);
            builder.title(R.string.dialogFermateTitle);
            builder.customView(custom, false);
            bindStops(custom.findViewById(R.id.listViewFermate), stops);
            ((ListView) custom.findViewById(R.id.listViewFermate)).setOnItemClickListener(StopsListDialog::onStopClicked);
            setCancelable(true);
        }
        return builder.build();
    }

    /**
     * The reference holds the interface captured at click time, so the delayed call reaches that
     * fragment.
     */
    private static void closeSearch(AtomicReference<StopSearchInterface> searchInterface) {
        searchInterface.get().onStopSelected();
    }

    private static void onStopClicked(AdapterView<?> parent, View v, int position, long id) {
        try {
            popup.dismiss();
            StopSearchInterface searchInterface = null;
            try {
                // If the fragment lacks the interface, searchInterface ends up null and nothing is
                // filled or notified; the popup is already closed.
                searchInterface = (StopSearchInterface) fragment;
            } catch (ClassCastException e) {
                new StringBuilder().append(fragment).append(" must implement StopPtArrivalSearchInterface");
                searchInterface = null;
            }
            if (searchInterface != null) {
                // Unlike history and favourites, the chosen stop's gtfs id is kept. The text is
                // the code when set and non-empty, otherwise the name.
                SearchFragment.Companion.getSearchItem().setGtfsId(stops.get(position).realmGet$gtfsId());
                // A stop with code "1234" searches for "1234". A stop whose code is null or empty
                // searches by its name instead.
                if (stops.get(position).realmGet$code() != null && stops.get(position).realmGet$code().length() > 0)
                    SearchFragment.Companion.getSearchItem().setExitText(stops.get(position).realmGet$code(), SearchItem.InputSource.AUTO_FILL);
                else
                    SearchFragment.Companion.getSearchItem().setExitText(stops.get(position).realmGet$name(), SearchItem.InputSource.AUTO_FILL);
                // Notify the fragment after a short delay
                final AtomicReference<StopSearchInterface> finalSearchInterface = new AtomicReference<>(searchInterface);
                // A Handler built with no looper argument posts to the current thread's looper.
                // Here that is the thread handling the click, which runs the call after at least
                // 100 ms.
                new Handler().postDelayed(() -> closeSearch(finalSearchInterface), 100);
            }
        } catch (Exception e) {
            // Errors such as a position outside stops are logged rather than rethrown.
            Log.e(StopsListDialog.class.getSimpleName(), "Nay, cannot get the selected index: " + Log.getStackTraceString(e));
        }

    }

    private boolean bindStops(ListView listView, List<Stop> stops) {
        List<Map<String, String>> list = new ArrayList<>();

        // Each stop becomes one map whose four keys match the row fields listed in from below.
        for (Stop stop : stops) {
            Map<String, String> item = new HashMap<>();
            item.put("numero", stop.realmGet$code());
            item.put("nome", stop.realmGet$name());
            item.put("ubicazione", stop.realmGet$desc());
            item.put("linee", stop.getRoutesString());
            list.add(item);
        }

        // from and to pair up by index: numero to numeroFermata, nome to nomeFermata, ubicazione
        // to ubicazione, and linee to linee.
        String[] from = new String[]{"numero", "nome", "ubicazione", "linee"};
        int[] to = new int[]{R.id.numeroFermata, R.id.nomeFermata, R.id.ubicazione, R.id.linee};
        ListAdapter adapter = SearchFragment.Companion.createAdapter(activity, list, R.layout.listview_fermate_list_items, from, to);

        listView.setAdapter(adapter);
        // The result is always true.
        return true;
    }

    public static void showStops(Fragment fragment, List<Stop> stops) {
        StopsListDialog.activity = fragment.getActivity();
        StopsListDialog.fragment = fragment;
        StopsListDialog.stops = stops;
        new StopsListDialog(new MaterialDialog.Builder(StopsListDialog.activity));
        // popup is assigned by the constructor above, so it must be created before it is shown.
        popup.show();
    }
}
