/*
 * Base activity that owns a LocationManager and passes its lifecycle, activity-result and
 * permission-result callbacks on to it. It gives empty default versions of the
 * LocationEventListener callbacks for subclasses to override. The manager is built in onCreate
 * from whatever createLocationConfig() returns, and every forwarding method expects that to have
 * happened already.
 */
package com.fenvozo.android.locationmanager.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import location.LocationManager;
import app.location.LocationConfig;
import listener.LocationEventListener;

public abstract class LocationBaseActivity extends AppCompatActivity implements LocationEventListener {
    private LocationManager locationManager;

    public abstract LocationConfig createLocationConfig();

    protected void getLocation() {
        // The field is set only in this class's onCreate, so a call made before onCreate ends up
        // here.
        if (locationManager == null)
            throw new IllegalStateException("locationManager is null. Make sure you call super.initialize before attempting to getLocation");

        locationManager.getLocation();
    }

    @Override
    public void onLocationError(int errorCode) {

    }

    @Override
    public void onLocationAvailabilityChanged(boolean isAvailable) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    //Lifecycle and result callbacks forwarded to the location manager
    //-----------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, and then the manager gets the same request and result codes.
        locationManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built fresh on every onCreate, using the configuration the subclass returns at that
        // moment, before super.onCreate restores fragments whose permission requests it answers.
        locationManager = new LocationManager.LocationManagerBuilder(this.getApplicationContext())
                .configuration(createLocationConfig())
                .activity(this)
                .listener(this)
                .build();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The manager is released before the activity's own teardown.
        locationManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // On pause the manager is told before super, while on resume it is told after super, so it
        // runs only while the activity is in the resumed state.
        locationManager.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This goes through the same order as onActivityResult: super first, then the manager.
        locationManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationManager.onResume();
    }
    //--------------------------------------------------------------------
}
