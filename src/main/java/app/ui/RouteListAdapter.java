/*
 * Binds Route objects to list rows. getView reuses or inflates a row and keeps a RouteViewHolder
 * in its tag. It writes the departure and arrival times, a duration, a distance and the number of
 * changes, then has the holder rebuild the transport icons. The adapter also holds sizedViews and
 * maxSize, which every holder it creates reads and writes when adding and squaring line labels.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvozo.orariGTT.Model.Journey.Route;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteListAdapter extends ArrayAdapter {

    private final LayoutInflater inflater;
    /**
     * Shared by all holders of this adapter. Each bindRoute appends the line labels it creates,
     * and resizeLabels walks the whole list.
     */
    public ArrayList sizedViews = new ArrayList();
    /**
     * Largest label width or height met by resizeLabels across all rows. It is -1 until a label
     * has been measured, and it only grows.
     */
    public int maxSize = -1;
    private int layoutRes;

    public RouteListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        layoutRes = resource;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Binds a route row, reusing the row's view holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;
        Route route = (Route) getItem(position);

        RouteViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
            // The holder gets this adapter so its labels can join the shared sizedViews list.
            viewHolder = new RouteViewHolder(convertView, this);

            rowView = convertView;
            rowView.setTag(viewHolder);
        // ViewHolder already exists
        } else {
            viewHolder = (RouteViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // A null item returns the row without binding any of its fields.
        if (route == null) {
            return rowView;
        }

        final TextView startTextView = viewHolder.getStartView();
        final TextView endTextView =  viewHolder.getEndView();
        final TextView timeTextView =  viewHolder.getTimeView();
        final TextView distanceTextView =  viewHolder.getDistanceView();
        final TextView changesTextView =  viewHolder.getChangesView();

        startTextView.setText(route.departureTime);
        endTextView.setText(route.arrivalTime);

        // Duration in minutes. Up to 60 it is shown as is, so 60 gives "60min". Above that it
        // shows hours and leftover minutes without padding: 61 gives "1h1min", 120 gives "2h0min"
        // and 135 gives "2h15min".
        int duration = route.duration;
        if (duration <= 60) {
            timeTextView.setText(String.valueOf(duration) + "min");
        } else {
            timeTextView.setText(String.valueOf(duration / 60) + "h" + String.valueOf(duration % 60) + "min");
        }

        double totalDistance = route.getTotalDistance();
        // English symbols with '.' as the separator keep output such as "2.345km" the same
        // whatever the device locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        symbols.setDecimalSeparator('.');

        String distance;
        // Metres: 850.4 gives "850m"; 2345 gives "2.345km" and 2045 gives "2.045km".
        if (totalDistance < 1000) {
            DecimalFormat decimalFormat = new DecimalFormat("#", symbols);
            decimalFormat.setGroupingUsed(false);
            distance = decimalFormat.format(totalDistance) + "m";

            distanceTextView.setText(distance);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0.000", symbols);
            decimalFormat.setGroupingUsed(false);

            distance = decimalFormat.format(totalDistance / 1000) + "km";

            distanceTextView.setText(distance);

        }
        StringBuilder sb = new StringBuilder();
        sb.append("distance: ").append(totalDistance);

        // The changes count is shown as a plain integer.
        changesTextView.setText(String.valueOf(route.changes));

        // bindRoute rebuilds the icons, so a recycled row shows those of its new route.
        viewHolder.bindRoute(route);

        return rowView;
    }



}
