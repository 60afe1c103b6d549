/*
 * Holds the title, description and date views of one row. Each is found by id on first request and
 * then cached. SimpleItemAdapter keeps one holder per inflated row as the row's tag.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;

public class SimpleItemViewHolder {
    private View rootView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView dateView;

    public SimpleItemViewHolder(View rootView) {
        this.rootView = rootView;
    }

    public TextView getDateView() {
        // A null result from a missing id is not cached, so the search repeats on the next call.
        if (dateView == null){
            dateView = rootView.findViewById(R.id.date);
        }
        return dateView;
    }

    public TextView getDescriptionView() {
        if (descriptionView == null){
            descriptionView = rootView.findViewById(R.id.description);
        }
        return descriptionView;
    }

    public TextView getTitleView() {
        if (titleView == null){
            titleView = rootView.findViewById(R.id.title);
        }
        return titleView;
    }
}
