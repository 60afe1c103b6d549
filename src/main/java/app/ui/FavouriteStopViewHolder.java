/*
 * Caches the name text, number text and delete button of a favourite-stop row. Each is found by id
 * on the row root the first time it is asked for and kept for reuse.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;

public class FavouriteStopViewHolder {

    private View rootView;
    private TextView stopNumberText;
    private TextView stopNameText;
    private Button deleteButton;

    public FavouriteStopViewHolder(View rootView){
        this.rootView = rootView;
    }


    public Button getDeleteButton() {
        if (deleteButton == null){
            // This delete button id differs from the one in StopItemViewHolder, while the name and
            // number ids are the same, so the two holders fit different row layouts.
            deleteButton = (Button )rootView.findViewById(R.id.buttonDeleteFavouriteItem);
        }

        return deleteButton;
    }

    public TextView getStopNameText() {
        if (stopNameText == null){
            stopNameText = (TextView )rootView.findViewById(R.id.textViewNomeFermata);
        }

        return stopNameText;
    }

    public TextView getStopNumberText() {
        if (stopNumberText == null){
            stopNumberText = (TextView )rootView.findViewById(R.id.textViewNumFermata);
        }

        return stopNumberText;
    }
}
