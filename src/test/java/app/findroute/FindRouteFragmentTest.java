/*
 * Drives the route planner screen through the main activity. It fills origin and destination, sets
 * time and date with the pickers, starts searches, and reads the journey list dialog, the map
 * fragment's markers and polylines, and the advice dialogs. openPlanner must run first in each
 * test that uses the screen: it sets main and activity, and wraps the app's HTTP client so that a
 * non-null failure makes every request throw that exception. Results arrive asynchronously, so
 * checks poll with waitFor for up to 20 seconds. Helpers find some views by fixed child positions
 * and read the map's polylines by reflection.
 */
package app.findroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.Model.Journey.PartialRoute;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.JourneyListDialog;
import app.geo.PolylineDecoder;
import app.loader.TimeHelper;
import app.ui.RouteListAdapter;
import okhttp3.OkHttpClient;
import testsupport.AppTest;

public class FindRouteFragmentTest extends AppTest {
    /**
     * The picker library's OK button, clicked to confirm either picker.
     */
    private static final int MDTP_OK = com.wdullaer.materialdatetimepicker.R.id.mdtp_ok;

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Read inside the interceptor, which may run on a thread other than the test thread that sets
     * it.
     */
    private volatile IOException failure;

    @Test
    public void searchAtEightListsTheJourneysTheServerComputed() throws Exception {
        FindRouteFragment planner = openPlanner();
        // Only the hour is chosen; the date picker that opens after the time picker stays open,
        // and the date field keeps what it already shows.
        pickTime(8, 0);
        search("Stazione Porta Nuova", "Piazza della Repubblica");
        // Polls until the journey list dialog is showing, for at most 20 seconds.
        assertTrue(waitFor(() -> journeyList() != null, 20000));

        // Geocoded again here, so the expected request uses the same coordinates the planner sent.
        Address from = place("Stazione Porta Nuova"), to = place("Piazza della Repubblica");
        // The date field reads dd/MM/yyyy; its parts are reversed into the request's yyyy-MM-dd
        // form, so "05/03/2027" becomes "2027-03-05".
        String[] date = text(R.id.editTextDate).split("/");
        // The expected routes are fetched from the journey service with the same query, so the
        // test follows whatever the service computes that day.
        JsonNode expected = new ObjectMapper().readTree(new URL("http://www.5t.torino.it/ws2.1/rest/journey?originLat=" + from.getLatitude()
                + "&originLng=" + from.getLongitude() + "&destinationLat=" + to.getLatitude() + "&destinationLng=" + to.getLongitude()
                + "&dateTime=" + date[2] + "-" + date[1] + "-" + date[0] + "T08:00:00")).get("routes");
        ListView list = routeList();
        // One row per route in that answer, in the same order.
        assertEquals(expected.size(), list.getCount());
        for (int i = 0; i < expected.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected.get(i).get("departureTime").asText(), text(row, R.id.listViewRouteSubItemsTextViewStartValue));
            assertEquals(expected.get(i).get("arrivalTime").asText(), text(row, R.id.listViewRouteSubItemsTextViewEndValue));
            // The duration is shown in minutes with a "min" suffix, for example 45 becomes
            // "45min".
            assertEquals(expected.get(i).get("duration").asInt() + "min", text(row, R.id.listViewRouteSubItemsTextViewTimeValue));
        }
        // The pins stand on the geocoded places: the start on the origin, the end on the destination.
        assertEquals(from.getLatitude(), planner.mapFragment.startMarker.getPosition().latitude, 1e-9);
        // The end pin must stand on the destination's latitude, to within 1e-9.
        assertEquals(to.getLatitude(), planner.mapFragment.endMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void chosenAlternativeIsShownOnTheMapKeptInTheListAndCleared() throws Exception {
        FindRouteFragment planner = openPlanner();
        search("Stazione Porta Nuova", "Piazza della Repubblica");
        assertTrue(waitFor(() -> journeyList() != null, 20000));
        JourneyListDialog dialog = journeyList();
        // The second alternative, which is checked in the list and shown on the map.
        Route chosen = dialog.journey.routes.get(1);
        ListView list = routeList();
        // The item click marks row 1 as chosen before Show on map is pressed.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getDialog().findViewById(R.id.buttonShowOnMap).performClick();
        // Gives the dialog time to close and the map time to draw the legs.
        idle(1100);
        assertFalse(dialog.isAdded());
        // Each leg's decoded path must match the map's polylines, in the same order.
        assertEquals(legs(chosen), lines(planner.mapFragment));

        // The map's summary button opens the list again with the same alternative chosen, and
        // its small map draws that one.
        planner.mapFragment.getView().findViewById(R.id.mapShowJourneySummaryButton).performClick();
        idle(1100);
        // The reopened list keeps row 1 checked.
        assertEquals(1, routeList().getCheckedItemPosition());
        // The dialog's own small map, in stop_map, draws the same legs.
        assertEquals(legs(chosen), lines((SupportMapFragment) dialog.getChildFragmentManager().findFragmentById(R.id.stop_map)));

        dialog.getDialog().findViewById(R.id.buttonClearRoute).performClick();
        idle(100);
        assertFalse(dialog.isAdded());
        // Clear route empties both fields, removes the start marker and erases every line on the
        // map.
        assertEquals("", text(R.id.editTextOrigin));
        assertEquals("", text(R.id.editTextDestination));
        assertNull(planner.mapFragment.startMarker);
        assertTrue(lines(planner.mapFragment).isEmpty());
    }

    @Test
    public void journeyListRecreatedWithTheScreenClosesOnClearRoute() {
        openPlanner();
        search("Stazione Porta Nuova", "Piazza della Repubblica");
        assertTrue(waitFor(() -> journeyList() != null, 20000));
        // Turned while the planner's map waits for the location permission, which it asks for
        // again when recreated.
        activity = main.recreate().get();
        idle(1000);
        // Found again by its tag on the recreated activity, so the dialog was restored with the
        // screen; Clear route must then close it.
        journeyList().getDialog().findViewById(R.id.buttonClearRoute).performClick();
        idle(100);
        assertNull(journeyList());
    }

    @Test
    public void failedSearchesShowTheirAdvice() {
        openPlanner();
        // No line joins these two places within walking reach: the planner answers that it found
        // no connection.
        search("Piazza Gran Madre di Dio", "Corso Giulio Cesare");
        // adviceShows compares the latest dialog's content text with the message.
        assertTrue(waitFor(() -> adviceShows(app().getString(R.string.com_direction_route_noConnectionAvailable)), 20000));
        // A place the geocoder does not know stops the search at once, and the progress goes.
        search("Piazza Gran Madre di Dio", "Via Inesistente");
        assertTrue(waitFor(() -> adviceShows(app().getString(R.string.endLocationNotRecognizedMessageError)), 20000));
        // Every dialog still showing must not be an indeterminate progress dialog, meaning the
        // progress was dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) assertFalse(((MaterialDialog) d).isIndeterminateProgress());
        }
        // The journey service cannot be reached: the advice says whether the server or the
        // phone's connection is missing.
        failure = new ConnectException("refused");
        search("Stazione Porta Nuova", "Piazza della Repubblica");
        assertTrue(waitFor(() -> adviceShows(app().getString(R.string.connectionRefusedErrorFromGTTServer)), 20000));
        // Offline with an unknown host gives the no-internet message, unlike the refused
        // connection above.
        online(false);
        failure = new UnknownHostException("www.5t.torino.it");
        search("Stazione Porta Nuova", "Piazza della Repubblica");
        assertTrue(waitFor(() -> adviceShows(app().getString(R.string.com_direction_route_noInternetConnectionAvailable)), 20000));
    }

