/*
 * Base service that builds a LocationManager with no activity on each start command, hands it its
 * configuration and this listener, and releases it in onDestroy. It gives empty default versions
 * of the LocationEventListener callbacks.
 */
package com.fenvozo.android.locationmanager.base;

import location.LocationManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import app.location.LocationConfig;

import listener.LocationEventListener;

public abstract class LocationBaseService extends Service  implements LocationEventListener {
    private LocationManager locationManager;

    public abstract LocationConfig createLocationConfig();

    protected void getLocation(){
        // The manager stays null until the first onStartCommand.
        if(locationManager == null)
            throw new IllegalStateException("locationManager is null. Make sure you call super.onStartCommand before attempting to getLocation");

        locationManager.getLocation();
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

    @Override
    public void onLocationError(int errorCode) {

    }

    @Override
    public void onLocationAvailabilityChanged(boolean isAvailable) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command releases the previous manager before building a new one, so repeated
        // starts keep only one alive, set up from the configuration returned at that moment.
        if (locationManager != null) locationManager.onDestroy();
        locationManager = new LocationManager.LocationManagerBuilder(this.getApplicationContext())
                .configuration(createLocationConfig())
                .listener(this)
                .build();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The null check covers a service destroyed without ever getting a start command.
        if (locationManager != null) locationManager.onDestroy();
        super.onDestroy();
    }

}
