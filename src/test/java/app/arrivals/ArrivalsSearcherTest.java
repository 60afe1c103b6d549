package app.arrivals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.ApiResult;
import app.loader.DataTest;
import app.loader.DeviationAssigner;

import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.R;

import org.junit.Test;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** Next arrivals at a stop, searched as the arrivals screen searches them, against the stand-in. */
public class ArrivalsSearcherTest extends DataTest {

    /** The screen's search item: the typed text, the stop picked from a list (if any), hour and date. */
    private static SearchItem item(String text, String gtfsId) {
        SearchItem item = new SearchItem();
        item.setExitText(text, SearchItem.InputSource.AUTO_FILL);
        item.setGtfsId(gtfsId);
        item.setTime("08:00");
        item.setData(tomorrow());
        return item;
    }

    private static ApiResult<List<?>> search(String text, String gtfsId) {
        return new ArrivalsSearcher().search(false, item(text, gtfsId));
    }

    private static String error(ApiResult<List<?>> result) {
        assertEquals(result.getMessage(), ApiResult.Status.ERROR, result.getStatus());
        return result.getMessage();
    }

    private static List<String> names(ApiResult<List<?>> result) {
        assertEquals(result.getMessage(), ApiResult.Status.SUCCESS, result.getStatus());
        List<String> names = new ArrayList<>();
        for (Object stop : result.getData()) names.add(((Stop) stop).name);
        return names;
    }

    @Test
    public void arrivalsAtAStopByCodeOrNameAtAChosenHourCarryTheirLinesDeviation() {
        startWithStore();
        ApiResult<List<?>> byCode = search("470", null);
        assertEquals(byCode.getMessage(), ApiResult.Status.SUCCESS, byCode.getStatus());
        List<StopTime> arrivals = (List<StopTime>) byCode.getData();
        DeviationAssigner.INSTANCE.assignDeviations(arrivals, new DeviationFetcher().getDeviations());
        List<String> shown = new ArrayList<>();
        for (StopTime a : arrivals) {
            shown.add(a.getTransitTime() + " " + a.trip.route.shortName + " "
                    + (a.trip.route.deviazione == null ? "-" : a.trip.route.deviazione.getMotivo()));
        }
        // Line 4 leaves PORTA NUOVA at 05:10 and every 8 minutes; line 56 passes at 05:53 + 12 k
        // towards Corso Tortona and at 05:51 + 12 k back; the hour from 08:00.
        String works = "Lavori di manutenzione della rete tranviaria", event = "Manifestazione in città";
        assertEquals(List.of("08:03 56 " + event, "08:05 56 " + event, "08:06 4 " + works, "08:14 4 " + works,
                "08:15 56 " + event, "08:17 56 " + event, "08:22 4 " + works, "08:27 56 " + event, "08:29 56 " + event,
                "08:30 4 " + works, "08:38 4 " + works, "08:39 56 " + event, "08:41 56 " + event, "08:46 4 " + works,
                "08:51 56 " + event, "08:53 56 " + event, "08:54 4 " + works), shown);

        // A name or a code's beginning lists the stops to choose from.
        assertEquals(List.of("PORTA NUOVA", "PORTA PALAZZO", "PORTA SUSA", "METRO PORTA SUSA", "METRO PORTA NUOVA"),
                names(search("porta", null)));
        assertEquals(app().getString(R.string.noFermata), error(search("Lingotto", null)));

        // A searcher kept for a second search answers that one, not with the first one's list.
        ArrivalsSearcher searcher = new ArrivalsSearcher();
        searcher.search(false, item("porta", null));
        assertEquals(ApiResult.Status.SUCCESS, searcher.search(false, item("470", null)).getStatus());
    }

    @Test
    public void aStopThatNoLineServesAnswersWithoutLooping() {
        startWithStore();
        // GIARDINI REALI has no line: the server fails with "Index: 0, Size: 0" and the search
        // falls back to the typed text, a list when it is a name, no arrivals when it is the code.
        assertEquals(List.of("GIARDINI REALI"), names(search("giardini", "gtt:1799")));
        assertEquals(app().getString(R.string.noPassaggi), error(search("1799", null)));
    }

    @Test
    public void serverErrorsAndOfflineGiveTheirMessages() {
        assertEquals(app().getString(R.string.noFermata), error(search("9999", "gtt:9999")));
        serverReplies(404, "<html><body><u>The requested resource is not available.</u></body></html>");
        assertEquals(app().getString(R.string.noPassaggi), error(search("470", "gtt:470")));
        serverReplies(404, "Not Found");
        assertEquals(app().getString(R.string.connectionRefusedErrorFromGTTServer), error(search("470", "gtt:470")));
        serverReplies(502, "<html><body>Bad Gateway</body></html>");
        assertEquals(app().getString(R.string.genericSearchErrorFromGTTServer), error(search("470", "gtt:470")));
        serverFails(new ConnectException("refused"));
        assertEquals(app().getString(R.string.connectionRefusedErrorFromGTTServer), error(search("470", "gtt:470")));
        online(false);
        serverFails(new UnknownHostException("mapi.5t.torino.it"));
        ApiResult<List<?>> offline = new ArrivalsSearcher().search(true, item("470", "gtt:470"));
        assertEquals(app().getString(R.string.com_direction_route_noInternetConnectionAvailable), error(offline));
        assertTrue("a silent refresh is retried", offline.getRetry());
    }
}
