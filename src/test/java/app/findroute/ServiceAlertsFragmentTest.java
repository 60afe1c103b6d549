/*
 * Tests of the service-alerts screen, where a spinner chooses a feed and a list shows that feed's
 * items. Tapping an item opens a web view fragment with the item's link. One test checks the path
 * from feed to item to page; the other checks that the spinner still works after a configuration
 * change.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTest;

public class ServiceAlertsFragmentTest extends AppTest {

    @Test
    public void urbanFeedListsItsItemsAndATapLoadsTheLinkInTheWebView() {
        MainActivity activity = startApp().get();
        activity.findViewById(R.id.service_alerts).performClick();
        idle(500);
        Spinner feeds = activity.findViewById(R.id.service_alerts_spinner);
        // Seven feed sources are expected, with the named source at position 2.
        assertEquals(7, feeds.getCount());
        assertEquals(app().getString(R.string.feedSourceTorinoCintura), feeds.getItemAtPosition(2));

        feeds.setSelection(2);
        ListView items = activity.findViewById(R.id.service_alerts_listView);
        // The first feed, loaded as the screen opens, may show before the chosen one.
        assertTrue(waitFor(() -> items.getAdapter() != null && items.getCount() == 1, 20000));
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Linea 56: deviazione per manifestazione", ((TextView) row.findViewById(R.id.title)).getText().toString());

        shadowOf(items).performItemClick(0);
        idle(500);
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(app().getString(R.string.serviceAlertWebViewFragmentTag));
        assertTrue(page.isVisible());
        assertEquals("https://www.5t.torino.it/notizie/301", shadowOf(webView(page.getView())).getLastLoadedUrl());
        // A progress dialog must be showing while the page loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFeedChosenAfterAConfigurationChangeShowsItsItems() {
        MainActivity activity = startApp().get();
        activity.findViewById(R.id.service_alerts).performClick();
        assertTrue(waitFor(() -> list(activity).getCount() == 2, 20000));
        // A change the activity takes itself, such as a resize in multi-window, reaches the screen.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(waitFor(() -> list(activity).getCount() == 2, 20000));
        ((Spinner) activity.findViewById(R.id.service_alerts_spinner)).setSelection(2);
        assertTrue(waitFor(() -> list(activity).getCount() == 1, 20000));
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.service_alerts_listView);
    }

    /**
     * Searches depth-first and returns the first WebView found, or null if the tree holds none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
