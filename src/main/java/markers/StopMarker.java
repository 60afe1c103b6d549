package markers;

import android.location.Address;

import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One pin of the maps: a stop, a ticket reseller or a place found by the geocoder (only one of the
 * three fields is set), and the map marker once it is drawn.
 */
public class StopMarker implements ClusterItem {
    public Stop stop;
    public Rivendita reseller;
    public Address place;
    private Marker marker;

    public StopMarker(Stop stop) {
        this.stop = stop;
    }

    public StopMarker(Rivendita reseller) {
        this.reseller = reseller;
    }

    public StopMarker(Address place) {
        this.place = place;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Stays the same across reloads of the same stop, reseller or place: "stop:" and the GTFS id
     * (or the code), "reseller:" and the id, "place:" and the coordinates.
     */
    public String getId() {
        if (stop != null) {
            return "stop:" + (stop.realmGet$gtfsId() != null ? stop.realmGet$gtfsId() : stop.realmGet$code());
        } else if (reseller != null) {
            return "reseller:" + reseller.id;
        } else if (place != null) {
            return "place:" + place.getLatitude() + "," + place.getLongitude();
        }
        return "";
    }

    /**
     * Null when there is nothing to place (no stop, a reseller without coordinates, a place
     * without them).
     */
    @Override
    public LatLng getPosition() {
        if (stop != null) {
            return new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude());
        } else if (reseller != null) {
            return reseller.getPosition();
        } else if (place != null && place.hasLatitude() && place.hasLongitude()) {
            return new LatLng(place.getLatitude(), place.getLongitude());
        }
        return null;
    }

    /**
     * "code - name" for a stop (the name alone without a code), the description for a reseller,
     * "locality - feature" for a place (the feature alone without a locality).
     */
    @Override
    public String getTitle() {
        if (stop != null) {
            return stop.realmGet$code() != null ? stop.realmGet$code() + " - " + stop.realmGet$name() : stop.realmGet$name();
        } else if (reseller != null) {
            return reseller.descrizione;
        } else if (place != null) {
            return place.getLocality() != null ? place.getLocality() + " - " + place.getFeatureName() : place.getFeatureName();
        }
        return null;
    }

    /**
     * The lines of a stop, the first address line of a place.
     */
    @Override
    public String getSnippet() {
        if (stop != null) {
            return stop.getRoutesString();
        } else if (place != null && place.getMaxAddressLineIndex() >= 0) {
            return place.getAddressLine(0);
        }
        return null;
    }

    /**
     * Position, title, snippet and the pin's picture: the stop sign of the stop's vehicle, the
     * reseller sign, or the neutral pin of a place.
     */
    public MarkerOptions getMarkerOptions() {
        MarkerOptions options = new MarkerOptions().title(getTitle()).snippet(getSnippet());
        LatLng position = getPosition();
        if (position != null) options.position(position);
        if (stop != null) {
            switch (stop.getVehicleMode()) {
                case SUBWAY:
                    return options.icon(BitmapDescriptorFactory.fromResource(R.drawable.metro_stop_sign_model));
                case RAIL:
                    return options.icon(BitmapDescriptorFactory.fromResource(R.drawable.train_stop_sign_model));
                default:
                    return options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_sign_model));
            }
        } else if (reseller != null) {
            return options.icon(BitmapDescriptorFactory.fromResource(R.drawable.reseller_sign_model));
        }
        return options.icon(BitmapDescriptorFactory.fromResource(R.drawable.neutral_red));
    }
}
