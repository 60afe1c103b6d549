/*
 * Binds stop suggestions to the rows of an autocomplete dropdown, where each row shows a stop
 * name, a stop code and a delete button. create writes the activity, layout, list, listener and
 * view into static fields and only then builds the adapter, whose private constructor reads them.
 * Because these fields are static, every instance uses the values from the most recent create
 * call. A delete click opens SearchHistoryDeleteDialog with this adapter, the listener, the
 * clicked suggestion and the autocomplete view.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.orariGTT.View.Model.MyAutoCompleteTextView;

import java.util.List;

import app.dialogs.SearchHistoryDeleteDialog;
import app.dialogs.SearchHistoryDialog;
import app.utils.StopSuggestion;

public class AutoCompleteSuggestionAdapter extends ArrayAdapter {

    private static FragmentActivity activity;
    private static LayoutInflater inflater;
    private static MyAutoCompleteTextView autoCompleteView;
    private static int layoutResId;
    private static List items;

    private static SearchHistoryDialog listener = null;
    private AutoCompleteSuggestionAdapter self = this;

    private AutoCompleteSuggestionAdapter(){
        super(activity, layoutResId, items);
    }

    private void onItemClicked(int position, View view) {
        SearchHistoryDeleteDialog.showDeleteSearchItem(activity, self, listener, (StopSuggestion)getItem(position), autoCompleteView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StopSuggestion item = (StopSuggestion)getItem(position);
        View newView;
        StopItemViewHolder holder;

        // A null convertView means there is no recycled row, so a new row is inflated and its
        // holder stored as the view tag. A recycled row reuses the holder from its tag.
        if (convertView == null) {
            newView = inflater.inflate(layoutResId, null);
            holder = new StopItemViewHolder(newView);
            newView.setTag(holder);
        } else {
            newView = convertView;
            holder = (StopItemViewHolder) convertView.getTag();
        }

        // Name and code are shown in upper case, and a null value shows "--". If the item itself
        // is null, both texts keep whatever the recycled row showed before.
        if (item != null){
            TextView stopNameText = holder.getStopNameText();
            if (item.name != null){
                stopNameText.setText(item.name.toUpperCase());
            }else{
                stopNameText.setText("--");
            }

            TextView stopNumberText = holder.getStopNumberText();
            if (item.code != null){
                stopNumberText.setText(item.code.toUpperCase());
            }else{
                stopNumberText.setText("--");
            }
        }

        // The listener is set on every bind, because otherwise a recycled row would keep the
        // handler for the position it showed earlier.
        final int p = position;
        holder.getDeleteButton().setOnClickListener((View v) ->  { onItemClicked(p, v);} );

        return newView;
    }

    /**
     * The static fields must be assigned before the constructor runs, because its super call
     * passes them to ArrayAdapter.
     */
    public static AutoCompleteSuggestionAdapter create(FragmentActivity activity, int resId, List listItem, SearchHistoryDialog listener, MyAutoCompleteTextView autoCompleteView){
        AutoCompleteSuggestionAdapter.activity = activity;
        layoutResId = resId;
        AutoCompleteSuggestionAdapter.autoCompleteView = autoCompleteView;
        items = listItem;
        AutoCompleteSuggestionAdapter.listener = listener;
        inflater = LayoutInflater.from(activity);
        return new AutoCompleteSuggestionAdapter();
    }
}
