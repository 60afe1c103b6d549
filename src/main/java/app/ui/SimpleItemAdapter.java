/*
 * Fills list rows with the title, date and description of DeviationListItem entries. create stores
 * the activity, layout, list and inflater in static fields before calling the private constructor,
 * which passes them to ArrayAdapter. A later create call replaces them for every instance.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.model.DeviationListItem;

public class SimpleItemAdapter extends ArrayAdapter {

    private static FragmentActivity activity;
    private static LayoutInflater inflater;
    private static int layoutResId;
    private static List items;

    private SimpleItemAdapter(){
        super(activity, layoutResId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items must be DeviationListItem. Any other type fails at this cast, and a null item
        // fails at getTitle.
        DeviationListItem item = (DeviationListItem)getItem(position);
        View newView;

        SimpleItemViewHolder holder;

        // A new row gets a new holder stored as its tag, and a recycled row gets its holder back
        // from that tag.
        if (convertView == null) {
            newView = inflater.inflate(layoutResId, null);
            holder = new SimpleItemViewHolder(newView);
            newView.setTag(holder);
        } else {
            newView = convertView;
            holder = (SimpleItemViewHolder) convertView.getTag();
        }

        // All three texts are set on every bind, so a recycled row never keeps text from its
        // previous item.
        holder.getTitleView().setText(item.getTitle());
        holder.getDateView().setText(item.getDate());
        holder.getDescriptionView().setText(item.getDescription());

        return newView;
    }

    public static SimpleItemAdapter create(FragmentActivity activity, int resId, List listItem){
        SimpleItemAdapter.activity = activity;
        layoutResId = resId;
        items = listItem;
        inflater = LayoutInflater.from(activity);
        return new SimpleItemAdapter();
    }
}
