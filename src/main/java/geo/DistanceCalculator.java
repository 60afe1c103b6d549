package geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.List;

/** Lengths on the Earth's surface. */
public final class DistanceCalculator {
    private DistanceCalculator() {
    }

    /** Length of the path in metres. */
    public static double computeLength(List<LatLng> path) {
        return SphericalUtil.computeLength(path);
    }
}
