/*
 * Robolectric tests of the journey planner's map on a fixed screen size. Each test starts the app
 * with its store filled and opens the planner through openPlanner. It then drives the map through
 * the MapAppTest helpers (long presses, pin taps, info windows) and checks both the planner's
 * start and destination fields and what the map draws. searchJourney and assertDrawn are static so
 * that RouteMapFragmentTest can run the same search and check the first journey against the same
 * markers and legs. openPlanner must run before mapOf, because the map fragment only exists once
 * the planner is shown.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.dialogs.JourneyListDialog;

import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.MapAppTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The journey planner's map. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class JourneyMapFragmentTest extends MapAppTest {

    @Test
    public void aLongPressAndTheUsersPinFillTheJourneysEnds() {
        MainActivity activity = startWithStore();
        FindRouteFragment planner = openPlanner(activity);
        GoogleMap map = mapOf(planner.mapFragment);

        // A long press opens a dialog of choices whose text reads title first, then the two
        // options, as the next assertion checks.
        longPress(planner.mapFragment, map, new LatLng(45.0690, 7.6931));
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("[What do you want to do?][Use as start][Use as destination]", texts(options));
        ListView choices = listIn(options);
        // Item 1 of the choice list is the second option, so the pressed point becomes the
        // destination. The field fills only once the address lookup returns, which is why the next
        // line polls for up to 5000 ms.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertTrue(waitFor(() -> planner.destEdit.getText().length() > 0, 5000));
        assertEquals("Via Montebello Torino", planner.destEdit.getText().toString());

        // With the device placed at 60 m accuracy, the user's pin shows that accuracy in its info
        // window. Tapping the window, not the pin, puts the pin's place into the start field.
        deviceAt(45.0677, 7.6824, 60);
        Marker user = marker(map, "You are here");
        tapPin(planner.mapFragment, map, user);
        assertEquals("[You are here][][Accuracy\n60m]", infoWindow(map));
        tapInfoWindow(planner.mapFragment, map, user);
        assertTrue(waitFor(() -> planner.startEdit.getText().length() > 0, 5000));
        assertEquals("Piazza San Carlo Torino", planner.startEdit.getText().toString());
        // The latest dialog is still the long-press choice list, and it must have closed once an
        // option was taken.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aShownJourneyIsDrawnWithItsTimesAndStaysUntilCleared() {
        atServiceTime();
        MainActivity activity = startWithStore();
        FindRouteFragment planner = openPlanner(activity);
        GoogleMap map = mapOf(planner.mapFragment);
        DialogFragment dialog = searchJourney(activity, planner);
        // Before any journey is shown, the search leaves just the start and destination pins, in
        // that order.
        assertEquals(List.of("Start", "Destination"), titles(map));
        assertEquals(new LatLng(45.071, 7.6856), markers(map).get(0).getPosition());
        assertEquals(new LatLng(45.0625, 7.6785), markers(map).get(1).getPosition());

        ListView journeys = listIn(dialog.getDialog().getWindow().getDecorView());
        Route route = (Route) journeys.getAdapter().getItem(0);
        // Choosing journey 0 and pressing the show-on-map button hands the route to the planner's
        // map; the 1500 ms idle lets the drawing finish.
        journeys.performItemClick(journeys.getAdapter().getView(0, null, journeys), 0, 0);
        dialog.getDialog().getWindow().getDecorView().findViewById(R.id.buttonShowOnMap).performClick();
        idle(1500);
        assertDrawn(map);
        View screen = planner.mapFragment.getView();
        // The whole screen text is the failure message, so a mismatch shows what the summary
        // actually read.
        assertTrue(texts(screen), texts(screen).contains("[Departure][" + route.departureTime + "][Arrival][" + route.arrivalTime + "]"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapShowJourneySummaryButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapClearRouteButton).getVisibility());

        // Back on the planner from another screen, its new map shows the journey again.
        activity.findViewById(R.id.pt_arrival).performClick();
        idle(1000);
        FindRouteFragment again = openPlanner(activity);
        GoogleMap redrawn = mapOf(again.mapFragment);
        idle(1500);
        // A different map object proves the planner was built anew, so assertDrawn checks a redraw
        // from kept state rather than leftovers on the old map.
        assertTrue(redrawn != map);
        assertDrawn(redrawn);

        // Clearing must empty the map of markers and polylines, blank both fields and hide the
        // clear button itself.
        again.mapFragment.getView().findViewById(R.id.mapClearRouteButton).performClick();
        idle(500);
        assertEquals(0, markers(redrawn).size());
        assertEquals(0, polylines(redrawn).size());
        assertEquals("", again.startEdit.getText().toString());
        assertEquals("", again.destEdit.getText().toString());
        assertEquals(View.GONE, again.mapFragment.getView().findViewById(R.id.mapClearRouteButton).getVisibility());
    }

    /**
     * Opens the planner from the menu entry, idles 2000 ms for the fragment transaction, then
     * looks it up by tag; if the tag is absent the result is null and the caller fails at first
     * use.
     */
    static FindRouteFragment openPlanner(MainActivity activity) {
        activity.findViewById(R.id.find_routes).performClick();
        idle(2000);
        return (FindRouteFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.findRouteMainFragmentTag));
    }

    /** Searches from Piazza Castello to Porta Nuova and gives the journey list that opens. */
    static DialogFragment searchJourney(MainActivity activity, FindRouteFragment planner) {
        planner.startEdit.setText("Piazza Castello");
        planner.destEdit.setText("Porta Nuova");
        planner.getView().findViewById(R.id.buttonSearch).performClick();
        // Waits up to 30000 ms for the journey list dialog to be added under its tag; the message
        // names what was missing.
        assertTrue("journeys found", waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(JourneyListDialog.TAG) != null, 30000));
        idle(1000);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(JourneyListDialog.TAG);
    }

    /** The first journey: a walk to stop 473, line 4 to stop 470, a walk to the end. */
    static void assertDrawn(GoogleMap map) {
        // The marker order here is the order the map holds them: start, boarding stop,
        // destination, alighting stop. The three polylines must be walk, ride, walk, told apart by
        // their colours. Every marker must lie inside the visible region, so the camera has framed
        // the whole journey.
        assertEquals(List.of("CASTELLO - Piazza Castello", "473 - CASTELLO", "Arrivo - Porta Nuova", "470 - PORTA NUOVA"), titles(map));
        assertEquals(3, polylines(map).size());
        int walk = app().getColor(R.color.green_500);
        int ride = app().getColor(R.color.blue_700);
        assertEquals(List.of(walk, ride, walk), List.of(polylines(map).get(0).getColor(), polylines(map).get(1).getColor(), polylines(map).get(2).getColor()));
        for (Marker marker : markers(map)) {
            assertTrue(marker.getTitle(), map.getProjection().getVisibleRegion().latLngBounds.contains(marker.getPosition()));
        }
    }
}
