/*
 * Helpers for map tests: start the app with location allowed and a filled store, report GPS fixes,
 * and read what a GoogleMap holds and send touches to it. Markers, polylines and the open info
 * window are read from GoogleMap's private fields by reflection, and an info window's bounds from
 * its private infoWindowBounds method; any reflective failure becomes an AssertionError. Taps,
 * info-window taps and long presses all turn a map position into a screen point through the map's
 * projection and go through touch, which sends down and up events to the view of class MapSurface
 * inside the fragment. After each step the helpers idle the main looper so the map's callbacks
 * have run before the caller checks.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.loader.RealmManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppTest;

/**
 * Base of the map screens' tests: the app started with its store filled from the stand-in server
 * and the device's location available; what a screen's map holds is read from the Maps stand-in,
 * and the user's taps go to the map's view.
 */
public abstract class MapAppTest extends AppTest {

    /** Starts the app with location allowed and waits for the daily refresh to fill the store. */
    protected static MainActivity startWithStore() {
        // Permissions and the GPS provider are set before the app starts, so the map screen has
        // location from its first use.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = startApp().get();
        // Both counts must match exactly; the wait ends when they do, or fails after 30000 ms.
        assertTrue("the store is filled", waitFor(() -> RealmManager.getAllStops().size() == 18 && RealmManager.getAllRivendite().size() == 6, 30000));
        return activity;
    }

    /** A GPS fix, as the device reports it. */
    protected static void deviceAt(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix carries the current time as its timestamp.
        location.setTime(System.currentTimeMillis());
        // Delivered to the location listeners, then 500 ms of idling lets the map react.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        idle(500);
    }

    protected static GoogleMap mapOf(Fragment fragment) {
        // The callback stores the map in the reference; if it has not run within the 100 ms idle,
        // null is returned.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) fragment).getMapAsync(map::set);
        idle(100);
        return map.get();
    }

    protected static List<Marker> markers(GoogleMap map) {
        // A copy, so a snapshot taken before a camera move stays unchanged while the map replaces
        // its markers.
        return new ArrayList<>(MapAppTest.<List<Marker>>field(map, "markers"));
    }

    protected static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(MapAppTest.<List<Polyline>>field(map, "polylines"));
    }

    protected static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) titles.add(marker.getTitle());
        return titles;
    }

    /** The only marker whose title starts so. */
    protected static Marker marker(GoogleMap map, String title) {
        Marker found = null;
        for (Marker marker : markers(map)) {
            // Titles are matched by prefix, so "472" finds "472 - SAN CARLO"; untitled markers
            // such as clusters are skipped. Zero or more than one match fails.
            if (marker.getTitle() != null && marker.getTitle().startsWith(title)) {
                assertTrue("one marker " + title + " in " + titles(map), found == null);
                found = marker;
            }
        }
        assertTrue("a marker " + title + " in " + titles(map), found != null);
        return found;
    }

    /** The texts shown in the open info window, each in brackets. */
    protected static String infoWindow(GoogleMap map) {
        // Empty string when no marker has its info window open.
        return field(map, "infoWindowMarker") != null ? texts(field(map, "infoWindowView")) : "";
    }

    /** The texts of the visible text views, each in brackets. */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // A view that is not visible adds nothing, children included; a visible TextView "Stop" in
        // a visible layout gives "[Stop]".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) texts.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in order.
     */
    protected static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    protected static ListView listIn(View view) {
        // The first ListView in that walk.
        for (View v : views(view)) if (v instanceof ListView) return (ListView) v;
        throw new AssertionError("no list");
    }

    protected static void moveCamera(GoogleMap map, double latitude, double longitude, float zoom) {
        // Tilt and bearing are zero, so the visible region is the plain box around the centre.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0)));
        idle(100);
    }

    protected static void tapPin(Fragment fragment, GoogleMap map, Marker marker) {
        Point pin = map.getProjection().toScreenLocation(marker.getPosition());
        // A 50 ms hold makes it a tap; longPress holds for 1000 ms.
        touch(fragment, pin.x, pin.y, 50);
    }

    protected static void tapInfoWindow(Fragment fragment, GoogleMap map, Marker marker) {
        try {
            // getDeclaredMethod finds only a method declared on GoogleMap itself, made callable by
            // setAccessible.
            Method bounds = GoogleMap.class.getDeclaredMethod("infoWindowBounds", Marker.class, Projection.class);
            bounds.setAccessible(true);
            Rect window = (Rect) bounds.invoke(map, marker, map.getProjection());
            touch(fragment, window.centerX(), window.centerY(), 50);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void longPress(Fragment fragment, GoogleMap map, LatLng point) {
        Point at = map.getProjection().toScreenLocation(point);
        touch(fragment, at.x, at.y, 1000);
    }

    /** A finger on the map's view at (x, y), lifted after the given time. */
    private static void touch(Fragment fragment, int x, int y, long millis) {
        View surface = null;
        // The last MapSurface found in the walk receives the events; with none, surface stays null
        // and the dispatch throws.
        for (View v : views(fragment.getView())) if (v.getClass().getSimpleName().equals("MapSurface")) surface = v;
        long down = SystemClock.uptimeMillis();
        // Both events share the down time; the up's event time is down + millis, so the gesture
        // lasts as long as asked.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms after the lift lets the map handle the gesture before the caller checks.
        idle(300);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(GoogleMap map, String name) {
        try {
            // Only fields declared on GoogleMap itself are found, not inherited ones.
            Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
