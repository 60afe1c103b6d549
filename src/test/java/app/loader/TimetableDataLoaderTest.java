/*
 * Checks the once-a-day refresh of stops, routes and resellers in the Realm store. stamps reads a
 * detached copy of the single SettingsEntry's values map, and stampBoth writes both table stamps.
 * refresh queues a TimetableDataLoader on a started MainActivity and waits for isDone. One test
 * reads what the first start stored. The other empties the stops, sets the stamps just inside and
 * just past one day, and checks that only the older stamp triggers a reload and that a failed
 * download changes neither the stops nor the stamp.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.SettingsEntry;
import app.search.AppState;

import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.View.MainActivity;

import org.junit.Test;

import java.util.Map;
import java.util.TreeSet;

/** The once-a-day refresh of stops, routes and resellers into the store. */
public class TimetableDataLoaderTest extends DataTest {

    private static Map<String, String> stamps() {
        // copyFromRealm detaches the entry, so its map can still be read after the transaction
        // closes.
        return RealmManager.queryWithTransaction(r -> r.copyFromRealm(r.where(SettingsEntry.class).findFirst()).getValues());
    }

    private static void stampBoth(double millis) {
        RealmManager.executeTransaction(r -> {
            Map<String, String> values = r.where(SettingsEntry.class).findFirst().getValues();
            // Stamps are stored as Double.toString of milliseconds, which for values this large
            // comes out in exponent form such as 1.23E12; readers turn them back into numbers with
            // Double.parseDouble.
            values.put("stopTableLastUpdate", Double.toString(millis));
            // The transaction lambda must return a value; the previous reseller stamp it returns
            // here is discarded.
            return values.put("resellerTableLastUpdate", Double.toString(millis));
        });
    }

    /** Runs the refresh as MainActivity queues it after each start, to its end. */
    private static void refresh(MainActivity main) {
        TimetableDataLoader loader = new TimetableDataLoader(main);
        AppState.execute(loader);
        // Gives the loader up to 30 seconds to report isDone.
        assertTrue(waitFor(loader::isDone, 30000));
    }

    @Test
    public void theAppsStartFillsTheStoreAndStampsIt() {
        long start = System.currentTimeMillis();
        startWithStore();
        TreeSet<String> stops = new TreeSet<>(), lines = new TreeSet<>(), resellers = new TreeSet<>();
        for (Stop s : RealmManager.getAllStops()) stops.add(s.code);
        for (Route r : RealmManager.getAllRoutes()) lines.add(r.shortName + " " + r.gtfsId);
        for (Rivendita r : RealmManager.getAllRivendite()) resellers.add(r.descrizione);
        assertEquals(18, stops.size());
        assertTrue(stops.containsAll(java.util.List.of("470", "1799", "8218")));
        assertEquals("[15 gtt:15U, 4 gtt:4U, 56 gtt:56U, M1 gtt:M1U]", lines.toString());
        assertEquals(6, resellers.size());
        assertTrue(resellers.contains("Tabaccheria Porta Nuova - Via Sacchi 2"));
        for (String table : new String[]{"stopTableLastUpdate", "resellerTableLastUpdate"}) {
            // Each stamp must be no earlier than the moment the test began, so it was written
            // during this start.
            assertTrue(table, Double.parseDouble(stamps().get(table)) >= start);
        }
    }

    @Test
    public void theStoreIsRefreshedOnceADay() {
        MainActivity main = startWithStore();
        RealmManager.executeTransaction(r -> {
            r.delete(Stop.class);
            return null;
        });
        // 86_400_000 ms is one day; this stamp is a minute short of a day old, so the emptied stop
        // table has to stay empty.
        stampBoth(System.currentTimeMillis() - 86_400_000 + 60_000);
        refresh(main);
        assertEquals("refreshed a minute before a day has passed", 0, RealmManager.getAllStops().size());
        // One second past a day old, so the refresh runs and brings back all 18 stops.
        stampBoth(System.currentTimeMillis() - 86_400_000 - 1000);
        refresh(main);
        assertEquals(18, RealmManager.getAllStops().size());

        // A failed download keeps the stored stops and the old stamp, so the next start tries again.
        stampBoth(System.currentTimeMillis() - 86_400_000 - 1000);
        // The stamp is kept as stored text, so the comparison after the failed run catches any
        // rewrite to a new value.
        String stale = stamps().get("stopTableLastUpdate");
        serverReplies(502, "<html><body>Bad Gateway</body></html>");
        refresh(main);
        assertEquals(18, RealmManager.getAllStops().size());
        assertEquals(stale, stamps().get("stopTableLastUpdate"));
    }
}
