/*
 * Reads the resellers setting from the user interface preferences, shows it as a single
 * multi-choice item, and saves it only when the user changes it. Turning it off calls clearMarkers
 * on the layer; turning it on cancels any running marker task and starts one for the map's current
 * visible bounds.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import app.loader.MapMarkersTask;
import app.ui.StopMarkerLayer;

/**
 * Options of the stop map: whether the ticket resellers are pinned. Turning them off takes their
 * pins off the map; turning them on loads the pins of the visible area again.
 */
public class MapNavigation {

    /**
     * Returns without a dialog when the fragment is not attached or the map or layer is missing;
     * clusterManager is not checked here.
     */
    public static void show(Fragment host, GoogleMap map, ClusterManager clusterManager, StopMarkerLayer layer) {
        if (host == null || host.getActivity() == null || map == null || layer == null) return;
        SharedPreferences preferences = host.getActivity().getSharedPreferences(host.getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE);
        String key = host.getString(R.string.ShowResellersPinsOnMapBool);
        // Defaults to true, so the resellers are shown until the user first turns them off.
        boolean shown = preferences.getBoolean(key, true);
        new MaterialDialog.Builder(host.getActivity())
                .title(R.string.mapOptionsTitle)
                .items(host.getString(R.string.mapOptionsShowResellers))
                .itemsCallbackMultiChoice(shown ? new Integer[]{0} : new Integer[]{}, (dialog, which, text) -> {
                    boolean show = which.length > 0;
                    // Compared with the value read when the dialog opened, so confirming without a
                    // change writes nothing and leaves the markers alone.
                    if (show != shown) {
                        preferences.edit().putBoolean(key, show).apply();
                        if (show) reload(map, clusterManager, layer);
                        else layer.clearMarkers();
                    }
                    // Returning true accepts the selection.
                    return true;
                })
                .positiveText(R.string.positiveButtonOK)
                .show();
    }

    /**
     * Cancels the earlier marker task, if any, before replacing it, so the layer only ever holds a
     * reference to the newest one.
     */
    private static void reload(GoogleMap map, ClusterManager clusterManager, StopMarkerLayer layer) {
        if (layer.markersTask != null) layer.markersTask.cancel(true);
        layer.markersTask = new MapMarkersTask(clusterManager, map.getProjection().getVisibleRegion().latLngBounds);
        layer.markersTask.execute();
    }
}
