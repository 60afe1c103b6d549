/*
 * Lists a pattern's stops with their code and name, and marks the current stop by comparing gtfs
 * ids, so a different Stop object with the same id still counts as current.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;

import java.util.List;

/**
 * One row per stop of a trip's pattern, in pattern order: code and name, the current stop in bold
 * and highlighted.
 */
public class LineStopsAdapter extends ArrayAdapter<Stop> {
    private final int layoutResId;
    private final Stop currentStop;

    public LineStopsAdapter(Context context, int layoutResId, List<Stop> stops, Stop currentStop) {
        super(context, layoutResId, stops);
        this.layoutResId = layoutResId;
        this.currentStop = currentStop;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; with no holder, both text views are looked up again
        // on each bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        Stop stop = getItem(position);
        TextView code = row.findViewById(R.id.textViewNumFermata);
        TextView name = row.findViewById(R.id.textViewNomeFermata);
        code.setText(stop.realmGet$code());
        name.setText(stop.realmGet$name());
        // No stop is highlighted when currentStop is null or the row's stop has no gtfs id.
        boolean current = currentStop != null && stop.realmGet$gtfsId() != null && stop.realmGet$gtfsId().equals(currentStop.realmGet$gtfsId());
        // Both branches set the typeface and the background, so a recycled row loses the highlight
        // of the stop it showed before.
        name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundResource(current ? R.color.currentStopBackground : android.R.color.transparent);
        return row;
    }
}