    @Test
    public void routeRowsTellDistanceDurationAndTheIconsOfTheirOwnRoute() throws Exception {
        // Routes are parsed from hand-made JSON, so this test needs no network.
        Route bus = route(850, 45, "{\"productName\":\"A piedi\"}", "{\"productName\":\"Bus urbano\",\"shortname\":\"56\"}");
        Route metro = route(2045, 75, "{\"productName\":\"Metro\",\"shortname\":\"M1\"}");
        RouteListAdapter adapter = new RouteListAdapter(app(), R.layout.listview_route_items, Arrays.asList(bus, metro));
        ListView parent = new ListView(app());
        View row = adapter.getView(0, null, parent);
        // 850 metres shows as "850m"; below, 2045 metres shows as "2.045km" and 75 minutes as
        // "1h15min".
        assertEquals("850m", text(row, R.id.listViewRouteSubItemsTextViewDistanceValue));
        assertEquals("45min", text(row, R.id.listViewRouteSubItemsTextViewTimeValue));
        // The walking leg gives only its icon; the bus leg gives its icon and then its short name
        // padded as " 56 ".
        assertEquals(Arrays.asList(R.drawable.ic_walk, R.drawable.bus_stop_sign_model, " 56 "), icons(row));
        // The same row reused for the next route shows that route's texts and icons.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("2.045km", text(row, R.id.listViewRouteSubItemsTextViewDistanceValue));
        assertEquals("1h15min", text(row, R.id.listViewRouteSubItemsTextViewTimeValue));
        assertEquals(Arrays.asList(R.drawable.metro_stop_sign_model, " M1 "), icons(row));
    }

