package app.findroute;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.android.libraries.utils.ads.admob.MyAdView;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;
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

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

import app.dialogs.JourneyListDialog;
import app.dialogs.LocationOptionsDialog;
import app.geo.PolylineDecoder;
import app.location.GeocodingHelper;
import app.location.LocationConfig;
import app.maps.LocationMapFragment;
import app.ui.JourneyInfoWindow;
import app.menu.AndroidUtils;

import kotlin.Unit;

/**
 * MapFragment class which, other than a regular {@link LocationMapFragment},
 * it will can react to user interaction with a map like long clicking a map
 * or clicking marks (as an indicator of a selected route path)
 * displaying user position, etc.
 */
public class JourneyMapFragment extends LocationMapFragment
		implements OnMapReadyCallback,
		LocationSource {

	/**
	 * Listener notified of the locations given by this location source
	 */
	private OnLocationChangedListener mapListener;
	/**
	 * Static, so every instance shares one map. setupMap replaces it each time a map becomes
	 * ready, and every method here checks it before use.
	 */
	private static GoogleMap map;
	/**
	 * Passed to JourneyInfoWindow in setupMap and cleared on every new route. It is created only
	 * when still null, so an existing cache survives onCreate.
	 */
	private AbstractMap infoCache;
	private RelativeLayout travelInfoLayout;
	private View fragmentView;

	/**
	 * Selects which of startMarker or endMarker addEndpointMarker replaces.
	 */
	public enum Endpoint { START, END }

	// Reference to map view
    private View rootLayout;

	// Main Thread's Handler
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Camera target used by setupMap only when there is neither a restored camera position nor a
	 * last known location.
	 */
	private final LatLng defaultLatLng = new LatLng(45.071066, 7.685795);
	/**
	 * Kept current by the camera listener, focusMarker, centerOnMyLocation and showRoute. It is
	 * saved with the instance state, and a non-null value takes precedence over lastLocation in
	 * setupMap.
	 */
	private CameraPosition cameraPosition;

	// Reference to markers
	public Marker startMarker;
	/**
	 * Both endpoint markers outlive a map instance: onMapReady re-adds them at their old positions
	 * unless a route is selected.
	 */
	public Marker endMarker;
	/**
	 * Replaced on every accepted location update. onMapReady rebuilds a Location from its
	 * position.
	 */
	private Marker userMarker;
	private MarkerOptions startMarkerOptions;
	private MarkerOptions endMarkerOptions;
	/**
	 * Non-null while a route is drawn. clearRoute sets it back to null, and showRoute ignores a
	 * route identical to it.
	 */
	private Route selectedRoute;

	// Reference to a show journey summary button
	private ImageButton showSummaryButton;
	private ImageButton clearRouteButton;
	/**
	 * Last dialog given to showSummaryButton. A null argument never overwrites it.
	 */
	private JourneyListDialog summaryFragment;
	// Reference to an AdMob banner ad helper
	private AdManager adHelper;

	// Reference to a progress dialog for long operations
	private MaterialDialog progressDialog;

	// Last known user location
	private Location lastLocation;
	/**
	 * Not saved with the instance state, so a recreated fragment moves the camera to the user once
	 * more.
	 */
	private boolean firstLocationFix = true;
	/**
	 * Null until the first location arrives, and centerOnMyLocation does nothing while it is null.
	 */
	private LatLng lastLatLng;

	@Override
	public void onLocationFailed(int errorCode) {
		// Location Listener Error! Minor Warn
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Error. Location failed: ").append(errorCode);
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mapListener = listener;
	}

	@Override
	public void deactivate() {
		mapListener = null;
	}

	@Override
	public LocationConfig getLocationConfig() {
		OrariGTT app = (OrariGTT) MyApplication.getInstance();
		// Requires the application instance to be OrariGTT, otherwise the cast throws
		// ClassCastException.
		return app.buildLocationConfiguration();
	}

	/**
	 * Called when the Android system initially creates the fragment.
	 * Instantiate the ad helper and the markers info cache.
	 * @param savedInstanceState
	 *            this fragment current state if it was saved before.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register this fragment to receive a call from onCreateOptionsMenu instead of activity's one
		setHasOptionsMenu(true);
		// Create the managed AdMob banner helper
		adHelper = new AdManager(getActivity()).configure
                (
                    AdManager.MaxAdContentRating.RATING_T,
                    AdManager.UnderAgeOfConsent.FALSE,
                    AdManager.ChildDirectedTag.FALSE,
                        ((OrariGTT) MyApplication.getInstance()).getAnalytics()
                );

		// Keep track of the map state & markers info
		if (infoCache == null) infoCache = new HashMap();
		startLocationUpdates();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inflate then add a map view as a fragment child do not initialize it at this time.
	 * Actual map initialization takes place later at
	 * {@code onMapReady(GoogleMap)} method.
	 *
	 * @param inflater
	 *            The LayoutInflater object that can be used to inflate any views in the fragment,
	 * @param container
	 *            If non-null, this is the parent view that the fragment's UI should be attached to. The fragment
	 *            should not add the view itself, but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState
	 *            this fragment current state and application global state if it was saved before.
	 *
	 * @return The View for the fragment's UI, or null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Retrieve previously saved instance state
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			cameraPosition = (CameraPosition) savedInstanceState.getParcelable("CameraPosition");
			// Restored before the map is requested, so setupMap can choose between the saved
			// camera, the last location and the default.
			lastLocation = (Location) savedInstanceState.getParcelable("lastKnownLocation");
		}

		// First existing fragment child will be a map view.
		fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		// Create our main relative layout
		rootLayout = new RelativeLayout(getActivity());
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Set application background color.
		if (getActivity() != null)
			rootLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_light));
		// Set map to be displayed.
		if (fragmentView != null) {
			((ViewGroup) rootLayout).addView(fragmentView);
			// Check if Google Play Services is available on the device before
			// attempting to initialize the map
			int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

			// Only SUCCESS requests the map. For any other result onMapReady and setupMap never
			// run for this view.
			switch (googlePlayServicesCheck) {
				case ConnectionResult.SUCCESS:
					// Get a map async before the fragment is shown.
					// This triggers the initialization process if needed.
					getMapAsync(this);
					break;
				default:
					// GooglePlays Unavailable! Show the error dialog if there is one.
					Dialog fragmentMapDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), googlePlayServicesCheck, 10);
					// No dialog is shown when none is returned for this error code.
					if (fragmentMapDialog != null) fragmentMapDialog.show();
					break;
			}
		}
        // Create an Adview by the AdManager instance to show a Banner at the bottom of the layout.
        adHelper.showBanner
                (
                    (ViewGroup) rootLayout,
                    AdSize.SMART_BANNER,
                    Gravity.BOTTOM,
                    getString(R.string.admob_banner_ad_unit_id),
                    null,
                    this::onAdLayoutChanged
                );
		// Show a fragment with map and an overlaying AdView at the bottom.
		return rootLayout;
	}

	/**
	 * Called when the map is ready to be used.
	 *
	 * @param googleMap
	 *        Instance of a GoogleMap already instantiated and ready to be
	 *        used. {@link GoogleMap}.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Any exception ends the remaining steps, logged, instead of crashing the map callback.
		try {
			// We need to set a number of listeners
			// to our Google Map instance which is ready.
			setupMap(googleMap);

			// We can add the route control buttons
            addRouteControlButtons();

			if (selectedRoute != null) {
				// A Journey instance has already been chosen, ask to redraw it.
				handler.postDelayed(this::redrawSelectedRoute, 1000);
			}
			// If a start marker had already been set, display it again.
			if (startMarker != null && selectedRoute == null) {
				// Endpoint markers are recreated on the new map from their old positions. While a
				// route is selected they are left out.
				addEndpointMarker(Endpoint.START, startMarker.getPosition());
			}
			// If a end marker had already been set, display it again.
			if (endMarker != null && selectedRoute == null) {
				addEndpointMarker(Endpoint.END, endMarker.getPosition());
			}

			// A Location built this way has no accuracy, so getAccuracy() is 0 and
			// onLocationChanged picks the green pin.
			if (userMarker != null) {
				// Set location as default.
				Location persistedLocation =  new Location("myLastLocation");
				persistedLocation.setLongitude(userMarker.getPosition().longitude);
				persistedLocation.setLatitude(userMarker.getPosition().latitude);
				onLocationChanged(persistedLocation);
			}
		} catch (Exception ex) {
			Log.e("JourneyMapFragment", Log.getStackTraceString(ex));
		}
	}

	/**
	 * Ignored when the location is null, the map is not ready, or the fragment is detached.
	 * Otherwise the location is forwarded to the map, the user marker is replaced, and the camera
	 * follows only the first fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Check if the location is valid and the map is ready and attached to this fragment.
		if (location != null && map != null && !isDetached()) {

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			StringBuilder sb = new StringBuilder();
			sb.append("Location update received from provider: ").append(location.getProvider())
					.append(", lat: ").append(location.getLatitude())
					.append(", lng: ").append(location.getLongitude())
                    .append(", alt: ").append(location.getAltitude())
                    .append(", acc: ").append(location.getAccuracy())
					.append(", age: ").append(System.currentTimeMillis() - location.getTime());

			// A local copy, so the null check and the call use the same listener even if activate
			// runs in between.
			OnLocationChangedListener mapListener = this.mapListener;
			if (mapListener != null) {
				mapListener.onLocationChanged(location);
			}

			lastLatLng = new LatLng(latitude, longitude);

			Marker oldLastMarker = userMarker;
            boolean visible = false;

            // Read from the old marker before the call below, then carried over to its
            // replacement.
            if (oldLastMarker != null) visible = oldLastMarker.isInfoWindowShown();

            if (oldLastMarker != null) oldLastMarker.remove();

            MarkerOptions markerOptions;
			// Accuracy is in meters. Up to and including 40 gets the green pin, above 40 the red
			// one. The snippet truncates the value, for example 12.7 shows as "12m".
			if (location.getAccuracy() <= 40) {
				markerOptions = new MarkerOptions()
						.position(lastLatLng)
						.title(MyApplication.getInstance().getApplicationContext().getString(R.string.mapUserPosition))
						.snippet(MyApplication.getInstance().getApplicationContext().getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_green_google_location_pin));
            } else {
				markerOptions = new MarkerOptions()
						.position(lastLatLng)
						.title(MyApplication.getInstance().getApplicationContext().getString(R.string.mapUserPosition))
						.snippet(MyApplication.getInstance().getApplicationContext().getString(R.string.myLocationPrecisionSnippet) + "\n" + (int) location.getAccuracy() + "m")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_red_google_location_pin));
            }
			// Update userMarker current position.
			userMarker = map.addMarker(markerOptions);
			// Following user Position
			lastLocation = location;

			// Restore the previous user marker state.
			if (userMarker != null && visible) {
				userMarker.setVisible(true);
				userMarker.showInfoWindow();
			}

			// Only the first accepted fix moves the camera; later updates leave it where the user
			// put it.
			if (firstLocationFix) {
				lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				map.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
				firstLocationFix = false;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Zero is ignored by setMapPadding, so the padding set from the banner layout is kept.
		setMapPadding(0);
		Activity mainActivity = getActivity();
		if (mainActivity != null) {
			if (mainActivity instanceof MainActivity) {
				MainActivity activity = (MainActivity) mainActivity;
				// Replaces the restored location with the activity's value, which may be null.
				lastLocation = activity.getLastLocation();
			}
			// Handle the case when the keyboard layout is displayed
			mainActivity.getWindow().
					setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// The banner follows the fragment lifecycle: load on resume, pause before super.onPause,
		// destroy in onDestroy.
		adHelper.load();
	}

	@Override
	public void onPause() {
		adHelper.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		adHelper.destroy();
		try {
			// The overlay was added to fragmentView by drawTravelInfo, so it is removed from that
			// same parent.
			if (travelInfoLayout != null && fragmentView != null) {

				((ViewGroup) fragmentView).removeView(travelInfoLayout);
			}
		} catch (Exception ex) {
			ex.toString();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putParcelable("CameraPosition", cameraPosition);
			outState.putBoolean("isThisFragmentHidden", this.isHidden());
			outState.putParcelable("lastKnownLocation", lastLocation);
		} catch (Exception ex) {
			Log.getStackTraceString(ex);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Centers the map on the user's location when the matching
	 * toolbar action is selected.
	 * @param item
	 *            A menu item that was selected among what came from
	 *            {@link #onCreateOptionsMenu}
	 *
	 * @return false when the location action was handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A user has clicked on a toolbar menu entry.
		if (item.getItemId() == R.id.action_show_my_location_on_map) {
			// MapCentering!
			centerOnMyLocation();
			// Returns false even when handled, so normal menu processing continues after the
			// camera move.
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Centers only when the map, the user marker and a position all exist. The new position is
	 * stored in cameraPosition so it is saved with the instance state.
	 */
	private boolean centerOnMyLocation() {

		boolean myLocationCentered = false;
		// Check Map instance, user info as a Marker & location to center on.
		if (map != null && userMarker != null && lastLatLng != null) {
			CameraPosition cameraPosition = this.cameraPosition = new CameraPosition.Builder()
					.target(lastLatLng)  // Sets the new camera position
					.zoom(16)
					.bearing(0)
					.tilt(0)
					.build(); // Creates a CameraPosition from the builder
			// Move the camera to the user's position
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			// Show user marker info Window.
			userMarker.showInfoWindow();

			myLocationCentered = true;
		}
		return myLocationCentered;
	}

	/**
	 * Sets the map's bottom padding, e.g. to keep it clear of the banner.
	 */
	private void setMapPadding(int paddingBottom) {
		// Adjust Map Gesture Margins
		if (map != null && paddingBottom != 0) {
			// Only the bottom edge is padded; the other edges are set to 0.
			map.setPadding(0,0,0, paddingBottom);
		}
	}

	/**
	 * Both buttons start hidden with no listener. They get ids so RelativeLayout BELOW rules can
	 * refer to them. Each call adds a new layer over the map and points both fields at the newest
	 * buttons.
	 */
	private void addRouteControlButtons() {
		// Cache a new layout for the route control buttons
        // that will be added to the root layout.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        showSummaryButton = new ImageButton(getActivity());
        showSummaryButton.setId(R.id.mapShowJourneySummaryButton);
        // Color 0 is fully transparent ARGB, so only the drawable shows.
        showSummaryButton.setBackgroundColor(0);
        showSummaryButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_map_routes));
        showSummaryButton.setOnClickListener(null);
        showSummaryButton.setVisibility(View.GONE);

        layout.addView(showSummaryButton);

        clearRouteButton = new ImageButton(getActivity());
		clearRouteButton.setId(R.id.mapClearRouteButton);
		clearRouteButton.setBackgroundColor(0);
		clearRouteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_map_clear_route));
		clearRouteButton.setOnClickListener(null);
		clearRouteButton.setVisibility(View.GONE);

        layout.addView(clearRouteButton);
        // Display the buttons overlapping the map.
        ((ViewGroup) rootLayout).addView(layout);
	}

	/**
	 * Builds and draws the journey departure and arrival info
	 * appearing as an overlay at the top of the map
	 */
	private void drawTravelInfo(Route selectedRoute) {

		// Clean up an old Layer and the graphic layout if already there.
		if (travelInfoLayout != null && fragmentView != null) {

			((ViewGroup) fragmentView).removeView(travelInfoLayout);
		}
		// Any previous overlay is removed first, so at most one travel info layer is attached. The
		// id lets showSummaryButton place itself below it.
		travelInfoLayout = new RelativeLayout(getActivity());
		travelInfoLayout.setId(R.id.travelInfoBaseLayout);

		// This layout parameters will define the setup
		// of actual travel Info Graphic above
		RelativeLayout.LayoutParams globalParam = new RelativeLayout.
				LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		globalParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Centering itself
		travelInfoLayout.setGravity(Gravity.CENTER);

		travelInfoLayout.setLayoutParams(globalParam);
		travelInfoLayout.setBackgroundResource(R.drawable.input_bg_white_solid_1);

		// Create root layout which will
		// add info for user about the selected route
		LinearLayout rootRouteInfoLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams rootLayoutParams =
				new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centering itself
		rootRouteInfoLayout.setGravity(Gravity.CENTER);
		// Inner padding
		rootRouteInfoLayout.setPadding(10,10,10,10);
		rootRouteInfoLayout.setLayoutParams(rootLayoutParams);
		rootRouteInfoLayout.setBackgroundResource(R.drawable.card_background_white);
		/* Create both TextViews for important
		Travel info Dep. time && Arrival time.*/

		LinearLayout.LayoutParams depLayoutParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so these spacings vary with screen density.
		depLayoutParams.setMargins(15, 0, 5, 0);
		// Centering vertically
		depLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		TextView depFixedTextView = new TextView(getActivity());
		depFixedTextView.setLayoutParams(depLayoutParams);
		depFixedTextView.setText(getString(R.string.departure));
		depFixedTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		// Set after setTextAppearance, so 16sp overrides the Large appearance's size. Reversing
		// the two calls would bring back the larger size.
		depFixedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		depFixedTextView.setSingleLine(true);
		depFixedTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.m_blue));

		LinearLayout.LayoutParams depTimeParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		depTimeParams.setMargins(0, 0, 20, 0);
		// Centering vertically
		depTimeParams.gravity = Gravity.CENTER_VERTICAL;

		TextView depTimeTextView = new TextView(getActivity());
		depTimeTextView.setLayoutParams(depTimeParams);
		depTimeTextView.setText(selectedRoute.departureTime);
		depTimeTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		depTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		depTimeTextView.setSingleLine(true);


		LinearLayout.LayoutParams arrivalLayoutParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrivalLayoutParams.setMargins(0, 0, 5, 0);
		// Centering vertically
		arrivalLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		TextView arrivalFixedTextView = new TextView(getActivity());
		arrivalFixedTextView.setLayoutParams(arrivalLayoutParams);
		arrivalFixedTextView.setText(getString(R.string.arrival));
		arrivalFixedTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		arrivalFixedTextView.setSingleLine(true);
		arrivalFixedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		arrivalFixedTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.m_blue));

		LinearLayout.LayoutParams arrivalTimeParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrivalTimeParams.setMargins(0, 0, 15, 0);
		// Centering vertically
		arrivalTimeParams.gravity = Gravity.CENTER_VERTICAL;

		TextView arrivalTimeTextView = new TextView(getActivity());
		arrivalTimeTextView.setLayoutParams(arrivalTimeParams);
		arrivalTimeTextView.setText(selectedRoute.arrivalTime);
		arrivalTimeTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
		arrivalTimeTextView.setSingleLine(true);
		arrivalTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		// Add all Layouts
		rootRouteInfoLayout.addView(depFixedTextView);
		rootRouteInfoLayout.addView(depTimeTextView);
		rootRouteInfoLayout.addView(arrivalFixedTextView);
		rootRouteInfoLayout.addView(arrivalTimeTextView);
		travelInfoLayout.addView(rootRouteInfoLayout);

		// and add it as an overlay into the main fragment layout.
		((ViewGroup) fragmentView).addView(travelInfoLayout);

	}

	/**
	 * Once {@link #onMapReady(GoogleMap)} has been called, set up everything
	 * required to make the map react to user interaction.
	 */
	private void setupMap(GoogleMap googleMap) {
		// Initialized only while attached to an activity.
		if (getActivity() != null) MapsInitializer.initialize(getActivity());

		map = googleMap;
		// Configure the map; this fragment acts as its location source.
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		map.setTrafficEnabled(false);
		// This fragment is the map's location source. Locations reach the map through the listener
		// stored in activate.
		map.setLocationSource(this);
		UiSettings mapUiSettings = map.getUiSettings();
		mapUiSettings.setCompassEnabled(true);
		mapUiSettings.setMyLocationButtonEnabled(false);
		// On Map's creation each time check
		// if location data has been provided by the calling activity.
		if (lastLocation != null && cameraPosition == null) {
			// Draw the user marker at the last known location.
			onLocationChanged(lastLocation);
			// Location Stuff
			lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			cameraPosition = new CameraPosition.Builder()
					.target(lastLatLng)  // Sets the new camera position
					.zoom(16)
					.bearing(0)
					.tilt(0)
					.build(); // Creates a CameraPosition from the builder
		} else if(cameraPosition == null) {
			// Give a default location to start because the user last location is null.
			cameraPosition = new CameraPosition.Builder()
					.target(defaultLatLng)  // Sets the new camera position
					.zoom(16)
					.bearing(0)
					.tilt(0)
					.build(); // Creates a CameraPosition from the builder
		}
			// Apply the camera position to the map
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		// Bind a listener to the map camera position so it could be kept updated.
		map.setOnCameraChangeListener(createCameraMoveListener());

		// Reverse geocode the user's position from its marker
		map.setOnInfoWindowClickListener(createReverseGeocodeListener());

		// Bind an adapted Marker info window
		map.setInfoWindowAdapter(new JourneyInfoWindow(getActivity(), infoCache));

		// A plain tap only hides the keyboard.
		map.setOnMapClickListener(createMapClickListener());

		// A long press hands the point to LocationOptionsDialog for the parent fragment.
		map.setOnMapLongClickListener(createMapLongClickListener());

		// Focus the camera on a clicked marker
		map.setOnMarkerClickListener(createMarkerFocusListener());
	}


	private GoogleMap.OnCameraChangeListener createCameraMoveListener() {
		return this::setCameraPosition;
	}

	/**
	 * Keeps the latest camera so it is saved and reused when the map is recreated.
	 */
	private void setCameraPosition(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	private GoogleMap.OnInfoWindowClickListener createReverseGeocodeListener() {
		return this::reverseGeocodeMarker;
	}

	private GoogleMap.OnMapClickListener createMapClickListener() {
		return this::hideKeyboard;
	}

	private GoogleMap.OnMapLongClickListener createMapLongClickListener() {
		return this::onMapLongClick;
	}

	private GoogleMap.OnMarkerClickListener createMarkerFocusListener() {
		return this::focusMarker;
	}

	/**
	 * When a user long presses on the map this will be notified with
	 * the exact latlng point of his request.
	 *
	 * The point is passed on together with the parent fragment
	 * and the keyboard gets hidden.
	 *
	 * @param latLng point where the user long pressed on the map
	 */
	private void onMapLongClick(LatLng latLng) {

		LocationOptionsDialog.show(getParentFragment(),latLng);
		AndroidUtils.hideKeyboard(getActivity());
	}

	private void hideKeyboard(LatLng latLng) {
		AndroidUtils.hideKeyboard(getActivity());
	}

	/**
	 * Mark a single endpoint on a map.
	 *
	 * @param endpoint
	 *            The marker to be added.
	 * @param latLng
	 *            The LatLon point where marker
	 *            should be added on the map.
	 */
	public void addEndpointMarker(Endpoint endpoint, LatLng latLng) {
		// Nothing is added when the map isn't ready or the fragment isn't added. An existing
		// marker of the same endpoint is handled before its replacement is stored.
		if (map != null && isAdded() && endpoint == Endpoint.START) {
			// Default map start marker
			if (startMarker != null) startMarker.remove();
				startMarkerOptions = new MarkerOptions()
						.position(latLng)
						.title(getString(R.string.startPositionTitleMarker))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_green))
						.alpha(1.0f)
						.draggable(false);
			startMarker = map.addMarker(startMarkerOptions);
		} else if (map != null && isAdded() && endpoint == Endpoint.END) {
			if (endMarker != null) endMarker.remove();
				endMarkerOptions = new MarkerOptions()
						.position(latLng)
						.title(getString(R.string.endPositionTitleMarker))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_green))
						.alpha(1.0f)
						.draggable(false);
			endMarker = map.addMarker(endMarkerOptions);
		}
		// Shown whenever either endpoint exists, even if no marker was added by this call.
		if (startMarker != null || endMarker != null)
			showClearRouteButton();
	}

	/**
	 * Removes a marker from the map, forgetting it
	 * when it is the start or the end marker.
	 *
	 * @param marker the marker to be removed.
	 */
	public void removeMarker(Marker marker) {
		if (map == null) {
			return;
		}
		try {
			// The endpoint fields are set to null so onMapReady won't recreate them.
			if (marker == startMarker) {
				startMarker.remove();
				startMarker = null;
			} else if (marker == endMarker) {
				endMarker.remove();
				endMarker = null;
			} else {
				marker.remove();
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Method use internally to focus any of the
	 * Markers shown on the map (including User Marker)
	 *
	 * @param activeMarker used as interactive one, it will be focused on.
	 */
	private boolean focusMarker(Marker activeMarker) {
		// Only the target changes; the other camera values are copied from the current position.
		// Returning true consumes the click, so the map's default marker click handling does not
		// run.
		activeMarker.showInfoWindow();
		CameraPosition cameraPosition = this.cameraPosition = new CameraPosition.Builder()
				.target(activeMarker.getPosition())  // Sets the new camera position
				.zoom(map.getCameraPosition().zoom)
				.bearing(map.getCameraPosition().bearing)
				.tilt(map.getCameraPosition().tilt)
				.build(); // Creates a CameraPosition from the builder
		// Move the camera to the marker
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		AndroidUtils.hideKeyboard(getActivity());
		return true;
	}


	@Override
	public void onLocationReady() {
	}

	/**
	 * Reverse geocodes the user's last location when the given marker is the
	 * user marker, showing a progress dialog meanwhile. The first address found
	 * is written into the origin field of the parent fragment.
	 *
	 * @param activeMarker
	 *            Marker the listener was triggered for.
	 */
	private void reverseGeocodeMarker(Marker activeMarker) {
		// Only the user marker triggers a lookup. Markers whose id differs from the user marker's
		// return early.
		if (activeMarker != null && activeMarker.getId() != null) {
			if (userMarker == null || userMarker.getId() == null || !activeMarker.
					getId().equals(userMarker.getId())) return;
			if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {

				// Initialize a brand new ProgressDialog so that the user knows
				// that something is going to happen
				try {
					this.progressDialog = new MaterialDialog.Builder
							(getActivity()).title(getString(R.string.progressDialogTitle)).
							content(getString(R.string.progressDialogMessage))
							.progress(true, 0)
							.progressIndeterminateStyle(false)
							.cancelable(true)
							.cancelListener(this::onSearchCancelled).
							show();
				} catch (Exception e) {
					e.toString();
				}

				// Get the start address
				GeocodingHelper.Geocoder.reverseGeocode(getContext(),lastLocation, this::onReverseGeocodeResult);
			}
		}
	}

	private void onSearchCancelled(DialogInterface dialogInterface) {
		Toast.makeText(getActivity(), getString(R.string.researchInterrupted), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns null to satisfy the Kotlin Unit callback. Only the first address is used, for
	 * example thoroughfare "Main St", number "12", locality "Springfield" gives "Main St 12
	 * Springfield". Without a thoroughfare the feature name is used instead.
	 */
	private Unit onReverseGeocodeResult(Location location, final List<Address> addresses) {
		if (progressDialog != null) progressDialog.dismiss();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Start reverse location got. Location lat: ").append(location.getLatitude()).append(" lng: ").append(location.getLongitude());
		stringBuilder.append(" has ").append(addresses.size()).append(" possible corresponding addresses");

		if (addresses.size() > 0) {

			Address address = addresses.get(0);
			stringBuilder = new StringBuilder();
			stringBuilder.append("Start address [0]: ").append(address.toString());

			try {
				// A parent without this view or field throws, is caught here, and leaves the
				// origin field unchanged.
				EditText startEditText = ((EditText)
						getParentFragment().getView().findViewById(R.id.editTextOrigin));
				String startInfo;

				if (address.getThoroughfare() != null) {
					startInfo = address.getThoroughfare() + " ";
					if (address.getSubThoroughfare() != null)
						startInfo += address.getSubThoroughfare() + " ";
				} else startInfo = address.getFeatureName() + " ";

				startInfo += address.getLocality();
				startEditText.setText(startInfo);
			} catch (Exception ex) {
				// Could not give a fancy location info
				Log.getStackTraceString(ex);
			}
		} else {
			// Can't find a address for current location: tell the user.
			stringBuilder = new StringBuilder();
			stringBuilder.append("Can't find a address for location: ").append(" lat: ").append(location.getLatitude()).append(" lng: ").append(location.getLongitude());
			// An empty address list shows an advice dialog instead of filling the field.
			new MaterialDialog.Builder(getActivity()).title(R.string.dialogTitleAdvise)
					.content(R.string.startLocationNotRecognizedMessageError).positiveText(R.string.positiveButtonOK).show();
		}
		return null;
	}

	/**
	 * point.y is the banner height used for map padding. The drawer pin sits 15 above it, for
	 * example 150 gives a margin of 165. An x of 0 hides the ad view.
	 */
	private Unit onAdLayoutChanged(MyAdView adView, Point point) {
		setMapPadding(point.y);
		if (getActivity() != null) {
			// Move the navigation drawer pin above the banner
			View view = getActivity().findViewById(R.id.navigation_drawer_dragger_pin);
			if (view != null) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				mlp.bottomMargin = point.y + 15;
				view.setLayoutParams(mlp);
			}
		}

		if (point.x == 0) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
		}
		return null;
	}

	/**
	 * A call to this method will let JourneyMapFragment
	 * wipe out the route info layer and the markers */
	public void clearRoute() {
        if (map != null)map.clear();
		// Clear departure-arrival info overlay
		if (travelInfoLayout != null && fragmentView != null) {
			((ViewGroup) fragmentView).removeView(travelInfoLayout);
			travelInfoLayout = null;
		}

		selectedRoute = null;
		// The endpoint fields are set to null so onMapReady does not redraw them after a clear.
		startMarker = null;
		endMarker = null;
		// The user marker is drawn again from the last known location.
		if (lastLocation != null) {
			// Redraw the user marker.
			onLocationChanged(lastLocation);
		}
		hideClearRouteButton();
		// Shown again only if a summary dialog was given earlier.
		showSummaryButton(summaryFragment);
	}

	/**
	 * Redraw a route on map
	 */
	private void redrawSelectedRoute() {
		// showRoute ignores the route it already holds, so that one is let go first.
		Route route = selectedRoute;
		selectedRoute = null;
		showRoute(route);
	}

	public void showRoute(Route route) {
		// The same route instance is ignored. clearRoute runs first and sets selectedRoute to
		// null, so it is assigned again below. An empty route or path throws and is caught after
		// the clear has already happened.
		if (route != null && route != selectedRoute) {
			clearRoute();
			try {
				// Center the camera on the first point of the route
				CameraPosition cameraPosition = this.cameraPosition = new CameraPosition.Builder()
						.target(
								PolylineDecoder.decode(route.partialRoutes.get(0).path).get(0))  // Sets the new camera position
						.zoom(map.getCameraPosition().zoom)
						.bearing(map.getCameraPosition().bearing)
						.tilt(map.getCameraPosition().tilt)
						.build(); // Creates a CameraPosition from the builder
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				// Cleared so the info window doesn't show entries from the previous route.
				infoCache.clear();
				// Draw the journey's legs and stops, then the user marker that drawing cleared.
				RouteMapFragment.drawRoute(route, map, infoCache, getContext());
				if (lastLocation != null) onLocationChanged(lastLocation);
				selectedRoute = route;
				hideSummaryButton();
				hideClearRouteButton();
				// Show departure and arrival info.
				drawTravelInfo(route);
				// Display control buttons once all view has been settled
				handler.postDelayed(this::showControlButtons, 1000);
			} catch (Exception e) {
				e.toString();
			}
		}
	}

	private void showControlButtons() {
		showSummaryButton(summaryFragment);
		showClearRouteButton();
	}

	private void onClearRouteClick(View view) {
		clearRoute();
		// Clean up EditText navigation fragments.
		try {
			// A parent that is not a FindRouteFragment throws and is caught, leaving the fields as
			// they are.
			FindRouteFragment findRouteFragment = (FindRouteFragment) getParentFragment();
			if (findRouteFragment != null && findRouteFragment.startEdit != null)
				findRouteFragment.startEdit.setText("");
			if (findRouteFragment != null && findRouteFragment.destEdit != null)
				findRouteFragment.destEdit.setText("");
		} catch(Exception ex) {
			Log.getStackTraceString(ex);
		}
		if (clearRouteButton != null) clearRouteButton.setVisibility(View.GONE);
	}

	public void showSummaryButton(JourneyListDialog journeyDialog) {
		// A null dialog is ignored so the stored one is kept.
		if (journeyDialog == null) return;
		summaryFragment = journeyDialog;

		if (showSummaryButton != null) {
			showSummaryButton.setOnClickListener(view -> this.showJourneySummary(journeyDialog, view));
			showSummaryButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			if (travelInfoLayout != null) {
				rlp.addRule(RelativeLayout.BELOW, travelInfoLayout.getId());
				// Pushes the button below the overlay plus 5px; an overlay not yet laid out
				// contributes 0.
				rlp.setMargins(0, travelInfoLayout.getHeight() + 5, 5, 0);
			}
			showSummaryButton.setLayoutParams(rlp);
		}
	}

	public void showClearRouteButton() {
		if (clearRouteButton != null) {
			clearRouteButton.setOnClickListener(this::onClearRouteClick);
			clearRouteButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if (showSummaryButton != null) {
				// Stacks the clear button 5px below the summary button, even while that one is
				// hidden.
				rlp.addRule(RelativeLayout.BELOW, showSummaryButton.getId());
				rlp.setMargins(0, 5, 5, 0);
			}
			clearRouteButton.setLayoutParams(rlp);
		}
	}

	public void hideSummaryButton() {
		if (showSummaryButton != null) {
			showSummaryButton.setOnClickListener(null);
			showSummaryButton.setVisibility(View.GONE);
		}
	}

	public void hideClearRouteButton() {
		if (clearRouteButton != null) {
			clearRouteButton.setOnClickListener(null);
			clearRouteButton.setVisibility(View.GONE);
		}
	}

	private void showJourneySummary(JourneyListDialog journeyDialog, View view) {
		// Show a DialogFragment
		journeyDialog.show(getActivity().getSupportFragmentManager(), JourneyListDialog.TAG);
		showSummaryButton.setId(R.id.mapShowJourneySummaryButton);
	}

	public static JourneyMapFragment newInstance () {
		return new JourneyMapFragment();
	}
}
