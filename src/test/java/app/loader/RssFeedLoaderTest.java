/*
 * Exercises RssFeedLoader over every value of its FeedType enum. load attaches a listener fragment
 * to a freshly set-up activity, queues the loader with AppState.addTask and polls until an item
 * list or an error string arrives. The first test reads each feed's newest title and then the
 * parsed fields of the service feed. The second test replaces the server reply with a non-feed
 * page, a refused connection and an offline lookup failure, and ends with a listener that is never
 * attached to any activity.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model.DeviationListItem;
import app.search.AppState;

import com.fenvozo.orariGTT.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The seven service-alert feeds, loaded as the service-alerts screen queues them. */
public class RssFeedLoaderTest extends DataTest {

    /** The screen's part: an attached fragment that hears the loader. */
    public static class Listener extends Fragment implements RssFeedLoader.OnRssListener {
        /**
         * Null until a callback fires; load waits on that change, and the AtomicReference makes
         * the value set by the callback visible to the polling thread.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onItemsLoaded(List loadedItems) {
            outcome.set(loadedItems);
        }

        @Override
        public void onError(String errorDescription, boolean isRouteNotFound) {
            // Joined as "message flag" so one assertEquals covers both the text and the flag.
            outcome.set(errorDescription + " " + isRouteNotFound);
        }
    }

    private static Object load(RssFeedLoader.FeedType feed) {
        Listener listener = new Listener();
        // commitNow attaches the fragment before the loader is queued, so the listener is already
        // in an activity when the loader reports back.
        Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(listener, "alerts").commitNow();
        AppState.addTask(new RssFeedLoader(listener, null, feed));
        assertTrue(waitFor(() -> listener.outcome.get() != null, 20000));
        return listener.outcome.get();
    }

    @Test
    public void theSevenFeedsGiveTheirItemsNewestFirst() {
        // Indexed by ordinal, so it must hold exactly one title per FeedType in declaration order;
        // a feed added without a title here would throw ArrayIndexOutOfBoundsException.
        String[] newest = {"Linee 4 e 15: deviazione in Piazza Castello", "Nuovi abbonamenti annuali per studenti",
                "Linea 56: deviazione per manifestazione", "Linee extraurbane: orario estivo",
                "Oggetti smarriti: nuovo orario dello sportello", "Ferrovia Torino-Ceres: bus sostitutivi",
                "Parcheggio Porta Palazzo chiuso domenica"};
        for (RssFeedLoader.FeedType feed : RssFeedLoader.FeedType.values()) {
            List<DeviationListItem> items = (List<DeviationListItem>) load(feed);
            // The feed's name is the assertion message, so a failure names the feed.
            assertEquals(feed.name(), newest[feed.ordinal()], items.get(0).getTitle());
        }
        List<DeviationListItem> service = (List<DeviationListItem>) load(RssFeedLoader.FeedType.SERVIZIO);
        assertEquals(2, service.size());
        DeviationListItem first = service.get(0);
        // The offset is dropped from the date; the description's markup becomes plain text.
        String yesterday = LocalDate.now(ZoneId.of("Europe/Rome")).minusDays(1)
                .format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH));
        // The expected date is the previous calendar day in the Rome zone, formatted with English
        // abbreviated weekday and month names, followed by a fixed 09:30:00 time.
        assertEquals(yesterday + " 09:30:00", first.getDate());
        assertEquals("Per lavori in Piazza Castello le linee 4 e 15 deviano in Via Pietro Micca.", first.getDescription().trim());
        assertEquals("https://www.gtt.to.it/cms/avvisi/101", first.getUrl());
        assertEquals("Metropolitana: orario prolungato nel fine settimana", service.get(1).getTitle());
    }

    @Test
    public void failuresReachTheScreenWithTheirMessages() {
        serverReplies(200, "<html><body>Manutenzione</body></html>");
        // A page that is not a feed gives an empty list rather than an error callback.
        assertEquals(List.of(), load(RssFeedLoader.FeedType.VARIE));
        serverFails(new ConnectException("refused"));
        // A refused connection reports the flag as true, unlike the offline case that follows.
        assertEquals(app().getString(R.string.connectionRefusedErrorFromGTTServer) + " true", load(RssFeedLoader.FeedType.VARIE));
        online(false);
        serverFails(new UnknownHostException("www.5t.torino.it"));
        assertEquals(app().getString(R.string.com_direction_route_noInternetConnectionAvailable) + " false",
                load(RssFeedLoader.FeedType.VARIE));
        // A screen already left when its load starts still hears why it failed.
        Listener left = new Listener();
        // This listener is never added to a fragment manager, yet the error still reaches it.
        AppState.addTask(new RssFeedLoader(left, null, RssFeedLoader.FeedType.VARIE));
        assertTrue(waitFor(() -> left.outcome.get() != null, 20000));
        assertEquals(app().getString(R.string.com_direction_route_noInternetConnectionAvailable) + " false", left.outcome.get());
    }
}
