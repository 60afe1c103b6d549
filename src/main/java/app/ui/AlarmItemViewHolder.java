/*
 * Caches the child views of one alarm list row, so an adapter looks each one up only once per
 * inflated row. On its first call, each getter runs findViewById on the row root and keeps the
 * result in its field for later calls.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MarqueeTextView;

public class AlarmItemViewHolder {

    private View rootView;
    private TextView stopNumberText;
    private TextView transitTimeText;
    private TextView alarmTimeText;
    /**
     * Stored as a MarqueeTextView but returned by getRouteView as a plain TextView.
     */
    private MarqueeTextView routeView;
    private Button deleteButton;

    public AlarmItemViewHolder(View rootView){
        this.rootView = rootView;
    }

    public Button getDeleteButton() {
        // If the id is missing, findViewById returns null, the field stays null, and the lookup
        // runs again on every call.
        if (deleteButton == null){
            deleteButton = (Button )rootView.findViewById(R.id.buttonDeleteAlarmItem);
        }

        return deleteButton;
    }

    public TextView getAlarmTimeText() {
        if (alarmTimeText == null){
            alarmTimeText = (TextView )rootView.findViewById(R.id.textViewAlarmTime);
        }

        return alarmTimeText;
    }

    public TextView getRouteView() {
        if (routeView == null){
            // This cast throws ClassCastException if the view with this id is not a
            // MarqueeTextView.
            routeView = (MarqueeTextView)rootView.findViewById(R.id.textViewLinea);
        }

        return routeView;
    }

    public TextView getStopNumberText() {
        if (stopNumberText == null){
            stopNumberText = (TextView )rootView.findViewById(R.id.textViewNumFermata);
        }

        return stopNumberText;
    }

    public TextView getTransitTimeText() {
        if (transitTimeText == null){
            transitTimeText = (TextView )rootView.findViewById(R.id.textViewTransitTime);
        }

        return transitTimeText;
    }
}