    @Test
    public void routeNotFoundErrorsKeepOneErrorDialogWithTheAddressRows() {
        FindRouteFragment planner = openPlanner();
        // Called directly with a Journey that carries only an error message and the two addresses.
        planner.onJourneyError(journeyError(R.string.com_direction_route_originAddressNotFoundError), true);
        idle(100);
        MaterialDialog first = (MaterialDialog) ShadowDialog.getLatestDialog();
        View rows = first.getCustomView();
        // The message text ends with the generic suggestion.
        assertTrue(((TextView) rows.findViewById(R.id.errorMessage)).getText().toString()
                .endsWith(app().getString(R.string.genericRouteNotFoundSudgestionMessage)));
        // An origin-only error shows the origin row with the Journey's origin address and hides
        // the destination row.
        assertEquals("Via Roma", ((TextView) rows.findViewById(R.id.originContent)).getText().toString());
        assertEquals(View.VISIBLE, rows.findViewById(R.id.origin).getVisibility());
        assertEquals(View.GONE, rows.findViewById(R.id.destination).getVisibility());

        planner.onJourneyError(journeyError(R.string.com_direction_route_destinationAddressNotFoundError), true);
        idle(100);
        MaterialDialog second = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The second error closes the first dialog, so only one error dialog is showing at a time.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals(View.GONE, second.getCustomView().findViewById(R.id.origin).getVisibility());
        // A destination-only error hides the origin row and shows the destination's text.
        assertEquals(View.VISIBLE, second.getCustomView().findViewById(R.id.destinatinContent).getVisibility());

        planner.onJourneyError(journeyError(R.string.com_direction_route_originDestAddressNotFoundError), true);
        idle(100);
        View both = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The combined error shows both rows.
        assertEquals(View.VISIBLE, both.findViewById(R.id.origin).getVisibility());
        assertEquals(View.VISIBLE, both.findViewById(R.id.destination).getVisibility());
    }

