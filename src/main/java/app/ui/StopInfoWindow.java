/*
 * Fills one reused Google Maps info-window view for stop markers. getInfoContents looks the marker
 * up in the map given to the constructor. A Stop found there shows its code and name and its
 * routes string. It also gets a start or end tag when it matches the fromStop or toStop given at
 * construction. Markers absent from the map show their own title and snippet. As getInfoWindow
 * returns null, the maps library keeps its default frame around this content.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;

import java.util.AbstractMap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class StopInfoWindow implements GoogleMap.InfoWindowAdapter {

    /**
     * Inflated once with a null parent and returned for every marker. Each branch therefore sets
     * the text and visibility of every field, so nothing carries over from the previous marker.
     */
    private final View infoView;
    /**
     * Raw map from Marker to Stop, stored by reference and read with a cast.
     */
    private final AbstractMap stopsByMarker;
    /**
     * Either end may be null, and then no stop gets a start or end tag.
     */
    private final Stop toStop;
    private final Stop fromStop;

    public StopInfoWindow(AbstractMap stopsByMarker, Stop fromStop, Stop toStop){
        this.stopsByMarker = stopsByMarker;
        this.fromStop = fromStop;
        this.toStop = toStop;
        infoView = MyApplication.getInstance().getActivity().getLayoutInflater().inflate(R.layout.info_window_stop_map_item, null);


    }

    @Override
    public View getInfoWindow(Marker marker){
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        final TextView titleTxtVw = infoView.findViewById(R.id.title);
        final TextView titleContentTxtVw = infoView.findViewById(R.id.title_content);
        final TextView stopTypeTxtVw = infoView.findViewById(R.id.stop_type);
        final TextView snippetTitleTxtVw = infoView.findViewById(R.id.snippet_title);
        final TextView snippetContentTxtVw = infoView.findViewById(R.id.snippet_content);


        Stop stop = (Stop) stopsByMarker.get(marker);

        if (stop != null) {

            titleTxtVw.setText(MyApplication.getInstance().getString(R.string.stopInfoWindowTitle));
            if(stop.realmGet$code()!=null){

                // The code prefix appears only when the stop has a code; otherwise only the name
                // is shown.
                titleContentTxtVw.setText(stop.realmGet$code() + " - " + stop.realmGet$name());
            }else{
                titleContentTxtVw.setText(stop.realmGet$name());
            }
            // Matching is by code when the stop and both ends all have one, and by name otherwise.
            // A stop matching both ends is checked against fromStop first, so it is tagged as the
            // start.
            if (fromStop != null && toStop !=null) {
                if(stop.realmGet$code()!=null && fromStop.realmGet$code() !=null && toStop.realmGet$code()!=null) {
                    if (stop.realmGet$code().equals(fromStop.realmGet$code()) ||
                            stop.realmGet$code().equals(toStop.realmGet$code())) {
                        if (stop.realmGet$code().equals(fromStop.realmGet$code())) {
                            stopTypeTxtVw.setText(MyApplication.getInstance().getString(R.string.linePopupSnippetStart));
                            stopTypeTxtVw.setVisibility(View.VISIBLE);
                        } else {
                            stopTypeTxtVw.setText(MyApplication.getInstance().getString(R.string.linePopupSnippetEnd));
                            stopTypeTxtVw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        stopTypeTxtVw.setText("");
                        stopTypeTxtVw.setVisibility(View.GONE);
                    }
                }else{
                    if (stop.realmGet$name().equals(fromStop.realmGet$name()) ||
                            stop.realmGet$name().equals(toStop.realmGet$name())) {
                        if (stop.realmGet$name().equals(fromStop.realmGet$name())) {
                            stopTypeTxtVw.setText(MyApplication.getInstance().getString(R.string.linePopupSnippetStart));
                            stopTypeTxtVw.setVisibility(View.VISIBLE);
                        } else {
                            stopTypeTxtVw.setText(MyApplication.getInstance().getString(R.string.linePopupSnippetEnd));
                            stopTypeTxtVw.setVisibility(View.VISIBLE);
                        }
                    } else {
                        stopTypeTxtVw.setText("");
                        stopTypeTxtVw.setVisibility(View.GONE);
                    }
                }
            }else{
                stopTypeTxtVw.setText("");
                stopTypeTxtVw.setVisibility(View.GONE);
            }
            snippetTitleTxtVw.setText(MyApplication.getInstance().getString(R.string.stopInfoWindowSnippet));
            // The snippet always shows the stop's routes string under the lines heading, even when
            // that string is empty.
            snippetContentTxtVw.setText(stop.getRoutesString());

            titleTxtVw.setVisibility(View.VISIBLE);
            titleContentTxtVw.setVisibility(View.VISIBLE);
            snippetTitleTxtVw.setVisibility(View.VISIBLE);
            snippetContentTxtVw.setVisibility(View.VISIBLE);


        } else {

            // Fallback for markers not in the map: their own title and snippet, with every
            // stop-specific field cleared and hidden.
            titleTxtVw.setText(marker.getTitle());
            titleContentTxtVw.setText("");
            snippetTitleTxtVw.setText("");
            stopTypeTxtVw.setText("");
            snippetContentTxtVw.setText(marker.getSnippet());

            titleTxtVw.setVisibility(View.VISIBLE);
            titleContentTxtVw.setVisibility(View.GONE);
            snippetTitleTxtVw.setVisibility(View.GONE);
            stopTypeTxtVw.setVisibility(View.GONE);
            snippetContentTxtVw.setVisibility(View.VISIBLE);
        }

        return infoView;
    }
}
