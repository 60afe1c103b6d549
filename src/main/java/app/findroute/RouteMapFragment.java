/*
 * Shows a planned route on a Google map: each leg becomes a colored polyline, with markers for the
 * origin, the stop points and the destination, and the camera is fitted around them. The map is
 * set up in the order onCreateView, getMapAsync, onMapReady, setupMap. From then on this fragment
 * is the map's location source and replaces a single user marker on every fix. markerRoutes is
 * shared state: drawRoute fills it with marker-to-route-point entries and JourneyInfoWindow reads
 * the same instance, so onCreate must create it before setupMap runs. Camera position and last
 * location are saved in the bundle and read back in onCreateView.
 */
package app.findroute;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.MeansOfTransport;
import com.fenvozo.orariGTT.Model.Journey.PartialRoute;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import app.loader.RealmManager;

import app.location.LocationConfig;

import io.realm.Realm;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ui.JourneyInfoWindow;

import app.menu.AndroidUtils;

import markers.StopMarker;

import app.app.lifecycle.FragmentLifecycleListener;
import app.interfaces.StopSearchInterface;

public class RouteMapFragment extends MyScrollSafeMapFragment implements OnMapReadyCallback, LocationSource {

    /**
     * Set by activate. Each fix accepted in onLocationChanged is forwarded to it, so the map's own
     * location layer sees the same position.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Main-looper handler created in onCreate. onResume posts the delayed keyboard hide on it, so
     * onCreate must run first.
     */
    private Handler handler = null;
    /**
     * The only user-position marker. onLocationChanged removes it and adds a new one on every fix
     * instead of moving it.
     */
    private Marker userMarker = null;
    private GoogleMap map;
    /**
     * Last camera state the fragment set or recorded. It is written by setupMap, drawRoute and
     * moveCameraToMarker, and saved under "CameraPosition".
     */
    private CameraPosition cameraPosition;
    /**
     * Fallback camera target, used by setupMap with zoom 16, bearing 0 and tilt 0.
     */
    private final LatLng defaultCenter = new LatLng(45.071066, 7.685795);
    private FragmentLifecycleListener fragmentListener;
    private StopSearchInterface mainListener;
    /**
     * Latest fix. It comes from the saved bundle, from MainActivity in onResume, or from
     * onLocationChanged, and is replayed in onMapReady.
     */
    private Location lastLocation;
    /**
     * Raw map from Marker to the route point shown in its info window. It is created once in
     * onCreate and never replaced.
     */
    private AbstractMap markerRoutes;

    /**
     * Decodes the leg's encoded path into points and colors it by transport. Walking legs
     * (A_PIEDI) get green_500; BUS, TRAM, METRO and TRENO get blue_700; any other type keeps the
     * PolylineOptions default color.
     */
    private static PolylineOptions buildRoutePolyline(PartialRoute partialRoute, Context context){
        PolylineOptions options = new PolylineOptions();

        options.addAll(PolyUtil.decode(partialRoute.path));
        if (partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.A_PIEDI) {
            options.color(ContextCompat.getColor(context, R.color.green_500));
        } else if (partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.BUS
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.TRAM
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.METRO
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.TRENO) {
            options.color(ContextCompat.getColor(context, R.color.blue_700));
        }

        return options;
    }

    /**
     * Instance entry point. It draws with this fragment's map and markerRoutes, then records the
     * camera position the fit produced so that it gets saved. With a null route, or before
     * onMapReady, nothing changes.
     */
    public void drawRoute(Route route){
        drawRoute(route, map, markerRoutes, getContext());
        if (route != null && map != null) cameraPosition = map.getCameraPosition();
    }

