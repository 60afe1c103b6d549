/*
 * Exercises location.LocationManager and the shared foreground location feed against Robolectric's
 * ShadowLocationManager, which plays the device's providers. Tests enable or disable providers,
 * grant or refuse permissions, and push fixes with simulateLocation. Each manager is built with
 * the app's own location configuration and the Recorder as listener, so the assertions read fixes
 * and the latest failure or process report from it. The @Before step turns on both GPS and
 * network, and single tests switch them off. Two tests go through the full app, using the stop
 * map, the route planner and the service, and read private fields by reflection.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.findroute.FindRouteFragment;

import com.fenvozo.android.libraries.utils.location.ForegroundLocationService;
import com.fenvozo.android.libraries.utils.location.ForegroundLocationServiceManager;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import listener.LocationEventListener;
import singleton.SingletonHolder;
import testsupport.AppTest;

/**
 * The device's position as the app takes it: Robolectric's location manager is the device's GPS,
 * fed with fixes; the app asks, configures and listens through location.LocationManager.
 */
public class LocationManagerTest extends AppTest {
    /**
     * The platform provider names are written out in full because this package's own
     * LocationManager class hides the platform one.
     */
    private static final String GPS = android.location.LocationManager.GPS_PROVIDER;
    private static final String NETWORK = android.location.LocationManager.NETWORK_PROVIDER;

    private ShadowLocationManager device;
    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void device() {
        device = shadowOf(app().getSystemService(android.location.LocationManager.class));
        device.setProviderEnabled(GPS, true);
        device.setProviderEnabled(NETWORK, true);
    }

