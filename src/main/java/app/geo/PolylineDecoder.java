package app.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

/**
 * Encoded-polyline codec (Google's polyline algorithm), as used by the journey planner's paths and
 * the patterns' shapes.
 */
public final class PolylineDecoder {
    private PolylineDecoder() {
    }

    public static List<LatLng> decode(String encodedPath) {
        return PolyUtil.decode(encodedPath);
    }

    public static String encode(List<LatLng> path) {
        return PolyUtil.encode(path);
    }
}
