package app.maps;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

import app.location.LocationConfig;
import listener.LocationEventListener;
import location.LocationManager;

/**
 * Map fragment that runs its own location manager, as the activity base does: subclasses supply
 * the configuration, start the updates from onCreate and receive the fixes and failures. The
 * lifecycle, permission and activity-result callbacks are forwarded to the manager.
 */
public abstract class LocationMapFragment extends SupportMapFragment implements LocationEventListener {
    private LocationManager locationManager;

    public abstract LocationConfig getLocationConfig();

    @Override
    public abstract void onLocationChanged(Location location);

    @Override
    public abstract void onLocationFailed(int type);

    /**
     * Called once the location request has been started.
     */
    public void onLocationReady() {
    }

    /**
     * Builds the manager with the subclass's configuration and starts the request.
     */
    protected void startLocationUpdates() {
        locationManager = new LocationManager.LocationManagerBuilder(requireContext().getApplicationContext())
                .configuration(getLocationConfig())
                .activity(requireActivity())
                .listener(this)
                .build();
        locationManager.getLocation();
        onLocationReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (locationManager != null) locationManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (locationManager != null) locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) locationManager.onResume();
    }

    @Override
    public void onPause() {
        if (locationManager != null) locationManager.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.onDestroy();
        super.onDestroy();
    }
}
