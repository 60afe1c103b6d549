/*
 * Binds favourite stops to list rows, showing each stop's value as its name and its key as its
 * number, plus a delete button. create writes the activity, layout, list, listener and inflater
 * into static fields and then calls the private constructor, which passes them to ArrayAdapter. A
 * later create call replaces them for every instance. A delete click opens FavouriteDeleteDialog
 * with the activity, this adapter, the listener and the clicked stop.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.dialogs.FavouriteDeleteDialog;
import app.dialogs.FavouritesListDialog;
import app.utils.FavouriteStop;

public class FavouriteStopAdapter extends ArrayAdapter {

    private static FragmentActivity activity;
    private static LayoutInflater inflater;
    private static int layoutResId;
    private static List items;

    private static FavouritesListDialog listener = null;
    private FavouriteStopAdapter self = this;

    private FavouriteStopAdapter(){
        super(activity, layoutResId, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The item is not checked for null, so a null entry throws when its value is read below.
        FavouriteStop item = (FavouriteStop)getItem(position);
        View newView;
        FavouriteStopViewHolder holder;

        if (convertView == null) {
            newView = inflater.inflate(layoutResId, null);
            holder = new FavouriteStopViewHolder(newView);
            newView.setTag(holder);
        } else {
            newView = convertView;
            holder = (FavouriteStopViewHolder) convertView.getTag();
        }

        holder.getStopNameText().setText(item.value);
        holder.getStopNumberText().setText(item.key);
        // The listener is set again on each bind, so a recycled row acts on its current position.
        holder.getDeleteButton().setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // getItem(position) runs when the button is clicked, not when the row is bound, so
                // it returns whatever the list holds at that index at click time.
                FavouriteDeleteDialog.showDeleteFavourite(activity, self, listener, (FavouriteStop)getItem(position));
            }
        });

        return newView;
    }

    /**
     * The fields must be set before the constructor, whose super call reads them.
     */
    public static FavouriteStopAdapter create(FragmentActivity activity, int resId, List listItem, FavouritesListDialog listener){
        FavouriteStopAdapter.activity = activity;
        layoutResId = resId;
        items = listItem;
        FavouriteStopAdapter.listener = listener;
        inflater = LayoutInflater.from(activity);
        return new FavouriteStopAdapter();
    }
}
