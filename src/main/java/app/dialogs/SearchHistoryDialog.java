/*
 * Shows the search history kept by the autocomplete view and lets the user pick an entry as the
 * search input. buildDialog looks up each stored string as a stop code through RealmManager and
 * builds one StopSuggestion per string. Strings that resolve to a named stop give a code and name;
 * the others are kept as raw text marked NO_CODE. Tapping a row fills the shared search item with
 * either the code or that raw text. It then notifies the fragment through StopSearchInterface and
 * closes the popup. showSearchHistory must run first, since it sets the activity, fragment and
 * search view that buildDialog and the click handler read.
 */
package app.dialogs;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MyAutoCompleteTextView;
import com.fenvozo.orariGTT.View.SearchFragment;

import java.util.ArrayList;
import java.util.List;

import app.interfaces.StopSearchInterface;
import app.loader.RealmManager;
import app.ui.AutoCompleteSuggestionAdapter;
import app.utils.StopSuggestion;

public class SearchHistoryDialog extends MaterialDialog {
    private static FragmentActivity activity;
    private static MyAutoCompleteTextView searchView;
    private static Fragment fragment;
    private static MaterialDialog popup;

    protected SearchHistoryDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        // The activity comes from fragment.getActivity(), so a detached fragment gives a dialog
        // with no content.
        if (activity != null) {
            // searchView must already be set here, since its history is read unconditionally once
            // an activity exists.
            ArrayList<String> history = searchView.getHistory();
            builder.title(R.string.dialogSearchHistoryTitle);
            View custom = LayoutInflater.from(activity).inflate(R.layout.dialog_search_history_list, null);
            builder.customView(custom, false);
            if (!history.isEmpty()) {
                List<StopSuggestion> historySuggestions = new ArrayList<>();
                for (String code : history) {
                    // A string such as "1234" that resolves to a stop with a name gives (stop
                    // code, stop name). A string with no stop, or whose stop has no name, gives
                    // (NO_CODE, "1234").
                    Stop stop = RealmManager.getGttStop(code);
                    if (stop != null && stop.realmGet$name() != null)
                        historySuggestions.add(new StopSuggestion(stop.realmGet$code(), stop.realmGet$name()));
                    else
                        historySuggestions.add(new StopSuggestion(StopSuggestion.NO_CODE, code));
                }
                ListView listView = custom.findViewById(R.id.listViewSearchHistory);
                AutoCompleteSuggestionAdapter adapter = AutoCompleteSuggestionAdapter.create(activity,
                        R.layout.listview_search_history_items, historySuggestions, this, searchView);
                listView.setAdapter(adapter);
                ((TextView) custom.findViewById(R.id.textViewSearchHistory)).setText(R.string.textViewSearchHistoryList);
                listView.setOnItemClickListener(SearchHistoryDialog::onHistoryItemClick);
            }
            builder.cancelable(true);
        }
        return builder.build();
    }

    private static void onHistoryItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            StopSuggestion item = (StopSuggestion) parent.getItemAtPosition(position);
            StopSearchInterface searchInterface = null;
            try {
                searchInterface = (StopSearchInterface) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment + " must implement StopPtArrivalSearchInterface");
            }
            if (searchInterface != null) {
                // For a known stop the search text is its code; for a NO_CODE entry it is the raw
                // history string. The gtfs id is cleared in both cases, so the text alone drives
                // the search.
                if(!item.code.equals(StopSuggestion.NO_CODE)) {
                    SearchFragment.Companion.getSearchItem().setGtfsId(null);
                    SearchFragment.Companion.getSearchItem().setExitText(item.code, SearchItem.InputSource.AUTO_FILL);
                }else{
                    SearchFragment.Companion.getSearchItem().setGtfsId(null);
                    SearchFragment.Companion.getSearchItem().setExitText(item.name, SearchItem.InputSource.AUTO_FILL);
                }
                searchInterface.onStopSelected();
            }
        } catch (Exception e) {
            // Any failure is logged, including the cast error rethrown above, and the popup is
            // still dismissed below.
            Log.e(SearchHistoryDialog.class.getSimpleName(), Log.getStackTraceString(e));
        }
        popup.dismiss();
    }

    public MaterialDialog getPopup() {
        return popup;
    }

    public static void showSearchHistory(Fragment fragment, MyAutoCompleteTextView searchView) {
        SearchHistoryDialog.activity = fragment.getActivity();
        SearchHistoryDialog.fragment = fragment;
        SearchHistoryDialog.searchView = searchView;
        new SearchHistoryDialog(new MaterialDialog.Builder(SearchHistoryDialog.activity));
        popup.show();
    }
}
