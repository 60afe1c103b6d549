/*
 * Covers RouteSearch.findRoutes for the "gtt" agency and PatternFetcher.lookupPattern for one
 * pattern code, checking line names, headsigns and stops in order. It also checks how each kind of
 * server failure maps to a message string, and that after startWithStore, with the server
 * unreachable, the lines come from the store in the store's own order. The helpers lines() and
 * shortNames() run the search and pull out the short names, failing with the result's own message
 * when the status is not SUCCESS.
 */
package app.arrivals;

import static org.junit.Assert.assertEquals;

import app.api.ApiResult;
import app.loader.DataTest;

import com.fenvozo.orariGTT.Model.MATO.types.Pattern;
import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;

import org.junit.Test;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** The lines screen's jobs: all lines, and one line's pattern with its stops. */
public class RouteSearchTest extends DataTest {

    private static ApiResult<List<Route>> lines() {
        // Each call builds a new searcher and a new agency list, so nothing is carried over from
        // one call to the next.
        return new RouteSearch().findRoutes(new ArrayList<>(List.of("gtt")));
    }

    private static List<String> shortNames(ApiResult<List<Route>> lines) {
        // The result's message is the assertion text, so a failed status shows why it failed.
        assertEquals(lines.getMessage(), ApiResult.Status.SUCCESS, lines.getStatus());
        List<String> names = new ArrayList<>();
        for (Route route : lines.getData()) names.add(route.shortName);
        return names;
    }

    @Test
    public void linesAndALinesPatternWithItsStops() {
        ApiResult<List<Route>> lines = lines();
        assertEquals(List.of("15", "4", "56", "M1"), shortNames(lines));
        // Index 1 is line "4", by the order asserted just above.
        Route four = lines.getData().get(1);
        List<String> headsigns = new ArrayList<>();
        for (Pattern p : four.patterns) headsigns.add(p.headsign);
        assertEquals(List.of("GIULIO CESARE", "PORTA NUOVA"), headsigns);

        // Pattern index 1 is the one headed to PORTA NUOVA; its stops run from 475 down to 470,
        // ending at that headsign.
        ApiResult<Pattern> pattern = new PatternFetcher().lookupPattern(four.patterns.get(1).code);
        assertEquals(pattern.getMessage(), ApiResult.Status.SUCCESS, pattern.getStatus());
        List<String> stops = new ArrayList<>();
        for (Stop stop : pattern.getData().stops) stops.add(stop.code + " " + stop.name);
        assertEquals(List.of("475 GIULIO CESARE", "474 PORTA PALAZZO", "473 CASTELLO", "472 SAN CARLO",
                "471 CARLO FELICE", "470 PORTA NUOVA"), stops);
    }

    @Test
    public void serverErrorsGiveTheirMessages() {
        String generic = app().getString(R.string.genericSearchErrorFromGTTServer);
        String refused = app().getString(R.string.connectionRefusedErrorFromGTTServer);
        // An unknown pattern code gives the generic message before any failure has been set up.
        assertEquals(generic, new PatternFetcher().lookupPattern("gtt:99U:0:01").getMessage());
        serverReplies(404, "<html><body><u>The requested resource is not available.</u></body></html>");
        assertEquals(refused, lines().getMessage());
        // A 200 reply whose body is an exception text counts as a refused connection, the same as
        // the 404 with an HTML page, for both lines and patterns.
        serverReplies(200, "java.lang.IndexOutOfBoundsException: Index: 0, Size: 0");
        assertEquals(refused, lines().getMessage());
        assertEquals(refused, new PatternFetcher().lookupPattern("gtt:4U:0:01").getMessage());
        // A 502 reply gives the generic message for both calls.
        serverReplies(502, "<html><body>Bad Gateway</body></html>");
        assertEquals(generic, lines().getMessage());
        assertEquals(generic, new PatternFetcher().lookupPattern("gtt:4U:0:01").getMessage());
        // Offline and with an unknown host, both calls give the no-internet message.
        online(false);
        serverFails(new UnknownHostException("mapi.5t.torino.it"));
        String offline = app().getString(R.string.com_direction_route_noInternetConnectionAvailable);
        assertEquals(offline, lines().getMessage());
        assertEquals(offline, new PatternFetcher().lookupPattern("gtt:4U:0:01").getMessage());
    }

    @Test
    public void withoutTheServerTheLinesComeFromTheStore() {
        startWithStore();
        // The server lookup fails, so the lines come back as the store holds them: 4, 56, 15, M1,
        // unlike the server's order 15, 4, 56, M1 above.
        serverFails(new UnknownHostException("mapi.5t.torino.it"));
        // In the store's order: the lines of each stop as the refresh stored them.
        assertEquals(List.of("4", "56", "15", "M1"), shortNames(lines()));
        // A search kept for a second try gives the lines once.
        RouteSearch search = new RouteSearch();
        // The first call's result is dropped; the second call on the same object must list the
        // four lines once, not twice.
        search.findRoutes(new ArrayList<>(List.of("gtt")));
        assertEquals(List.of("4", "56", "15", "M1"), shortNames(search.findRoutes(new ArrayList<>(List.of("gtt")))));
    }
}
