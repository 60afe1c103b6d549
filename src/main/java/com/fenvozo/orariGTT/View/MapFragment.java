/*
 * Hosts a Google map inside a full-screen relative layout, with a floating search bar, an options
 * button and a bottom banner ad layered over it. When the map is ready, onMapReady configures the
 * camera and listeners, builds a cluster manager rendered by a StopMarkerLayer, and inflates the
 * overlay; each camera idle then reloads stop markers for the visible bounds. Queries are matched
 * against Realm stops by code prefix or name substring, and geocoded only when no stop matches.
 * Picking a suggestion animates the camera and later opens the matching marker. Location fixes
 * redraw a user marker coloured by accuracy. The map and the lifecycle listener are static, so all
 * instances share them.
 */
package com.fenvozo.orariGTT.View;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.android.libraries.utils.ads.admob.MyAdView;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.SearchItem;
import com.fenvozo.orariGTT.Model.SuggerimentoRicerca;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.ads.AdSize;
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
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import analytics.ScreenTracker;
import app.maps.LocationMapFragment;
import app.dialogs.MapNavigation;
import app.app.lifecycle.FragmentLifecycleListener;
import app.interfaces.StopSearchInterface;
import app.loader.MapMarkersTask;
import app.loader.RealmManager;
import app.location.LocationConfig;
import markers.StopMarker;
import app.core.FragmentNavigator;
import app.ui.StopMarkerLayer;
import app.menu.AndroidUtils;
import geo.GeocoderHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

