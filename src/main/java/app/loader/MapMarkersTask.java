/*
 * Rebuilds the map's cluster items for the visible region on a background thread, then reclusters
 * on the main thread. queryMarkers turns the bounds into corner coordinates and loads stops from
 * the local database, plus resellers when the user preference allows. It keeps those inside the
 * bounds, strips the old items from the ClusterManager and its StopMarkerLayer while sparing the
 * selected stop, and adds the new ones. refreshMarkers, reached through onPostExecute, calls
 * cluster() and reopens the selected marker's info window. Each phase records start and end times
 * in fields that logTimings prints at the end, and cancellation is checked between and inside the
 * phases.
 */
package app.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import app.ui.StopMarkerLayer;
import com.google.maps.android.clustering.ClusterManager;
import geo.GeocoderHelper;
import markers.StopMarker;

public class MapMarkersTask extends AsyncTask {

    private final ClusterManager clusterManager;
    private  LatLngBounds bounds;

    /**
     * Phase timestamps from System.currentTimeMillis(), in start/end pairs; they are read only by
     * logTimings at the end of a completed run.
     */
    private double calcStart;
    private double calcEnd;
    private double stopQueryStart;
    private double stopQueryEnd;
    private double resellerQueryStart;
    private double resellerQueryEnd;
    private double filterStart;
    private double filterEnd;
    private double removeStart;
    private double removeEnd;
    private double addStart;
    private double addEnd;

    public MapMarkersTask(ClusterManager clusterManager, LatLngBounds bounds) {
        this.clusterManager = clusterManager;
        this.bounds = bounds;
    }

    /**
     * Prints each phase's duration and their sum; e.g. 2 + 40 + 10 + 3 + 5 + 20 ms gives a total
     * of 80 ms. Time spent reading the preference between the stop and reseller phases falls
     * outside every pair, so it is not counted.
     */
    private void logTimings() {

        Log.w("My Timing", "Calculate bounds lasts for: " + (calcEnd - calcStart) + "ms.");
        Log.w("My Timing", "Query stop DB lasts for: " + (stopQueryEnd - stopQueryStart) + "ms.");
        Log.w("My Timing", "Query resellers DB lasts for: " + (resellerQueryEnd - resellerQueryStart) + "ms.");
        Log.w("My Timing", "Filtering inbound stop lasts for: " + (filterEnd - filterStart) + "ms.");
        Log.w("My Timing", "Removing old markers lasts for: " + (removeEnd - removeStart) + "ms.");
        Log.w("My Timing", "Adding new markers lasts for: " + (addEnd - addStart) + "ms.");
        final double total = (calcEnd - calcStart) + (stopQueryEnd - stopQueryStart) + (resellerQueryEnd - resellerQueryStart) + (filterEnd - filterStart) + (removeEnd - removeStart) + (addEnd - addStart);
        Log.w("My Timing", "TOTAL EXECUTION TIME: " + total + "ms.");
    }

