/*
 * Runs one trip-planning request as a background task and reports the outcome to a listener
 * fragment. compute reads the origin and destination coordinates from params, builds a query URL
 * with the requested date and time, downloads the JSON answer with the application's shared HTTP
 * client and maps it into a Journey, filling in each route's departure time and duration. Failures
 * are reported by storing a localized message in journey.errorMessage and setting the
 * isRouteNotFoundMessage flag. finish passes compute's Boolean to handleResult, which hands the
 * same journey to the success or error callback and then dismisses the progress dialog.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.async.BaseTask;
import app.network.NetworkHelper;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import com.afollestad.materialdialogs.MaterialDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.ConnectException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class JourneyLoader extends BaseTask{

    /**
     * Application context from MyApplication, used here only to look up localized error strings.
     */
    private Context context;
    /**
     * Starts as an empty Journey so the early error paths have an object to write messages into; a
     * successful download replaces it with the deserialized one.
     */
    private Journey journey;
    private OnJourneyListener journeyListener;
    private MaterialDialog dialog;
    private String[] params;//[from, lat, lon, to, lat, lon, time, date]
    /**
     * Fallback names, copied into originName and destinationName only when the server leaves those
     * empty; both start as empty strings.
     */
    private String[] names = {"", ""};

    /**
     * The fragment is kept only as the listener. If it does not implement OnJourneyListener,
     * construction fails with a ClassCastException that names the fragment. The dialog may be
     * null.
     */
    public JourneyLoader(Fragment fragment, MaterialDialog dialog, String[] params){
        journey = new Journey();
        journeyListener = null;
        context = MyApplication.getInstance().getApplicationContext();
        this.dialog = dialog;
        this.params = params;

        try {
            journeyListener = (OnJourneyListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnJourneyGetListener");
        }
    }

    /**
     * compute's Boolean arrives here as an Object and is cast back before handling.
     */
    @Override @SuppressWarnings("unchecked")
    public void finish(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    public Boolean compute() {
        boolean result = false;

        OkHttpClient httpClient = ((OrariGTT)MyApplication.getInstance()).getHttpClient();

        LatLng fromPos, toPos;

        try {
            // Latitude and longitude come in pairs at indices 1,2 and 4,5. A non-numeric value
            // stops the task before any network call, with the location-failure message and
            // isRouteNotFoundMessage set to true.
            fromPos = new LatLng(Double.parseDouble(params[1]), Double.parseDouble(params[2]));
            toPos = new LatLng(Double.parseDouble(params[4]), Double.parseDouble(params[5]));
        } catch (NumberFormatException nfe) {
            journey.errorMessage = context.getResources().getString(R.string.com_direction_route_locationDetermitingFail);
            journey.isRouteNotFoundMessage = true;
            result = false;
            return result;
        }

        try {
            String date = params[7], time = params[6];
            // The date is expected as day/month/year; the pieces are reversed into year-month-day
            // below.
            String[] dateSplit = date.split("/");
            String timeReplaced = time.replace(":", "%3A");
            // Colons are percent-encoded because the string is concatenated straight into the URL;
            // for example time "08:30" becomes "08%3A30", and "%3A00" then adds zero seconds.
            String queryDate = dateSplit[2] + "-" + dateSplit[1] + "-" + dateSplit[0] + "T" + timeReplaced + "%3A00";
            // The raw coordinate strings from params are placed in the URL, not the parsed LatLng
            // values, and least-time routing is requested.
            String url = "http://www.5t.torino.it/ws2.1/rest/journey?routeType=LEASTTIME&originLat=" + params[1] + "&originLng=" + params[2] + "&destinationLat=" + params[4] + "&destinationLng=" + params[5] + "&dateTime=" + queryDate + "&show_disabled=false";
            // execute() is synchronous and blocks the calling thread until the whole body has been
            // read into a string.
            String responseJson = httpClient.newCall(
                    new Request.Builder()
                            .url(url)
                            .addHeader("TIMESTAMP", String.valueOf(System.currentTimeMillis()))
                            .get()
                            .build()
            ).execute().body().string();

            // the response must be valid JSON, otherwise it carries a server error page
            try{
                // This parse only checks that the body is valid JSON; the resulting tree is
                // discarded.
                new ObjectMapper().readTree(responseJson);
            }
            catch (JsonProcessingException jpe){
                // A non-JSON body that mentions TripRequestException gets the no-connection
                // message. Any other non-JSON body gets the generic server message. In both cases
                // the flag stays false.
                if(responseJson.contains("TripRequestException"))
                {
                    journey.errorMessage = context.getResources().getString(R.string.com_direction_route_noConnectionAvailable);
                    journey.isRouteNotFoundMessage = false;
                }
                else
                {
                    journey.errorMessage = context.getResources().getString(R.string.genericSearchErrorFromGTTServer);
                    journey.isRouteNotFoundMessage = false;
                }

                result = false;
                return result;
            }


            final ObjectMapper mapper = new ObjectMapper();
            // Unknown properties are ignored, so fields in the response that Journey lacks do not
            // make deserialization fail.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            journey = mapper.readValue(responseJson, Journey.class);
            // readValue yields null when the body is the JSON literal null, so an empty Journey is
            // substituted to keep the field accesses below working.
            if (journey == null)
                journey = new Journey();

            // An empty address from the server falls back to the name the user entered, from
            // params[0] for the origin and params[3] for the destination.
            if (journey.originAddress.length() == 0)
                journey.originAddress = params[0];
            if (journey.destinationAddress.length() == 0)
                journey.destinationAddress = params[3];

            if (journey.routes != null) {
                for (Route route : journey.routes) {
                    if (route.partialRoutes != null) {
                        // When partial routes are present, departureTime is rebuilt from the
                        // origin's departure dateTime as zero-padded "HH:mm". If that value cannot
                        // be parsed, the server's departureTime is kept.
                        Calendar departureTime = parseDateTime(route.getOrigin().getDeparturePoint().dateTime);
                        if (departureTime != null)
                            route.departureTime = String.format("%02d:%02d", departureTime.get(Calendar.HOUR_OF_DAY), departureTime.get(Calendar.MINUTE));
                    }

                    // Both times are placed on the current day, so only their clock order matters.
                    Calendar departure = parseTime(route.departureTime);
                    Calendar arrival = parseTime(route.arrivalTime);
                    // An arrival earlier than the departure means the trip crosses midnight. For
                    // example, departure 23:50 and arrival 00:20 moves the arrival to the next
                    // day, which gives a duration of 30 minutes instead of a negative value.
                    if(arrival.before(departure)){
                        arrival.add(Calendar.DATE, 1);
                    }

                    route.duration = durationMinutes(departure.getTime(), arrival.getTime());
                }

                // The server's names are kept; names only fills those it leaves empty.
                if (journey.originName == null || journey.originName.isEmpty())
                    journey.originName = names[0];
                if (journey.destinationName == null || journey.destinationName.isEmpty())
                    journey.destinationName = names[1];

                // Success depends only on routes being present, so an empty route list still
                // counts as loaded.
                result = true;
                return result;
            }
            else {
                // With no routes, the server's own errorMessage is mapped by substring. Texts
                // containing "error -4000" or "no connection" get the no-connection message and
                // mark the result as route-not-found. The other cases pick the no-connection,
                // no-internet or generic message and leave the flag false.
                if ((context != null && journey.errorMessage != null && (journey.errorMessage.contains("error -4000") || journey.errorMessage.contains("no connection")))) {
                    journey.errorMessage = context.getResources().getString(R.string.com_direction_route_noConnectionAvailable);
                    journey.isRouteNotFoundMessage = true;
                } else {
                    if ((context != null && journey.errorMessage != null && (journey.errorMessage.contains("error -303") || journey.errorMessage.contains("no it connection")))) {
                        journey.errorMessage = context.getResources().getString(R.string.com_direction_route_noConnectionAvailable);
                    } else if (context != null && !NetworkHelper.INSTANCE.isConnected(context, null)) {
                        journey.errorMessage = context.getResources().getString(R.string.com_direction_route_noInternetConnectionAvailable);
                    } else if (context != null) {
                        journey.errorMessage = context.getResources().getString(R.string.genericSearchErrorFromGTTServer);
                    }
                    journey.isRouteNotFoundMessage = false;
                }
                result = false;
                return result;
            }
        }
        catch(ConnectException e){
            // ConnectException is caught before Exception because Java requires the more specific
            // type first; it gets the connection-refused message.
            e.toString();
            if(context != null) {
                journey.errorMessage = context.getResources().getString(R.string.connectionRefusedErrorFromGTTServer);
                journey.isRouteNotFoundMessage = false;

            }
        }
        catch (Exception e){
            e.toString();
            if(context != null) {
                journey.errorMessage = context.getResources().getString(R.string.genericSearchErrorFromGTTServer);
                journey.isRouteNotFoundMessage = false;
            }
        }

        // Every path inside the try returns, so this check runs only after an exception. If the
        // device is offline, it replaces the message from the catch block with the no-internet
        // one.
        if(context != null && !NetworkHelper.INSTANCE.isConnected(context, null))
        {
            journey.errorMessage = context.getResources().getString(R.string.com_direction_route_noInternetConnectionAvailable);
            journey.isRouteNotFoundMessage = false;
        }
        return result;
    }

    /**
     * The base class's finish runs first, then exactly one listener callback, then the dialog is
     * dismissed. Any exception raised while dismissing is swallowed.
     */
    public void handleResult(Boolean result){
        super.finish(result);
        if (result && (journeyListener != null))
        {
            journeyListener.onJourneyLoaded(journey);
        }
        else if (journeyListener != null)
            journeyListener.onJourneyError(journey, journey.isRouteNotFoundMessage);
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (Exception e){
            e.toString();
        }
    }

    /**
     * Each timestamp is cut to whole minutes before subtracting, and a null argument gives 0. For
     * example, 10:00:59 to 10:45:00 gives 45 − 0 = 45 minutes.
     */
    private int durationMinutes(Date fromDateTime, Date toDateTime)
    {
        if(fromDateTime == null || toDateTime == null)
            return 0;
        long diff = toDateTime.getTime()/60000 - fromDateTime.getTime()/60000;
        return (int)diff;
    }

    //format "yy-MM-dd HH:mm", the "T" separator is replaced by a space
    private Calendar parseDateTime(String dateTimeString)
    {
        Calendar c = null;
        try {
            // For parsing, "yy" reads a four-digit year literally, and text after the minutes,
            // such as ":00" seconds, is ignored. A ParseException leaves c null, which the caller
            // checks.
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
            Date d = sdf.parse(dateTimeString.replace("T", " "));
            c = Calendar.getInstance();
            c.setTime(d);

        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
        }

        return c;
    }

    //format "HH:mm"
    private Calendar parseTime(String time){
        String[] timeStrings = time.split(":");
        Calendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, new Integer(timeStrings[0]));
        c.set(Calendar.MINUTE, new Integer(timeStrings[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Implemented by the fragment passed to the constructor; isRouteNotFound carries
     * journey.isRouteNotFoundMessage.
     */
    public interface OnJourneyListener{
        void onJourneyLoaded(Journey loadedJourney);
        void onJourneyError(Journey journey, boolean isRouteNotFound);
    }
}
