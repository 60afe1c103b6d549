/*
 * Supplies the body of the map's info windows from one reused layout. getInfoWindow returns null,
 * so the map keeps its default frame and calls getInfoContents. That method looks the marker up in
 * the layer by id and fills the same views either with the stop's title, snippet and labels or
 * with the marker's own title and snippet.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import markers.StopMarker;

/**
 * Info windows of the stop map: a stop's code, name and lines; for a reseller, a place or a pin the
 * layer does not know, the marker's title and snippet.
 */
public class StopMarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
    private final StopMarkerLayer layer;
    /**
     * Inflated on first use and reused for every marker, so each call must reset the text and
     * visibility of every view it uses.
     */
    private View infoView;

    public StopMarkerInfoWindow(StopMarkerLayer layer) {
        this.layer = layer;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (infoView == null) {
            infoView = MyApplication.getInstance().getActivity().getLayoutInflater().inflate(R.layout.info_window_stop_map_item, null);
        }
        TextView title = infoView.findViewById(R.id.title);
        TextView titleContent = infoView.findViewById(R.id.title_content);
        TextView snippetTitle = infoView.findViewById(R.id.snippet_title);
        TextView snippetContent = infoView.findViewById(R.id.snippet_content);
        infoView.findViewById(R.id.stop_type).setVisibility(View.GONE);

        StopMarker stopMarker = layer.getMarkerById(marker.getId());
        // A layer entry whose stop is null takes the same branch as a marker the layer does not
        // know.
        boolean isStop = stopMarker != null && stopMarker.stop != null;
        if (isStop) {
            title.setText(R.string.stopInfoWindowTitle);
            titleContent.setText(stopMarker.getTitle());
            snippetTitle.setText(R.string.stopInfoWindowSnippet);
        } else {
            title.setText(marker.getTitle());
        }
        snippetContent.setText(isStop ? stopMarker.getSnippet() : marker.getSnippet());
        titleContent.setVisibility(isStop ? View.VISIBLE : View.GONE);
        snippetTitle.setVisibility(isStop ? View.VISIBLE : View.GONE);
        // The snippet row hides whenever the chosen text is empty, as for a marker with no
        // snippet.
        snippetContent.setVisibility(snippetContent.getText().length() > 0 ? View.VISIBLE : View.GONE);
        return infoView;
    }
}