    protected Void queryMarkers(Boolean... isZoomChanged) {
        // Get all stops from DB that are inside bounds, then show them
        List<StopMarker> newMarkers = new ArrayList<>();

        calcStart = System.currentTimeMillis();
        final double[] southWest = GeocoderHelper.southWest(bounds);
        final double[] northEast = GeocoderHelper.northEast(bounds);
        calcEnd = System.currentTimeMillis();

        stopQueryStart = System.currentTimeMillis();
        // The corners are regrouped by coordinate index before querying: the first array pairs
        // southWest[0] with northEast[0], the second the two index-1 values, giving one
        // south-west-to-north-east range per axis.
        if (isCancelled()) return null;
        // Get stops from DB inside bound viewed
        List<Stop> currentStops = RealmManager.getStopsInBounds(new double[]{southWest[0], northEast[0]}, new double[]{southWest[1], northEast[1]});
        for (Stop s : currentStops) {
            newMarkers.add(new StopMarker(s));
        }
        stopQueryEnd = System.currentTimeMillis();

        // Get reseller markers, if user want them
        final Boolean showResellers = MyApplication.getInstance().getSharedPreferences(MyApplication.getInstance().getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE)
                .getBoolean(MyApplication.getInstance().getString(R.string.ShowResellersPinsOnMapBool), true);

        resellerQueryStart = System.currentTimeMillis();
        if (isCancelled()) return null;
        // The preference defaults to true when it was never set, so resellers are shown unless the
        // user turned them off; they are wrapped in StopMarker too, so both kinds share one list
        // and one add path.
        if (showResellers){
            // Get resellers from DB inside bound viewed
            List<Rivendita> currentResellers = RealmManager.getRivenditeInBounds(new double[]{southWest[0], northEast[0]}, new double[]{southWest[1], northEast[1]});
            for (Rivendita r : currentResellers){
                newMarkers.add(new StopMarker(r));
            }
        }
        resellerQueryEnd = System.currentTimeMillis();

        // Filter
        filterStart = System.currentTimeMillis();
        List<StopMarker> inboundMarkers = new ArrayList<>();
        for (StopMarker marker : newMarkers) {
            if (isCancelled()) return null;
            // Query results are checked again against the exact LatLngBounds, and only markers
            // whose position passes are added later.
            if (bounds.contains(marker.getPosition())) {
                inboundMarkers.add(marker);
            }
        }
        filterEnd = System.currentTimeMillis();
        // PULISCO LA MAPPA...
        removeStart = System.currentTimeMillis();
        // The renderer must be a StopMarkerLayer; the cast sits outside the try, so another
        // renderer type fails here. The layer holds the selected stop and a map of drawn markers
        // keyed by marker id.
        StopMarkerLayer layer = ((StopMarkerLayer) clusterManager.getRenderer());
        // remove the markers
        try {
            // I marker standard (i.e. Stops) vanno rimossi tutti TRANNE lo
            // StopMarker selezionato
            if ( layer.selectedStop != null ) {
                for (StopMarker clusterItem : layer.getMarkerList()) {
                    try {
                        if (isCancelled()) return null;
                        // Every item whose id differs from the selected stop is removed both from
                        // the ClusterManager and from the layer's marker map, using the drawn
                        // marker's id as key, so the two stay in step.
                        if (!clusterItem.getId().equals( layer.selectedStop.getId()) ) {
                            clusterManager.removeItem(clusterItem);
                            layer.getMarkers().remove(clusterItem.getMarker().getId());
                        }
                    } catch (Exception e) {
                        e.toString();
                    }
                }
            } else {
                // With nothing selected, every item and every tracked marker is dropped in one go.
                clusterManager.clearItems();
                layer.getMarkers().clear();
            }
        } catch (Exception e) {
            e.toString();
        }
        removeEnd = System.currentTimeMillis();
        // PULITO

        // RI-DISEGNO TUTTA LA MAPPA

        // ------------------------------------------------------------------------------
        // Render bounds items
        addStart = System.currentTimeMillis();
        for (StopMarker marker : inboundMarkers) {
            if (isCancelled()) return null;
            // The selected stop's item was kept above: adding it again would draw a second pin.
            if (layer.selectedStop != null && layer.selectedStop.getId().equals(marker.getId())) continue;
            clusterManager.addItem(marker);
        }
        addEnd = System.currentTimeMillis();

        logTimings();

        return null;
    }

    /**
     * Runs on the main thread through onPostExecute. After cluster() re-renders, the marker list
     * is scanned for the item whose id matches the selected stop, and that item's marker has its
     * info window opened again.
     */
    public void refreshMarkers(Void res) {
        super.onPostExecute(res);
        if (isCancelled()) return;
        clusterManager.cluster();

        // Show the info window of the selected marker again
        StopMarkerLayer layer = ((StopMarkerLayer) clusterManager.getRenderer());
        if ( layer.selectedStop != null ) {
            ArrayList<StopMarker> markers =  layer.getMarkerList();
            for (StopMarker clusterItem : markers) {
                if (layer.selectedStop.getId().equals(clusterItem.getId())) {
                    clusterItem.getMarker().showInfoWindow();
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // queryMarkers returns null both when cancelled and when finished; refreshMarkers tells
        // the two apart with isCancelled().
        return queryMarkers();
    }

    @Override
    public void onPostExecute(Object result) {
            refreshMarkers((Void) result);
    }
}
