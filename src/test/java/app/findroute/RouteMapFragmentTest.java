/*
 * Checks the map inside the journey list dialog. It reuses JourneyMapFragmentTest's planner
 * opening, search and assertDrawn, so this map must show the same four markers and three legs as
 * the planner's map. It then opens each marker's info window in turn and compares the window's
 * text.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.MapAppTest;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The map of the journey list dialog. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RouteMapFragmentTest extends MapAppTest {

    @Test
    public void theChosenJourneysLegsAndStopsAreDrawnWithTheirInfoWindows() {
        atServiceTime();
        MainActivity activity = startWithStore();
        FindRouteFragment planner = JourneyMapFragmentTest.openPlanner(activity);
        DialogFragment dialog = JourneyMapFragmentTest.searchJourney(activity, planner);
        ListView journeys = listIn(dialog.getDialog().getWindow().getDecorView());
        journeys.performItemClick(journeys.getAdapter().getView(0, null, journeys), 0, 0);
        idle(500);
        // The dialog's map is found by its id among the dialog's own child fragments.
        GoogleMap map = mapOf(dialog.getChildFragmentManager().findFragmentById(R.id.stop_map));
        JourneyMapFragmentTest.assertDrawn(map);

        markers(map).get(0).showInfoWindow();
        assertEquals("[Start][][Walk to stop 473 - CASTELLO]", infoWindow(map));
        markers(map).get(1).showInfoWindow();
        // A regex is used because the boarding time changes; ".*" matches it.
        assertTrue(infoWindow(map), infoWindow(map).matches("\\[Stop\\]\\[473 - CASTELLO\\]\\[Lines\\]\\[4,15\\]\\[Take line 4 at .* and ride for 3 stops to stop 470 - PORTA NUOVA\\.\\]"));
        markers(map).get(2).showInfoWindow();
        assertEquals("[Destination][Porta Nuova]", infoWindow(map));
        markers(map).get(3).showInfoWindow();
        assertEquals("[Stop][470 - PORTA NUOVA.][Walk to Porta Nuova]", infoWindow(map));
    }
}
