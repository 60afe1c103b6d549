/*
 * Refreshes the locally stored stop and reseller tables, as a BaseTask, when their last update is
 * a day old or missing. markReady reads the stored stamps from the first SettingsEntry and sets
 * stopsOutdated and resellersOutdated. compute then shows the loading fragment, runs updateStops
 * and updateResellers only for outdated tables, requests a backup and returns whether both
 * succeeded; finish and onFinished log phase timings and hide the fragment. Stops come from a JSON
 * POST to a remote GraphQL endpoint and replace the Stop and Route tables, while resellers are
 * parsed from a bundled asset. Each successful update writes a fresh stamp back into the settings
 * map.
 */
package app.loader;

import android.content.res.AssetManager;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.queries.QueryAllStopByFeeds;
import com.fenvozo.orariGTT.Model.MATO.responses.QueryResponse;
import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.util.BackupAgent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.async.BaseTask;
import app.model.SettingsEntry;
import app.network.NetworkHelper;

public class TimetableDataLoader extends BaseTask      {

    private final static String logTag = "x";
    private final static String Tag = TimetableDataLoader.class.getSimpleName();

    /**
     * With these values stops always come from the network and resellers always from the bundled
     * asset; updateStops and updateResellers branch on them.
     */
    private final static Boolean useLocalStops = false;
    private final static Boolean useLocalResellers = true;
    /**
     * Staleness threshold in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; a table is outdated
     * once now minus its stored stamp reaches this value.
     */
    private final static Double UPDATE_INTERVAL = 86400000.0; // ONE DAY

    private final FragmentActivity activity;

    /**
     * Set only by markReady and read by compute; both start false, so compute updates nothing
     * unless markReady has run first.
     */
    private boolean stopsOutdated = false;
    private boolean resellersOutdated = false;

    /**
     * Phase timestamps in milliseconds; the pair for a phase that did not run stays 0 and logs as
     * 0 ms.
     */
    private double stopsQueryStart;
    private double stopsQueryEnd;
    private double stopsParseStart;
    private double stopsParseEnd;
    private double stopsRemoveStart;
    private double stopsRemoveEnd;
    private double stopsInsertStart;
    private double stopsInsertEnd;
    private double resellersQueryStart;
    private double resellersQueryEnd;
    private double resellersParseStart;
    private double resellersParseEnd;
    private double resellersUpdateStart;
    private double resellersUpdateEnd;

    /**
     * Filled by compute only when an update throws while the device is offline.
     */
    private String errorMessage;

    public TimetableDataLoader(final FragmentActivity activity) {
        this.activity = activity;

    }

