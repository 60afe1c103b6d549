/*
 * Shows one trip on a Google map: a marker for each stop in the trip's pattern, the trip's route
 * as a blue line, and the user's position. A stops ListView owned by the caller is kept in step
 * with taps on the map. newInstance sets the trip, dialog and list; onCreateView checks Play
 * services and asks for the map; onMapReady runs setupMap, which sets up the map, attaches the
 * listeners and then draws the route. The shared maps markerToStop and stopToMarker link markers
 * and stops in both directions for the click handlers and moveCameraToStop. The fragment is also
 * the map's LocationSource: it forwards each location update and draws its own pin coloured by
 * accuracy.
 */
package com.fenvozo.orariGTT.View;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MyScrollSafeMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.app.lifecycle.FragmentLifecycleListener;
import app.interfaces.StopSearchInterface;
import app.location.LocationConfig;
import app.menu.AndroidUtils;
import app.settings.BaseDialog;
import app.ui.StopInfoWindow;
import markers.StopMarker;
import app.geo.PolylineDecoder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripMapFragment extends MyScrollSafeMapFragment implements OnMapReadyCallback, LocationSource {

    static private final String TAG = "TripMapFragment";
    /**
     * Camera target used by setupMap until the route drawing moves the camera to a stop.
     */
    private final LatLng defaultPosition = new LatLng(45.071066, 7.685795);
    private FragmentLifecycleListener listener;
    private BaseDialog loadingDialog;
    private ListView stopListView;
    private StopTime stopTime;
    /**
     * The last camera position that was built. It is restored in onCreateView and saved in
     * onSaveInstanceState, and it is replaced whenever setupMap, RouteDrawer, focusStop or
     * moveCameraToStop move the camera.
     */
    private CameraPosition cameraPosition;
    private GoogleMap map;
    /**
     * Raw maps: markerToStop goes from Marker to Stop and stopToMarker from Stop to Marker.
     * onCreate creates them and only RouteDrawer fills them.
     */
    private AbstractMap stopToMarker, markerToStop;
    /**
     * Bound to the main looper in onCreate; onResume uses it for the delayed keyboard hide.
     */
    private Handler handler = null;
    private StopSearchInterface mainListener;
    /**
     * Callback the map hands over in activate; onLocationChanged passes each location to it.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Replaced by a new marker on each accepted location update.
     */
    private Marker userMarker = null;
    private Location lastLocation;

    /**
     * Draw the route of the trip
     */
    private class RouteDrawer implements Runnable {
        /**
         * Runs on the calling thread. It places the markers, picks the camera target and list row,
         * labels the first and last stops, and then draws the route line.
         */
        @Override
        public void run() {
            // The code treats a stop's index in this list as its row index in stopListView.
            List<Stop> stops = stopTime.trip.realmGet$pattern().realmGet$stops();

            if (map == null || stops == null || stops.isEmpty()) return;

            StopMarker firstStop = null;
            PolylineOptions polylineOptions = new PolylineOptions();
            ArrayList<StopMarker> stopMarkerList = new ArrayList<>();
            StopMarker endStop = null, selectedStop = null;

            for (Stop stop : stops)
                stopMarkerList.add(new StopMarker(stop));

            for (StopMarker stopMarker : stopMarkerList) {

                // Each stop gets an icon chosen by its vehicle mode. Bus, tram and any other mode
                // all use the bus sign.
                if (stopMarker == null || stopMarker.stop == null) continue;

                MarkerOptions options = stopMarker.getMarkerOptions();
                switch (stopMarker.stop.getVehicleMode()) {

                    case SUBWAY: {
                        Bitmap metroStopSign = BitmapFactory.decodeResource(getResources(), R.drawable.metro_stop_sign_model);
                        options.icon(BitmapDescriptorFactory.fromBitmap(metroStopSign));
                        break;
                    }

                    case RAIL: {
                        Bitmap trainStopSign = BitmapFactory.decodeResource(getResources(), R.drawable.train_stop_sign_model);
                        options.icon(BitmapDescriptorFactory.fromBitmap(trainStopSign));
                        break;
                    }

                    case BUS:
                    case TRAM: {
                        Bitmap busStopSign = BitmapFactory.decodeResource(getResources(), R.drawable.bus_stop_sign_model);
                        options.icon(BitmapDescriptorFactory.fromBitmap(busStopSign));
                        break;
                    }

                    default: {
                        Bitmap busStopSign = BitmapFactory.decodeResource(getResources(), R.drawable.bus_stop_sign_model);
                        options.icon(BitmapDescriptorFactory.fromBitmap(busStopSign));
                        break;
                    }
                }
                options.draggable(false);
                options.alpha(1.0f);
                // A stop already on the map is skipped, so a route that passes the same stop twice
                // keeps only its first marker, and the first and end stops count only newly placed
                // markers.
                if (markerToStop.containsValue(stopMarker.stop) == false) {
                    stopMarker.setMarker(map.addMarker(options));
                    markerToStop.put(stopMarker.getMarker(), stopMarker.stop);
                    stopToMarker.put(stopMarker.stop, stopMarker.getMarker());
                    if (firstStop == null) firstStop = stopMarker;
                    // A stop counts as the selected one if its code or its name equals the
                    // StopTime's stop. Each match overwrites the previous one, so the last
                    // matching stop in route order wins.
                    if (stopTime != null && stopTime.stop != null
                            && ((stopTime.stop.realmGet$code() != null && stopTime.stop.realmGet$code().equals(stopMarker.stop.realmGet$code())) ||
                            (stopTime.stop.realmGet$name() != null && stopTime.stop.realmGet$name().equals(stopMarker.stop.realmGet$name())))) {
                        selectedStop = stopMarker;
                        endStop = stopMarker;
                    } else
                        endStop = stopMarker;
                }

            }

            // When a selected stop exists, the camera centres on it at zoom 13 and its list row is
            // found by scanning stops again.
            if (selectedStop != null) {
                cameraPosition = new CameraPosition.Builder().target(selectedStop.getPosition()).zoom(13).bearing(0).tilt(0).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                selectedStop.getMarker().showInfoWindow();
                firstStop.getMarker().setSnippet(getString(R.string.linePopupSnippetStart));
                try {
                    // The scan stops at the first code match, or at the last index if nothing
                    // matches, so i never passes the end. With 5 stops and a match at index 2, i
                    // is 2; with no match, i is 4. If both codes and names are missing, i stays 0.
                    int i = 0;
                    if (stops.get(0) != null && stops.get(0).realmGet$code() != null && selectedStop.stop.realmGet$code() != null)
                        for (; (stops.get(i) != null && !selectedStop.stop.realmGet$code().equals(stops.get(i).realmGet$code()) && i < stops.size() - 1); i++) ;
                    else if (stops.get(0) != null && stops.get(0).realmGet$name() != null && selectedStop.stop.realmGet$name() != null)
                        for (; (stops.get(i) != null && !stops.get(i).realmGet$name().equals(selectedStop.stop.realmGet$name()) && i < stops.size() - 1); i++) ;
                    stopListView.setSelection(i);
                    stopListView.setItemChecked(i, true);
                    stopListView.smoothScrollToPosition(i);
                } catch (Exception e) {
                    e.toString();
                    // Reached when the scan throws, for example on a null name during the name
                    // comparison. The first stop's popup is shown and row 0 is selected.
                    firstStop.getMarker().showInfoWindow();
                    stopListView.setSelection(0);
                    stopListView.setItemChecked(0, true);
                    stopListView.smoothScrollToPosition(0);
                }
            } else if (firstStop != null && firstStop.getPosition() != null) {
                // With no selected stop, the camera goes to the first placed stop and list row 0.
                cameraPosition = new CameraPosition.Builder().target(firstStop.getPosition()).zoom(13).bearing(0).tilt(0).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                firstStop.getMarker().setSnippet(getString(R.string.linePopupSnippetStart));
                firstStop.getMarker().showInfoWindow();
                stopListView.setSelection(0);
                stopListView.setItemChecked(0, true);
                stopListView.smoothScrollToPosition(0);
            }
            // This runs after the start snippet is set. If the route has a single marker,
            // firstStop and endStop are the same, and the end text replaces the start text.
            if (endStop != null && endStop.getMarker() != null) {
                endStop.getMarker().setSnippet(getString(R.string.linePopupSnippetEnd));
            }

            List<LatLng> lPositions;
            // The trip's encoded route string is decoded into LatLng points and drawn as an
            // 8-pixel blue line over the markers.
            lPositions = PolylineDecoder.decode(stopTime.trip.getPolyLineString());

            polylineOptions.addAll(lPositions);
            polylineOptions.color(Color.BLUE);
            polylineOptions.width(8f);
            map.addPolyline(polylineOptions);
        }
    }

    /**
     * Runs the drawer directly, not through handler, so it completes inside onMapReady.
     */
    private void startRouteDrawing() {
        RouteDrawer routeDrawer = new RouteDrawer();
        routeDrawer.run();
    }

    /**
     * The map must be assigned and the listeners attached before startRouteDrawing, because
     * RouteDrawer returns early when map is null.
     */
    private void setupMap(GoogleMap googleMap) {

        if (getActivity() != null)
            MapsInitializer.initialize(this.getActivity());
        map = googleMap;

        map.setBuildingsEnabled(false);
        map.setIndoorEnabled(false);
        map.setTrafficEnabled(false);


        // With this fragment as the map's location source, the map calls activate to supply the
        // callback used in onLocationChanged.
        map.setLocationSource(this);
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(false);
        // This zoom 16 view on the default position is replaced by the zoom 13 view that
        // RouteDrawer sets when it places any stop.
        cameraPosition = new CameraPosition.Builder().target(defaultPosition).zoom(16).bearing(0).tilt(0).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        GoogleMap.OnInfoWindowClickListener markerListener = createMarkerClickListener();
        map.setOnInfoWindowClickListener(markerListener);

        GoogleMap.OnMapClickListener mapClickListener = createMapClickListener();
        map.setOnMapClickListener(mapClickListener);

        StopInfoWindow stopInfoWindow;
        Stop first = null, last = null;
        // The info window adapter is only given first and last stops when the pattern has more
        // than one stop; otherwise both stay null.
        if (stopTime.trip.realmGet$pattern().realmGet$stops().size() > 1) {
            first = stopTime.trip.realmGet$pattern().realmGet$stops().get(0);
            last = stopTime.trip.realmGet$pattern().realmGet$stops().get(stopTime.trip.realmGet$pattern().realmGet$stops().size() - 1);
        }
        // markerToStop is still empty at this point; it is filled afterwards by startRouteDrawing.
        stopInfoWindow = new StopInfoWindow(markerToStop, first, last);
        map.setInfoWindowAdapter(stopInfoWindow);

        GoogleMap.OnMarkerClickListener markerFocusListener = createMarkerFocusListener();
        map.setOnMarkerClickListener(markerFocusListener);

        startRouteDrawing();
    }


    /**
     * Dismisses the loading dialog first, if any, then passes the stop to the search screen. It
     * sends the gtfsId, and uses the code as search text, falling back to the name when the code
     * is null or empty. Exceptions are caught and dropped.
     */
    private void selectStop(Marker marker) {
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            Stop selectedStop;
            // Only markers placed by RouteDrawer are in markerToStop, so tapping the user's
            // position popup finds no stop and does nothing.
            if (markerToStop != null && (selectedStop = (Stop) markerToStop.get(marker)) != null) {
                SearchFragment.Companion companion = SearchFragment.Companion;
                companion.getSearchItem().setGtfsId(selectedStop.realmGet$gtfsId());
                if (selectedStop.realmGet$code() != null && selectedStop.realmGet$code().length() > 0)
                    companion.getSearchItem().setExitText(selectedStop.realmGet$code(), SearchItem.InputSource.AUTO_FILL);
                else
                    companion.getSearchItem().setExitText(selectedStop.realmGet$name(), SearchItem.InputSource.AUTO_FILL);
                mainListener.onStopSelected();
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, and the stop is handed over 100 ms
     * later. Nothing is posted before onCreate has created markerToStop.
     */
    private void selectStopDelayed(final Marker marker) {
        if (markerToStop != null) {
            new Handler().postDelayed(() -> selectStop(marker), 100);
        }
    }

    private void onMapClickHandled(LatLng latLng) {
        // INVALID_POSITION clears the list's checked row. The clicked coordinates are not used.
        stopListView.setSelection(ListView.INVALID_POSITION);
        stopListView.setItemChecked(ListView.INVALID_POSITION, true);
        // Map taps also close the soft keyboard.
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * The camera animates to the marker and keeps the current zoom, bearing and tilt. Returning
     * true consumes the event, so the map does not run its default marker-click handling.
     */
    private boolean focusStop(Marker marker) {
        marker.showInfoWindow();
        cameraPosition = new CameraPosition.Builder().target(marker.getPosition()).zoom(map.getCameraPosition().zoom).bearing(map.getCameraPosition().bearing).tilt(map.getCameraPosition().tilt).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        List<Stop> stops = stopTime.trip.realmGet$pattern().realmGet$stops();
        int end = stops.size();
        // Rows are matched by reference (==) against the stop mapped to this marker, not with
        // equals, and the first match ends the search.
        for (int i = 0; i < end; i++) {
            if (stops.get(i) == markerToStop.get(marker)) {
                stopListView.setSelection(i);
                stopListView.setItemChecked(i, true);
                stopListView.smoothScrollToPosition(i);
                break;
            }
        }
        AndroidUtils.hideKeyboard(getActivity());
        return true;
    }

    /**
     * Only hides the soft keyboard; onResume calls it 200 ms after resuming.
     */
    private void dismissProgress() {
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Create a new fragment with the necessary data to build the google maps
     *
     * @param progressDialog for loading purpose
     * @param departureTime  what is the trip in map
     * @param stopListView   used to focus the correct stop on the list when selected on the map
     * @return the new fragment
     */
    public static TripMapFragment newInstance(BaseDialog progressDialog, StopTime departureTime, ListView stopListView) {
        // stopTime must carry a trip with a pattern before the map is ready, because setupMap and
        // RouteDrawer read it without null checks.
        TripMapFragment tripMapFragment = new TripMapFragment();
        tripMapFragment.loadingDialog = progressDialog;
        tripMapFragment.stopTime = departureTime;
        tripMapFragment.stopListView = stopListView;
        return tripMapFragment;
    }

    /**
     * Tapping a stop's popup hands that stop to the search screen after a short delay.
     */
    private GoogleMap.OnInfoWindowClickListener createMarkerClickListener() {
        return marker -> selectStopDelayed(marker);
    }

    private GoogleMap.OnMapClickListener createMapClickListener() {
        return latLng -> onMapClickHandled(latLng);
    }

    /**
     * Tapping a marker focuses it on the map and in the list.
     */
    private GoogleMap.OnMarkerClickListener createMarkerFocusListener() {
        return marker -> focusStop(marker);
    }

    /**
     * Simple jump to a stop in the map
     *
     * @param stop to be focused
     */
    public void moveCameraToStop(Stop stop) {
        // Before the route is drawn stopToMarker is empty, so no marker is found and the call does
        // nothing. Any exception, such as map still being null, is swallowed.
        try {
            if (markerToStop != null) {
                Marker newItemMarker = (Marker) stopToMarker.get(stop);
                if (newItemMarker != null) {
                    newItemMarker.showInfoWindow();

                    // Targets the stop's own coordinates and keeps the current zoom, bearing and
                    // tilt. It jumps with moveCamera, unlike the animated move in focusStop, and
                    // does not change the list selection.
                    cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude())).zoom(map.getCameraPosition().zoom).bearing(map.getCameraPosition().bearing).tilt(map.getCameraPosition().tilt)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        } catch (Exception e) {
            e.toString();
        }
    }


    @Override
    public void deactivate() {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Kept so that onLocationChanged can pass each update on to the map.
        locationListener = onLocationChangedListener;
    }

    @Override
    public LocationConfig getLocationConfig() {
        // The application object must be an OrariGTT instance, or this cast throws.
        return ((OrariGTT) MyApplication.getInstance()).buildLocationConfiguration();
    }

    @Override
    public void onLocationFailed(int type) {
        new StringBuilder().append("Error. Location failed: ").append(type);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A location restored from the bundle, or taken from MainActivity in onResume, is replayed
        // once the map exists. Locations that arrive while map is null are dropped by
        // onLocationChanged.
        try {
            setupMap(googleMap);
            if (lastLocation != null)
                onLocationChanged(lastLocation);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The navigator is both the lifecycle listener and the source of the main fragment,
            // which must implement StopSearchInterface.
            listener = ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator();
            mainListener = (StopSearchInterface) ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator().getFragment(getString(R.string.mainFragmentTag));
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString()
                    + " must implement OnFragmentInteractionListener and"
                    + mainListener + " must implement OnMapFragmentListener");
        } catch (NullPointerException e) {
            // A null from the application or navigator is only printed, leaving listener or
            // mainListener null.
            e.printStackTrace();
        }
        if (listener != null)
            listener.onFragmentAttached(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The maps are created only when null, so a repeated onCreate on the same instance keeps
        // the existing entries.
        handler = new Handler(Looper.getMainLooper());
        if (markerToStop == null)
            markerToStop = new HashMap();
        if (stopToMarker == null)
            stopToMarker = new HashMap();
        // Location updates may start before the map is ready; onLocationChanged ignores them until
        // map is set.
        startLocationUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View result = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (bundle != null) {
            // These keys must match the ones written in onSaveInstanceState.
            cameraPosition = bundle.getParcelable("CameraPosition");
            lastLocation = bundle.getParcelable("lastKnownLocation");
        }

        if (getActivity() != null) {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

            // Any status other than SUCCESS shows the Play services error dialog with request code
            // 10. In that case the map is never requested and onMapReady does not run.
            if (status != ConnectionResult.SUCCESS) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 10);
                if (errorDialog != null)
                    errorDialog.show();
            } else {
                // onMapReady runs once the map is available.
                getMapAsync(this);
            }
        }


        return result;
    }


    @Override
    public void onLocationChanged(Location location) {
        // Updates are ignored until the map exists and after the fragment is detached; such a
        // location is not stored in lastLocation.
        if (location == null || map == null || this.isDetached())
            return;

        double dLatitude = location.getLatitude();
        double dLongitude = location.getLongitude();
        new StringBuilder().append("Location update received from provider: ").append(location.getProvider()).append(", lat: ").append(location.getLatitude())
                .append(", lng: ").append(location.getLongitude())
                .append(", alt: ").append(location.getAltitude())
                .append(", acc: ").append(location.getAccuracy())
                .append(", age: ").append(System.currentTimeMillis() - location.getTime());

        // The map receives the location before the custom pin is redrawn.
        if (this.locationListener != null)
            this.locationListener.onLocationChanged(location);

        LatLng markerPosition = new LatLng(dLatitude, dLongitude);
        // Removing the old marker closes its popup, so whether it was open is recorded here and
        // the popup is reopened on the new marker.
        boolean flagPopup = (userMarker != null) && (userMarker.isInfoWindowShown() == true);

        if (userMarker != null)
            userMarker.remove();

        // An accuracy of 40 m or less gives a green pin, and anything worse a red one. The snippet
        // shows whole metres: 25.7 gives a green pin and "25m"; 40.5 gives a red pin and "40m".
        if (location.getAccuracy() <= 40)
            userMarker = map.addMarker(new MarkerOptions().position(markerPosition).title(getString(R.string.mapUserPosition)).snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m").icon(BitmapDescriptorFactory.fromResource(R.drawable.my_green_google_location_pin)));
        else
            userMarker = map.addMarker(new MarkerOptions().position(markerPosition).title(getString(R.string.mapUserPosition)).snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m").icon(BitmapDescriptorFactory.fromResource(R.drawable.my_red_google_location_pin)));
        lastLocation = location;
        if (userMarker != null && flagPopup == true) {
            userMarker.setVisible(true);
            userMarker.showInfoWindow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null)
            listener.onFragmentResumed(this);

        // Hides the keyboard 200 ms after resuming; handler was created in onCreate.
        handler.postDelayed(() -> dismissProgress(), 200);

        // The activity's last location is only stored here. It is drawn if onMapReady runs after
        // this, and is otherwise replaced by the next update.
        FragmentActivity activity = getActivity();
        if (activity instanceof com.fenvozo.orariGTT.View.MainActivity)
            lastLocation = ((com.fenvozo.orariGTT.View.MainActivity) activity).getLastLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Bundle accepts null values, so saving works before the camera or a location has ever
            // been set.
            outState.putParcelable("CameraPosition", cameraPosition);
            outState.putParcelable("lastKnownLocation", lastLocation);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        super.onSaveInstanceState(outState);
    }

}
