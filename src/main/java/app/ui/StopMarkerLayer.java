/*
 * Draws stop, reseller and place items from a ClusterManager on a Google Map. The icon depends on
 * the kind of item and, for transit stops, on the vehicle mode. When the base renderer draws a
 * single item, onMarkerAdded links the item to its map Marker and records it, and later lookups,
 * list copies and clearMarkers all work from that record. Grouping depends on selectedStop: a
 * group that contains it is drawn as separate markers. The constructor also installs a
 * StopMarkerInfoWindow that receives this layer.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import app.loader.MapMarkersTask;
import markers.StopMarker;

/**
 * Renders stop, reseller and place markers. It keeps a map from each drawn marker's id to
 * its StopMarker.
 */
public class StopMarkerLayer extends DefaultClusterRenderer {

    /**
     * Keys are the ids of map Markers and values are StopMarkers. Within this class, entries are
     * added only in onMarkerAdded and removed only in clearMarkers.
     */
    private final ConcurrentHashMap stopMarkers;
    private final ClusterManager clusterManager;

    private Bitmap busBitmap;
    private Bitmap metroBitmap;
    private Bitmap trainBitmap;
    private BitmapDescriptor busIcon;
    private BitmapDescriptor metroIcon;
    private BitmapDescriptor trainIcon;
    private BitmapDescriptor resellerIcon;
    private BitmapDescriptor neutralIcon;

    /**
     * Public, and read on each shouldRenderAsCluster call. Compared with clustered items by getId.
     */
    public StopMarker selectedStop = null;
    public MapMarkersTask markersTask = null;

    public StopMarkerLayer(GoogleMap googleMap, ClusterManager clusterManager) {
        // The base renderer gets its context from FacebookSdk's application context, so this
        // relies on that SDK holding one when the layer is built.
        super(FacebookSdk.getApplicationContext(), googleMap, clusterManager);

        this.clusterManager = clusterManager;
        googleMap.setInfoWindowAdapter(new StopMarkerInfoWindow(this));

        // Icons are decoded once per layer, so configureMarkerOptions reuses the same descriptors
        // for every marker instead of decoding a drawable for each item.
        loadStopIcons();
        loadResellerIcon();
        loadNeutralIcon();

        stopMarkers = new ConcurrentHashMap<>();
    }

    private void loadNeutralIcon(){
        Bitmap artwork = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.neutral_red);
        neutralIcon = BitmapDescriptorFactory.fromBitmap(artwork);
    }

    private void loadResellerIcon(){
        Bitmap artwork = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.reseller_sign_model);
        resellerIcon = BitmapDescriptorFactory.fromBitmap(artwork);
    }

    private void loadStopIcons(){
        metroBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.metro_stop_sign_model);
        metroIcon = BitmapDescriptorFactory.fromBitmap(metroBitmap);

        trainBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.train_stop_sign_model);
        trainIcon = BitmapDescriptorFactory.fromBitmap(trainBitmap);

        busBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.bus_stop_sign_model);
        busIcon = BitmapDescriptorFactory.fromBitmap(busBitmap);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        // Every item must be a StopMarker; any other ClusterItem type throws ClassCastException
        // here.
        configureMarkerOptions((StopMarker) item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(ClusterItem item, Marker marker){
        onMarkerAdded((StopMarker) item, marker);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // A cluster that holds the selected stop is never drawn as a cluster.
        if (selectedStop != null) {
            // Example: four items with no selected stop become a cluster, and three are drawn as
            // single markers. If the selected stop is among ten items, all ten are drawn as single
            // markers.
            for (StopMarker marker : (Collection<StopMarker>) cluster.getItems()) {
                if (marker != null) {
                    // Ids are compared with equals, so a different StopMarker object with the same
                    // id still matches.
                    if (selectedStop.getId().equals(marker.getId())) {
                        return false;
                    }
                }
            }
        }

        // Render as a cluster only when it holds more than three items.
        return cluster.getSize() > 3;
    }

    public void clearMarkers(){
        // Only reseller markers are taken off the map.
        for (StopMarker marker : (Collection<StopMarker>) stopMarkers.values()) {
            if (marker.reseller != null) {
                // Removing entries while iterating values() is allowed for ConcurrentHashMap,
                // whose iterators do not throw ConcurrentModificationException.
                clusterManager.removeItem(marker);
                // Removed by the same id key that onMarkerAdded used to insert it.
                stopMarkers.remove(marker.getMarker().getId());
                // cluster() runs after each removal rather than once at the end, so three
                // resellers cause three reclusterings.
                clusterManager.cluster();
            }
        }
    }

    public ArrayList<StopMarker> getMarkerList(){
        // Returns a snapshot copy, so later additions or removals do not change the returned list.
        return new ArrayList<>(stopMarkers.values());
    }

    public ConcurrentHashMap getMarkers() {
        // Returns the live map itself, so changes made through it also change what getMarkerById
        // and clearMarkers see.
        return stopMarkers;
    }
    /**
     * The key is the id of the map Marker stored in onMarkerAdded. Returns null when no drawn
     * marker has that id.
     */
    public StopMarker getMarkerById(String id){
        return (StopMarker ) stopMarkers.get(id);
    }

    protected void configureMarkerOptions(StopMarker stopMarker, MarkerOptions markerOptions) {
        // A stop is checked first, then a reseller, then a place. If none is set, markerIcon stays
        // null.
        BitmapDescriptor markerIcon = null;
        Stop stop = stopMarker.stop;
        if (stop != null) {
            switch (stop.getVehicleMode()) {
                // TRAM uses the bus icon, as does any mode not listed.
                case TRAM:
                    markerIcon = busIcon;
                    break;
                case BUS:
                    markerIcon = busIcon;
                    break;
                case RAIL:
                    markerIcon = trainIcon;
                    break;
                case SUBWAY:
                    markerIcon = metroIcon;
                    break;
                default:
                    markerIcon = busIcon;
                    break;
            }
        }else if (stopMarker.reseller != null){
            markerIcon = resellerIcon;
        }else if(stopMarker.place != null){
            markerIcon = neutralIcon;
        }

        markerOptions.icon(markerIcon);

        // Title and snippet are copied from the StopMarker's own MarkerOptions, so the text set
        // there shows on the drawn marker.
        markerOptions.title(stopMarker.getMarkerOptions().getTitle());
        markerOptions.snippet(stopMarker.getMarkerOptions().getSnippet());
        // Every marker is drawn fully opaque and cannot be dragged.
        markerOptions.alpha(1.0f);
        markerOptions.draggable(false);
    }

    protected void onMarkerAdded(StopMarker stopMarker, Marker mapMarker) {
        // The super call keeps the base renderer's handling, because onClusterItemRendered hands
        // control to this method instead of calling super itself.
        super.onClusterItemRendered(stopMarker, mapMarker);
        // setMarker must run before the entry is stored, because clearMarkers later reads
        // getMarker().getId() to remove it by the same key.
        stopMarker.setMarker(mapMarker);
        stopMarkers.put(mapMarker.getId(), stopMarker);
    }
}