    /**
     * Draws the route on the given map, recording each marker's route point in markerRoutes, and
     * fits the camera to those markers. The journey planner's map draws a chosen journey with it too.
     */
    static void drawRoute(Route route, GoogleMap map, AbstractMap markerRoutes, Context context){
        if(route!=null && map!=null) {
            // map.clear() removes every polyline and marker, the user-position marker included,
            // until the next location fix adds one again.
            map.clear();

            // Entries are removed rather than the map being replaced, so the instance handed to
            // JourneyInfoWindow in setupMap stays the one being filled. Keys are the values
            // returned by map.addMarker; values are the route point each marker stands for.
            markerRoutes.clear();

            for (PartialRoute partialRoute : route.partialRoutes) {
                // Decoded once here for the stop lookups below; the marker cases decode the path
                // again on their own.
                List<LatLng> pathPoints =  PolyUtil.decode(partialRoute.path);
                if(map!=null) {
                    // The polyline is added before the try, so a leg whose markers fail still
                    // shows its line.
                    map.addPolyline(buildRoutePolyline(partialRoute, context));
                }
                Stop gttStop = null;

                // Any exception in this block ends the marker work for this leg, for example
                // get(0) on an empty decoded path or a failing coordinate parse. The loop then
                // goes on with the next leg.
                try {
                    StopMarker marker;
                    if (partialRoute.getDeparturePoint()!=null && partialRoute.getDeparturePoint().isStopPoint()) {
                        // Known stop id: the stop is looked up directly and its route list copied
                        // into lines, or an empty string when it is not found. gttStop keeps the
                        // lookup result, which may be null.
                        if (partialRoute.getDeparturePoint().stopPoint.id!=null && !partialRoute.getDeparturePoint().stopPoint.id.isEmpty()) {
                            gttStop = RealmManager.getGttStop(partialRoute.getDeparturePoint().stopPoint.id);
                            if(gttStop!=null)
                                partialRoute.getDeparturePoint().stopPoint.lines = gttStop.getRoutesString();
                            else
                                partialRoute.getDeparturePoint().stopPoint.lines = "";
                        } else {
                            // No id: looks for a stored Stop whose latitude and longitude exactly
                            // equal the first path point, inside a Realm transaction.
                            gttStop = RealmManager.queryWithTransaction((Realm realm) -> findStopAtStart(pathPoints, realm));
                            if(gttStop!=null) {
                                // Writes the found code back into the route point, so a later
                                // redraw of the same route takes the id branch above.
                                partialRoute.getDeparturePoint().stopPoint.id = gttStop.realmGet$code();
                                if(!gttStop.getRoutesString().isEmpty()) {
                                    partialRoute.getDeparturePoint().stopPoint.lines = gttStop.getRoutesString();
                                } else {
                                    partialRoute.getDeparturePoint().stopPoint.lines = "";
                                }
                            } else {
                                // No stored stop matches, so an unsaved Stop is built from the
                                // route point. Coordinates come from its lat and lng strings when
                                // lat is set, otherwise from the first path point.
                                gttStop = new Stop();
                                if (partialRoute.getDeparturePoint().stopPoint.lat != null) {
                                    // Double.parseDouble throws on a malformed string or a null
                                    // lng, and the catch below then skips this leg's markers.
                                    gttStop.realmSet$latitude(Double.parseDouble(partialRoute.getDeparturePoint().stopPoint.lat));
                                    gttStop.realmSet$longitude(Double.parseDouble(partialRoute.getDeparturePoint().stopPoint.lng));
                                } else if (!pathPoints.isEmpty()) {
                                    gttStop.realmSet$latitude(pathPoints.get(0).latitude);
                                    gttStop.realmSet$longitude(pathPoints.get(0).longitude);
                                }
                                gttStop.realmSet$desc(partialRoute.getDeparturePoint().stopPoint.placeName);
                                gttStop.realmSet$name(partialRoute.getDeparturePoint().stopPoint.name);
                                gttStop.realmSet$code(partialRoute.getDeparturePoint().stopPoint.id);
                            }
                        }
                    }

                    // Same lookup chain for the arrival point, except that the coordinate match
                    // uses the last path point. arrivalStop only updates the route point and is
                    // not used for any marker.
                    if (partialRoute.getArrivalPoint()!=null && partialRoute.getArrivalPoint().isStopPoint()) {
                        Stop arrivalStop;
                        if (partialRoute.getArrivalPoint().stopPoint.id!=null && !partialRoute.getArrivalPoint().stopPoint.id.isEmpty()) {
                            arrivalStop = RealmManager.getGttStop(partialRoute.getArrivalPoint().stopPoint.id);
                            if(arrivalStop!=null)
                                partialRoute.getArrivalPoint().stopPoint.lines = arrivalStop.getRoutesString();
                            else
                                partialRoute.getArrivalPoint().stopPoint.lines = "";
                        } else {
                            arrivalStop = RealmManager.queryWithTransaction((Realm realm) -> findStopAtEnd(pathPoints, realm));
                            if(arrivalStop!=null) {
                                partialRoute.getArrivalPoint().stopPoint.id = arrivalStop.realmGet$code();
                                if(!arrivalStop.getRoutesString().isEmpty()) {
                                    partialRoute.getArrivalPoint().stopPoint.lines = arrivalStop.getRoutesString();
                                } else {
                                    partialRoute.getArrivalPoint().stopPoint.lines = "";
                                }
                            } else {
                                arrivalStop = new Stop();
                                if (partialRoute.getArrivalPoint().stopPoint.lat != null) {
                                    arrivalStop.realmSet$latitude(Double.parseDouble(partialRoute.getArrivalPoint().stopPoint.lat));
                                    arrivalStop.realmSet$longitude(Double.parseDouble(partialRoute.getArrivalPoint().stopPoint.lng));
                                } else if (!pathPoints.isEmpty()) {
                                    arrivalStop.realmSet$latitude(pathPoints.get(0).latitude);
                                    arrivalStop.realmSet$longitude(pathPoints.get(0).longitude);
                                }
                                arrivalStop.realmSet$desc(partialRoute.getArrivalPoint().stopPoint.placeName);
                                arrivalStop.realmSet$name(partialRoute.getArrivalPoint().stopPoint.name);
                                arrivalStop.realmSet$code(partialRoute.getArrivalPoint().stopPoint.id);
                            }
                        }
                    }

                    // One marker case per leg type. Each added marker is put into markerRoutes, so
                    // the info window can find its route point and the camera fit below includes
                    // it.
                    switch (partialRoute.getType()) {
                        case ORIGIN:
                            // The origin marker sits at the first decoded path point, is labelled
                            // with the leg's arrival point name and the journey's origin address,
                            // and maps to the arrival point.
                            Address startMarkerAddress = new Address(Locale.ITALIAN);
                            startMarkerAddress.setLatitude(PolyUtil.decode(partialRoute.path).get(0).latitude);
                            startMarkerAddress.setLongitude(PolyUtil.decode(partialRoute.path).get(0).longitude);
                            startMarkerAddress.setLocality(partialRoute.getArrivalPoint().name);
                            startMarkerAddress.setFeatureName(partialRoute.getRoute().journey.originAddress);
                            marker = new StopMarker(startMarkerAddress);
                            MarkerOptions markerOptions = marker.getMarkerOptions();
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_green));
                            markerOptions.alpha(1.0f);
                            markerOptions.draggable(false);
                            if(map!=null) {
                                marker.setMarker(map.addMarker(markerOptions));
                                markerRoutes.put(marker.getMarker(), partialRoute.getArrivalPoint());
                            }
                            break;
                        case INTERMEDIATE:
                            // Stop marker built from gttStop, the departure stop found or built
                            // above. The icon is chosen by stopType; other stop types get no icon
                            // call here.
                            marker = new StopMarker(gttStop);
                            markerOptions = marker.getMarkerOptions();
                            if(partialRoute.getDeparturePoint().stopPoint!=null) {

                                switch (partialRoute.getDeparturePoint().stopPoint.stopType) {
                                    case BUS:
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_sign_model));
                                        break;
                                    case METRO:
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.metro_stop_sign_model));
                                        break;
                                    case TRENO:
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.train_stop_sign_model));
                                        break;
                                }
                                if (map != null) {
                                    marker.setMarker(map.addMarker(markerOptions));
                                    markerRoutes.put(marker.getMarker(), partialRoute.getDeparturePoint());
                                }
                            }
                            break;
                        case DESTINATION:
                            Address endMarkerAddress = new Address(Locale.ITALIAN);
                            List<LatLng> destinationPoints =  PolyUtil.decode(partialRoute.path);
                            // The end marker needs both an arrival point and a non-empty path, and
                            // is placed at the last path point.
                            if(partialRoute.getArrivalPoint()!=null && destinationPoints.size()>0) {

                                endMarkerAddress.setLatitude(destinationPoints.get(destinationPoints.size() - 1).latitude);
                                endMarkerAddress.setLongitude(destinationPoints.get(destinationPoints.size() - 1).longitude);
                                endMarkerAddress.setLocality(partialRoute.getArrivalPoint().name);
                                endMarkerAddress.setFeatureName(partialRoute.getRoute().journey.destinationAddress);
                                marker = new StopMarker(endMarkerAddress);
                                markerOptions = marker.getMarkerOptions();
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_green));
                                markerOptions.alpha(1.0f);
                                markerOptions.draggable(false);

                                if(map!=null) {
                                    marker.setMarker(map.addMarker(markerOptions));
                                    markerRoutes.put(marker.getMarker(), partialRoute.getArrivalPoint());
                                }
                            }
                            // A walking final leg also gets a marker for its departure stop, built
                            // the same way as in INTERMEDIATE.
                            if(partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.A_PIEDI) {
                                marker = new StopMarker(gttStop);

                                markerOptions = marker.getMarkerOptions();
                                if(partialRoute.getDeparturePoint().stopPoint!=null) {

                                    switch (partialRoute.getDeparturePoint().stopPoint.stopType) {
                                        case BUS:
                                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_sign_model));
                                            break;
                                        case METRO:
                                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.metro_stop_sign_model));
                                            break;
                                        case TRENO:
                                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.train_stop_sign_model));
                                            break;
                                    }

                                    if (map != null) {
                                        marker.setMarker(map.addMarker(markerOptions));
                                        markerRoutes.put(marker.getMarker(), partialRoute.getDeparturePoint());
                                    }
                                }
                            }
                            break;
                    }
                } catch (Exception ex){
                    ex.toString();
                }
            }
            try {
                // Fits the camera to every marker recorded above, with 100 px padding. With no
                // markers, build() throws IllegalStateException; the catch absorbs it and the
                // camera stays where it was.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker markerKey : (Set<Marker>) markerRoutes.keySet()) {
                    builder.include(markerKey.getPosition());
                }

                LatLngBounds bounds = builder.build();
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                }
            }
            catch (Exception ex){
                ex.toString();
            }
        }
    }

    /**
     * Called from onMapReady. It turns off the buildings, indoor and traffic layers, makes this
     * fragment the location source, hides the my-location button, centres on defaultCenter at zoom
     * 16 and registers the tap, info-window and marker-click handlers.
     */
    private void setupMap(GoogleMap googleMap) {
        if(getActivity()!=null)
            MapsInitializer.initialize(getActivity());

        this.map = googleMap;

        this.map.setBuildingsEnabled(false);
        this.map.setIndoorEnabled(false);
        this.map.setTrafficEnabled(false);

        // From here on the map calls activate, which hands over the listener that
        // onLocationChanged forwards fixes to.
        this.map.setLocationSource(this);

        UiSettings settings = this.map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(false);

        this.cameraPosition = new CameraPosition.Builder()
                .target(defaultCenter)
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();

        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        this.map.setOnMapClickListener(mapTapListener());

        // Receives the markerRoutes instance itself, so onCreate must already have run; drawRoute
        // only clears and refills it.
        JourneyInfoWindow infoWindow = new JourneyInfoWindow(getActivity(), markerRoutes);
        this.map.setInfoWindowAdapter(infoWindow);

        this.map.setOnMarkerClickListener(markerMoveListener());
    }

    /**
     * A tap on the map only dismisses the soft keyboard.
     */
    private void onMapTapped(LatLng latLng) {
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Used by the listener registered through map.setOnMarkerClickListener in setupMap. It also updates cameraPosition,
     * which onSaveInstanceState stores.
     */
    private boolean moveCameraToMarker(Marker marker) {
        // Returning true below suppresses the default marker-click behaviour, so the info window
        // is opened here explicitly.
        marker.showInfoWindow();

        // Only the target changes; the other three builder values are copied from the current
        // map.getCameraPosition().
        this.cameraPosition = new CameraPosition.Builder()
            .target(marker.getPosition())
                .zoom(this.map.getCameraPosition().zoom)
                .bearing(this.map.getCameraPosition().bearing)
                .tilt(this.map.getCameraPosition().tilt)
                .build();

        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        AndroidUtils.hideKeyboard(getActivity());

        return true;
    }

    private GoogleMap.OnMapClickListener mapTapListener() {
        return (LatLng latLng) -> onMapTapped(latLng);
    }

    private GoogleMap.OnMarkerClickListener markerMoveListener() {
        return (Marker marker) -> moveCameraToMarker(marker);
    }

    private void hideKeyboard() {
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Exact equality on both coordinates. A stop whose stored values differ from the first path
     * point by any rounding is not matched, and findFirst returns null.
     */
    private static Stop findStopAtStart(List<LatLng> pathPoints, Realm realm) {
        return realm.where(Stop.class).equalTo(Stop.RealmFieldLat, pathPoints.get(0).latitude).equalTo(Stop.RealmFieldLon, pathPoints.get(0).longitude).findFirst();
    }

    /**
     * Same as findStopAtStart, but for the path's last point. An empty list makes size() - 1 equal
     * -1, and get throws.
     */
    private static Stop findStopAtEnd(List<LatLng> pathPoints, Realm realm) {
        return realm.where(Stop.class).equalTo(Stop.RealmFieldLat, pathPoints.get(pathPoints.size() - 1).latitude)
                .equalTo(Stop.RealmFieldLon, pathPoints.get(pathPoints.size() - 1).longitude).findFirst();
    }

    public static RouteMapFragment newInstance() {
        return new RouteMapFragment();
    }

    @Override
    public void onLocationFailed(int statusCode) {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Any exception during setup or the replay is caught and ignored here.
        try {
            setupMap(googleMap);

            // Replays a fix received earlier or restored from the bundle, because
            // onLocationChanged ignores fixes while map is null.
            if (this.lastLocation !=null) {
                this.onLocationChanged(this.lastLocation);
            }
        } catch(Exception ex) {
            ex.toString();
        }
    }

    @Override
    public LocationConfig getLocationConfig() {
        // Builds a fresh configuration from the application object on each call; the cast requires
        // the application to be an OrariGTT.
        return ((OrariGTT) MyApplication.getInstance()).buildLocationConfiguration();
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Stored for forwarding; deactivate leaves it in place.
        this.locationListener = onLocationChangedListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both listeners come from the application's fragment navigator. mainListener is the
            // fragment registered under mainFragmentTag, cast to StopSearchInterface.
            fragmentListener = ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator();
            mainListener = (StopSearchInterface)((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator().getFragment(getString(R.string.mainFragmentTag));
        } catch (ClassCastException e) {
            // A failed cast is rethrown as a ClassCastException with a descriptive message.
            throw new ClassCastException(fragmentListener.toString()
                    + " must implement OnFragmentInteractionListener and"
                    + mainListener
                    + " must implement OnMapFragmentListener");
        } catch(NullPointerException ex) {
            // A null navigator is only logged. Attaching continues, and onFragmentAttached is
            // skipped while fragmentListener is still null.
            ex.printStackTrace();
        }

        if (fragmentListener != null) {
            fragmentListener.onFragmentAttached(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        handler  = new Handler(Looper.getMainLooper());
        // An existing instance is kept, so JourneyInfoWindow and drawRoute always share the same
        // map object.
        if(markerRoutes==null) {
            markerRoutes = new HashMap();
        }
        startLocationUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, parent, savedInstanceState);

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote under the same keys; either value may be
            // null.
            this.cameraPosition = savedInstanceState.getParcelable("CameraPosition");
            this.lastLocation = savedInstanceState.getParcelable("lastKnownLocation");
        }

        if(getActivity()!=null) {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

            // Without Play services the error dialog is shown with request code 10, and getMapAsync is
            // never called. The map is then never set up and drawRoute draws nothing.
            if (resultCode != ConnectionResult.SUCCESS) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, 10);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                getMapAsync(this);
            }
        }

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped while the map is not ready or the fragment is detached. They then
        // reach neither the listener nor lastLocation.
        if(location!=null && this.map!=null && !isDetached()) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            StringBuilder msg = new StringBuilder();
            msg.append("Location update received from provider: ")
                    .append(location.getProvider())
                    .append(", lat: ")
                    .append(location.getLatitude())
                    .append(", lng: ")
                    .append(location.getLongitude())
                    .append(", alt: ")
                    .append(location.getAltitude())
                    .append(", acc: ")
                    .append(location.getAccuracy())
                    .append(", age: ")
                    .append(System.currentTimeMillis() - location.getTime());

            // Forwarded for every fix, whatever its accuracy.
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }

            LatLng latLng = new LatLng(latitude, longitude);

            // needUpdate must be read from the old marker before remove() is called on it. When set,
            // setVisible(true) and showInfoWindow() are applied to the replacement marker created below.
            boolean needUpdate = userMarker!=null?userMarker.isInfoWindowShown():false;

            if(userMarker!=null)
                userMarker.remove();

            // Pin color reflects accuracy. At 25.0 m the pin is green; at 40.7 m it is red, even
            // though (int) truncation shows 40m in the snippet.
            if(location.getAccuracy()<=40) {
                userMarker = this.map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getString(R.string.mapUserPosition))
                        .snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int)location.getAccuracy() + "m")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_green_google_location_pin)));

            } else {
                userMarker = this.map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getString(R.string.mapUserPosition))
                        .snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int)location.getAccuracy() + "m")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_red_google_location_pin)));
            }

            // Stored for onSaveInstanceState and for the replay in onMapReady once the map is ready.
            this.lastLocation = location;

            if(userMarker!=null && needUpdate) {
                userMarker.setVisible(true);
                userMarker.showInfoWindow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(fragmentListener!=null)
            fragmentListener.onFragmentResumed(this);

        // Hides the keyboard 200 ms after resuming, on the main looper.
        handler.postDelayed(() -> hideKeyboard(), 200);

        FragmentActivity activity = getActivity();

        if(activity instanceof MainActivity) {
            // When hosted by MainActivity, lastLocation is replaced with the activity's latest
            // fix. It is only drawn on the next onLocationChanged or onMapReady.
            this.lastLocation = ((MainActivity)activity).getLastLocation();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Either value may be null and is stored as such.
        try {
            outState.putParcelable("CameraPosition", cameraPosition);
            outState.putParcelable("lastKnownLocation", lastLocation);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        super.onSaveInstanceState(outState);
    }
}
