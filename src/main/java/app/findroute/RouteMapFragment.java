package app.findroute;

import android.app.Activity;
import android.app.Dialog;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.loader.RealmManager;

import location.LocationConfig;

import io.realm.Realm;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import o6.c_2;
import o6.f_2;

import app.ui.JourneyInfoWindow;

import utils.KeyboardUtil;

import markers.StopMarker;

import listeners.FragmentLifecycleListener;
import listeners.StopSearchInterface;

public class RouteMapFragment extends MyScrollSafeMapFragment implements f_2, o6.d_2 {

    private o6.d_2.a_2 locationListener;
    private Handler handler = null;
    private q6.d_2 userMarker = null;
    private c_2 map;
    private CameraPosition cameraPosition;
    private final LatLng defaultCenter = new LatLng(45.071066, 7.685795);
    private FragmentLifecycleListener fragmentListener;
    private StopSearchInterface mainListener;
    private Location lastLocation;
    private AbstractMap markerRoutes;

    private PolylineOptions buildRoutePolyline(PartialRoute partialRoute){
        PolylineOptions options = new PolylineOptions();

        options.E(b9.c_2.a(partialRoute.path));
        // Walking legs are drawn in green_500 and bus, tram, metro and train legs in blue_700. Any
        // other transport type keeps the default options.
        if (partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.A_PIEDI) {
            options.L(ContextCompat.getColor(getContext(), R.color.green_500));
        } else if (partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.BUS
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.TRAM
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.METRO
                        || partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.TRENO) {
            options.L(ContextCompat.getColor(getContext(), R.color.blue_700));
        }

        return options;
    }

