package geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder, asked in one call, and the corners of map bounds as {latitude, longitude}.
 */
public final class GeocoderHelper {
    private GeocoderHelper() {
    }

    /**
     * Places matching the query, at most maxResults of them. Blocks while the geocoder works.
     */
    public static List<Address> getFromLocationName(Context context, Locale locale, String query, int maxResults) throws IOException {
        return new Geocoder(context, locale).getFromLocationName(query, maxResults);
    }

    public static double[] southWest(LatLngBounds bounds) {
        return new double[]{bounds.southwest.latitude, bounds.southwest.longitude};
    }

    public static double[] northEast(LatLngBounds bounds) {
        return new double[]{bounds.northeast.latitude, bounds.northeast.longitude};
    }
}
