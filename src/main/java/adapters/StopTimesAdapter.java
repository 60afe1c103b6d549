/*
 * Binds each arrival row from a StopTime: the line's short name, the headsign, the transit time
 * and whether it is real time or scheduled, and shows the deviation marker only when the line's
 * route has a deviation. Rows are recycled through a DeviationViewHolder kept in the view's tag,
 * so every bind sets every field and listener again.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.orariGTT.Model.Deviazione;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.R;

import app.dialogs.DeviationInfoDialog;
import app.dialogs.LineRouteSummaryDialog;
import app.dialogs.TransitInfoDialog;
import app.ui.DeviationViewHolder;

/**
 * Rows of the arrivals list: line, direction, time and whether it is real time, with a marker when
 * the line has a deviation. A row opens the passage details, the marker the deviation details and
 * the route button the line summary.
 */
public class StopTimesAdapter extends ArrayAdapter<StopTime> {
    /**
     * Used both to inflate rows and as the host that the three dialogs are shown in.
     */
    private final FragmentActivity activity;
    private final int layoutResId;

    /**
     * No list is passed to the superclass, so the rows are whatever is later added through
     * ArrayAdapter's add or addAll.
     */
    public StopTimesAdapter(FragmentActivity activity, int layoutResId) {
        super(activity, layoutResId);
        this.activity = activity;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DeviationViewHolder holder;
        // Inflates and builds a holder only when the list has no recycled row; attachToRoot is
        // false because the list view adds the row itself.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
            holder = new DeviationViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (DeviationViewHolder) row.getTag();
        }

        final StopTime stopTime = getItem(position);
        holder.getLineNumberText().setText(stopTime.trip.route.realmGet$shortName());
        // A null or empty headsign hides the direction label; the text is still set, so a recycled
        // row never keeps an older headsign.
        boolean hasHeadsign = stopTime.stopHeadsign != null && !stopTime.stopHeadsign.isEmpty();
        holder.getDirectionLabel().setVisibility(hasHeadsign ? View.VISIBLE : View.GONE);
        holder.getDirectionText().setText(stopTime.stopHeadsign);
        holder.getTimeText().setText(stopTime.getTransitTime());
        holder.getTypeText().setText(stopTime.realtime ? R.string.passageRealtime : R.string.passageScheduled);

        // Captured per bind, so the marker's click always shows this row's deviation; when it is
        // null the marker is hidden and cannot be clicked.
        final Deviazione deviation = stopTime.trip.route.deviazione;
        holder.getDeviationIndicatorContainer().setVisibility(deviation != null ? View.VISIBLE : View.GONE);
        // Listeners are reassigned on every bind because a recycled row would otherwise keep the
        // lambdas, and so the stop time, of the row it showed before.
        holder.getDeviationIndicatorContainer().setOnClickListener(v -> DeviationInfoDialog.show(activity, deviation));
        holder.getDescriptionView().setOnClickListener(v -> LineRouteSummaryDialog.show(activity, stopTime));
        row.setOnClickListener(v -> TransitInfoDialog.show(activity, stopTime));
        return row;
    }
}