    @Test
    public void pickersReopenAtTheChosenTimeAndDateAndCurrentTimeResetsThem() {
        openPlanner();
        pickTime(8, 45);
        DatePickerDialog datePicker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datepicker");
        // The month argument counts from 0, so 2 is March, which the field then shows as
        // 05/03/2027.
        datePicker.onDayOfMonthSelected(2027, 2, 5);
        datePicker.getView().findViewById(MDTP_OK).performClick();
        idle(500);
        assertEquals("08:45", text(R.id.editTextHour));
        assertEquals("05/03/2027", text(R.id.editTextDate));

        // Tapping the date field opens the time picker first, preset to 08:45, and then the date
        // picker set to the chosen day.
        activity.findViewById(R.id.editTextDate).performClick();
        idle(500);
        TimePickerDialog timePicker = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("timepicker");
        assertEquals(new Timepoint(8, 45), timePicker.getSelectedTime());
        timePicker.getView().findViewById(MDTP_OK).performClick();
        idle(500);
        datePicker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datepicker");
        assertEquals(2027, datePicker.getSelectedDay().getYear());
        assertEquals(2, datePicker.getSelectedDay().getMonth());
        assertEquals(5, datePicker.getSelectedDay().getDay());
        datePicker.dismiss();

        // The current time menu item resets both fields; the expected texts come from TimeHelper's
        // own formatting of the present hour and date.
        shadowOf(activity).clickMenuItem(R.id.action_current_time);
        TimeHelper now = new TimeHelper();
        assertEquals(now.format(now.getHour(), now.getMinute(), 0, 0), text(R.id.editTextHour));
        assertEquals(now.format(now.getDay(), now.getMonth(), now.getYear(), 1), text(R.id.editTextDate));
    }

