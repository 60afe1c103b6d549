/*
 * Permission and GPS prompts are shared through two static waiting lists keyed by activity, so
 * only the first manager of an activity to need an answer shows the prompt and one answer settles
 * all of them. getLocation either starts at once or waits on the permission prompt. start then
 * registers one provider chosen by the request priority, arms the timeout and may deliver the last
 * known fix. When GPS is off, start asks for it or falls back to the network provider. deliver and
 * fail close the request, and stopUpdates clears the shared timers and provider listeners.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.location.GpsDialogConfig;
import app.location.LocationConfig;
import app.location.RequestConfig;
import listener.LocationEventListener;

/**
 * Obtains the device's location from Android's location providers as its LocationConfig says: asks
 * for the permission and to turn GPS on (only when built with an activity), requests updates at the
 * configured intervals, applies the request timeout and reports fixes, failures and process changes
 * to its listener. Its owner forwards onActivityResult, onRequestPermissionsResult, onResume,
 * onPause and onDestroy.
 */
public class LocationManager {
    /**
     * Values passed to onProcessTypeChanged: the first two while a prompt waits for an answer, the
     * other three naming the provider just registered.
     */
    public static final int PROCESS_ASKING_PERMISSIONS = 1;
    public static final int PROCESS_ASKING_GPS = 2;
    public static final int PROCESS_GPS_PROVIDER = 3;
    public static final int PROCESS_NETWORK_PROVIDER = 4;
    public static final int PROCESS_PASSIVE_PROVIDER = 5;

    /**
     * Values passed to onLocationFailed, either by fail (the request stops) or by failOrRetry when
     * retrying silently (the request goes on).
     */
    public static final int FAIL_TIMEOUT = 1;
    public static final int FAIL_PERMISSION_DENIED = 2;
    /** GPS is off and was not turned on, and the network provider is off too. */
    public static final int FAIL_GPS_DENIED = 3;

    /**
     * Both result callbacks drop any other request code, so the owner may forward every result it
     * receives.
     */
    public static final int REQUEST_PERMISSIONS = 3301;
    public static final int REQUEST_GPS_SETTINGS = 3302;

    private static final String TAG = "LocationManager";
    private static final String GPS = android.location.LocationManager.GPS_PROVIDER;
    private static final String NETWORK = android.location.LocationManager.NETWORK_PROVIDER;
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // One prompt at a time serves every manager of an activity (its own and its fragments'): the
    // answer, which reaches only the activity, goes to all that wait on it.
    private static final List<LocationManager> awaitingPermission = new ArrayList<>();
    private static final List<LocationManager> awaitingGps = new ArrayList<>();

    private final Context context;
    private final LocationConfig config;
    private final Activity activity;
    private final LocationEventListener listener;
    private final android.location.LocationManager platform;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Provider name to the listener registered for it; a present key makes addProvider a no-op,
     * and stopUpdates unregisters and clears every entry.
     */
    private final Map<String, LocationListener> providers = new HashMap<>();
    /**
     * Held as single instances because Handler.removeCallbacks matches the exact Runnable; a fresh
     * method reference would never be removed.
     */
    private final Runnable timeoutTask = this::onTimeout;
    private final Runnable gpsWaitTask = this::onGpsWaitOver;
    /**
     * True from getLocation until fail or onDestroy; it blocks a second start and tells onResume
     * and gpsAnswered whether to restart.
     */
    private boolean requested;
    private boolean paused;
    /**
     * elapsedRealtime in ms of the last GPS refusal, or -1 if never refused; askGps skips the
     * prompt within the retry delay.
     */
    private long gpsDeclinedAt = -1;
    private AlertDialog dialog;

