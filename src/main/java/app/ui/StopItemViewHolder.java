/*
 * Caches the name, number and delete button of a stop-suggestion row;
 * AutoCompleteSuggestionAdapter keeps one holder per row as the view tag. Each getter searches by
 * id only while its field is null.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;

public class StopItemViewHolder {

    private View rootView;
    private TextView stopNumberText;
    private TextView stopNameText;
    private Button deleteButton;

    public StopItemViewHolder(View rootView){
        this.rootView = rootView;
    }

    public Button getDeleteButton() {
        if (deleteButton == null){
            // Uses buttonDeleteItem rather than the favourite-stop delete id, so it matches a
            // different row layout that has the same name and number ids.
            deleteButton = (Button )rootView.findViewById(R.id.buttonDeleteItem);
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
