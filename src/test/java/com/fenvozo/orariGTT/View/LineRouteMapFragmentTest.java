/*
 * Opens the Lines screen with stored data at service time and waits for the pattern map to appear
 * as a child fragment. It checks the selected route, the five stop markers in order with start and
 * end snippets, the camera on the first stop, and a single polyline through exactly the stops.
 * Refresh must redraw without adding a second line and must then replace the map fragment. Tapping
 * a stop's info window must open the search screen with that stop's code filled in and its
 * arrivals loaded.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The pattern map of the Lines screen. */
public class LineRouteMapFragmentTest extends MapAppTest {

    @Test
    public void patternMapShowsThePatternsStopsAndShapeAndAStopsWindowOpensItsArrivals() {
        atServiceTime();
        MainActivity activity = startWithStore();
        activity.findViewById(R.id.lines_details).performClick();
        idle(2000);
        Fragment lines = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.linesMainFragmentTag));
        // The map fragment is added to the Lines fragment's child manager, and only after the line
        // has loaded.
        assertTrue("a pattern on the map", waitFor(() -> lines.getChildFragmentManager().findFragmentById(R.id.pattern_map_placeholder) != null, 20000));
        idle(1000);
        assertEquals("15 -- Via Brissogne - Sassi", ((Spinner) lines.getView().findViewById(R.id.route_spinner)).getSelectedItem());
        Fragment screen = lines.getChildFragmentManager().findFragmentById(R.id.pattern_map_placeholder);
        GoogleMap map = mapOf(screen);

        List<String> stops = List.of("1701 - XVIII DICEMBRE", "1702 - SOLFERINO", "473 - CASTELLO", "1703 - VITTORIO VENETO", "1704 - GRAN MADRE");
        assertEquals(stops, titles(map));
        assertEquals("Start of the line", markers(map).get(0).getSnippet());
        assertEquals("End of the line", markers(map).get(4).getSnippet());
        // The camera targets the first stop of the pattern.
        assertEquals(markers(map).get(0).getPosition(), map.getCameraPosition().target);
        assertEquals(1, polylines(map).size());
        // The shape has exactly one point per stop, in marker order, once rounded to five
        // decimals.
        assertEquals(positions(markers(map)), rounded(polylines(map).get(0)));
        assertTrue(texts(screen.getView()), texts(screen.getView()).contains("[Line ][15][Direction ][15 to GRAN MADRE ]"));

        // Info windows label the ends of the line.
        markers(map).get(0).showInfoWindow();
        assertEquals("[Stop][1701 - XVIII DICEMBRE][Start of the line][Lines][15]", infoWindow(map));
        markers(map).get(4).showInfoWindow();
        assertEquals("[Stop][1704 - GRAN MADRE][End of the line][Lines][15]", infoWindow(map));
        markers(map).get(3).showInfoWindow();
        // A middle stop has no end snippet and lists every line that serves it, joined by commas.
        assertEquals("[Stop][1703 - VITTORIO VENETO][Lines][15,56]", infoWindow(map));

        // Refresh draws the pattern again, stops included; the Lines screen then loads the line anew.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle(500);
        assertEquals(stops, titles(map));
        // Straight after refresh the old map still shows the five stops and one polyline, so
        // redrawing replaces the line rather than stacking a second one.
        assertEquals(1, polylines(map).size());
        // The reload then swaps in a new map fragment, so the map has to be fetched again from the
        // new fragment.
        assertTrue(waitFor(() -> lines.getChildFragmentManager().findFragmentById(R.id.pattern_map_placeholder) != screen, 20000));
        idle(1000);
        Fragment shown = lines.getChildFragmentManager().findFragmentById(R.id.pattern_map_placeholder);
        map = mapOf(shown);
        assertEquals(stops, titles(map));

        Marker solferino = marker(map, "1702");
        // Zoom 16 on the marker places it where the tap lands on the pin.
        moveCamera(map, solferino.getPosition().latitude, solferino.getPosition().longitude, 16);
        tapPin(shown, map, solferino);
        assertTrue(solferino.isInfoWindowShown());
        tapInfoWindow(shown, map, solferino);
        idle(500);
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.mainFragmentTag));
        assertTrue(search.isVisible());
        // The search screen receives the stop's code, "1702", not its full name.
        assertEquals("1702", ((TextView) search.getView().findViewById(R.id.editTextFermata)).getText().toString());
        ListView arrivals = search.getView().findViewById(R.id.listViewPassaggi);
        assertTrue("arrivals at 1702", waitFor(() -> arrivals.getAdapter() != null && arrivals.getAdapter().getCount() > 0, 20000));
    }

    /**
     * Positions are returned in marker order, which matches the order of the pattern's stops.
     */
    static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers) positions.add(marker.getPosition());
        return positions;
    }

    /** The line's points to the five decimals of the encoded polyline. */
    static List<LatLng> rounded(Polyline line) {
        List<LatLng> points = new ArrayList<>();
        // Each coordinate is rounded to five decimals: for example, 45.123456 × 1e5 is 4512345.6,
        // which rounds to 4512346, and dividing by 1e5 gives 45.12346.
        for (LatLng point : line.getPoints()) points.add(new LatLng(Math.round(point.latitude * 1e5) / 1e5, Math.round(point.longitude * 1e5) / 1e5));
        return points;
    }
}
