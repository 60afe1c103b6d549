/*
 * Tests for the stop map opened from the drawer. Each test starts with a filled store, opens the
 * screen with openStopMap and gets its GoogleMap, then compares the map's pins, as sorted title
 * lists from pinned, with what the store places inside the visible region, from inView. Waits poll
 * until the pins match, because pins reload after the camera stops. The tests cover clustering
 * when zoomed out, the resellers option and its preference, a tapped stop keeping one pin and its
 * info window through reloads and then opening the arrivals search, and the search bar and the
 * user's own pin.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.loader.RealmManager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The stop map, opened from the drawer. */
public class MapFragmentTest extends MapAppTest {

    @Test
    public void showsTheStopsAndResellersInViewClusteredAndReloadsThemWhenTheCameraStops() {
        MainActivity activity = startWithStore();
        Fragment screen = openStopMap(activity);
        GoogleMap map = mapOf(screen);

        // At zoom 16 each stop and reseller in view is expected as its own pin.
        moveCamera(map, 45.0710, 7.6858, 16);
        // The store must put these in view first, so the pin comparison that follows is not met by
        // two empty lists.
        assertTrue(inView(map).containsAll(List.of("473 - CASTELLO", "Edicola Piazza Castello - Piazza Castello 22")));
        // Up to 10000 ms for the pins to match exactly what is in view.
        assertTrue("pins of Piazza Castello: " + titles(map), waitFor(() -> pinned(map).equals(inView(map)), 10000));

        moveCamera(map, 45.0719, 7.6653, 16);
        assertTrue(inView(map).containsAll(List.of("3301 - PORTA SUSA", "8215 - METRO PORTA SUSA", "Bar Tabacchi Porta Susa - Corso Inghilterra 5")));
        // The first square's stop has left the view after the move.
        assertFalse(inView(map).contains("473 - CASTELLO"));
        assertTrue("pins of Porta Susa: " + titles(map), waitFor(() -> pinned(map).equals(inView(map)), 10000));

        // Zoomed out, stops and resellers near each other share one cluster pin (no title).
        moveCamera(map, 45.068, 7.68, 13);
        // A null title marks a cluster pin.
        assertTrue("clusters: " + titles(map), waitFor(() -> titles(map).contains(null), 10000));
        idle(1000);
        // Every single pin is still something in view.
        assertTrue(inView(map).containsAll(pinned(map)));
        // At least two items are merged: for example, 10 items in view allow at most 8 single
        // pins.
        assertTrue(pinned(map).size() + " pins for " + inView(map).size(), pinned(map).size() + 2 <= inView(map).size());

        // Map options: resellers off takes their pins away and keeps them away; on brings them back.
        moveCamera(map, 45.0710, 7.6858, 16);
        assertTrue(waitFor(() -> pinned(map).equals(inView(map)), 10000));
        // The first toggle turns resellers off; the preference defaults to true in getBoolean, so
        // only an explicit false passes.
        toggleResellers(screen);
        assertFalse(activity.getSharedPreferences(activity.getString(R.string.USER_INTERFACE_PREFERENCES), 0)
                .getBoolean(activity.getString(R.string.ShowResellersPinsOnMapBool), true));
        assertTrue(waitFor(() -> !titles(map).contains("Edicola Piazza Castello - Piazza Castello 22"), 10000));
        // A small move reloads the pins, and the reseller must not come back.
        moveCamera(map, 45.0711, 7.6857, 16);
        idle(1000);
        assertTrue(waitFor(() -> pinned(map).contains("473 - CASTELLO") && !titles(map).contains("Edicola Piazza Castello - Piazza Castello 22"), 10000));
        // Toggled on again, the pins match the full in-view list.
        toggleResellers(screen);
        assertTrue(waitFor(() -> pinned(map).equals(inView(map)), 10000));
    }

