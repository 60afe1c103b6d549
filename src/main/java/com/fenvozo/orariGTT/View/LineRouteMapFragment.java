/*
 * Shows one pattern of a transit line on a Google map: a marker per stop, the route polyline
 * decoded from the pattern, a box naming the line and direction, and a pin for the user's
 * position. newInstance stores the route and pattern and builds the stop markers. onCreateView
 * checks Play services and requests the map, and onMapReady then configures the map, adds the
 * overlay box and draws the route. Location updates reach onLocationChanged, which passes each one
 * to the map's location source listener and redraws the user pin. Tapping a stop's info window
 * fills the shared search item with that stop and notifies the main fragment, with markerMap
 * linking each drawn marker back to its Stop.
 */
package com.fenvozo.orariGTT.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.ScreenTracker;

import app.ui.StopInfoWindow;

import app.location.LocationConfig;

import app.geo.PolylineDecoder;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Pattern;
import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.menu.AndroidUtils;

import app.maps.LocationMapFragment;

import markers.StopMarker;

import app.app.lifecycle.FragmentLifecycleListener;
import app.interfaces.StopSearchInterface;

/**
 * Acts as its own LocationSource, so the map hands its listener to activate, and onLocationChanged
 * can pass each fix on to it.
 */
public class LineRouteMapFragment extends LocationMapFragment implements
        OnMapReadyCallback,
        LocationSource {


    /**
     * Built in onCreateView; the map view and the overlay box are both added to it, so
     * addLineOverlay needs it set first.
     */
    private View rootView = null;

    /**
     * Set in onAttach and cleared in onDetach; each lifecycle callback below is reported only
     * while it is non-null.
     */
    private FragmentLifecycleListener lifecycleListener;
    /**
     * The fragment found under the main fragment tag; onStopSelected is called on it after a
     * stop's info window is tapped.
     */
    private StopSearchInterface searchInterface;

    // Androidin käyttämä handleri
    private Handler handler = null;

    /**
     * Holds one StopMarker per stop of the pattern, in pattern order, filled by newInstance. It is
     * a raw List that is cast to List<StopMarker> when drawn, and when it is empty the route
     * drawing returns without doing anything.
     */
    private final List stopItems = new ArrayList<>();
    /**
     * These two are static, so every newInstance call sets them for the class, and all instances
     * show the route and pattern of the latest call. currentPattern must be non-null before
     * setupMap, which reads its stops.
     */
    private static Route currentRoute;
    private static Pattern currentPattern;
    /**
     * First camera target, used by setupMap before the route is drawn.
     */
    private final LatLng defaultCenter = new LatLng(45.071066, 7.685795);
    private GoogleMap googleMap;
    /**
     * Links each drawn Marker to its Stop. It is created in onCreate, handed to the info window
     * adapter, read by the tap handler, and cleared and refilled on every route draw.
     */
    private AbstractMap markerMap;
    /**
     * Last camera position set here; stored in onSaveInstanceState and read back in onCreateView
     * under the key "CameraPosition".
     */
    private CameraPosition cameraPosition;


    /**
     * Position of the latest handled fix; moveToUserLocation needs both it and userMarker.
     */
    private LatLng userLatLng;
    private Marker userMarker = null;
    /**
     * Latest location. It is restored from saved state or taken from MainActivity in onResume, and
     * onMapReady replays it so the pin appears once the map exists.
     */
    private Location lastLocation;

    /**
     * Listener of the map's location source
     */
    private OnLocationChangedListener locationListener;

    /**
     * Draws a box at the top of the map showing the line number and the
     * direction of the pattern.
     */
    private void addLineOverlay() {


        Activity mainActivity = this.getActivity();

        // Without an activity no views can be built, so nothing is added.
        if (mainActivity == null)
            return;

        // Full-screen container for the overlay

        RelativeLayout parentLayout = new RelativeLayout(mainActivity);
        // Container filling rootView; the overlay box is later positioned inside it with
        // RelativeLayout rules.
        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);// center in parent
        parentLayout.setLayoutParams(parentLayoutParams);
        parentLayout.setGravity(Gravity.CENTER);
        // setGravity replaces the value set on the previous line, so only TOP stays in effect.
        parentLayout.setGravity(Gravity.TOP);

        FrameLayout frameLayout = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(frameLayoutParams);
        frameLayout.setBackgroundColor(Color.TRANSPARENT);

        // link views
        ((ViewGroup) rootView).addView(parentLayout);
        // The empty containers are added even when no route is loaded; with currentRoute null the
        // method stops after this.
        parentLayout.addView(frameLayout);

        // Do not display overlay unless line data is loaded
        if (currentRoute == null)
            return;

        // The box wraps its text and sits at the top, centred horizontally. Margins and padding
        // are plain pixel values with no density conversion.
        LinearLayout overlayBox = new LinearLayout(mainActivity);
        overlayBox.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams overlayBoxParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        overlayBoxParams.setMargins(0, 10, 0, 0);
        overlayBoxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        overlayBoxParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        overlayBox.setLayoutParams(overlayBoxParams);

        overlayBox.setGravity(Gravity.CENTER);
        overlayBox.setBackgroundResource(R.drawable.input_bg_white_solid_1);
        overlayBox.setPadding(3, 3, 3, 3);
        parentLayout.addView(overlayBox);


        LinearLayout lineRow = new LinearLayout(mainActivity);
        lineRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lineRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lineRowParams.setMargins(5, 5, 5, 0);

        lineRow.setLayoutParams(lineRowParams);
        overlayBox.addView(lineRow);

        TextView textViewLineFixed = new TextView(mainActivity);
        // Fixed label plus a trailing space, followed in the same row by the route's short name in
        // a second TextView with its own colour.
        textViewLineFixed.setText(this.getResources().getString(R.string.lineDetailsOverlayLine) + " ");

        textViewLineFixed.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_700));
        lineRow.addView(textViewLineFixed);

        TextView lineTextView = new TextView(mainActivity);
        lineTextView.setText(currentRoute.realmGet$shortName());

        lineTextView.setTextColor(ContextCompat.getColor(mainActivity, R.color.m_blue));
        lineRow.addView(lineTextView);

        LinearLayout directionRow = new LinearLayout(mainActivity);
        directionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams directionRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        directionRowParams.setMargins(5, 5, 5, 5);

        directionRow.setLayoutParams(directionRowParams);
        overlayBox.addView(directionRow);

        TextView textViewPatternFixed = new TextView(mainActivity);
        textViewPatternFixed.setText(this.getResources().getString(R.string.lineDetailsOverlayDirection) + " ");

        textViewPatternFixed.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_700));
        directionRow.addView(textViewPatternFixed);

        TextView directionTextView = new TextView(mainActivity);
        // Only a default locale that is exactly "it_IT" gets the Italian name; "it_CH" or "en_US"
        // gets the English one. currentPattern is read here without a null check, since only
        // currentRoute was checked.
        if (Locale.getDefault().toString().equals("it_IT"))
            directionTextView.setText(currentPattern.getNameWithoutGtfsCodesInItalian());
        else
            directionTextView.setText(currentPattern.getNameWithoutGtfsCodesInEnglish());
        directionTextView.setTextColor(ContextCompat.getColor(mainActivity, R.color.m_blue));
        directionRow.addView(directionTextView);
    }

    /**
     * Called when the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Any exception during setup is logged and swallowed, so a failure leaves the map partly
        // set up instead of ending the app.
        try {
            setupMap(googleMap);

            // Added after setupMap, so the box is placed in rootView on top of the map view.
            addLineOverlay();// draw line overlay on top of map fragment

            // onLocationChanged does nothing while googleMap is null. A location stored earlier,
            // from saved state or from MainActivity, is replayed here to draw the pin now that the
            // map is set.
            if (lastLocation != null) {
                // Trigger last location update
                onLocationChanged(lastLocation);
            }

        } catch (Exception e) {
            Log.e(LineRouteMapFragment.class.getSimpleName(), "Map setup failed", e);
        }
    }

    /**
     * Configures the map, its listeners and the info window of the stops,
     * then draws the route.
     **/
    private void setupMap(GoogleMap googleMap) {
        if (getActivity() != null)
            MapsInitializer.initialize(getActivity());

        // Alustaa kartan perustoiminnot.
        this.googleMap = googleMap;
        this.googleMap.setBuildingsEnabled(false);
        this.googleMap.setIndoorEnabled(false);
        this.googleMap.setTrafficEnabled(false);

        // Registering this as the source makes the map call activate with its listener.
        this.googleMap.setLocationSource(this);
        UiSettings uiSettings = this.googleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        // The built-in button is hidden; the menu action that calls moveToUserLocation centres on
        // the user instead.
        uiSettings.setMyLocationButtonEnabled(false);

        // Starts at defaultCenter, zoom 16. drawRouteOverlay moves the camera again when it draws
        // a first stop, so this view only stays when no stop is drawn.
        cameraPosition = (new CameraPosition.Builder()).target(defaultCenter).zoom(16).bearing(0).tilt(0).build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Opens the stop of the tapped info window.
        this.googleMap.setOnInfoWindowClickListener(this.createMarkerInfoClickListener());

        // Closes the keyboard on a map tap.
        this.googleMap.setOnMapClickListener(this.createMapClickListener());

        Stop firstStop;
        Stop lastStop;

        // First and last stop of the pattern, if it has more than one stop
        if (currentPattern.realmGet$stops().size() > 1) {
            firstStop = currentPattern.realmGet$stops().get(0);
            lastStop = currentPattern.realmGet$stops().get(currentPattern.realmGet$stops().size() - 1);
        } else {
            firstStop = null;
            lastStop = null;
        }

        // markerMap must already exist here; onCreate creates it before onCreateView requests the
        // map.
        this.googleMap.setInfoWindowAdapter(new StopInfoWindow(markerMap, firstStop, lastStop));

        // Aseta mahdollisuus käyttäjän klikata markkereita.
        this.googleMap.setOnMarkerClickListener(this.createMarkerClickListener());

        // draw route overlay on map
        drawRouteOverlay();
    }

    /**
     * Closes the info window and opens the stop of the given marker.
     */
    private void selectStopFromMarker(Marker marker) {

        // Any exception in the selection is caught, and the selection then stops at that point.
        try {

            // Infoikkunan sulkeminen, jos se on vielä avoinna
            if (getActivity() != null) {
                // Only a BACK key-down event is sent to the activity, with no matching key-up.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }

            if (markerMap != null) {
                // A marker that is not in the map, such as the user pin, gives null and is
                // ignored.
                Stop stop = (Stop) markerMap.get(marker);

                if (stop != null) {

                    // siirtää stop-idn suoraan ja alustaa hakukentän pysäkin
                    // nimellä
                    SearchFragment.Companion.getSearchItem().setGtfsId(stop.realmGet$gtfsId());

                    // The stop code is preferred. Code "1234" fills the field with "1234", and a
                    // null or empty code falls back to the stop name.
                    if (stop.realmGet$code() != null && stop.realmGet$code().length() > 0)
                        SearchFragment.Companion.getSearchItem().setExitText(stop.realmGet$code(), SearchItem.InputSource.AUTO_FILL);
                    else
                        SearchFragment.Companion.getSearchItem().setExitText(stop.realmGet$name(), SearchItem.InputSource.AUTO_FILL);

                    // Called only after the search item holds the stop's id and text. If
                    // searchInterface is null, for example after onDetach, the call throws and the
                    // catch below ends the selection.
                    searchInterface.onStopSelected();

                }
            }

        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Error: ")
                    .append(Log.getStackTraceString(e));
        }
    }

    /**
     * Selects the stop of the marker after a short delay.
     */
    private void onMarkerInfoClickDelayed(final Marker marker) {
        // The selection runs 100 ms later, after the click callback has returned. new Handler()
        // uses the looper of the calling thread, which for map callbacks is the main thread.
        if (markerMap != null) {
            new Handler().postDelayed(() -> selectStopFromMarker(marker), 100);
        }
    }

    /**
     * Map tap: closes the keyboard.
     */
    private void onMapClick(LatLng latLng) {
        // Sulkee näppäimistön.
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Marker tap: shows the info window and centers the map on the marker.
     */
    private boolean onMarkerClick(Marker marker) {

        // Returning true below consumes the tap, so the map's default marker handling does not
        // run, and the window is shown here instead.
        marker.showInfoWindow();

        // Näytä markki kartan keskustalle.
        cameraPosition = (new CameraPosition.Builder()).target(marker.getPosition()).zoom(googleMap.getCameraPosition().zoom).bearing(googleMap.getCameraPosition().bearing).tilt(googleMap.getCameraPosition().tilt).build();
        // Only the target changes; the current zoom, bearing and tilt are copied from the map.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Sulkee näppäimistön.
        AndroidUtils.hideKeyboard(getActivity());

        return true;
    }

    private void hideKeyboard() {
        // Sulkee näppäimistön.
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Returns false and does nothing until the map, the pin and its position all exist, that is
     * before the first fix handled with a ready map.
     */
    private boolean moveToUserLocation() {

        // Näkymä ei ole käytettävissä
        if (googleMap == null || userMarker == null || userLatLng == null) {
            return false;
        }

        // Unlike a marker tap, this resets the view to zoom 16 with no bearing or tilt.
        cameraPosition = (new CameraPosition.Builder()).target(userLatLng).zoom(16).bearing(0).tilt(0).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        userMarker.showInfoWindow();

        return true;
    }

    /**
     * Sets the bottom padding of the map.
     */
    private void setMapPadding(final int paddingBottom) {
        // Zero is ignored, so the setMapPadding(0) call in onResume leaves any existing padding as
        // it is.
        if (googleMap != null && paddingBottom != 0)
            googleMap.setPadding(0, 0, 0, paddingBottom);
    }

    /**
     * Instantiate a LineRouteMapFragment fragment.
     */
    public static LineRouteMapFragment newInstance(Route lineRoute, Pattern trackToDraw) {

        // trackToDraw's stop list is read without a null check. A pattern with no stops gives an
        // empty stopItems, so no markers or polyline are drawn.
        LineRouteMapFragment fragment = new LineRouteMapFragment();
        currentRoute = lineRoute;
        currentPattern = trackToDraw;

        for (Stop stop : trackToDraw.realmGet$stops()) {
            StopMarker stopMarker = new StopMarker(stop);
            fragment.stopItems.add(stopMarker);
        }

        return fragment;
    }


    /**
     * Listener that opens the stop of a tapped info window.
     */
    private GoogleMap.OnInfoWindowClickListener createMarkerInfoClickListener() {
        // These method references keep the handlers as private methods of this fragment.
        return this::onMarkerInfoClickDelayed;
    }

    /**
     * Listener of map taps.
     */
    private GoogleMap.OnMapClickListener createMapClickListener() {
        return this::onMapClick;
    }

    /**
     * Listener of marker taps.
     */
    private GoogleMap.OnMarkerClickListener createMarkerClickListener() {
        return this::onMarkerClick;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both lookups go through the application's fragment navigator. A ClassCastException
            // is rethrown with a message, while a NullPointerException is only caught, leaving
            // either field null.
            lifecycleListener = ((OrariGTT) MyApplication.getInstance()).getOrCreateFragmentNavigator();

            searchInterface = ((StopSearchInterface) ((OrariGTT) MyApplication
                    .getInstance()).getOrCreateFragmentNavigator().getFragment(getString(R.string.mainFragmentTag)));

        } catch (ClassCastException e) {
            throw new ClassCastException(lifecycleListener.toString()
                    + " must implement OnFragmentInteractionListener and"
                    + searchInterface + " must implement OnMapFragmentListener");
        } catch (NullPointerException e) {
            Log.getStackTraceString(e);
        }

        // The attach is reported only when the navigator was found.
        if (lifecycleListener != null) {
            lifecycleListener.onFragmentAttached(this);
        }

    }

    /**
     * Fragmentti on luotu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Bound to the main looper and used by onResume for the delayed keyboard hide, so it must
        // exist before onResume runs.
        this.handler = new Handler(Looper.getMainLooper());

        // Luo dynaaminen taulukko.
        if (markerMap == null) {
            // Created only once per instance; an existing map is kept.
            markerMap = new HashMap();
        }

        // Starts the parent class's location updates. They come back through onLocationChanged,
        // which ignores them until the map is ready.
        startLocationUpdates();

    }

    /**
     * Valikko luodaan.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        Activity activity = getActivity();
        try {
            if (activity != null) {
                // Clearing first means the menu holds only this fragment's items after inflating.
                menu.clear();
                activity.getMenuInflater().inflate(
                        R.menu.line_route_map_fragment, menu);
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The map view built by the parent class; it is wrapped in rootView below rather than
        // returned directly.
        View v = super.onCreateView(inflater, container, savedInstanceState);


        // Root layout placed above the ad banner
        rootView = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // The rule keeps the root above the view with that id when the parent lays it out as a
        // RelativeLayout.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.ad_banner_view_container);
        rootView.setLayoutParams(layoutParams);

        if (getActivity() != null) {
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    R.color.background_light));
        }

        // Reads back the two values that onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            cameraPosition = savedInstanceState
                    .getParcelable("CameraPosition");
            lastLocation = savedInstanceState.getParcelable("lastKnownLocation");
        }

        // initialize google maps view & location listener if activity is valid
        if (getActivity() != null) {

            ((ViewGroup) rootView).addView(v);

            // The map is requested only when Play services report SUCCESS. Otherwise the library's
            // error dialog is shown when one exists, and onMapReady never runs, so no route or pin
            // is drawn.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    getActivity());

            // google maps view
            if (status != ConnectionResult.SUCCESS) {

                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                        status, 10);

                if (dialog != null)
                    dialog.show();

            } else {

                // sets up map on Ui thread when finished
                getMapAsync(this);

            }
        }

        // analytics
        ScreenTracker.INSTANCE.trackScreen(getActivity(), "LineRouteMapFragment");

        // Returns rootView, which holds the map view and later the overlay box.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {

        // The detach is reported before the fields are cleared, and no callback goes out after
        // that.
        if (lifecycleListener != null) {
            lifecycleListener.onFragmentDetached(this);
        }

        this.lifecycleListener = null;
        this.searchInterface = null;

        super.onDetach();

    }

    @Override
    public void onLocationChanged(Location location) {

        // Ignored when there is no location, no map yet, or the fragment is detached. lastLocation
        // is not updated in that case.
        if (location == null || googleMap == null || isDetached()) {
            return; // we can't work with invalid locations
        }

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        StringBuilder message = new StringBuilder();
        message.append("Location update received from provider: ")
                .append(location.getProvider()).append(", lat: ")
                .append(location.getLatitude()).append(", lng: ")
                .append(location.getLongitude()).append(", alt: ")
                .append(location.getAltitude()).append(", acc: ")
                .append(location.getAccuracy()).append(", age: ")
                .append((System.currentTimeMillis() - location.getTime()));

        // locationListener is set only once the map has called activate, so fixes before that go
        // only to the pin.
        if (locationListener != null) {
            // forwards the location to the map's location source listener
            locationListener.onLocationChanged(location);
        }

        userLatLng = new LatLng(lat, lng);

        // Records whether the old pin's window was open, because the old marker is removed and a
        // new one replaces it.
        boolean userMarkerWasVisible = (userMarker != null) && userMarker.isInfoWindowShown();

        // Replace the previous user marker
        if (userMarker != null)
            userMarker.remove();

        // Green pin when the accuracy is within 40 m, red otherwise
        if (location.getAccuracy() <= 40) {
            // Exactly 40.0 m still counts as green and 40.5 m as red. The snippet truncates the
            // accuracy, so 12.7 m shows as "12m".
            userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng)
                    .title(getString(R.string.mapUserPosition))
                    .snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.my_green_google_location_pin))
            );

        } else {
            userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng)
                    .title(getString(R.string.mapUserPosition))
                    .snippet(getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.my_red_google_location_pin))
            );
        }

        // Stored only after the pin is drawn, so onMapReady and onSaveInstanceState see the fix
        // that was last handled.
        lastLocation = location;

        // Reopens the window on the new marker, so an open window stays open across updates.
        if (userMarker != null && userMarkerWasVisible) {

            userMarker.setVisible(true);
            userMarker.showInfoWindow();

        }

    }

    /**
     * Nothing is released here; the stored listener is kept.
     */
    @Override
    public void deactivate() {
    }

    @Override
    public void activate(OnLocationChangedListener locationListener) {
        // Stored so onLocationChanged can forward each fix to the map.
        this.locationListener = locationListener;
    }

    @Override
    public LocationConfig getLocationConfig() {

        // The location settings come from the application object.
        return ((OrariGTT) MyApplication.getInstance()).buildLocationConfiguration();

    }

    @Override
    public void onLocationFailed(int type) {
        new StringBuilder().append("Error. Location failed: ").append(type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Both handled actions return false, which lets normal menu processing continue instead of
        // consuming the event here.
        if (id == R.id.action_show_my_location_line_route_map_fragment) {
            moveToUserLocation();
            return false;
        }

        if (id == R.id.action_refresh) {
            // Redraws all markers and the polyline from stopItems, and moves the camera back to
            // the first stop.
            drawRouteOverlay();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        if (lifecycleListener != null) {
            lifecycleListener.onFragmentPaused(this);
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        try {
            // If an item is missing, findItem returns null and the exception is caught, so any
            // item after it in this block is not updated.
            menu.findItem(R.id.action_show_my_location_line_route_map_fragment)
                    .setVisible(true);
            menu.findItem(R.id.action_refresh)
                    .setVisible(true);
        } catch (Exception ex) {
            ex.toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lifecycleListener != null) {
            lifecycleListener.onFragmentResumed(this);
        }

        // Closes the keyboard after a short delay
        handler.postDelayed(this::hideKeyboard, 200);

        Activity activity = getActivity();

        if (activity instanceof MainActivity) {
            // Takes the activity's latest location. If the map is not ready yet, onMapReady draws
            // it; otherwise it is only stored until the next update.
            lastLocation = ((MainActivity) activity).getLastLocation();
        }

        // Has no effect, since setMapPadding ignores zero.
        setMapPadding(0);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Either value may still be null here, and a null is stored as it is.
            outState.putParcelable("CameraPosition", cameraPosition);
            outState.putParcelable("lastKnownLocation", lastLocation);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Draws the stop markers and the route polyline of the current pattern.
     */
    private void drawRouteOverlay() {
        // Runs right away on the calling thread; no thread or handler is involved.
        new DrawRouteRunnable().run();
    }

    private class DrawRouteRunnable implements Runnable {

        public void run() {

            // Returns before anything is cleared, so an existing drawing stays as it is.
            if (googleMap == null || stopItems.isEmpty()) {
                // cant load anything now
                return;
            }

            // Clears the previous markers and lines.
            googleMap.clear();
            // The map's clear also removes the user pin, which comes back on the next handled
            // location update.
            markerMap.clear();

            PolylineOptions polylineOptions = new PolylineOptions();

            StopMarker lastStop = null;
            StopMarker firstStop = null;

            // Adds the stops to the map.
            for (StopMarker markerItem : (List<StopMarker>) stopItems) {

                // Null entries and markers without a stop are skipped.
                if (markerItem != null && markerItem.stop != null) {

                    MarkerOptions markerOptions = markerItem.getMarkerOptions();
                    Bitmap baseStopMarker;


                    // SUBWAY uses the metro sign and RAIL the train sign; BUS, TRAM and any other
                    // mode use the bus sign. The bitmap is decoded again for every stop.
                    switch (markerItem.stop.getVehicleMode()) {
                        case SUBWAY:
                            baseStopMarker = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.metro_stop_sign_model);
                            break;
                        case RAIL:
                            baseStopMarker = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.train_stop_sign_model);
                            break;
                        case BUS:
                        case TRAM:
                            baseStopMarker = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.bus_stop_sign_model);
                            break;
                        default:

                            baseStopMarker = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.bus_stop_sign_model);
                            break;
                    }

                    markerOptions.icon(BitmapDescriptorFactory
                            .fromBitmap(baseStopMarker));

                    markerOptions.draggable(false);
                    markerOptions.alpha(1.0f);

                    // tämä on välttämätöntä asemien toistamisen estämiseksi
                    if (!markerMap.containsValue(markerItem.stop)) {
                        // The stop check scans every value. A stop equal to one already drawn, as
                        // when a pattern comes back to an earlier stop, gets no second marker and
                        // cannot become lastStop.
                        markerItem.setMarker(googleMap.addMarker(markerOptions));
                        // pysäkin mapin päivitys
                        markerMap.put(markerItem.getMarker(), markerItem.stop);

                        // kunkin alun määritys (alku ja loppu)
                        if (firstStop == null)
                            firstStop = markerItem;
                        // Ends as the last stop given a new marker, not necessarily the last entry
                        // of stopItems.
                        lastStop = markerItem;
                    }
                }
            }

            // asettaa zoomin ensimmäiselle pysäkkiin niin kauan kuin se on
            if (firstStop != null && firstStop.getPosition() != null) {
                // Zooms out to 13 on the first drawn stop, replacing the defaultCenter view that
                // setupMap set.
                cameraPosition = new CameraPosition.Builder().target(firstStop.getPosition()).zoom(13)
                        .bearing(0).tilt(0).build();
                googleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));

                // Labels the start and opens its info window.
                firstStop.getMarker().setSnippet(LineRouteMapFragment.this.getString(R.string.linePopupSnippetStart));
                firstStop.getMarker().showInfoWindow();
            }

            // When only one distinct stop is drawn, firstStop and lastStop are the same marker,
            // and the end snippet overwrites the start one.
            if (lastStop != null && lastStop.getMarker() != null) {
                lastStop.getMarker().setSnippet(LineRouteMapFragment.this.getString(R.string.linePopupSnippetEnd));
            }

            // draws the route polyline
            polylineOptions.addAll(PolylineDecoder.decode(currentPattern
                    .getPolyLineString()));

            // The polyline is decoded from the pattern's encoded string, drawn blue and 8 px wide,
            // and added after the stop markers.
            polylineOptions.color(Color.BLUE);
            polylineOptions.width(8.0f);

            googleMap.addPolyline(polylineOptions);

        }

    }

}
