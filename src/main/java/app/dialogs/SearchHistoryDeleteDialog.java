/*
 * Asks the user to confirm removing one entry from the search history, and removes it on
 * confirmation. showDeleteSearchItem stores the search view, adapter, parent history dialog and
 * entry statically, then the constructor builds the popup that is shown. On confirmation, the
 * entry is removed from the search view's history and from the adapter. The parent history dialog
 * is then closed if the adapter is left empty. The button callbacks read the stored values through
 * the static getters when they run.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MyAutoCompleteTextView;

import app.ui.AutoCompleteSuggestionAdapter;
import app.utils.StopSuggestion;

public class SearchHistoryDeleteDialog extends MaterialDialog {
    private static MyAutoCompleteTextView searchView;
    private static AutoCompleteSuggestionAdapter adapter;
    private static SearchHistoryDialog parentDialog;
    private static StopSuggestion item;
    private static MaterialDialog popup;

    protected SearchHistoryDeleteDialog(MaterialDialog.Builder builder) {
        super(builder);
        popup = buildDialog(builder);
    }

    /**
     * These getters let the anonymous callbacks read whichever entry was passed most recently.
     */
    static AutoCompleteSuggestionAdapter getAdapter() {
        return adapter;
    }

    static SearchHistoryDialog getParentDialog() {
        return parentDialog;
    }

    static StopSuggestion getItem() {
        return item;
    }

    static MyAutoCompleteTextView getSearchView() {
        return searchView;
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        builder.title(R.string.DialogItemDeleteTitle);
        // The confirmation message and yes/no labels are the same strings the favourite deletion
        // uses.
        builder.content(R.string.DialogFavMsg);
        builder.positiveText(R.string.DialogFavYES);
        builder.negativeText(R.string.DialogFavNO);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // This mirrors how SearchHistoryDialog builds suggestions. A history string with
                // no matching stop, for example "1234", becomes a suggestion with NO_CODE and name
                // "1234", so removeHistoryEntry("1234") receives the original string. Known stops
                // are removed by their code.
                if (!SearchHistoryDeleteDialog.getItem().code.equals(StopSuggestion.NO_CODE))
                    SearchHistoryDeleteDialog.getSearchView().removeHistoryEntry(SearchHistoryDeleteDialog.getItem().code);
                else
                    SearchHistoryDeleteDialog.getSearchView().removeHistoryEntry(SearchHistoryDeleteDialog.getItem().name);
                SearchHistoryDeleteDialog.getAdapter().remove(SearchHistoryDeleteDialog.getItem());
                SearchHistoryDeleteDialog.getAdapter().notifyDataSetChanged();
                // Removing the last entry closes the history list as well as this confirmation.
                if (SearchHistoryDeleteDialog.getAdapter() != null && SearchHistoryDeleteDialog.getAdapter().isEmpty() && SearchHistoryDeleteDialog.getParentDialog() != null) {
                    SearchHistoryDeleteDialog.getParentDialog().getPopup().dismiss();
                }
                dialog.dismiss();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        return builder.build();
    }

    public static void showDeleteSearchItem(FragmentActivity activity, AutoCompleteSuggestionAdapter adapter,
                                            SearchHistoryDialog parentDialog, StopSuggestion item, MyAutoCompleteTextView searchView) {
        SearchHistoryDeleteDialog.searchView = searchView;
        SearchHistoryDeleteDialog.adapter = adapter;
        SearchHistoryDeleteDialog.parentDialog = parentDialog;
        SearchHistoryDeleteDialog.item = item;
        new SearchHistoryDeleteDialog(new MaterialDialog.Builder(activity));
        popup.show();
    }


}
