/*
 * Checks journey planning end to end. Each case creates a listener and queues a JourneyLoader
 * through AppState.executeTask with the screen's eight-string parameter array. It then polls until
 * the listener holds either the loaded Journey or an error string. A successful plan is checked
 * for its departure, arrival, duration and legs. Each failure compares the listener's text with a
 * string resource joined to the route-not-found flag, after DataTest helpers have set up the
 * server reply or the connectivity state.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import app.search.AppState;

import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.Model.Journey.PartialRoute;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.R;

import org.junit.Test;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Journey planning between two places at a time, queued as the find-route screen queues it. */
public class JourneyLoaderTest extends DataTest {

    /** The screen's part: hears the loader. */
    public static class Listener extends Fragment implements JourneyLoader.OnJourneyListener {
        /**
         * Null until a callback fires, which is the change plan polls for; the AtomicReference
         * lets the polling thread see the value the callback sets.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onJourneyLoaded(Journey loadedJourney) {
            outcome.set(loadedJourney);
        }

        @Override
        public void onJourneyError(Journey journey, boolean isRouteNotFound) {
            // Errors are flattened to "message flag", so a single assertEquals checks both the
            // resource text and whether the route was not found.
            outcome.set(journey.errorMessage + " " + isRouteNotFound);
        }
    }

    /** The screen's parameters: [from, lat, lon, to, lat, lon, HH:mm, dd/MM/yyyy]. */
    private static Object plan(String fromLat, String fromLon, String toLat, String toLon) {
        Listener listener = new Listener();
        // The names, the 08:00 time and tomorrow's date are fixed, and the second argument is
        // null; only the four coordinates differ between cases.
        AppState.executeTask(new JourneyLoader(listener, null,
                new String[]{"Porta Nuova", fromLat, fromLon, "Giulio Cesare", toLat, toLon, "08:00", tomorrow()}));
        // Waits up to 20 seconds for either callback; a timeout fails the test here rather than
        // returning null.
        assertTrue(waitFor(() -> listener.outcome.get() != null, 20000));
        return listener.outcome.get();
    }

    @Test
    public void aWalkRideWalkTripAfterTheChosenTime() {
        Journey journey = (Journey) plan("45.06254", "7.67848", "45.08441", "7.68712");
        assertEquals(1, journey.routes.size());
        Route trip = journey.routes.get(0);
        // Tram 4 leaves PORTA NUOVA at 08:06 and reaches GIULIO CESARE 13 minutes later.
        assertEquals("08:06 08:19 13", trip.departureTime + " " + trip.arrivalTime + " " + trip.duration);
        List<String> legs = new ArrayList<>();
        // A walking leg has an empty short name, so it renders as "WALK " with a trailing space.
        for (PartialRoute leg : trip.partialRoutes) legs.add(leg.meansOfTransport.motType + " " + leg.meansOfTransport.shortname);
        assertEquals(List.of("WALK ", "TRAM 4", "WALK "), legs);
        assertEquals("Porta Nuova", journey.originAddress);
    }

    @Test
    public void noConnectionBadPlacesAndFailuresGiveTheirMessages() {
        // Susa is beyond walking reach of every stop.
        assertEquals(app().getString(R.string.com_direction_route_noConnectionAvailable) + " false",
                plan("45.06254", "7.67848", "45.13800", "7.04900"));
        // An empty origin latitude is the only case here whose flag comes back true.
        assertEquals(app().getString(R.string.com_direction_route_locationDetermitingFail) + " true",
                plan("", "7.67848", "45.08441", "7.68712"));
        serverReplies(502, "<html><body>Bad Gateway</body></html>");
        assertEquals(app().getString(R.string.genericSearchErrorFromGTTServer) + " false",
                plan("45.06254", "7.67848", "45.08441", "7.68712"));
        // Going offline and making the host lookup fail gives the no-internet message rather than
        // the generic server one shown just above.
        online(false);
        serverFails(new UnknownHostException("www.5t.torino.it"));
        assertEquals(app().getString(R.string.com_direction_route_noInternetConnectionAvailable) + " false",
                plan("45.06254", "7.67848", "45.08441", "7.68712"));
    }
}