    /**
     * Does nothing until the map is set up. Each call clears what was drawn before, then for every
     * leg draws its path, resolves its departure and arrival stops against the local store, and
     * adds the markers that the leg's type calls for.
     */
    public void drawRoute(Route route){
        if(route!=null && map!=null) {
            map.d();

            // Entries are removed rather than the map being replaced, so the instance handed to
            // JourneyInfoWindow in setupMap stays the one being filled. Keys are the values
            // returned by map.a; values are the route point each marker stands for.
            markerRoutes.clear();

            for (PartialRoute partialRoute : route.partialRoutes) {
                List<LatLng> pathPoints =  b9.c_2.a(partialRoute.path);
                if(map!=null) {
                    map.b(buildRoutePolyline(partialRoute));
                }
                Stop gttStop = null;

                // An exception anywhere in this block drops the remaining markers for this leg
                // only. Its polyline is already drawn, and the loop moves on to the next leg.
                try {
                    StopMarker marker;
                    if (partialRoute.getDeparturePoint()!=null && partialRoute.getDeparturePoint().isStopPoint()) {
                        if (partialRoute.getDeparturePoint().stopPoint.id!=null && !partialRoute.getDeparturePoint().stopPoint.id.isEmpty()) {
                            gttStop = RealmManager.getGttStop(partialRoute.getDeparturePoint().stopPoint.id);
                            if(gttStop!=null)
                                partialRoute.getDeparturePoint().stopPoint.lines = gttStop.getRoutesString();
                            else
                                partialRoute.getDeparturePoint().stopPoint.lines = "";
                        } else {
                            // With no stop id, the stop is looked up by exact equality of the
                            // first path point with the stored lat and lon. A match has its code
                            // and routes written back onto the departure stop point, so later code
                            // sees an id.
                            gttStop = (Stop) RealmManager.queryWithTransaction((Realm realm) -> findStopAtStart(pathPoints, realm));
                            if(gttStop!=null) {
                                partialRoute.getDeparturePoint().stopPoint.id = gttStop.realmGet$code();
                                if(!gttStop.getRoutesString().isEmpty()) {
                                    partialRoute.getDeparturePoint().stopPoint.lines = gttStop.getRoutesString();
                                } else {
                                    partialRoute.getDeparturePoint().stopPoint.lines = "";
                                }
                            } else {
                                // No stored stop matched, so a detached Stop is built only to
                                // place and label the marker. Its coordinates come from the stop
                                // point's own lat and lng when lat is present, otherwise from the
                                // first path point, and are not set at all when the path is empty.
                                gttStop = new Stop();
                                if (partialRoute.getDeparturePoint().stopPoint.lat != null) {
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

                    if (partialRoute.getArrivalPoint()!=null && partialRoute.getArrivalPoint().isStopPoint()) {
                        Stop arrivalStop;
                        if (partialRoute.getArrivalPoint().stopPoint.id!=null && !partialRoute.getArrivalPoint().stopPoint.id.isEmpty()) {
                            arrivalStop = RealmManager.getGttStop(partialRoute.getArrivalPoint().stopPoint.id);
                            if(arrivalStop!=null)
                                partialRoute.getArrivalPoint().stopPoint.lines = arrivalStop.getRoutesString();
                            else
                                partialRoute.getArrivalPoint().stopPoint.lines = "";
                        } else {
                            // Same resolution as for the departure point, but the lookup compares
                            // against the last path point.
                            arrivalStop = (Stop) RealmManager.queryWithTransaction((Realm realm) -> findStopAtEnd(pathPoints, realm));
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

                    // Markers depend on the leg type. ORIGIN puts the start pin on the first path
                    // point and INTERMEDIATE a stop sign at the departure stop. DESTINATION puts
                    // the end pin on the last path point and, for a walking leg, also a stop sign
                    // at its departure stop.
                    switch (partialRoute.getType()) {
                        case ORIGIN:
                            Address startMarkerAddress = new Address(Locale.ITALIAN);
                            startMarkerAddress.setLatitude(b9.c_2.a(partialRoute.path).get(0).latitude);
                            startMarkerAddress.setLongitude(b9.c_2.a(partialRoute.path).get(0).longitude);
                            startMarkerAddress.setLocality(partialRoute.getArrivalPoint().name);
                            startMarkerAddress.setFeatureName(partialRoute.getRoute().journey.originAddress);
                            marker = new StopMarker(startMarkerAddress);
                            MarkerOptions markerOpstions = marker.getMarkerOptions();
                            markerOpstions.icon(q6.c_2.b(R.drawable.start_green));
                            markerOpstions.E(1.0f);
                            markerOpstions.L(false);
                            if(map!=null) {
                                marker.setMarker(map.a(markerOpstions));
                                markerRoutes.put(marker.getMarker(), partialRoute.getArrivalPoint());
                            }
                            break;
                        case INTERMEDIATE:
                            marker = new StopMarker(gttStop);
                            markerOpstions = marker.getMarkerOptions();
                            // gttStop is whatever the departure resolution above produced. It
                            // stays null when the departure point is not a stop point.
                            if(partialRoute.getDeparturePoint().stopPoint!=null) {

                                // Only BUS, METRO and TRENO get a dedicated sign; any other stop
                                // type keeps the icon already in StopMarker's options.
                                switch (partialRoute.getDeparturePoint().stopPoint.stopType) {
                                    case BUS:
                                        markerOpstions.icon(q6.c_2.b(R.drawable.bus_stop_sign_model));
                                        break;
                                    case METRO:
                                        markerOpstions.icon(q6.c_2.b(R.drawable.metro_stop_sign_model));
                                        break;
                                    case TRENO:
                                        markerOpstions.icon(q6.c_2.b(R.drawable.train_stop_sign_model));
                                        break;
                                }
                                if (map != null) {
                                    marker.setMarker(map.a(markerOpstions));
                                    markerRoutes.put(marker.getMarker(), partialRoute.getDeparturePoint());
                                }
                            }
                            break;
                        case DESTINATION:
                            Address endMarkerAddress = new Address(Locale.ITALIAN);
                            List<LatLng> destinationPoints =  b9.c_2.a(partialRoute.path);
                            // The end pin is skipped when the leg has no arrival point or an empty
                            // path, because its position is the last path point.
                            if(partialRoute.getArrivalPoint()!=null && destinationPoints.size()>0) {

                                endMarkerAddress.setLatitude(destinationPoints.get(destinationPoints.size() - 1).latitude);
                                endMarkerAddress.setLongitude(destinationPoints.get(destinationPoints.size() - 1).longitude);
                                endMarkerAddress.setLocality(partialRoute.getArrivalPoint().name);
                                endMarkerAddress.setFeatureName(partialRoute.getRoute().journey.destinationAddress);
                                marker = new StopMarker(endMarkerAddress);
                                markerOpstions = marker.getMarkerOptions();
                                markerOpstions.icon(q6.c_2.b(R.drawable.end_green));
                                markerOpstions.E(1.0f);
                                markerOpstions.L(false);

                                if(map!=null) {
                                    marker.setMarker(map.a(markerOpstions));
                                    markerRoutes.put(marker.getMarker(), partialRoute.getArrivalPoint());
                                }
                            }
                            // A walking destination leg also marks the stop it starts from, using
                            // the same icon rules as INTERMEDIATE.
                            if(partialRoute.meansOfTransport.transportType == MeansOfTransport.TransportType.A_PIEDI) {
                                marker = new StopMarker(gttStop);

                                markerOpstions = marker.getMarkerOptions();
                                if(partialRoute.getDeparturePoint().stopPoint!=null) {

                                    switch (partialRoute.getDeparturePoint().stopPoint.stopType) {
                                        case BUS:
                                            markerOpstions.icon(q6.c_2.b(R.drawable.bus_stop_sign_model));
                                            break;
                                        case METRO:
                                            markerOpstions.icon(q6.c_2.b(R.drawable.metro_stop_sign_model));
                                            break;
                                        case TRENO:
                                            markerOpstions.icon(q6.c_2.b(R.drawable.train_stop_sign_model));
                                            break;
                                    }

                                    if (map != null) {
                                        marker.setMarker(map.a(markerOpstions));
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
            // Only markers recorded in markerRoutes widen the bounds. With none,
            // LatLngBounds.Builder.build() throws IllegalStateException, the catch absorbs it, and
            // both the camera and cameraPosition keep their previous values.
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (q6.d_2 markerKey : (Set<q6.d_2>) markerRoutes.keySet()) {
                    builder.include(markerKey.b());
                }

                LatLngBounds bounds = builder.build();
                if (map != null) {
                    map.h(o6.b_2.c(bounds, 100));
                    // Keeps cameraPosition in step with the fitted view so that
                    // onSaveInstanceState stores it.
                    cameraPosition = map.e();
                }
            }
            catch (Exception ex){
                ex.toString();
            }
        }
    }

    private void setupMap(c_2 googleMap) {
        if(getActivity()!=null)
            o6.e_2.a(getActivity());

        this.map = googleMap;

        this.map.i(false);
        this.map.j(false);
        this.map.t(false);

        this.map.l(this);

        o6.m_2 settings = this.map.g();
        settings.a(true);
        settings.b(false);

        this.cameraPosition = new CameraPosition.Builder()
                .target(defaultCenter)
                .e(16)
                .a(0)
                .d(0)
                .build();

        this.map.h(o6.b_2.a(cameraPosition));

        this.map.p(mapTapListener());

        JourneyInfoWindow infoWindow = new JourneyInfoWindow(getActivity(), markerRoutes);
        this.map.k(infoWindow);

        this.map.r(markerMoveListener());
    }

    private void onMapTapped(LatLng latLng) {
        KeyboardUtil.hideKeyboard(getActivity());
    }

    /**
     * Used by the listener registered through map.r in setupMap. It also updates cameraPosition,
     * which onSaveInstanceState stores.
     */
    private boolean moveCameraToMarker(q6.d_2 marker) {
        marker.j();

        // Only the target changes; the other three builder values are copied from the current
        // map.e().
        this.cameraPosition = new CameraPosition.Builder()
            .target(marker.b())
                .e(this.map.e().o)
                .a(this.map.e().q)
                .d(this.map.e().p)
                .build();

        this.map.c(o6.b_2.a(cameraPosition));

        KeyboardUtil.hideKeyboard(getActivity());

        return true;
    }

    private c_2.e_2 mapTapListener() {
        return (LatLng latLng) -> onMapTapped(latLng);
    }

    private c_2.g_2 markerMoveListener() {
        return (q6.d_2 marker) -> moveCameraToMarker(marker);
    }

    private void dismissMapLoading() {
        KeyboardUtil.hideKeyboard(getActivity());
    }

    /**
     * Matches a stored stop by exact double equality with the first path point, so a point that
     * differs by any rounding finds nothing. Requires a non-empty list; an empty one throws
     * IndexOutOfBoundsException.
     */
    private static Stop findStopAtStart(List<LatLng> pathPoints, Realm realm) {
        return realm.B0(Stop.class).i("lat", pathPoints.get(0).latitude).i("lon", pathPoints.get(0).longitude).n();
    }

    /**
     * Same as findStopAtStart, but using the last path point.
     */
    private static Stop findStopAtEnd(List<LatLng> pathPoints, Realm realm) {
        return realm.B0(Stop.class).i("lat", pathPoints.get(pathPoints.size() - 1).latitude)
                .i("lon", pathPoints.get(pathPoints.size() - 1).longitude).n();
    }

    public static RouteMapFragment newInstance() {
        return new RouteMapFragment();
    }

    @Override
    public void c(int statusCode) {

    }

    @Override
    public void R() {

    }

    @Override
    public void i(c_2 googleMap) {
        try {
            setupMap(googleMap);

            // onLocationChanged ignores updates while the map is not set up, so the last known
            // location is replayed once setup has finished.
            if (this.lastLocation !=null) {
                this.onLocationChanged(this.lastLocation);
            }
        } catch(Exception ex) {
            ex.toString();
        }
    }

    @Override
    public LocationConfig getLocationConfig() {
        LocationConfig config = ((OrariGTT) MyApplication.getInstance()).buildLocationConfiguration();
        return config;
    }

    @Override
    public void S(o6.d_2.a_2 onLocationChangedListener) {
        this.locationListener = onLocationChangedListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both listeners come from the same application object. A NullPointerException here is
            // printed and attaching continues, and fragmentListener is notified only when it was
            // obtained.
            fragmentListener = ((OrariGTT) MyApplication.getInstance()).getOrCreateSmartLocation();
            mainListener = (StopSearchInterface)((OrariGTT) MyApplication.getInstance()).getOrCreateSmartLocation().findFragmentByTag(getString(R.string.mainFragmentTag));
        } catch (ClassCastException e) {
            throw new ClassCastException(fragmentListener.toString()
                    + " must implement OnFragmentInteractionListener and"
                    + mainListener
                    + " must implement OnMapFragmentListener");
        } catch(NullPointerException ex) {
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
        // Must exist before setupMap and drawRoute use it; the null check keeps a map that was
        // already created.
        if(markerRoutes==null) {
            markerRoutes = new HashMap();
        }
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, parent, savedInstanceState);

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.cameraPosition = savedInstanceState.getParcelable("CameraPosition");
            this.lastLocation = savedInstanceState.getParcelable("lastKnownLocation");
        }

        if(getActivity()!=null) {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

            // Without Play services the error dialog is shown with request code 10, and Y(this) is
            // never called. The map is then never set up and drawRoute draws nothing.
            if (resultCode != ConnectionResult.SUCCESS) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, 10);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                Y(this);
            }
        }

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are dropped while the location is null, the map is not set up yet, or the
        // fragment is detached.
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

            // The registered listener gets every accepted update before the user marker is
            // redrawn.
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }

            LatLng latLng = new LatLng(latitude, longitude);

            // needUpdate must be read from the old marker before f() is called on it. When set,
            // i(true) and j() are applied to the replacement marker created below.
            boolean needUpdate = userMarker!=null?userMarker.e():false;

            if(userMarker!=null)
                userMarker.f();

            // An accuracy of 40 or less gets the green pin, anything worse the red one. The
            // snippet shows the accuracy truncated to whole metres, e.g. 37.8 becomes "37m".
            if(location.getAccuracy()<=40) {
                userMarker = this.map.a(new MarkerOptions()
                        .position(latLng)
                        .H1(getString(R.string.mapUserPosition))
                        .G1(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int)location.getAccuracy() + "m")
                        .icon(q6.c_2.b(R.drawable.my_green_google_location_pin)));

            } else {
                userMarker = this.map.a(new MarkerOptions()
                        .position(latLng)
                        .H1(getString(R.string.mapUserPosition))
                        .G1(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int)location.getAccuracy() + "m")
                        .icon(q6.c_2.b(R.drawable.my_red_google_location_pin)));
            }

            // Stored for onSaveInstanceState and for the replay in i once the map is ready.
            this.lastLocation = location;

            if(userMarker!=null && needUpdate) {
                userMarker.i(true);
                userMarker.j();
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

        // Runs 200 ms after resuming, on the main-looper handler created in onCreate.
        handler.postDelayed(() -> dismissMapLoading(), 200);

        FragmentActivity activity = getActivity();

        if(activity instanceof MainActivity) {
            // Replaces any location restored from saved state with the activity's current one.
            this.lastLocation = ((MainActivity)activity).getLastLocation();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            outState.putParcelable("CameraPosition", cameraPosition);
            outState.putParcelable("lastKnownLocation", lastLocation);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        super.onSaveInstanceState(outState);
    }
}