/**
 * Map screen showing the stops, the user position and a search bar for stops and places.
 * Use the {@link MapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapFragment extends LocationMapFragment implements OnMapReadyCallback, LocationSource, LocationSource.OnLocationChangedListener {
    private static final String TAG = "MapFragment";
    /**
     * Set by newInstance and cleared in onDetach; it is told of attach, resume, pause and detach,
     * and each of those calls checks it for null.
     */
    private static FragmentLifecycleListener listener;
    /**
     * Assigned only in configureMap, so it stays null until the map callback fires;
     * onLocationChanged, refreshMapPadding and setMapPadding check it before use.
     */
    private static GoogleMap map;
    /**
     * Set to this fragment in onCreate and handed to MapNavigation.show from the options button.
     */
    private Fragment instance = null;

    private View rootLayout = null;
    private ImageButton optionsButton = null;
    /**
     * Created in setupMarkers once the map exists; restoreSelection checks it for null because
     * onResume can run before the map callback.
     */
    private ClusterManager markerManager;
    /**
     * Renderer of the cluster manager and holder of the loaded marker list, the selected stop and
     * the running markers task.
     */
    private StopMarkerLayer stopList;
    private FloatingSearchView searchView = null;
    private StopSearchInterface searchInterface = null;
    /**
     * Bound to the main looper in onCreate; it carries the queued search, the delayed highlight,
     * the keyboard hide and the padding refresh.
     */
    private Handler mainHandler = null;
    /**
     * The map's own location callback, received in activate and fed every fix that
     * onLocationChanged accepts.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Camera target used by configureMap when there is neither a saved camera nor a last location.
     */
    private final LatLng defaultPosition = new LatLng(45.071066, 7.685795);
    /**
     * Position of the latest accepted fix; moveToUserLocation needs it non-null before it moves
     * the camera.
     */
    private LatLng lastLatLng;
    /**
     * Restored from the saved bundle, replaced in onResume when the host is MainActivity, and
     * replayed in configureMap and onMapReady once the map exists.
     */
    private Location lastLocation;
    /**
     * Updated on every camera change this class starts or observes, saved in the bundle, and
     * preferred over the last location when configureMap positions the camera.
     */
    private CameraPosition cameraPosition = null;
    /**
     * Removed and re-added on every accepted fix, so at most one user marker is on the map.
     */
    private Marker userMarker = null;
    /**
     * Marker for a geocoded place added straight to the map; selectLocation removes the previous
     * one, so only one is kept.
     */
    private StopMarker selectedStop = null;
    private AdManager adHelper;
    /**
     * Latest query or chosen suggestion body; setupOverlay writes it back into the search view
     * when the overlay is built.
     */
    private String searchText = null;
    /**
     * The search queued on the handler; a new query removes it first, so a query still waiting to
     * run is dropped in favour of the newest one.
     */
    private Runnable pendingSearch = null;
    /**
     * Stays true until the first accepted fix recentres the camera; later fixes only move the
     * marker.
     */
    private boolean centerOnFirstFix = true;
    /**
     * Last point reported by the ad layout; its y value becomes the bottom map padding in
     * refreshMapPadding.
     */
    private Point mapPadding = new Point(0, 0);

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance(FragmentNavigator navigator)
    {
        try {
            // The navigator is stored in a static field, so every instance reports to the
            // navigator passed most recently.
            MapFragment.listener = navigator;
        } catch(ClassCastException e) {
            throw new ClassCastException(navigator.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        return new MapFragment();
    }

    private FloatingSearchView.OnQueryChangeListener createQueryListener() {
        return (oldQuery, newQuery) -> onQueryChanged(oldQuery, newQuery);
    }

    private FloatingSearchView.OnSearchListener createSearchListener() {
        return new FloatingSearchView.OnSearchListener() {
            // The search key does nothing; results only act when a suggestion is clicked.
            @Override public void onSearchAction(String query) { }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                try {
                    // The adapter is only filled by searchAddresses, whose lists hold this
                    // suggestion type; any failure in the block is caught below.
                    SuggerimentoRicerca suggestion = (SuggerimentoRicerca) searchSuggestion;
                    if(suggestion.getType() == SuggerimentoRicerca.SuggestionType.FERMATA) {
                        // The stop is looked up again by code to read its coordinates; the camera
                        // goes to zoom 17 and keeps the current bearing and tilt.
                        Stop stop = RealmManager.getStopByCode(suggestion.stop.realmGet$code());
                        cameraPosition =
                                new CameraPosition.Builder()
                                        .target(new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude()))
                                        .zoom(17)
                                        .bearing(map.getCameraPosition().bearing)
                                        .tilt(map.getCameraPosition().tilt)
                                        .build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        // The highlight runs 1.5 s after the animation starts; it only finds the
                        // stop if its marker is already in stopList's list by then.
                        mainHandler.postDelayed(() -> highlightStop(suggestion), 1_500);
                    } else if(suggestion.getType() == SuggerimentoRicerca.SuggestionType.LUOGO) {
                        double latitude = suggestion.address.getLatitude();
                        double longitude = suggestion.address.getLongitude();
                        cameraPosition =
                                new CameraPosition.Builder()
                                        .target(new LatLng(latitude, longitude))
                                        .zoom(17)
                                        .bearing(map.getCameraPosition().bearing)
                                        .tilt(map.getCameraPosition().tilt)
                                        .build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        // A place has no stop marker, so selectLocation adds a standalone marker
                        // at the geocoded address instead.
                        mainHandler.postDelayed(() -> selectLocation(suggestion), 1_500);
                    }
                    // Keeps the chosen text so it is reapplied if the overlay is rebuilt.
                    searchText = searchSuggestion.getBody();
                } catch(Exception e) { e.toString(); }
            }

            /**
             * Show selected Stop in the map. It is given by search dialog.
             * @param suggestion Stop selected.
             */
            private void highlightStop(SuggerimentoRicerca suggestion) {
                // Scans every loaded marker by stop code; each match opens its info window and
                // becomes the selection, so with duplicates the last match wins, and a suggestion
                // without a code selects nothing.
                for(StopMarker marker : stopList.getMarkerList()) {
                    if(suggestion.stop != null && suggestion.stop.realmGet$code() != null) {
                        if(marker.stop != null && suggestion.stop.realmGet$code().equals(marker.stop.realmGet$code())) {
                            marker.getMarker().showInfoWindow();
                            stopList.selectedStop = marker;
                        }
                    }
                }
            }

            // The place marker is added to the map directly, not to the cluster manager, so it is
            // never clustered; restoreSelection re-adds it separately.
            private void selectLocation(SuggerimentoRicerca suggestion) {
                if(selectedStop != null) {
                    selectedStop.getMarker().remove();
                }
                StopMarker marker = new StopMarker(suggestion.address);
                Marker added = map.addMarker(marker.getMarkerOptions());
                marker.setMarker(added);
                marker.getMarker().showInfoWindow();
                stopList.selectedStop = marker;
                selectedStop = marker;
            }
        };
    }

    private SearchSuggestionsAdapter.OnBindSuggestionCallback createSuggestionBinder() {
        return (view, leftIcon, textView, item, itemPosition) -> styleSuggestion(view, leftIcon, textView, item, itemPosition);
    }

    /**
     * Every suggestion row gets the same blue colour and 15 dip text, whatever its type.
     */
    private void styleSuggestion(View view, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
        SuggerimentoRicerca suggestion = (SuggerimentoRicerca) item;
        try {
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_700));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } catch(Exception e) { e.toString(); }
    }

    private void onQueryChanged(String oldQuery, String query) {
        // An empty query clears the list and queues no search.
        if(query.length() <= 0) { searchView.clearSuggestions(); }
        else {
            if(pendingSearch != null) {
                mainHandler.removeCallbacks(pendingSearch);
            }
            // The search is posted to the main looper, so it runs after the current event is
            // handled, on the main thread.
            pendingSearch = () -> searchAddresses(query);
            mainHandler.post(pendingSearch);
        }
        // Stored for empty and non-empty queries alike.
        searchText = query;
    }

    private void searchAddresses(String name) {
        // Stops come first; the stop list is built inside runQuery from the frozen results of
        // searchStops.
        final List<SuggerimentoRicerca> stops = RealmManager.runQuery(realm -> {
            List<SuggerimentoRicerca> result = new ArrayList<>();
            for(Stop stop : searchStops(name, realm)) {
                result.add(new SuggerimentoRicerca(stop));
            }
            return result;
        });
        List<SuggerimentoRicerca> result = new ArrayList<>();
        // Geocoding is used only when no stop matched; e.g. "999" with no stop code or name
        // containing it asks for up to 5 addresses for "Piemonte, 999" in the Italian locale.
        if(stops == null || stops.size() <= 0) {
            String query = "Piemonte, " + name;
            try {
                List<Address> addresses = GeocoderHelper.getFromLocationName(getActivity(), Locale.ITALIAN, query, 5);
                if(addresses != null) {
                    for(Address address : addresses) { result.add(new SuggerimentoRicerca(address)); }
                }
            } catch(Exception e) {
                Log.getStackTraceString(e);
            }
        } else {
            // Any stop match suppresses address results entirely.
            result = stops;
        }
        if(searchView != null) {
            // Swapping the list also reinstalls the row binder and the click listener each time
            // and removes the left action icon.
            searchView.swapSuggestions(result);
            searchView.setOnBindSuggestionCallback(createSuggestionBinder());
            searchView.setOnSearchListener(createSearchListener());
            searchView.setLeftActionMode(FloatingSearchView.LEFT_ACTION_MODE_NO_LEFT_ACTION);
        }
    }

    private RealmResults<Stop> searchStops(String text, Realm realm) {
        // match the code prefix or a part of the name, ignoring case
        String codeString = parseQuery(text);
        // Realm's like treats * as any run of characters: "12" matches codes starting with 12 and
        // names containing 12, e.g. codes 12 and 1234.
        RealmResults<Stop> filterPrefixQuery =
                realm.where(Stop.class)
                        .like("code", codeString+"*", Case.INSENSITIVE)
                        .or()
                        .like("name", "*"+codeString+"*", Case.INSENSITIVE)
                        .findAll();
        // freeze returns an immutable snapshot that Realm allows any thread to read.
        return filterPrefixQuery.freeze();
    }

    /**
     * Returns the leading digits if the query starts with any, else the text after the first " -
     * ", else the whole query; e.g. "456 - Foo" gives "456", "Bar - Foo - Baz" gives "Foo - Baz",
     * "Foo" gives "Foo".
     */
    private String parseQuery(String query) {
        //pattern to match the stop code
        Pattern codePattern = Pattern.compile("^[0-9]+");
        //pattern to match the stop name
        Pattern namePattern = Pattern.compile(" - (.*)");

        //Create the matcher object for each pattern above
        Matcher codeMatcher = codePattern.matcher(query);
        Matcher nameMatcher = namePattern.matcher(query);


        if (codeMatcher.find())
        {
            return codeMatcher.group(0);
        } else if (nameMatcher.find()) {
            return nameMatcher.group(1);
        } else {
            return query;
        }
    }

    @Override
    public void deactivate() {

    }

    /**
     * Location configuration provided by the application.
     *
     * @return the configuration object
     */
    @Override
    public LocationConfig getLocationConfig() {
        // A fresh configuration is built by the application on every call.
        return ((OrariGTT) MyApplication.getInstance()).buildLocationConfiguration();
    }

    /**
     * The map calls this after configureMap registers this fragment with setLocationSource.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener)
    {
        // Keep track of the callback so that location updates can be forwarded later.
        locationListener = onLocationChangedListener;
    }

    @Override
    public void onLocationFailed(int type) {
        new StringBuilder().append("Error. Location failed: ").append(type);
    }

    /**
     * Configures the map, the stop markers and the search overlay once the map is available.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // configureMap must run first because it assigns the map that the cluster manager and
        // layer in setupMarkers are built on.
        try {
            configureMap(googleMap);
            setupMarkers();
            setupOverlay();
            // Fixes that arrived while the map was null were dropped, so the last one is replayed
            // now that markers can be drawn.
            if(lastLocation != null) { onLocationChanged(lastLocation); }
        } catch(Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Initialize objects associated with this fragment.
     *
     * @param activity the activity which contains this fragment
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The search interface is the fragment the application navigator holds under the main
            // fragment tag.
            searchInterface = (StopSearchInterface) ((OrariGTT) MyApplication.getInstance())
                    .getOrCreateFragmentNavigator().getFragment(getString(R.string.mainFragmentTag));
        } catch(ClassCastException e) {
            throw new ClassCastException(searchInterface.toString()
                    + " must implement StopPtArrivalSearchInterface");
        } catch(NullPointerException e) {
            if(listener != null) {
                searchInterface = (SearchFragment) ((OrariGTT) MyApplication.getInstance())
                        .getOrCreateFragmentNavigator().getFragment(
                                getResources().getString(R.string.mainFragmentTag));
            }
        }
        if(listener != null) { listener.onFragmentAttached(this); }
    }

    /**
     * Initialize objects associated with this fragment.
     *
     * @param savedInstanceState saved state of the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as the map state and search text across
        // configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        // The ad manager is built here, before onCreateView asks it to show the banner.
        adHelper = new AdManager(getActivity())
                .configure(AdManager.MaxAdContentRating.RATING_T, AdManager.UnderAgeOfConsent.FALSE,
                        AdManager.ChildDirectedTag.FALSE, ((OrariGTT) MyApplication.getInstance()).getAnalytics());
        // Location updates are started through the base class while the view is still to be built.
        startLocationUpdates();
    }

    /**
     * Replaces the options menu with the map menu.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater the inflater to instantiate layout XML file into its corresponding View objects
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // Clearing first leaves only the map menu items in the bar.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.map_fragment, menu);
        } catch(Exception e) { e.toString(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class view holds the map; it is wrapped in a RelativeLayout so the overlay and
        // banner can be stacked over it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        //fullscreen relative layout hosting the map and its overlay
        rootLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams mapLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(mapLayoutParams);

        if(getActivity() != null) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.background_light));
        }
        //restore the saved state
        if(savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState.
            cameraPosition = savedInstanceState.getParcelable("CameraPosition");
            searchText = savedInstanceState.getString("FloatingSearchViewText");
            lastLocation = savedInstanceState.getParcelable("lastKnownLocation");
        }
        if(getActivity() != null) {
            ((ViewGroup) rootLayout).addView(view);

            // Without Play services only the error dialog is shown and getMapAsync is never
            // called, so onMapReady and all map setup never run.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            if(result != ConnectionResult.SUCCESS) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result, 10);
                if(errorDialog != null) { errorDialog.show(); }
            } else {
                //request map callback
                getMapAsync(this);
            }
        }
        // The screen is tracked on every view creation.
        ScreenTracker.INSTANCE.trackScreen(getActivity(), "MapFragment");
        //add ad
        adHelper.showBanner((ViewGroup) rootLayout, AdSize.SMART_BANNER,
                Gravity.BOTTOM, getString(R.string.admob_banner_ad_unit_id),
                null, (adView, point) -> onAdLayout(adView, point));

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Releases the ad before the fragment itself is destroyed.
        adHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if(listener != null) { listener.onFragmentDetached(this); }
        // Clearing the static listener means a later instance needs newInstance to supply a
        // navigator again.
        listener = null;
        searchInterface = null;
        super.onDetach();
    }


    /**
     * Called when the location has changed.
     *
     * @param location The new location, as a Location object.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            // Fixes are ignored until the map is ready and while the fragment is detached.
            if(location != null && map != null && !isDetached()) {
                double currentLatitude = location.getLatitude();
                double currentLongitude = location.getLongitude();
                new StringBuilder().append("Location update received from provider: ")
                        .append(location.getProvider()).append(", lat: ")
                        .append(location.getLatitude()).append(", lng: ")
                        .append(location.getLongitude()).append(", alt: ")
                        .append(location.getAltitude()).append(", acc: ")
                        .append(location.getAccuracy()).append(", age: ")
                        .append(System.currentTimeMillis() - location.getTime());
                // Passing the fix on lets the map's own location layer track it.
                if(locationListener != null) { locationListener.onLocationChanged(location); }

                lastLatLng = new LatLng(currentLatitude, currentLongitude);

                // Removing the marker closes its info window, so whether it was open is read first
                // and restored on the new marker.
                boolean isUserMarkerVisible = userMarker != null && userMarker.isInfoWindowShown();
                //eliminate previous user marker before adding new
                if(userMarker != null) { userMarker.remove(); }

                //if accuracy is within 40 meters use green user marker
                if(location.getAccuracy() <= 40f) {
                    userMarker = map.addMarker(new MarkerOptions()
                            .position(lastLatLng)
                            .title(getString(R.string.mapUserPosition))
                            .snippet(getString(R.string.myLocationPrecisionSnippet) + '\n' + (int) location.getAccuracy() + "m")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_green_google_location_pin)));
                } else {
                    userMarker = map.addMarker(new MarkerOptions()
                            .position(lastLatLng)
                            .title(getString(R.string.mapUserPosition))
                            .snippet(getString(R.string.myLocationPrecisionSnippet) + '\n' + (int) location.getAccuracy() + "m")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_red_google_location_pin)));
                }
                lastLocation = location;
                if(userMarker != null && isUserMarkerVisible) {
                    userMarker.setVisible(true);
                    userMarker.showInfoWindow();
                }
                // Only the first accepted fix moves the camera.
                if(centerOnFirstFix) {
                    lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
                    centerOnFirstFix = false;
                }
            }
        } catch(IllegalStateException ex) {
            new StringBuilder().append("Error: ").append(ex.getMessage());
        }
    }

    /**
     * Moves the camera to the user location when the related menu item is selected.
     *
     * @param item The menu item that was selected.
     * @return false when the user location item was handled, otherwise the default handling result
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_show_my_location_map_fragment) {
            moveToUserLocation();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Listener first, then the ad is paused, before the base pause.
        if(listener != null) { listener.onFragmentPaused(this); }
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            MenuItem item = menu.findItem(R.id.action_show_my_location_map_fragment);
            item.setVisible(true);
        } catch(Exception e) { e.toString(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the cluster items and selection that may have been kept across recreation.
        restoreSelection();
        setMapPadding(0);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) { actionBar.setTitle(R.string.drawerTitleMap); }

        if(listener != null) { listener.onFragmentResumed(this); }
        // The keyboard is hidden after 200 ms, once the resume has been handled.
        mainHandler.postDelayed(() -> hideKeyboard(), 200);
        FragmentActivity activity = getActivity();
        // With MainActivity as host its location replaces the saved one, even if it is null.
        if(activity instanceof MainActivity) {
            lastLocation = ((MainActivity) activity).getLastLocation();
        }
        // resize the layout when the keyboard is shown
        if(getActivity() != null) {
            // Resizing keeps the search suggestions above the soft keyboard.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        adHelper.load();
    }

    /**
     * Saves the camera position, the search text and the last known location.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putParcelable("CameraPosition", cameraPosition);
            outState.putBoolean("isThisFragmentHidden", isHidden());
            // The live query is saved, not the stored search text.
            if(searchView != null) { outState.putString("FloatingSearchViewText", searchView.getQuery()); }
            outState.putParcelable("lastKnownLocation", lastLocation);
        } catch(Exception e) {
            Log.getStackTraceString(e);
        }
        super.onSaveInstanceState(outState);
    }

    private void configureMap(GoogleMap googleMap) {
        if(getActivity() != null) { MapsInitializer.initialize(getActivity()); }
        // The static map is shared by every instance and is replaced on each map callback.
        map = googleMap;
        googleMap.setBuildingsEnabled(false);
        googleMap.setIndoorEnabled(false);
        googleMap.setTrafficEnabled(false);
        // Registering this fragment makes the map call activate and receive fixes through it.
        googleMap.setLocationSource(this);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        // The map's own button is off; the menu item and moveToUserLocation do this job.
        uiSettings.setMyLocationButtonEnabled(false);

        //set last known location
        if(lastLocation != null && cameraPosition == null) {
            // The map is already set, so this draws the user marker and, on the first fix, centres
            // the camera before the move below.
            onLocationChanged(lastLocation);
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            cameraPosition = new CameraPosition.Builder().target(lastLatLng).zoom(16).bearing(0).tilt(0).build();
        } else if(cameraPosition == null) {
            cameraPosition = new CameraPosition.Builder().target(defaultPosition).zoom(16).bearing(0).tilt(0).build();
        }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        //add listeners
        map.setOnCameraIdleListener(createCameraIdleListener());
        map.setOnInfoWindowClickListener(createMarkerClickListener());
        map.setOnMapClickListener(createMapClickListener());
    }

    public GoogleMap.OnCameraIdleListener createCameraIdleListener() {
        return () -> refreshStops();
    }

    private GoogleMap.OnInfoWindowClickListener createMarkerClickListener() {
        return (marker) -> onMarkerClick(marker);
    }

    private GoogleMap.OnMapClickListener createMapClickListener() {
        return (latLng) -> onMapClick(latLng);
    }

    private void restoreSelection() {
        // The marker list is re-added to the cluster manager, and the marker whose id equals the
        // stored selection's id becomes the selection again.
        if(stopList != null) {
            final ArrayList<StopMarker> markers = stopList.getMarkerList();
            StopMarker selected = null;
            if(markerManager != null) { // If this method is called before clustering class instantiation
                markerManager.clearItems();
                for(StopMarker marker : markers) {
                    markerManager.addItem(marker);
                    if(stopList.selectedStop != null) {
                        if(stopList.selectedStop.getId().equals(marker.getId())) { selected = marker; }
                    }
                }
                // Reclustering draws the re-added items; until it runs the markers are not on the
                // map.
                markerManager.cluster();
            }
            if(selected != null) {
                selected.getMarker().showInfoWindow();
                stopList.selectedStop = selected;
            }
            // The place marker is removed and re-created from its options on the current map.
            if(selectedStop != null && map != null) { selectedStop.getMarker().remove(); selectedStop.setMarker(map.addMarker(selectedStop.getMarkerOptions())); }
        }
    }

    private void setupMarkers() {
        // The layer is both marker store and cluster renderer, so it needs the map and the
        // manager.
        markerManager = new ClusterManager(getActivity(), map);
        stopList = new StopMarkerLayer(map, markerManager);
        markerManager.setRenderer(stopList);
        if(map != null) {
            map.setOnCameraIdleListener(createCameraIdleListener());
            // Marker taps go to the cluster manager, which calls the item or cluster listener set
            // below.
            map.setOnMarkerClickListener(markerManager);
        }
        markerManager.setOnClusterItemClickListener(createItemClickListener());
        markerManager.setOnClusterClickListener(createItemFilter());
    }

    private ClusterManager.OnClusterClickListener createItemFilter() {
        return (cluster) -> acceptAll(cluster);
    }

    // Cluster clicks are consumed without further action
    private static boolean acceptAll(Cluster cluster) {
        return true;
    }

    private void refreshStops() {
        try {
            // Zooming out below 14.5 drops the selection; e.g. zoom 14 clears it, zoom 15 keeps
            // it.
            if(map.getCameraPosition().zoom < 14.5) {
                // deselect selected stop
                stopList.selectedStop = null;
            }
            // The cluster manager reclusters for the new zoom before new markers are loaded.
            markerManager.onCameraIdle();

            if(map != null) {
                cameraPosition = map.getCameraPosition();
                if(stopList != null) {
                    // Any running load is cancelled first, so only the latest visible bounds feed
                    // the cluster manager.
                    if(stopList.markersTask != null) {
                        stopList.markersTask.cancel(true);
                        stopList.markersTask = null;
                    }
                    stopList.markersTask = new MapMarkersTask(markerManager, map.getProjection().getVisibleRegion().latLngBounds);
                    stopList.markersTask.execute();
                }
            }
        } catch(Exception e) { e.toString(); }
    }

    private ClusterManager.OnClusterItemClickListener<StopMarker> createItemClickListener() {
        return (marker) -> onStopSelected(marker);
    }

    /**
     * Centres on the stop at the current zoom, bearing and tilt; returning true consumes the tap
     * so the map's default marker handling does not also run.
     */
    private boolean onStopSelected(StopMarker selected) {
        stopList.selectedStop = selected;
        selected.getMarker().showInfoWindow();

        cameraPosition = new CameraPosition.Builder()
                .target(selected.getPosition())
                .zoom(map.getCameraPosition().zoom)
                .bearing(map.getCameraPosition().bearing)
                .tilt(map.getCameraPosition().tilt)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        AndroidUtils.hideKeyboard(getActivity());
        return true;
    }

    private void onMapClick(LatLng latLng) {
        // Only the layer's selection is cleared; a place marker stays on the map.
        stopList.selectedStop = null;
        hideKeyboard();
    }

    private void hideKeyboard() {
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Move camera to the user location
     *
     * @return true if the user location is known, otherwise false
     */
    private boolean moveToUserLocation() {
        // Needs a drawn user marker and a known position; it moves north-up and flat at zoom 16
        // and opens the marker's info window.
        if(map != null && userMarker != null && lastLatLng != null) {
            cameraPosition = new CameraPosition.Builder()
                    .target(lastLatLng)
                    .zoom(16).bearing(0).tilt(0).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            userMarker.showInfoWindow();
            return true;
        } else {
            return false;
        }
    }

    private void setupOverlay() {
        // Inflated without a parent and added to the root at the end, so it sits above the map
        // view.
        RelativeLayout controls = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.fragment_map_overlay_layout, null);
        searchView = controls.findViewById(R.id.floatingSearchView);
        searchView.setSearchHint(getString(R.string.findStopOrPlace));
        searchView.setHintTextColor(Color.GRAY);
        searchView.setViewTextColor(Color.BLACK);
        searchView.setSuggestionsTextColor(ContextCompat.getColor(getActivity(), R.color.blue_700));
        searchView.setQueryTextColor(Color.BLACK);
        searchView.setSuggestionsAnimDuration(250);
        searchView.setShowSearchKey(true);
        searchView.setLeftActionMode(FloatingSearchView.LEFT_ACTION_MODE_SHOW_SEARCH);
        searchView.setCloseSearchOnKeyboardDismiss(true);
        searchView.setOnQueryChangeListener(createQueryListener());
        searchView.setDismissOnOutsideClick(true);
        searchView.setCloseSearchOnKeyboardDismiss(true);
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            // On focus the shown text is reduced to its code or name, e.g. "1234 - Name" becomes
            // "1234"; the text is cleared before being set again.
            @Override public void onFocus() {
                String query = searchView.getQuery();
                searchView.setSearchText("");
                searchView.setSearchText(parseQuery(query));
            }

            @Override public void onFocusCleared() { }
        });
        // Restores the text saved in the bundle or chosen earlier.
        if(searchText != null) { searchView.setSearchText(searchText); }
        optionsButton = controls.findViewById(R.id.mapOptionsButton);
        optionsButton.setBackgroundColor(Color.TRANSPARENT);
        optionsButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_map_settings));
        optionsButton.setOnClickListener(v -> onOptionsButtonClick(v));
        // Delayed so the padding reads the options button's position after layout.
        mainHandler.postDelayed(() -> refreshMapPadding(), 200);
        ((ViewGroup) rootLayout).addView(controls);
    }

    private void onOptionsButtonClick(View v) {
        // The options dialog works on the shared map, cluster manager and marker layer.
        MapNavigation.show(instance, map, markerManager, stopList);
    }

    /**
     * Apply the map padding from the options button position and the ad height.
     */
    private void refreshMapPadding() {
        // Top padding is the button's y minus a quarter of its height, e.g. y 40 and height 48
        // give 40 - 12 = 28; the bottom is the ad's height.
        int offset = 0;
        if(optionsButton != null) {
            offset = (int) (optionsButton.getY() - (optionsButton.getHeight() / 4));
        }
        if(map != null) { map.setPadding(0, offset, 0, mapPadding.y); }
    }

    private Unit onAdLayout(MyAdView adView, Point point) {
        // The point's y is the banner height; e.g. 150 gives bottom padding 150 and a drag pin
        // margin of 165.
        mapPadding = point;
        setMapPadding(point.y);
        if(getActivity() != null) {
            View dragPin = getActivity().findViewById(R.id.navigation_drawer_dragger_pin);
            if(dragPin != null) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) dragPin.getLayoutParams();
                params.bottomMargin = point.y + 15;
                dragPin.setLayoutParams(params);
            }
        }
        // A zero width hides the banner; any other width shows it.
        if(point.x == 0) { adView.setVisibility(View.GONE); }
        else { adView.setVisibility(View.VISIBLE); }
        // The callback expects a Kotlin Unit, and null is returned as that value.
        return null;
    }

    /**
     * Set the padding to be added around the edges of the map.
     *
     * @param paddingBottom - the number of pixels of padding to add at the bottom
     */
    private void setMapPadding(int paddingBottom) {
        // Same top offset as refreshMapPadding, but a zero bottom leaves the current padding
        // unchanged.
        int offset = 0;
        if(optionsButton != null) {
            offset = (int) (optionsButton.getY() - (optionsButton.getHeight() / 4));
        }
        if(map != null && paddingBottom != 0) { map.setPadding(0, offset, 0, paddingBottom); }
    }

    /**
     * Goes back and fills the search with the selected stop.
     *
     * @param stopMarker the selected stop
     */

    private void navigateToStop(StopMarker stopMarker) {
        Activity activity = getActivity();
        if(activity != null) {
            // The back key is dispatched before the search item is filled. The exit text is the
            // stop code, or the name when the code is null or empty.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if(searchInterface != null) {
                // The search item lives on the SearchFragment companion, so filling it here is
                // seen by the search screen.
                SearchFragment.Companion companion = SearchFragment.Companion;
                companion.getSearchItem().setGtfsId(stopMarker.stop.realmGet$gtfsId());
                if(stopMarker.stop.realmGet$code() != null && stopMarker.stop.realmGet$code().length() > 0) {
                    companion.getSearchItem().setExitText(stopMarker.stop.realmGet$code(), SearchItem.InputSource.AUTO_FILL);
                } else {
                    companion.getSearchItem().setExitText(stopMarker.stop.realmGet$name(), SearchItem.InputSource.AUTO_FILL);
                }
                // The search screen is notified after its item holds the stop's id and text.
                searchInterface.onStopSelected();
            }
        }
    }


    private void onMarkerClick(Marker mapMarker) {
        // The tapped map marker is matched to a loaded stop marker by marker id; unknown markers
        // and markers without a stop do nothing.
        StopMarker selected = stopList.getMarkerById(mapMarker.getId());
        if(selected != null) {
            if(selected.stop != null) {
                // The handler uses the current thread's looper; navigation runs 100 ms after the
                // tap.
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    navigateToStop(selected);
                }, 100);
            }
        }
    }
}
