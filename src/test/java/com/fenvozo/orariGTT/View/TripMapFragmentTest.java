/*
 * Checks the trip map of the route summary dialog. A search for stop 473 is run by hand, and
 * tapping the description of the first arrival opens the dialog. The test then compares the map's
 * markers and polyline with the dialog's stop list, checks that the map opens on the searched
 * stop, and checks that the list and the map follow each other in both directions. The map, its
 * markers and its taps are reached through helpers of MapAppTest and LineRouteMapFragmentTest.
 */
package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.LineRouteSummaryDialog;

import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The trip map of the line summary dialog, opened from an arrival of the search screen. */
public class TripMapFragmentTest extends MapAppTest {

    @Test
    public void tripMapShowsTheTripAndKeepsInStepWithTheStopList() {
        atServiceTime();
        MainActivity activity = startWithStore();
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.mainFragmentTag));
        ((TextView) search.getView().findViewById(R.id.editTextFermata)).setText("473");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        ListView arrivals = search.getView().findViewById(R.id.listViewPassaggi);
        assertTrue("arrivals at 473", waitFor(() -> arrivals.getAdapter() != null && arrivals.getAdapter().getCount() > 0, 20000));
        idle(500);
        // Tapping the description of the first arrival opens LineRouteSummaryDialog; idle(2000)
        // leaves time for its map to be built.
        arrivals.getAdapter().getView(0, null, arrivals).findViewById(R.id.descrizionePassaggio).performClick();
        idle(2000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LineRouteSummaryDialog.TAG);
        ListView stopList = listIn(dialog.getDialog().getWindow().getDecorView());
        Fragment screen = dialog.getChildFragmentManager().findFragmentById(R.id.stop_map);
        GoogleMap map = mapOf(screen);

        List<String> stops = new ArrayList<>();
        int chosen = -1;
        // Builds each marker title as "code - name" in list order, and records the row of the
        // searched stop 473.
        for (int i = 0; i < stopList.getCount(); i++) {
            Stop stop = (Stop) stopList.getAdapter().getItem(i);
            stops.add(stop.realmGet$code() + " - " + stop.realmGet$name());
            if ("473".equals(stop.realmGet$code())) chosen = i;
        }
        // The marker titles match the list one for one and in the same order.
        assertEquals(stops, titles(map));
        // The marker positions equal the points of the first polyline after rounding, so the line
        // passes through every stop.
        assertEquals(LineRouteMapFragmentTest.positions(markers(map)), LineRouteMapFragmentTest.rounded(polylines(map).get(0)));
        assertEquals("Start of the line", markers(map).get(0).getSnippet());
        assertEquals("End of the line", markers(map).get(stops.size() - 1).getSnippet());
        // The map opens on the searched stop, and the list shows that stop checked.
        Marker castello = marker(map, "473");
        assertEquals(castello.getPosition(), map.getCameraPosition().target);
        assertTrue(castello.isInfoWindowShown());
        assertEquals(chosen, stopList.getCheckedItemPosition());

        int last = stops.size() - 1;
        // Clicking the last row moves the camera to the end marker and opens its info window,
        // whose text starts with the kind, the title and the snippet, each in brackets.
        stopList.performItemClick(stopList.getAdapter().getView(last, null, stopList), last, last);
        idle(300);
        Marker end = markers(map).get(last);
        assertEquals(end.getPosition(), map.getCameraPosition().target);
        assertTrue(end.isInfoWindowShown());
        assertTrue(infoWindow(map), infoWindow(map).startsWith("[Stop][" + stops.get(last) + "][End of the line]"));

        Marker second = markers(map).get(1);
        // The camera is first centred on the second marker at zoom 13, and then the pin is tapped;
        // the list must follow the map by checking row 1.
        moveCamera(map, second.getPosition().latitude, second.getPosition().longitude, 13);
        tapPin(screen, map, second);
        assertEquals(1, stopList.getCheckedItemPosition());
        assertEquals(new LatLng(second.getPosition().latitude, second.getPosition().longitude), map.getCameraPosition().target);
    }
}