    private LocationManager(LocationManagerBuilder builder) {
        context = builder.context;
        config = builder.configuration;
        activity = builder.activity;
        listener = builder.listener;
        platform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts the request; does nothing while one runs or waits for an answer.
     */
    public void getLocation() {
        // A running request or one still waiting on a prompt keeps requested true, so repeated
        // calls such as each onResume of the owner start nothing new.
        if (requested) return;
        requested = true;
        // Either permission is enough to start; start chooses GPS only when fine location is
        // granted.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            start(true);
        } else {
            askPermission();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: GPS still being off after the settings screen counts as a
        // refusal. The answer reaches every waiting manager of this activity, and later calls find
        // the list empty.
        if (requestCode == REQUEST_GPS_SETTINGS) gpsAnswered(activity, !platform.isProviderEnabled(GPS));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        boolean granted = false;
        // Any single grant counts, so coarse-only access starts the request; an empty result
        // array, as from an interrupted request, counts as denied.
        for (int result : grantResults) granted |= result == PackageManager.PERMISSION_GRANTED;
        permissionAnswered(activity, granted);
    }

    public void onResume() {
        // The first onResume after construction does nothing, because only a pause arms the
        // restart.
        if (!paused) return;
        paused = false;
        // Managers still waiting on a prompt are restarted by the answer, not here.
        if (requested && !awaitingPermission.contains(this) && !awaitingGps.contains(this)) start(true);
    }

    public void onPause() {
        // requested stays true, so the next onResume registers the providers again.
        paused = true;
        stopUpdates();
    }

    public void onDestroy() {
        // Clearing requested makes gpsAnswered skip this manager, and leaving the lists keeps
        // later answers from reaching it.
        requested = false;
        stopUpdates();
        awaitingPermission.remove(this);
        awaitingGps.remove(this);
        if (dialog != null) dialog.dismiss();
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermission() {
        // Without an activity or a permission configuration there is no way to prompt, so the
        // request fails at once.
        if (activity == null || config.getPermissionConfig() == null) {
            fail(FAIL_PERMISSION_DENIED);
            return;
        }
        // Checked before adding itself: only the first waiter of an activity shows the prompt, and
        // later ones just join the list.
        boolean asking = waitsOn(awaitingPermission, activity);
        awaitingPermission.add(this);
        listener.onProcessTypeChanged(PROCESS_ASKING_PERMISSIONS);
        if (asking) return;
        String message = config.getPermissionConfig().getMessage();
        // The explanation dialog appears only with a message and when the system says a rationale
        // is due for fine location; its Cancel counts as a denial for every waiter.
        if (message != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (d, which) -> ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS))
                    .setNegativeButton(android.R.string.cancel, (d, which) -> permissionAnswered(activity, false))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private static boolean waitsOn(List<LocationManager> awaiting, Activity activity) {
        for (LocationManager manager : awaiting) if (manager.activity == activity) return true;
        return false;
    }

    /**
     * Removes the managers before they are handled, so an answer reaches each waiter exactly once
     * even if it arrives twice.
     */
    private static List<LocationManager> stopWaiting(List<LocationManager> awaiting, Activity activity) {
        List<LocationManager> waiting = new ArrayList<>();
        for (LocationManager manager : awaiting) if (manager.activity == activity) waiting.add(manager);
        awaiting.removeAll(waiting);
        return waiting;
    }

    private static void permissionAnswered(Activity activity, boolean granted) {
        for (LocationManager manager : stopWaiting(awaitingPermission, activity)) {
            // A paused manager is skipped but has already left the list, so its onResume restarts
            // it because requested is still true.
            if (!granted) manager.fail(FAIL_PERMISSION_DENIED);
            else if (!manager.paused) manager.start(true);
        }
    }

    /**
     * Requests updates from the provider the priority asks for; with GPS off, asks to turn it on
     * (if it may) or falls back to the network provider.
     */
    private void start(boolean mayAskForGps) {
        RequestConfig requestConfig = config.getRequestConfig();
        int priority = requestConfig.getLocationRequest().getPriority();
        // PRIORITY_NO_POWER uses the passive provider, and HIGH_ACCURACY with fine permission uses
        // GPS. Anything else uses the network provider, including HIGH_ACCURACY with only coarse
        // permission.
        String provider = priority == LocationRequest.PRIORITY_NO_POWER ? android.location.LocationManager.PASSIVE_PROVIDER
                : priority == LocationRequest.PRIORITY_HIGH_ACCURACY && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ? GPS : NETWORK;
        // A failed registration has already called fail, so nothing else is armed.
        if (!addProvider(provider)) return;
        // The timeout is in milliseconds; zero or less arms none.
        if (requestConfig.getTimeout() > 0) handler.postDelayed(timeoutTask, requestConfig.getTimeout());
        if (!requestConfig.isIgnoreLastLocation()) {
            Location last = platform.getLastKnownLocation(provider);
            // deliver cancels the timeout just posted, so a cached fix means the request no longer
            // times out.
            if (last != null) deliver(last);
        }
        // The GPS listener stays registered while GPS is off, so it gives fixes if the user turns
        // GPS on.
        if (GPS.equals(provider) && !platform.isProviderEnabled(GPS)) {
            if (mayAskForGps) askGps();
            else fallBack();
        } else if (GPS.equals(provider)) {
            // With GPS on, the network provider may still be added after the GPS dialog timeout if
            // no GPS fix has arrived by then.
            waitForGps();
        }
    }

    private void askGps() {
        GpsDialogConfig gpsConfig = config.getGpsDialogConfig();
        // The retry delay is in seconds and elapsedRealtime in ms: refused at 10000 ms with a 30 s
        // delay, the prompt returns from 40000 ms.
        boolean declinedRecently = gpsDeclinedAt >= 0 && gpsConfig != null
                && SystemClock.elapsedRealtime() - gpsDeclinedAt < gpsConfig.getRetryDelay() * 1000;
        if (activity == null || gpsConfig == null || gpsConfig.getMessage() == null || declinedRecently) {
            fallBack();
            return;
        }
        // Same shared-prompt rule as for permissions.
        boolean asking = waitsOn(awaitingGps, activity);
        awaitingGps.add(this);
        listener.onProcessTypeChanged(PROCESS_ASKING_GPS);
        if (asking) return;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(gpsConfig.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTINGS))
                .setNegativeButton(android.R.string.cancel, (d, which) -> gpsAnswered(activity, true))
                .show();
    }

    /**
     * A refusal stamps every waiter. Each active one is then restarted with mayAskForGps false, so
     * it falls back instead of prompting again.
     */
    private static void gpsAnswered(Activity activity, boolean declined) {
        for (LocationManager manager : stopWaiting(awaitingGps, activity)) {
            if (declined) manager.gpsDeclinedAt = SystemClock.elapsedRealtime();
            // A paused manager starts again in onResume.
            if (!manager.requested || manager.paused) continue;
            // Clearing first drops the GPS listener and the timers, so start registers afresh
            // rather than finding GPS already in the map.
            manager.stopUpdates();
            manager.start(false);
        }
    }

    private void waitForGps() {
        GpsDialogConfig gpsConfig = config.getGpsDialogConfig();
        // The GPS dialog config's timeout goes to postDelayed as milliseconds. Zero or less, or no
        // config, means the network provider is never added while GPS is on.
        if (gpsConfig != null && gpsConfig.getTimeout() > 0) handler.postDelayed(gpsWaitTask, gpsConfig.getTimeout());
    }

    /**
     * GPS is off: the network provider feeds fixes until GPS gives one; without it the request fails.
     */
    private void fallBack() {
        if (platform.isProviderEnabled(NETWORK)) {
            // The network provider runs beside the idle GPS listener; deliver drops it at the
            // first GPS fix.
            addProvider(NETWORK);
        } else {
            failOrRetry(FAIL_GPS_DENIED);
        }
    }

    private void onGpsWaitOver() {
        // With the network provider off nothing changes, and GPS keeps waiting.
        if (platform.isProviderEnabled(NETWORK)) addProvider(NETWORK);
    }

    private void onTimeout() {
        log("No location within " + config.getRequestConfig().getTimeout() + " ms");
        failOrRetry(FAIL_TIMEOUT);
    }

    /**
     * Reports the failure; retrying silently, the request goes on (a fix still arrives once the
     * provider gives one), else it stops.
     */
    private void failOrRetry(int type) {
        // The timeout runs once: after a silent failure nothing re-arms it, but the listeners stay
        // registered and requested stays true.
        if (config.getRequestConfig().isRetrySilently()) {
            listener.onLocationFailed(type);
        } else {
            fail(type);
        }
    }

    private boolean addProvider(String provider) {
        // Already registered counts as success, so fallBack and onGpsWaitOver can run more than
        // once.
        if (providers.containsKey(provider)) return true;
        LocationRequest request = config.getRequestConfig().getLocationRequest();
        LocationListener providerListener = new ProviderListener();
        try {
            // For example, HIGH_ACCURACY becomes quality 100 and BALANCED becomes 102. The min
            // caps any larger priority at low power.
            if (Build.VERSION.SDK_INT >= 31) {
                // The platform's qualities have the values of the priorities (100, 102, 104); no-power has none.
                platform.requestLocationUpdates(provider, new android.location.LocationRequest.Builder(request.getInterval())
                        .setQuality(Math.min(request.getPriority(), android.location.LocationRequest.QUALITY_LOW_POWER))
                        .setMinUpdateIntervalMillis(request.getFastestInterval()).build(),
                        ContextCompat.getMainExecutor(context), providerListener);
            } else {
                // Before API 31 the fastest interval is not applied; the minimum distance is 0 and
                // callbacks arrive on the main looper.
                platform.requestLocationUpdates(provider, request.getInterval(), 0, providerListener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            log("Cannot request " + provider + ": " + e.getMessage());
            // A SecurityException means permission is missing; an IllegalArgumentException, such
            // as a provider absent from the device, is reported as FAIL_GPS_DENIED.
            fail(e instanceof SecurityException ? FAIL_PERMISSION_DENIED : FAIL_GPS_DENIED);
            return false;
        }
        // Stored only after the platform accepted it, so stopUpdates never unregisters a listener
        // that was never registered.
        providers.put(provider, providerListener);
        log("Requesting " + provider + " every " + request.getInterval() + " ms");
        listener.onProcessTypeChanged(GPS.equals(provider) ? PROCESS_GPS_PROVIDER
                : NETWORK.equals(provider) ? PROCESS_NETWORK_PROVIDER : PROCESS_PASSIVE_PROVIDER);
        return true;
    }

    private void stopUpdates() {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(gpsWaitTask);
        for (LocationListener providerListener : providers.values()) platform.removeUpdates(providerListener);
        providers.clear();
    }

    private void deliver(Location location) {
        // Any fix, including a cached or network one, ends the timeout.
        handler.removeCallbacks(timeoutTask);
        // The first GPS fix ends the network fallback, and the process change is reported only if
        // the network provider was running.
        if (GPS.equals(location.getProvider())) {
            handler.removeCallbacks(gpsWaitTask);
            LocationListener network = providers.remove(NETWORK);
            if (network != null) {
                platform.removeUpdates(network);
                listener.onProcessTypeChanged(PROCESS_GPS_PROVIDER);
            }
        }
        listener.onLocationChanged(location);
    }

    private void fail(int type) {
        log("Location failed: " + type);
        // Clearing requested lets a later getLocation start over.
        requested = false;
        stopUpdates();
        listener.onLocationFailed(type);
    }

    private void log(String message) {
        if (config.isLogging()) Log.d(TAG, message);
    }

    /**
     * One instance per registered provider, so the platform can unregister each one separately.
     */
    private class ProviderListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            // The availability flag follows whichever provider changed, not the request as a
            // whole.
            listener.onProviderEnabled(provider);
            listener.onLocationAvailabilityChanged(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
            listener.onLocationAvailabilityChanged(false);
        }
    }

    /**
     * Configuration and listener must be set before build, since the manager calls both without
     * null checks. The activity is optional: without it the manager never prompts.
     */
    public static class LocationManagerBuilder {
        private final Context context;
        private LocationConfig configuration;
        private Activity activity;
        private LocationEventListener listener;

        public LocationManagerBuilder(Context context) {
            this.context = context;
        }

        public LocationManagerBuilder configuration(LocationConfig configuration) {
            this.configuration = configuration;
            return this;
        }

        public LocationManagerBuilder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public LocationManagerBuilder listener(LocationEventListener listener) {
            this.listener = listener;
            return this;
        }

        public LocationManager build() {
            return new LocationManager(this);
        }
    }
}