    /**
     * Reads a file from the assets' default_JSON folder into one string. Lines are joined without
     * separators, which is harmless for JSON since line breaks between tokens carry no meaning. On
     * IOException whatever was read so far is returned, possibly empty.
     */
    private String readAsset(String resourcePath) {
        StringBuilder result = new StringBuilder();
        try {
            AssetManager am = MyApplication.getInstance().getAssets();
            InputStream inputStream = am.open("default_JSON/"+resourcePath);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = r.readLine()) != null) {
                result.append(line);
            }
            r.close();
        } catch (IOException e) {
            Log.getStackTraceString(e );
        }
        return result.toString();
    }

    /**
     * Loads the reseller list, parses it into Rivendita objects and, when non-empty, replaces the
     * stored resellers and stamps resellerTableLastUpdate. An unparseable or empty result returns
     * false before the database is touched, so the stamp stays old and the next markReady still
     * flags resellers.
     */
    private boolean updateResellers() {
        final OrariGTT myApp = (OrariGTT) MyApplication.getInstance();
        final OkHttpClient client = myApp.getHttpClient();
        final ObjectMapper om = new ObjectMapper();
        // Unknown JSON fields are ignored rather than failing the parse, and null fields are left
        // out when serializing.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            resellersQueryStart = System.currentTimeMillis();
            String json = "";
            if (useLocalResellers){
                json = readAsset("resellers.json");
            } else {
                Response response;
                final Request requestResellers = new Request.Builder().url("http://www.5t.torino.it/ws2.1/rest/rivendite/all")
                .header("TIMESTAMP", String.valueOf(System.currentTimeMillis())).build();
                // Send GET request
                response = client.newCall(requestResellers).execute();
                if (response.body() != null) {
                    json = response.body().string();
                }
            }
            resellersQueryEnd = System.currentTimeMillis();
            // Parse response
            Log.i(Tag, "Result: " + json);
            ArrayList<Rivendita> resellers = null;
            // The anonymous TypeReference subclass keeps the ArrayList<Rivendita> element type at
            // runtime, so Jackson builds Rivendita objects instead of maps.
            final TypeReference<ArrayList<Rivendita>> typeReference = new TypeReference<ArrayList<Rivendita>>() {
            };
            resellersParseStart = System.currentTimeMillis();
            try {
                resellers = om.readValue(json, typeReference);
            } catch (JsonProcessingException e) {
                Log.w(Tag, "Error: result is not a valid JSON. " + e);
                return false;
            }
            resellersParseEnd = System.currentTimeMillis();

            if (resellers != null && !resellers.isEmpty()) {
                Log.i(Tag, "Found " + resellers.size() + " resellers in resellers DB response.");
                List<Rivendita> currentResellers = RealmManager.getAllRivendite();
                Log.i(Tag, "Currently there are " + currentResellers.size() + " resellers in the DB.");
                resellersUpdateStart = System.currentTimeMillis();
                // The update timing covers only this replacement; the stamp written next takes
                // resellersUpdateEnd, so these two calls must stay in this order.
                RealmManager.replaceList(resellers, true);
                resellersUpdateEnd = System.currentTimeMillis();
                RealmManager.executeTransaction(r -> saveResellerUpdateTime(r));
                List<Rivendita> newResellers = RealmManager.getAllRivendite();
                Log.i(Tag, "Now there are " + newResellers.size() + " resellers in the DB.");
                return true;
            }
            return false;
        } catch (ConnectException e) {
            Log.getStackTraceString(e);
            return false;
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return false;
        } catch (NullPointerException e) {
            Log.getStackTraceString(e);
            return false;
        }
    }

    /**
     * Fetches every stop of a single feed by POSTing the serialized QueryAllStopByFeeds as JSON
     * and parses the reply into a QueryResponse. If the reply carries at least one stop, it swaps
     * the stored stops through saveStops. A reply with null data, null stops or no stops returns
     * false without touching the database or its stamp.
     */
    private boolean updateStops() {
        final OrariGTT myApp = (OrariGTT) MyApplication.getInstance();
        final OkHttpClient client = myApp.getHttpClient();
        ArrayList<String> feeds = new ArrayList<>();
        feeds.add("gtt");
        final QueryAllStopByFeeds queryAllStopByFeeds = new QueryAllStopByFeeds(feeds);

        final ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try{
            stopsQueryStart = System.currentTimeMillis();
            String json = "";
            if (useLocalStops) {
                json = readAsset("stops_mato.json");
            } else {
                // The query object is serialized with the same mapper, so its null fields are
                // omitted from the request body.
                String jsonRequest = om.writeValueAsString(queryAllStopByFeeds);
                MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
                final RequestBody requestJSON = RequestBody.create(JSON_MEDIA_TYPE, jsonRequest);

                Response response;
                final Request requestStops = new Request.Builder().url("https://mapi.5t.torino.it/routing/v1/routers/mato/index/graphql")
                        .header("Content-Type", "application/json")
                        .post(requestJSON).build();


                // Send POST request
                response = client.newCall(requestStops).execute();
                if (response.body()!=null) json = response.body().string();
            }
            stopsQueryEnd = System.currentTimeMillis();
            Log.i(Tag, "Result: " + json);
            QueryResponse qr = null;
            stopsParseStart = System.currentTimeMillis();
            try {
                qr = om.readValue(json, QueryResponse.class);
            } catch (JsonProcessingException e) {
                Log.w(Tag, "Error: result is not a valid JSON. "+ e);
                return false;
            }
            stopsParseEnd = System.currentTimeMillis();

            // Each level is checked for null, since the parsed response may lack data or its stop
            // list.
            if (qr != null && qr.data != null && qr.data.stops != null) {
                if (qr.data.stops.size() > 0) {
                    Log.i(Tag, "Found " + qr.data.stops.size() + " stop in stop DB response.");
                    List<Stop> currentStops = RealmManager.getAllStops();
                    List<Route> currentRoutes = RealmManager.getAllRoutes();
                    Log.i(Tag, "Currently there are " + currentStops.size() + " stops in the DB.");
                    Log.i(Tag, "Currently there are " + currentRoutes.size() + " routes in the DB.");
                    // qr is reassigned above and so is not effectively final; this copy is what
                    // the lambda can capture.
                    QueryResponse finalQr = qr;
                    RealmManager.executeTransaction(r -> saveStops(finalQr,r));
                    List<Stop> newStops = RealmManager.getAllStops();
                    List<Route> newRoutes = RealmManager.getAllRoutes();
                    Log.i(Tag, "Now there are " + newStops.size() + " stops in the DB.");
                    Log.i(Tag, "Now there are " + newRoutes.size() + " routes in the DB.");
                    return true;
                }
            }
            return false;
        } catch (ConnectException e) {
            Log.getStackTraceString(e);
            return false;
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return false;
        } catch (NullPointerException e) {
            Log.getStackTraceString(e);
            return false;
        }
    }

    /**
     * Returns the stored stop stamp or, when it is missing or empty, a stamp UPDATE_INTERVAL +
     * 1000 ms in the past so the table reads as outdated. E.g. with now = 100,000,000 the default
     * is 13,599,000, and markReady's delta of 86,401,000 exceeds the threshold. Throws
     * NullPointerException when no SettingsEntry row exists.
     */
    private static String stopLastUpdate(Realm r) {
        final double defaultBackval = System.currentTimeMillis() - (UPDATE_INTERVAL+1000);
        String defaultResult = Double.toString(defaultBackval);
        SettingsEntry t = r.where(SettingsEntry.class).findFirst();
        String out = Objects.requireNonNull(t).getValues().get("stopTableLastUpdate");
        if (out != null && out.length() > 0 )
            return out;
        return defaultResult;
    }

    /**
     * Same fallback as stopLastUpdate, read from the resellerTableLastUpdate key.
     */
    private static String resellerLastUpdate(Realm r) {
        final double defaultBackval = System.currentTimeMillis() - (UPDATE_INTERVAL+1000);
        String defaultResult = Double.toString(defaultBackval);
        SettingsEntry t = r.where(SettingsEntry.class).findFirst();
        String out = Objects.requireNonNull(t).getValues().get("resellerTableLastUpdate");
        if (out != null && out.length() > 0 )
            return out;
        return defaultResult;
    }

    /**
     * Writes resellersUpdateEnd, so it must run after the replacement that sets it. Stamps are
     * stored with Double.toString and read back with Double.parseDouble in markReady.
     */
    private Void saveResellerUpdateTime(Realm r) {
        SettingsEntry t = r.where(SettingsEntry.class).findFirst();
        Objects.requireNonNull(t).getValues()
                .put("resellerTableLastUpdate", Double.toString(resellersUpdateEnd));
        return null;
    }

    /**
     * Runs with the caller's Realm and clears every Stop and Route before inserting the response's
     * stops, so stops missing from the response disappear. Both the stop and the route stamp get
     * stopsInsertEnd; the two findFirst calls return the same first SettingsEntry.
     */
    private Void saveStops(QueryResponse qr, Realm r) {
        stopsRemoveStart = System.currentTimeMillis();
        r.delete(Stop.class);
        r.delete(Route.class);
        stopsRemoveEnd = System.currentTimeMillis();
        stopsInsertStart = System.currentTimeMillis();
        r.insertOrUpdate(qr.data.stops);
        stopsInsertEnd = System.currentTimeMillis();
        SettingsEntry t = r.where(SettingsEntry.class).findFirst();
        Objects.requireNonNull(t).getValues()
                .put("stopTableLastUpdate", Double.toString(stopsInsertEnd));
        SettingsEntry t1 = r.where(SettingsEntry.class).findFirst();
        Objects.requireNonNull(t1).getValues()
                .put("routeTableLastUpdate", Double.toString(stopsInsertEnd));
        return null;
    }

    private void logTimings() {
        Log.w(logTag+" Timing:", "Stops query lasts for: " + (stopsQueryEnd - stopsQueryStart) + "ms.");
        Log.w(logTag+" Timing:", "Stops object creation lasts for: " + (stopsParseEnd - stopsParseStart) + "ms.");
        Log.w(logTag+" Timing:", "Remove no more present stops lasts for: " + (stopsRemoveEnd - stopsRemoveStart) + "ms.");
        Log.w(logTag+" Timing:", "Inserting new stops inside DB lasts for: " + (stopsInsertEnd - stopsInsertStart) + "ms.");
        Log.w(logTag+" Timing:", "Resellers query lasts for: " + (resellersQueryEnd - resellersQueryStart) + "ms.");
        Log.w(logTag+" Timing:", "Resellers object creation lasts for: " + (resellersParseEnd - resellersParseStart) + "ms.");
        Log.w(logTag+" Timing:", "Resellers table update lasts for: " + (resellersUpdateEnd - resellersUpdateStart) + "ms.");
    }

    @Override
    public void finish(Object o) {
        onFinished((Boolean) o);
    }

    @Override
    public void markReady() {
        super.markReady();
        OkHttpClient client = ((OrariGTT) MyApplication.getInstance()).getHttpClient();
        final int remoteReadyMajor = 1;
        final String remoteReadyName = "";
        Log.i(Tag, "Remote STOP DB version is: " + remoteReadyMajor + " name: " + remoteReadyName);

        int localReadyMajor = 0;
        String localReadyName = "";

        Log.i(Tag, "Local STOP DB version is: " + localReadyMajor + " name: " + localReadyName);

        // Each table's flag is decided the same way: parse the stored stamp, subtract it from now
        // and compare with UPDATE_INTERVAL. E.g. a stamp 90,000,000 ms old gives a delta of at
        // least 86,400,000, so the table is outdated, while one 3,600,000 ms old keeps it current.
        String updateTime = RealmManager.<String>queryWithTransaction(r -> stopLastUpdate(r));
        if ( updateTime!=null && updateTime.length()>0 ) {
            try {
                final double stampUpdate = Double.parseDouble(updateTime);
                final double now = System.currentTimeMillis();
                final double delta = now - stampUpdate;
                if (delta < UPDATE_INTERVAL){
                    //data are already updated
                    stopsOutdated = false;
                } else {
                    stopsOutdated = true;
                }
            } catch (NumberFormatException nfe) {
                // An unparseable stamp leaves the flag unchanged, false unless set earlier, so
                // that table is skipped on this run.
                Log.i(Tag, "Error while parsing stops table last update time: " + updateTime);
            }
        } else {
            stopsOutdated = true;
        }

        final int remoteReadyMajorReseller = 1;
        final String remoteReadyNameReseller = "";
        Log.i(Tag, "Remote RESELLERS DB version is: " + remoteReadyMajorReseller + " name: " + remoteReadyNameReseller);

        int localReadyMajorReseller = 0;
        String localReadyNameReseller = "";

        Log.i(Tag, "Local RESELLERS DB version is: " + localReadyMajorReseller + " name: " + localReadyNameReseller);

        updateTime = RealmManager.<String>queryWithTransaction(r -> resellerLastUpdate(r));
        if ( updateTime!=null && updateTime.length()>0 ) {
            try {
                final double stampUpdate = Double.parseDouble(updateTime);
                final double now = System.currentTimeMillis();
                final double delta = now - stampUpdate;
                if (delta < UPDATE_INTERVAL){
                    //data are already updated
                    resellersOutdated = false;
                } else {
                    resellersOutdated = true;
                }
            } catch (NumberFormatException nfe) {
                Log.i(Tag, "Error while parsing resellers table last update time: " + updateTime);
            }
        } else {
            resellersOutdated = true;
        }

    }

    @Override
    public void notifyCancelled() {
        // Hides the loading fragment before cancelling; any failure there is caught, so
        // super.notifyCancelled still runs.
        try{
            ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator().hideFragment(MyApplication.getInstance().getString(R.string.loadAppDataMessageFragmentTag));
        } catch (Exception e){
            Log.getStackTraceString(e);
        }
        super.notifyCancelled();
    }

    public void onFinished(Boolean result) {
        // The base class is told first; timings are then logged and the loading fragment is hidden
        // whatever the result.
        super.finish(result);

        Log.i(Tag, "Execution ended, result was: "+result);

        logTimings();
        // Show specific message if it was executed just for ending previous execution
        if (!isCancelled()){
            Log.i(Tag, TimetableDataLoader.class.getSimpleName() + " has been ended!");
        } else {
            Log.i(Tag, TimetableDataLoader.class.getSimpleName() + " was aborted because already running!");
        }
        if (result) {
        } else {
        }
        try{
            ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator().hideFragment(MyApplication.getInstance().getString(R.string.loadAppDataMessageFragmentTag));
        } catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    @Override
    public Boolean compute() {
        // When both tables are current nothing is shown or fetched, and the run counts as a
        // success.
        if ( stopsOutdated || resellersOutdated ) {
            try{
                ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator().showFragment(activity.getString(R.string.loadAppDataMessageFragmentTag));
            } catch (Exception e){
                Log.getStackTraceString(e);
            }
            try {


                // A table that needs no update counts as successful, so the result reflects only
                // the updates attempted; a failed stop update does not prevent the reseller
                // update.
                boolean stopsResult = true;
                if ( stopsOutdated ) {
                    stopsResult = updateStops();
                }

                boolean resellersResult = true;
                if ( resellersOutdated ) {
                    resellersResult = updateResellers();
                }

                // Requested after both updates, whatever their results.
                BackupAgent.requestBackup();

                return stopsResult && resellersResult;
            } catch (Exception e) {
                Log.getStackTraceString(e);
                // Only an offline device gets the no-connection message; any other failure just
                // returns false.
                if(!NetworkHelper.INSTANCE.isOnline(MyApplication.getInstance(), null)){
                    errorMessage = MyApplication.getInstance().getResources().getString(R.string.com_direction_route_noInternetConnectionAvailable);
                }
                return false;
            }
        }
        return true;
    }
}
