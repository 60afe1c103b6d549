package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import app.loader.MapMarkersTask;
import map.StopMarker;

/**
 * Renders stop, reseller and place markers. It keeps a map from each drawn marker's a() value to
 * its StopMarker.
 */
public class StopMarkerLayer extends e9.b_2 {

    private final ConcurrentHashMap stopMarkers;
    private final c9.c_2 clusterManager;

    private Bitmap busBitmap;
    private Bitmap metroBitmap;
    private Bitmap trainBitmap;
    private q6.b_2 busIcon;
    private q6.b_2 metroIcon;
    private q6.b_2 trainIcon;
    private q6.b_2 resellerIcon;
    private q6.b_2 neutralIcon;

    public StopMarker selectedStop = null;
    public MapMarkersTask mapListener = null;

    public StopMarkerLayer(o6.c_2 googleMap, c9.c_2 clusterManager) {
        super(FacebookSdk.getApplicationContext(), googleMap, clusterManager);

        this.clusterManager = clusterManager;
        googleMap.k(new RouteMarkerListener(this));

        // The icons are decoded once here and shared by every marker drawn by this layer.
        loadStopIcons();
        loadResellerIcon();
        loadNeutralIcon();

        stopMarkers = new ConcurrentHashMap<>();
    }

    private void loadNeutralIcon(){
        Bitmap artwork = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.neutral_red);
        neutralIcon = q6.c_2.a(artwork);
    }

    private void loadResellerIcon(){
        Bitmap artwork = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.reseller_sign_model);
        resellerIcon = q6.c_2.a(artwork);
    }

    private void loadStopIcons(){
        metroBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.metro_stop_sign_model);
        metroIcon = q6.c_2.a(metroBitmap);

        trainBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.train_stop_sign_model);
        trainIcon = q6.c_2.a(trainBitmap);

        busBitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.bus_stop_sign_model);
        busIcon = q6.c_2.a(busBitmap);
    }

    @Override
    protected void G(c9.b_2 item, MarkerOptions markerOptions) {
        // The cast has no check, so every item handed to this layer must be a StopMarker.
        configureMarkerOptions((StopMarker) item, markerOptions);
    }

    @Override
    protected void I(c9.b_2 item, q6.d_2 marker){
        onMarkerAdded((StopMarker) item, marker);
    }

    @Override
    protected boolean K(c9.a_2 cluster) {
        // A cluster that holds the selected stop is never drawn as a cluster.
        if (selectedStop != null) {
            // Null entries are skipped, and the selected stop is matched by getId equality rather
            // than by reference.
            for (StopMarker marker : (Collection<StopMarker>) cluster.c()) {
                if (marker != null) {
                    if (selectedStop.getId().equals(marker.getId())) {
                        return false;
                    }
                }
            }
        }

        // Render as a cluster only when it holds more than three items.
        return cluster.d() > 3;
    }

    public void clearMarkers(){
        // Only reseller markers are taken off the map.
        for (StopMarker marker : (Collection<StopMarker>) stopMarkers.values()) {
            if (marker.reseller != null) {
                clusterManager.n(marker);
                // Removed by the same a() key that onMarkerAdded used to insert it.
                stopMarkers.remove(marker.getMarker().a());
                clusterManager.h();
            }
        }
    }

    /**
     * This is a copy, so later changes to the map do not show in the returned list.
     */
    public ArrayList getMarkerList(){
        return new ArrayList<>(stopMarkers.values());
    }

    /**
     * This is the live map. Changes made through it affect clearMarkers and getMarkerById.
     */
    public ConcurrentHashMap getMarkers() {
        return stopMarkers;
    }
    public StopMarker getMarkerById(String id){
        return (StopMarker ) stopMarkers.get(id);
    }

    protected void configureMarkerOptions(StopMarker stopMarker, MarkerOptions markerOptions) {
        // Precedence is stop, then reseller, then place. With none of them set, the icon stays
        // null.
        q6.b_2 markerIcon = null;
        Stop stop = stopMarker.stop;
        if (stop != null) {
            switch (stop.getVehicleMode()) {
                // Tram stops share the bus icon, as does any vehicle mode not listed.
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

        markerOptions.B1(markerIcon);

        markerOptions.H1(stopMarker.getDetails().getTitle());
        markerOptions.G1(stopMarker.getDetails().z1());
        markerOptions.E(1.0f);
        markerOptions.L(false);
    }

    protected void onMarkerAdded(StopMarker stopMarker, q6.d_2 mapMarker) {
        // The superclass call runs first. The map marker is then attached to the StopMarker and
        // indexed so that getMarkerById can find it.
        super.I(stopMarker, mapMarker);
        stopMarker.setMarker(mapMarker);
        stopMarkers.put(mapMarker.a(), stopMarker);
    }
}