    @Test
    public void aTappedStopKeepsOnePinAcrossReloadsAndItsInfoWindowStartsTheArrivalsSearch() {
        atServiceTime();
        MainActivity activity = startWithStore();
        Fragment screen = openStopMap(activity);
        GoogleMap map = mapOf(screen);
        moveCamera(map, 45.06771, 7.68243, 16);
        // Waits for the reload and for 472 to be among the pins before tapping it.
        assertTrue(waitFor(() -> pinned(map).equals(inView(map)) && titles(map).contains("472 - SAN CARLO"), 10000));

        Marker sanCarlo = marker(map, "472");
        tapPin(screen, map, sanCarlo);
        assertTrue(sanCarlo.isInfoWindowShown());
        // The info window's texts in order: label, stop, label, lines.
        assertEquals("[Stop][472 - SAN CARLO][Lines][4]", infoWindow(map));

        // Each stop of the camera (471 CARLO FELICE in view too) reloads the pins; the chosen stop keeps its one pin and window.
        for (double longitude : new double[]{7.6815, 7.6822}) {
            // Snapshot of the markers, so the reload check can see that they were replaced.
            List<Marker> before = markers(map);
            moveCamera(map, 45.0670, longitude, 16);
            assertTrue("pins reloaded: " + titles(map), waitFor(() -> reloaded(map, before, sanCarlo), 10000));
            idle(500);
            // The same Marker object, not a new pin with the same title.
            assertEquals(sanCarlo, marker(map, "472"));
            assertTrue(sanCarlo.isInfoWindowShown());
        }

        // Tapping the window goes to the arrivals screen, found by its tag, with the stop code
        // typed in.
        tapInfoWindow(screen, map, sanCarlo);
        idle(500);
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.mainFragmentTag));
        assertTrue(search.isVisible());
        assertEquals("472", ((TextView) search.getView().findViewById(R.id.editTextFermata)).getText().toString());
        ListView arrivals = search.getView().findViewById(R.id.listViewPassaggi);
        assertTrue("arrivals at 472", waitFor(() -> arrivals.getAdapter() != null && arrivals.getAdapter().getCount() > 0, 20000));
    }

    @Test
    public void searchBarFindsStopsAndPlacesAndTheUserIsPinned() {
        MainActivity activity = startWithStore();
        Fragment screen = openStopMap(activity);
        GoogleMap map = mapOf(screen);

        // The user's pin shows the 25 m accuracy in its snippet, and the camera centres on it.
        deviceAt(45.0688, 7.6765, 25);
        Marker user = marker(map, "You are here");
        assertEquals(new LatLng(45.0688, 7.6765), user.getPosition());
        assertEquals("Accuracy\n25m", user.getSnippet());
        assertEquals(user.getPosition(), map.getCameraPosition().target);

        FloatingSearchView searchBar = screen.getView().findViewById(R.id.floatingSearchView);
        // The typed text gives exactly one stop suggestion.
        assertEquals("[1702 - SOLFERINO]", search(searchBar, "solfer"));
        List<Marker> before = markers(map);
        pickFirstSuggestion(searchBar);
        // Picking a stop moves the camera to that stop's position; the pins reload with the user's
        // pin kept.
        assertEquals(new LatLng(45.06879, 7.67647), map.getCameraPosition().target);
        assertTrue(waitFor(() -> reloaded(map, before, user), 10000));
        idle(1500);
        assertTrue(marker(map, "1702").isInfoWindowShown());
        assertEquals("[Stop][1702 - SOLFERINO][Lines][15]", infoWindow(map));

        // A place name gives a place suggestion; picking it adds a pin at the camera's target with
        // its window open.
        assertEquals("[Torino - Mole Antonelliana]", search(searchBar, "Mole Antonelliana"));
        pickFirstSuggestion(searchBar);
        assertEquals(new LatLng(45.069, 7.6931), map.getCameraPosition().target);
        idle(1500);
        Marker place = marker(map, "Torino - Mole Antonelliana");
        assertEquals(map.getCameraPosition().target, place.getPosition());
        assertTrue(place.isInfoWindowShown());

        // The menu item brings the camera back to the user and opens their pin's window.
        shadowOf(activity).clickMenuItem(R.id.action_show_my_location_map_fragment);
        idle(500);
        assertEquals(new LatLng(45.0688, 7.6765), map.getCameraPosition().target);
        assertTrue(marker(map, "You are here").isInfoWindowShown());
    }

    /**
     * The drawer row is clicked directly; 2000 ms of idling lets the screen and its map appear,
     * and the screen is found by its tag.
     */
    private static Fragment openStopMap(MainActivity activity) {
        activity.findViewById(R.id.stop_map).performClick();
        idle(2000);
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.mapFragmentTag));
        assertTrue(screen.isVisible());
        return screen;
    }

    /** Titles of the store's stops and resellers inside the map's visible region, sorted. */
    private static List<String> inView(GoogleMap map) {
        // Built from the store in the same "code - name" form the stop pins use, resellers by
        // their description; sorted so equals compares contents, not order.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        List<String> titles = new ArrayList<>();
        for (Stop stop : RealmManager.getAllStops()) {
            if (bounds.contains(new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude()))) titles.add(stop.realmGet$code() + " - " + stop.realmGet$name());
        }
        for (Rivendita reseller : RealmManager.getAllRivendite()) {
            if (bounds.contains(reseller.getPosition())) titles.add(reseller.descrizione);
        }
        Collections.sort(titles);
        return titles;
    }

    /** Titles of the map's single pins (no clusters, not the user), sorted. */
    private static List<String> pinned(GoogleMap map) {
        List<String> titles = titles(map);
        // Clusters (null title) and the user's pin are dropped, leaving single pins only.
        titles.removeIf(title -> title == null || title.equals("You are here"));
        Collections.sort(titles);
        return titles;
    }

    /** Every pin but the kept one has been drawn anew. */
    private static boolean reloaded(GoogleMap map, List<Marker> before, Marker kept) {
        List<Marker> now = markers(map);
        // Any marker other than the kept one that was already there means the reload has not
        // happened yet.
        for (Marker marker : now) if (marker != kept && before.contains(marker)) return false;
        // More than one marker is needed, so a map holding only the kept pin does not count as
        // reloaded.
        return now.size() > 1;
    }

    private static void toggleResellers(Fragment screen) {
        screen.getView().findViewById(R.id.mapOptionsButton).performClick();
        idle(300);
        // The options dialog is the latest dialog shown; its decor view holds the rows.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tapText(dialog, "Show ticket resellers");
        tapText(dialog, "OK");
        idle(300);
    }

    private static void tapText(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                (view.isClickable() ? view : (View) view.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Types in the search bar and gives the suggestions shown. */
    private static String search(FloatingSearchView searchBar, String text) {
        searchBar.setSearchFocused(true);
        idle(300);
        // The text goes into every EditText inside the bar.
        for (View view : views(searchBar)) if (view instanceof EditText) ((EditText) view).setText(text);
        idle(500);
        return texts(suggestions(searchBar));
    }

    private static void pickFirstSuggestion(FloatingSearchView searchBar) {
        RecyclerView list = suggestions(searchBar);
        // At least one suggestion row must be there to pick.
        assertNotEquals(0, list.getChildCount());
        list.getChildAt(0).performClick();
        idle(100);
    }

    private static RecyclerView suggestions(FloatingSearchView searchBar) {
        for (View view : views(searchBar)) {
            if (view instanceof RecyclerView) {
                // Measured at 320 wide and at most 400 tall, then laid out, so its rows exist as
                // children before texts or getChildAt read them.
                view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, 320, view.getMeasuredHeight());
                return (RecyclerView) view;
            }
        }
        throw new AssertionError("no suggestions");
    }
}