    @Test
    public void longPressOnTheMapFillsTheChosenField() throws Exception {
        FindRouteFragment planner = openPlanner();
        Address castello = place("Piazza Castello");
        // Long-pressing the geocoded point of Piazza Castello and choosing option 0 fills the
        // origin with "Piazza Castello Torino".
        longPress(planner.mapFragment, new LatLng(castello.getLatitude(), castello.getLongitude()));
        chooseOption(0);
        assertTrue(waitFor(() -> text(R.id.editTextOrigin).equals("Piazza Castello Torino"), 20000));

        // Far from every known place: no address, an advice, and the progress goes.
        longPress(planner.mapFragment, new LatLng(45.2, 7.9));
        // Option 1 aims at the destination; the point has no address, so the field stays empty.
        chooseOption(1);
        assertTrue(waitFor(() -> adviceShows(app().getString(R.string.genericLocationNotRecognizedMessageError)), 20000));
        assertEquals("", text(R.id.editTextDestination));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) assertFalse(((MaterialDialog) d).isIndeterminateProgress());
        }
    }

    private FindRouteFragment openPlanner() {
        main = startApp();
        activity = main.get();
        // The journey service fails with this, when set, as the network would.
        OkHttpClient client = ((OrariGTT) app()).getHttpClient();
        try {
            Field field = OrariGTT.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            field.set(app(), client.newBuilder().addInterceptor(chain -> {
                // Throws the set failure before the request goes out; while failure is null the
                // request passes through unchanged.
                if (failure != null) throw failure;
                return chain.proceed(chain.request());
            }).build());
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test.
            throw new AssertionError(e);
        }
        activity.findViewById(R.id.find_routes).performClick();
        idle(1000);
        // The planner fragment is looked up by the tag held in its string resource.
        return (FindRouteFragment) activity.getSupportFragmentManager().findFragmentByTag(app().getString(R.string.findRouteMainFragmentTag));
    }

    /** Taps the hour, picks the time and confirms it; the date picker that follows stays open. */
    private void pickTime(int hour, int minute) {
        activity.findViewById(R.id.editTextHour).performClick();
        idle(500);
        // The picker is found by its fragment tag "timepicker"; the date picker uses "datepicker".
        TimePickerDialog timePicker = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("timepicker");
        ((RadialPickerLayout) timePicker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(hour, minute));
        timePicker.getView().findViewById(MDTP_OK).performClick();
        idle(500);
    }

    private void search(String from, String to) {
        ((TextView) activity.findViewById(R.id.editTextOrigin)).setText(from);
        ((TextView) activity.findViewById(R.id.editTextDestination)).setText(to);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    private JourneyListDialog journeyList() {
        JourneyListDialog dialog = (JourneyListDialog) activity.getSupportFragmentManager().findFragmentByTag(JourneyListDialog.TAG);
        // Null unless the dialog exists, has its Dialog and is showing, so waitFor on a non-null
        // result waits until it is on screen.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private ListView routeList() {
        // The list is the third child of the first child of the dialog's view; a change to that
        // layout breaks this lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) journeyList().getView()).getChildAt(0);
        return (ListView) content.getChildAt(2);
    }

    private boolean adviceShows(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog with a custom view may have no content view, so that case is checked before its
        // text is read.
        return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                && ((MaterialDialog) d).getContentView().getText().toString().equals(message);
    }

    /** Pans the map to the point and long-presses it. */
    private void longPress(SupportMapFragment mapFragment, LatLng point) {
        GoogleMap map = map(mapFragment);
        // The camera is moved first so the point is on screen; its pixel position then comes from
        // the map's projection.
        map.moveCamera(CameraUpdateFactory.newLatLng(point));
        android.graphics.Point p = map.getProjection().toScreenLocation(point);
        long t = SystemClock.uptimeMillis();
        View view = mapFragment.getView();
        // The down and up events are a second apart, with the looper run in between, so the map
        // takes them as a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(100);
    }

    private void chooseOption(int position) {
        ListView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.listView1);
        // The options are the list listView1 in the latest dialog's custom view.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        idle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Address place(String name) throws Exception {
        // Takes the geocoder's first match; a name with no match throws when index 0 is read.
        return new Geocoder(app()).getFromLocationName(name, 1).get(0);
    }

    private static Journey journeyError(int message) {
        Journey journey = new Journey();
        journey.errorMessage = app().getString(message);
        journey.originAddress = "Via Roma";
        journey.destinationAddress = "Via Po";
        return journey;
    }

    /** A route of the journey service's answer, its legs given by their means of transport. */
    private static Route route(int distance, int duration, String... means) throws Exception {
        StringBuilder legs = new StringBuilder();
        // For means A and B the legs become
        // {"path":"","meansOfTransport":A},{"path":"","meansOfTransport":B}; each path is empty,
        // and unknown properties are ignored when the route is read.
        for (String m : means) legs.append(legs.length() > 0 ? "," : "").append("{\"path\":\"\",\"meansOfTransport\":").append(m).append("}");
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue("{\"distance\":" + distance
                + ",\"duration\":" + duration + ",\"changes\":\"0\",\"partialRoutes\":[" + legs + "]}", Route.class);
    }

    /** A row's transport icons (drawable ids) and line labels (texts), in order. */
    private static List<Object> icons(View row) {
        ViewGroup strip = row.findViewById(R.id.routeSummaryIconsLinearLayout);
        List<Object> icons = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View icon = strip.getChildAt(i);
            // An ImageView gives the resource id its drawable was created from; any other child is
            // cast to TextView and gives its text.
            icons.add(icon instanceof ImageView ? shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() : ((TextView) icon).getText().toString());
        }
        return icons;
    }

    private static List<List<LatLng>> legs(Route route) {
        List<List<LatLng>> legs = new ArrayList<>();
        // Each leg's encoded path is decoded into its points, in leg order.
        for (PartialRoute leg : route.partialRoutes) legs.add(PolylineDecoder.decode(leg.path));
        return legs;
    }

    /** The lines drawn on a map fragment's map. */
    @SuppressWarnings("unchecked")
    private static List<List<LatLng>> lines(SupportMapFragment mapFragment) throws Exception {
        // The lines drawn are read by reflection from the map object's private polylines field.
        Field polylines = GoogleMap.class.getDeclaredField("polylines");
        polylines.setAccessible(true);
        List<List<LatLng>> lines = new ArrayList<>();
        for (Polyline line : (List<Polyline>) polylines.get(map(mapFragment))) lines.add(line.getPoints());
        return lines;
    }

    private static GoogleMap map(SupportMapFragment mapFragment) {
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback; the one-element array keeps it, and idle(10)
        // lets the callback run, or null is returned if it has not.
        mapFragment.getMapAsync(ready -> map[0] = ready);
        idle(10);
        return map[0];
    }
}
