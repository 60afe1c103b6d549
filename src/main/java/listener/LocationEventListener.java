package listener;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives what a location.LocationManager reports: fixes, failures (LocationManager.FAIL_*) and
 * process changes (LocationManager.PROCESS_*), and the platform provider callbacks, which do
 * nothing by default.
 */
public interface LocationEventListener {
    void onLocationChanged(Location location);

    default void onLocationFailed(int type) {
    }

    default void onProcessTypeChanged(int processType) {
    }

    default void onStatusChanged(String provider, int status, Bundle extras) {
    }

    default void onProviderEnabled(String provider) {
    }

    default void onProviderDisabled(String provider) {
    }

    default void onLocationError(int errorCode) {
    }

    default void onLocationAvailabilityChanged(boolean isAvailable) {
    }
}