    @Test
    public void aFixReachesMainActivityTheStopMapPinAndTheRoutePlannerOrigin() throws Exception {
        // Asked at start (no rationale before the first refusal), then granted.
        MainActivity main = startApp().get();
        // At start the app requests location permission with fine location first, and no rationale
        // dialog comes before the request.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        grantLocation();
        // The grant is delivered straight to the activity with the manager's request code, one
        // grant result for each of the two permissions.
        main.onRequestPermissionsResult(LocationManager.REQUEST_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        device.simulateLocation(fix(GPS, 45.0620, 7.6780));
        // idle lets the posted callbacks run, and the fix reaches MainActivity's last location.
        idle(10);
        assertEquals(45.0620, main.getLastLocation().getLatitude(), 1e-9);

        main.findViewById(R.id.stop_map).performClick();
        idle(1000);
        device.simulateLocation(fix(GPS, 45.0710, 7.6856));
        idle(10);
        // The pin is the private userMarker field of the stop map fragment, read through
        // reflection.
        Marker pin = (Marker) field(currentScreen(), "userMarker");
        assertEquals(45.0710, pin.getPosition().latitude, 1e-9);
        assertEquals(7.6856, pin.getPosition().longitude, 1e-9);

        // The route planner's map shows the pin too; its info window gives the origin's address.
        main.findViewById(R.id.find_routes).performClick();
        idle(1000);
        FindRouteFragment planner = (FindRouteFragment) currentScreen();
        // The same fix is sent again once the planner is on screen, so that its map places its own
        // pin.
        device.simulateLocation(fix(GPS, 45.0710, 7.6856));
        idle(10);
        Marker plannerPin = (Marker) field(planner.mapFragment, "userMarker");
        // A one-element array lets the callback of getMapAsync hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        planner.mapFragment.getMapAsync(m -> map[0] = m);
        idle(10);
        View surface = ((ViewGroup) planner.mapFragment.getView()).getChildAt(0);
        // The first tap lands 2 px above the pin's point, on the pin itself; the second lands the
        // pin's drawable height plus 4 px above it, just over the pin where its info window is
        // drawn.
        tap(surface, map[0], plannerPin, 2);
        int pinHeight = surface.getResources().getDrawable(R.drawable.my_green_google_location_pin, null).getIntrinsicHeight();
        tap(surface, map[0], plannerPin, pinHeight + 4);
        EditText origin = planner.getView().findViewById(R.id.editTextOrigin);
        // The address of the origin arrives asynchronously, so the check polls for up to 5 s.
        assertTrue(waitFor(() -> origin.getText().toString().equals("Piazza Castello Torino"), 5000));
    }

    @Test
    public void theManagerRequestsAsTheAppConfigurationSays() {
        grantLocation();
        // A last known GPS location is set, so that the later check can show that it is not
        // delivered.
        device.setLastKnownLocation(GPS, fix(GPS, 45.0, 7.0));
        LocationManager manager = manager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.getLocation();
        idle(10);

        // The first GPS request carries a 5000 ms interval, a 1000 ms minimum interval and
        // high-accuracy quality, the values produced by the app's configuration.
        android.location.LocationRequest request = device.getLocationRequests(GPS).get(0);
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(1000, request.getMinUpdateIntervalMillis());
        assertEquals(android.location.LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());
        assertEquals(LocationManager.PROCESS_GPS_PROVIDER, recorder.last("process"));
        // The last known location is ignored: nothing arrives before a fresh fix.
        assertTrue(recorder.fixes.isEmpty());

        // No fix within the 1 s timeout: reported, and the request goes on (retry silently).
        idle(1000);
        // After the timeout the failure is reported, yet a later fix still arrives, so the request
        // was kept.
        assertEquals(LocationManager.FAIL_TIMEOUT, recorder.last("failure"));
        device.simulateLocation(fix(GPS, 45.07, 7.68));
        idle(10);
        assertEquals(1, recorder.fixes.size());
    }

    @Test
    public void refusedPermissionShowsTheMessageThenReportsTheFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a rationale due, the manager shows its message before it asks, and the positive
        // button then requests fine location.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LocationManager manager = manager(activity);
        manager.getLocation();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.locationPermissionNotGranted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Both permissions are refused, so the denial is reported and no GPS request is ever
        // registered.
        manager.onRequestPermissionsResult(LocationManager.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(LocationManager.FAIL_PERMISSION_DENIED, recorder.last("failure"));
        assertTrue(device.getLocationRequests(GPS).isEmpty());
    }

    @Test
    public void gpsOffAsksWithItsMessageThenUsesTheNetworkOrReportsTheFailure() {
        grantLocation();
        device.setProviderEnabled(GPS, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = manager(activity);
        manager.getLocation();

        // Sent to the settings and back with GPS still off: the network provider gives the fixes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.pleaseTurnGPSOn), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The positive button starts the location settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning cancelled, with GPS still off, makes the manager switch to the network
        // provider.
        manager.onActivityResult(LocationManager.REQUEST_GPS_SETTINGS, Activity.RESULT_CANCELED, null);
        assertEquals(LocationManager.PROCESS_NETWORK_PROVIDER, recorder.last("process"));
        device.simulateLocation(fix(NETWORK, 45.07, 7.68));
        idle(10);
        assertEquals(NETWORK, recorder.fixes.get(0).getProvider());
        // The first manager is destroyed before a second one is built for the next case.
        manager.onDestroy();

        // Declined, with the network off too: the failure is reported.
        device.setProviderEnabled(NETWORK, false);
        LocationManager second = manager(Robolectric.buildActivity(Activity.class).setup().get());
        second.getLocation();
        // The negative button declines the GPS dialog, and with the network also off the GPS
        // denial is reported.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(LocationManager.FAIL_GPS_DENIED, recorder.last("failure"));
    }

    @Test
    public void theSharedFeedHandsFixesFailuresAndProcessChangesToItsListeners() throws Exception {
        // A fresh process: the feed's single manager is made for this application.
        Constructor<ForegroundLocationServiceManager> create = ForegroundLocationServiceManager.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        Field instance = SingletonHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(ForegroundLocationServiceManager.Companion, create.newInstance(app()));
        ForegroundLocationServiceManager.Companion.getInstance(app()).addListener(recorder);

        // Without the permission the service's request fails.
        Robolectric.buildService(ForegroundLocationService.class).create().startCommand(0, 1);
        idle(10);
        assertEquals(LocationManager.FAIL_PERMISSION_DENIED, recorder.last("failure"));

        grantLocation();
        // A second start with a new start id and the permission granted switches the feed to the
        // passive provider, which is then fed the GPS fix.
        Robolectric.buildService(ForegroundLocationService.class).create().startCommand(0, 2);
        idle(10);
        assertEquals(LocationManager.PROCESS_PASSIVE_PROVIDER, recorder.last("process"));
        device.simulateLocation(fix(GPS, 45.0677, 7.6824));
        idle(10);
        assertEquals(45.0677, recorder.fixes.get(0).getLatitude(), 1e-9);
    }

    private LocationManager manager(Activity activity) {
        // Every manager under test uses the app's real configuration from OrariGTT and reports to
        // the shared recorder.
        return new LocationManager.LocationManagerBuilder(app())
                .configuration(((OrariGTT) app()).buildLocationConfiguration())
                .activity(activity)
                .listener(recorder)
                .build();
    }

    private static void grantLocation() {
        // Grants fine and coarse location together, matching the two permissions that the app
        // requests.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Each fix has an accuracy of 10 and is stamped with the current wall clock and
     * elapsed-realtime clock.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Fragment currentScreen() {
        // Reads the fragment on screen from the app's fragment navigator.
        return ((OrariGTT) app()).getOrCreateFragmentNavigator().getCurrentFragment();
    }

    /** Taps the map where the marker stands, the given height above its point. */
    private static void tap(View surface, GoogleMap map, Marker marker, int above) {
        // The projection turns the marker's coordinates into screen pixels; subtracting above
        // moves the tap upward, since screen y grows downward.
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make a single tap, and idle(500) lets the
        // map handle it.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - above, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - above, 0));
        idle(500);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the manager (or the feed) reports, in order. */
    private static class Recorder implements LocationEventListener {
        final List<Location> fixes = new ArrayList<>();
        final List<Object[]> reports = new ArrayList<>();

        @Override
        public void onLocationChanged(Location location) {
            fixes.add(location);
        }

        @Override
        public void onLocationFailed(int type) {
            reports.add(new Object[]{"failure", type});
        }

        @Override
        public void onProcessTypeChanged(int processType) {
            reports.add(new Object[]{"process", processType});
        }

        Object last(String kind) {
            // Scans from the end so that the latest report of the given kind wins, and returns
            // null when there is none of that kind.
            for (int i = reports.size() - 1; i >= 0; i--) if (reports.get(i)[0].equals(kind)) return reports.get(i)[1];
            return null;
        }
    }
}
