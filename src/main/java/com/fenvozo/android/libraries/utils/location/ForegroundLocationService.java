package com.fenvozo.android.libraries.utils.location;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.fenvozo.android.locationmanager.base.LocationBaseService;
import com.google.android.gms.location.LocationRequest;

import app.location.LocationConfig;
import app.location.RequestConfig;

/**
 * The shared location feed: obtains locations with the location manager (no activity, so it asks
 * nothing: the app's screens ask for the permission) and broadcasts fixes, failures and process
 * changes within this app to ForegroundLocationServiceManager.
 */
public class ForegroundLocationService extends LocationBaseService {
    private static final String ACTION_PREFIX = "com.fenvozo.android.libraries.utils.location.service.";

    @Override
    public LocationConfig createLocationConfig() {
        // Passive: it shares the fixes the app's screens obtain, at no extra cost.
        LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_NO_POWER);
        return new LocationConfig.Builder()
                .setRequestConfig(new RequestConfig.Builder().setLocationRequest(locationRequest).build())
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        getLocation();
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        send(new Intent(ACTION_PREFIX + "LOCATION_CHANGED").putExtra("ExtraLocationField", location));
    }

    @Override
    public void onLocationFailed(int type) {
        send(new Intent(ACTION_PREFIX + "LOCATION_FAILED").putExtra("ExtraFailTypeField", type));
    }

    @Override
    public void onProcessTypeChanged(int processType) {
        send(new Intent(ACTION_PREFIX + "PROCESS_CHANGED").putExtra("ExtraProcessTypeField", processType));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
