/*
 * Tests of the lines screen, where a route spinner lists the server's lines and a pattern spinner
 * lists the chosen line's patterns. A child map fragment draws the chosen pattern as one polyline.
 * openLines starts the app at most once per test and waits for the daily refresh. It then gives
 * the app's HTTP client an interceptor that throws the failure field when it is set, so a test can
 * turn the server off and on between steps. lines() reads the drawn polylines by reflection;
 * patternDrawn and drawnFrom wait on it until a pattern is drawn and no dialog covers the screen.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.LineRouteMapFragment;
import com.fenvozo.orariGTT.View.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.loader.RealmManager;
import okhttp3.OkHttpClient;
import testsupport.AppTest;

public class LinesMainFragmentTest extends AppTest {
    private static final LatLng PORTA_NUOVA = new LatLng(45.06254, 7.67848);
    private static final LatLng GIULIO_CESARE = new LatLng(45.08441, 7.68712);
    /**
     * The route spinner's labels in the server's order. Labels read from the store may come in
     * another order, which is why the store test compares them as sets.
     */
    private static final List<String> SERVER_LINES = Arrays.asList("15 -- Via Brissogne - Sassi", "4 -- Drosso - Falchera",
            "56 -- Grugliasco - Corso Tortona", "M1 -- Fermi - Bengasi");

    private MainActivity activity;
    /**
     * Volatile because the interceptor reads it on the HTTP client's threads while the test thread
     * sets and clears it.
     */
    private volatile IOException failure;

    @Test
    public void linesListsTheServerLinesAndDrawsTheChosenPattern() throws Exception {
        openLines();
        assertEquals(SERVER_LINES, labels(R.id.route_spinner));
        patternDrawn();

        select(R.id.route_spinner, 1);
        assertEquals(Arrays.asList("4 to GIULIO CESARE ", "4 to PORTA NUOVA "), labels(R.id.pattern_spinner));
        assertTrue(waitFor(() -> drawnFrom(PORTA_NUOVA, GIULIO_CESARE), 20000));
        // Every load's progress goes: nothing is left covering the screen.
        patternDrawn();

        select(R.id.pattern_spinner, 1);
        assertTrue(waitFor(() -> drawnFrom(GIULIO_CESARE, PORTA_NUOVA), 20000));
    }

    @Test
    public void theShownSpinnersWorkOnAfterAConfigurationChange() {
        openLines();
        patternDrawn();
        // A change the activity takes itself, such as a resize in multi-window, reaches the screen.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        patternDrawn();
        select(R.id.route_spinner, 1);
        assertEquals(Arrays.asList("4 to GIULIO CESARE ", "4 to PORTA NUOVA "), labels(R.id.pattern_spinner));
    }

    @Test
    public void storedLinesGiveWayToTheServerListOnRefresh() throws Exception {
        // Starts the app itself so that failure can be set before the screen opens; openLines then
        // skips its own start because activity is already set.
        activity = startApp().get();
        // The daily refresh stores the lines with the stops.
        assertTrue(waitFor(() -> RealmManager.getAllRoutes().size() == SERVER_LINES.size(), 20000));
        // The transit server cannot be reached: the lines come from the store.
        failure = new ConnectException("server down");
        openLines();
        List<String> stored = labels(R.id.route_spinner);
        assertEquals(new java.util.TreeSet<>(SERVER_LINES), new java.util.TreeSet<>(stored));

        failure = null;
        // With failure cleared, the refresh menu item fetches the server list, and the spinner
        // must switch to the server's order.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(waitFor(() -> labels(R.id.route_spinner).equals(SERVER_LINES), 20000));
        // Each label opens its own line.
        for (int i = 0; i < SERVER_LINES.size(); i++) {
            select(R.id.route_spinner, i);
            // The line name is the label up to its first space, so "15 -- Via ..." gives "15", and
            // that line's first pattern must begin "15 to ".
            String line = SERVER_LINES.get(i).split(" ")[0];
            assertTrue(labels(R.id.pattern_spinner).get(0).startsWith(line + " to "));
        }
    }

    @Test
    public void aPatternThatCannotBeFetchedTellsWhyEachTime() {
        openLines();
        patternDrawn();
        select(R.id.route_spinner, 1);
        assertTrue(waitFor(() -> drawnFrom(PORTA_NUOVA, GIULIO_CESARE), 20000));
        // Patterns are not stored: with the server refusing, the advice says so; offline, it says
        // that the phone has no connection.
        failure = new ConnectException("refused");
        select(R.id.pattern_spinner, 1);
        assertTrue(waitFor(() -> adviceShows(R.string.connectionRefusedErrorFromGTTServer), 20000));
        online(false);
        failure = new UnknownHostException("mapi.5t.torino.it");
        select(R.id.pattern_spinner, 0);
        assertTrue(waitFor(() -> adviceShows(R.string.com_direction_route_noInternetConnectionAvailable), 20000));
    }

    private boolean adviceShows(int message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing MaterialDialog with a content view counts, and its text must equal the
        // resource string exactly.
        return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                && ((MaterialDialog) d).getContentView().getText().toString().equals(app().getString(message));
    }

    private void openLines() {
        if (activity == null) {
            activity = startApp().get();
            // As a user would, waits until the daily refresh has stored the lines and its strip has gone.
            ViewGroup strip = activity.findViewById(R.id.app_message_fragment_container);
            // Both conditions are needed: all lines stored, and the message strip's container
            // emptied.
            assertTrue(waitFor(() -> RealmManager.getAllRoutes().size() == SERVER_LINES.size() && strip.getChildCount() == 0, 20000));
        }
        // The transit server fails with this, when set, as the network would.
        try {
            Field client = OrariGTT.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            // newBuilder keeps the client's existing interceptors, so each call of openLines
            // stacks one more; all of them read the same failure field.
            client.set(app(), ((OkHttpClient) client.get(app())).newBuilder().addInterceptor(chain -> {
                if (failure != null) throw failure;
                return chain.proceed(chain.request());
            }).build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        activity.findViewById(R.id.lines_details).performClick();
        // Waits until the route spinner has at least one item before a test selects from it.
        assertTrue(waitFor(() -> ((Spinner) activity.findViewById(R.id.route_spinner)).getCount() > 0, 20000));
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // The 100 ms idle lets the spinner's selection listener run and start the next load.
        idle(100);
    }

    private List<String> labels(int spinner) {
        Spinner view = activity.findViewById(spinner);
        List<String> labels = new ArrayList<>();
        // String.valueOf turns each item into its toString, the text the assertions compare.
        for (int i = 0; i < view.getCount(); i++) labels.add(String.valueOf(view.getItemAtPosition(i)));
        return labels;
    }

    /**
     * Waits, as a user must, until a pattern is drawn and the progress that covers the screen
     * while it loads has gone.
     */
    private void patternDrawn() {
        // Waits up to 20000 ms for exactly one polyline and no showing dialog. The failure message
        // then lists the polyline count and the text of each dialog still showing.
        boolean drawn = waitFor(() -> lines() != null && lines().size() == 1
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 20000);
        StringBuilder shown = new StringBuilder("lines drawn: " + (lines() == null ? null : lines().size()) + ", dialogs shown:");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // MaterialDialogs give their content text; any other dialog gives its toString.
            if (d.isShowing()) shown.append(" [").append(d instanceof MaterialDialog ? ((MaterialDialog) d).getContentView().getText() : d).append("]");
        }
        assertTrue(shown.toString(), drawn);
    }

    /** True when the pattern's map holds one line, from the first place to the second. */
    private boolean drawnFrom(LatLng first, LatLng last) {
        List<Polyline> lines = lines();
        if (lines == null || lines.size() != 1) return false;
        List<LatLng> points = lines.get(0).getPoints();
        // Only the first and last points are compared, so the shape between them is not checked.
        return near(points.get(0), first) && near(points.get(points.size() - 1), last);
    }

    /** The lines drawn on the pattern's map, null before the map shows. */
    @SuppressWarnings("unchecked")
    private List<Polyline> lines() {
        LineRouteMapFragment mapFragment = null;
        // Searches the lines fragment's child fragments; the last LineRouteMapFragment with a view
        // wins.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag(app().getString(R.string.linesMainFragmentTag))
                .getChildFragmentManager().getFragments()) {
            if (f instanceof LineRouteMapFragment && f.getView() != null) mapFragment = (LineRouteMapFragment) f;
        }
        if (mapFragment == null) return null;
        // The one-element array lets the callback store the map. The 10 ms idle lets the callback
        // run, and if it has not, the result is null, as before the map shows.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        idle(10);
        if (map[0] == null) return null;
        try {
            // Reads GoogleMap's private polylines field and returns that list itself, so later
            // calls see later drawing.
            Field polylines = GoogleMap.class.getDeclaredField("polylines");
            polylines.setAccessible(true);
            return (List<Polyline>) polylines.get(map[0]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean near(LatLng a, LatLng b) {
        // 1e-5 degrees is about a metre, tight enough to tell the two ends apart.
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }
}
