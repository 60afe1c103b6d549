/*
 * Runs the route search screen: the user enters a start and a destination, picks a time and a
 * date, and sees the journeys found on a child map fragment and in a list dialog. A search shows a
 * progress dialog and geocodes the start text first. Only when that succeeds does it geocode the
 * destination, so startLatLng is always set before the destination callback uses it. That callback
 * packs both places, the hour and the date into a string array for a JourneyLoader, whose results
 * are posted to the main thread and shown as a list dialog or an error dialog. Field text survives
 * recreation through the saved-state bundle and the retained instance.
 */
package app.findroute;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.model.LatLng;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import app.core.FragmentNavigator;
import app.dialogs.JourneyErrorDialog;
import app.dialogs.JourneyListDialog;
import app.loader.JourneyLoader;
import app.loader.TimeHelper;
import app.location.GeocodingHelper;
import app.location.LocationResult;
import app.app.lifecycle.FragmentLifecycleListener;
import app.search.AppState;
import app.menu.AndroidUtils;
import analytics.ScreenTracker;

//-----------------------------------------------------------------------------
//NAVIGATE FRAGMENT
//-----------------------------------------------------------------------------
/**
 * Main fragment: Allows user to define start and end point of search. Also
 * handles dialog to show route list.
 *
 */
public class FindRouteFragment extends Fragment implements JourneyLoader.OnJourneyListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Static, so it is shared by every instance of this fragment: newInstance overwrites it and
     * onDetach clears it for all of them.
     */
    private static FragmentLifecycleListener listener;

    /**
     * Replaced by a fresh TimeHelper each time the time picker opens, so the fallback values in
     * onTimeSet come from the moment the picker was opened.
     */
    private TimeHelper timeHelper = null;

    //MAIN FRAGMENT
    public EditText startEdit = null;
    public EditText destEdit = null;
    /**
     * Set from the first geocoding result in onStartGeocoded and read when the loader arguments
     * are built in onDestinationGeocoded.
     */
    public LatLng startLatLng = null; //We can also obtain them from the mapFragment markers
    public LatLng destLatLng = null;
    private TimePickerDialog timePicker = null;
    private DatePickerDialog datePicker = null;

    private LinearLayout dateTimeLayout = null;
    private EditText hourEdit = null;
    private EditText dateEdit = null;

    /**
     * Set to this in onCreate, and passed as the callback target to both pickers, the loader and
     * the journey list dialog.
     */
    private FindRouteFragment hostFragment = null;
    public JourneyMapFragment mapFragment = null;

    /**
     * Its dismiss listener cancels journeyTask, so closing this dialog in any way also calls
     * cancel on the loader.
     */
    private MaterialDialog progressDialog = null;
    private JourneyListDialog journeyDialog = null;
    private MaterialDialog errorDialog = null;

    private JourneyLoader journeyTask;
    private Handler uiHandler;

    private View rootView;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; the two methods
     * must use the same keys.
     */
    private final String startKey = "START";
    private final String endKey = "END";
    private final String hourKey = "HOUR";
    private final String dateKey = "DATE";

    /**
     * Only the first step is started here; onStartGeocoded continues with the destination, and the
     * loader runs only after both lookups succeed.
     */
    private void startSearch() {
        showProgressDialog();
        geocodeStart();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // TIME
    private View.OnClickListener createTimeClickListener() {
        // The same listener is attached to the date-time row, the hour field and the date field,
        // so tapping any of them opens the time picker first.
        return this::showTimePicker;
    }

    /**
     * Reads "HH:mm" from hourEdit, with hours at characters 0–1 and minutes at 3–4. For example,
     * "07:45" opens the picker at 7 and 45 in 24-hour mode. Text that is too short or not numeric
     * falls back to the current time.
     */
    private void showTimePicker(View view) {
        timeHelper = new TimeHelper();

        // Open the timePicker dialog
        try {
            String hrsTemp = hourEdit.getText().toString();
            int hour = Integer.parseInt(hrsTemp.substring(0, 2));
            int minutes = Integer.parseInt(hrsTemp.substring(3, 5));
            timePicker = TimePickerDialog.newInstance(hostFragment, hour, minutes, true);
        } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
            // parsing error, setting current time
            timePicker = TimePickerDialog.newInstance(hostFragment, timeHelper.getHour(), timeHelper.getMinute(), true);
        }
        timePicker.vibrate(false);
        timePicker.dismissOnPause(false);
        // The picker is shown only while the activity is alive and not finishing, and any
        // exception thrown while showing it is caught here.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                timePicker.show(getActivity().getSupportFragmentManager(), "timepicker");
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    // CALLBACKS

    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the search IME action is handled. It returns true even when a field is empty, so
        // the key is consumed after the toast, while other actions return false and get the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String currentStartString = startEdit.getText().toString();
            String currentDestString = destEdit.getText().toString();
            // The check is on the raw text, so a field holding only spaces passes it, while
            // geocoding later sends the trimmed text.
            if (currentStartString.length() > 0 && currentDestString.length() > 0) {
                startSearch();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the window token of the edit text that fired the
                // action.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else if (currentStartString.length() == 0 && currentDestString.length() == 0) {
                String message = getString(R.string.startEndEndPositionTextViewEmptyMessageError);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else if (currentStartString.length() == 0) {
                String message = getString(R.string.startPositionTextViewEmptyMessageError);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                String message = getString(R.string.endPositionTextViewEmptyMessageError);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the same empty-field checks and messages as onSearchEditorAction, but for the search
     * icon, and uses the icon's window token to hide the keyboard.
     */
    private void onSearchButtonClick(ImageView search, View v) {
        String currentStartString = startEdit.getText().toString();
        String currentDestString = destEdit.getText().toString();
        if (currentStartString.length() > 0 && currentDestString.length() > 0) {
            startSearch();
            InputMethodManager imm = (InputMethodManager) search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        } else if (currentStartString.length() == 0 && currentDestString.length() == 0) {
            String message = getString(R.string.startEndEndPositionTextViewEmptyMessageError);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else if (currentStartString.length() == 0) {
            String message = getString(R.string.startPositionTextViewEmptyMessageError);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.endPositionTextViewEmptyMessageError);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When isRouteNotFound is false, a plain advisory dialog is shown. Otherwise any earlier error dialog
     * is dismissed first, so at most one error dialog is kept. The progress dialog is closed in
     * both cases.
     */
    private void onJourneyResult(boolean isRouteNotFound, Journey journey) {
        if (!isRouteNotFound) {
            new MaterialDialog.Builder(getActivity()).title(R.string.dialogTitleAdvise).content(journey.errorMessage).positiveText(R.string.positiveButtonOK).show();
        } else if (journey != null && journey.errorMessage != null) {
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
            errorDialog = JourneyErrorDialog.show(getActivity(), journey);
        }

        // Dismissing also runs the dismiss listener from showProgressDialog, which calls
        // cancel(true) on whatever journeyTask holds.
        dismissProgressDialog();
    }

    /**
     * Runs on the main thread through uiHandler. An earlier list dialog is dismissed first, so
     * only one is shown at a time.
     */
    private void showJourneyDialog(Journey journey) {
        if (journeyDialog != null) {
            journeyDialog.dismiss();
        }

        FragmentActivity activity = getActivity();
        // Returns before a dialog is created if the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }

        journeyDialog = (JourneyListDialog) JourneyListDialog.newInstance(activity, journey, hostFragment);
        journeyDialog.setCancelable(true);
        journeyDialog.show(getActivity().getSupportFragmentManager(), JourneyListDialog.TAG);

        // The map fragment receives the new dialog for its summary button.
        if (mapFragment != null) { // DISPLAY BUTTON TO SHOW JOURNEY LIST IF PRESENT
            mapFragment.showSummaryButton(journeyDialog);
        }

        dismissProgressDialog();
    }

    private void hideKeyboard() {
        AndroidUtils.hideKeyboard(getActivity());
    }

    /**
     * Callback from GeocodingHelper, typed to return kotlin.Unit, for which null is returned. Only
     * the first result is used, and it becomes both the END marker and destLatLng.
     */
    private kotlin.Unit onDestinationGeocoded(String address, List results) {
        new StringBuilder().append("Destination direct location got. \"").append(address).append("\" has ").append(results.size()).append(" possible corresponding locations");

        if (results.size() > 0) {
            Location destLocation = ((LocationResult) results.get(0)).getLocation();
            new StringBuilder().append("Destination location [0] lat: ").append(destLocation.getLatitude()).append(" lng: ").append(destLocation.getLongitude());

            destEdit.setText(address);
            mapFragment.addEndpointMarker(JourneyMapFragment.Endpoint.END, new LatLng(destLocation.getLatitude(), destLocation.getLongitude()));
            destLatLng = new LatLng(destLocation.getLatitude(), destLocation.getLongitude());

            // Fixed layout read by JourneyLoader: index 0 is the start text, 1–2 the start
            // latitude and longitude, 3 the destination text, 4–5 its latitude and longitude, 6
            // the hour text and 7 the date text.
            String[] str = new String[]{"", "", "", "", "", "", "", ""};

            str[0] = startEdit.getText().toString();
            // startLatLng was set by onStartGeocoded, which is the only caller that starts the
            // destination lookup.
            str[1] = String.valueOf(startLatLng.latitude);
            str[2] = String.valueOf(startLatLng.longitude);
            str[3] = destEdit.getText().toString();
            str[4] = String.valueOf(destLatLng.latitude);
            str[5] = String.valueOf(destLatLng.longitude);
            str[6] = hourEdit.getText().toString();
            str[7] = dateEdit.getText().toString();
            journeyTask = new JourneyLoader(hostFragment, null, str);
            // The task is kept in journeyTask so that the progress dialog, onPause and
            // onProgressCancelled can cancel it.
            AppState.executeTask(journeyTask);
        } else {
            new StringBuilder().append("Can't find a location for address: ").append(address);
            new MaterialDialog.Builder(getActivity()).title(R.string.dialogTitleAdvise).content(R.string.endLocationNotRecognizedMessageError).positiveText(R.string.positiveButtonOK).show();
            dismissProgressDialog();
        }
        return null;
    }

    /**
     * Same pattern as onDestinationGeocoded but for the start: the first result sets the START
     * marker and startLatLng, and then the destination lookup begins.
     */
    private kotlin.Unit onStartGeocoded(String address, List results) {
        new StringBuilder().append("Start direct location got. \"").append(address).append("\" has ").append(results.size()).append(" possible corresponding locations");

        if (results.size() > 0) {
            Location startLocation = ((LocationResult) results.get(0)).getLocation();
            new StringBuilder().append("Start location [0] lat: ").append(startLocation.getLatitude()).append(" lng: ").append(startLocation.getLongitude());

            startEdit.setText(address);
            mapFragment.addEndpointMarker(JourneyMapFragment.Endpoint.START, new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
            startLatLng = new LatLng(startLocation.getLatitude(), startLocation.getLongitude());

            //geocode destination
            geocodeDestination();
        } else {
            new StringBuilder().append("Can't find a location for address: ").append(address);
            new MaterialDialog.Builder(getActivity()).title(R.string.dialogTitleAdvise).content(R.string.startLocationNotRecognizedMessageError).positiveText(R.string.positiveButtonOK).show();
            dismissProgressDialog();
        }
        return null;
    }

    /**
     * Registered as the progress dialog's dismiss listener, so it runs when the user cancels and
     * also when the code closes the dialog.
     */
    private void onProgressCancelled(DialogInterface dialog) {
        if (journeyTask != null) {
            journeyTask.cancel(true);
        }
    }

    /**
     * Stores the navigator in the static listener, so the most recent call decides which navigator
     * every instance notifies on pause and detach.
     */
    public static FindRouteFragment newInstance(FragmentNavigator navigator) {
        try {
            listener = navigator;
        } catch (final ClassCastException e) {
            throw new ClassCastException(navigator.toString() + " must implement OnFragmentInteractionListener");
        }
        return new FindRouteFragment();
    }

    //GEOCODING
    private void geocodeDestination() {
        if (mapFragment != null && mapFragment.endMarker != null) {
            destLatLng = mapFragment.endMarker.getPosition();
        }
        if (getContext() != null) {
            GeocodingHelper.Geocoder.geocode(getContext(), destEdit.getText().toString().trim(),
                    this::onDestinationGeocoded);
        }
    }

    /**
     * Mirrors geocodeDestination for the start marker and text; onStartGeocoded receives the
     * results.
     */
    private void geocodeStart() {
        if (mapFragment != null && mapFragment.startMarker != null) {
            startLatLng = mapFragment.startMarker.getPosition();
        }
        if (getContext() != null) {
            GeocodingHelper.Geocoder.geocode(getContext(), startEdit.getText().toString().trim(),
                    this::onStartGeocoded);
        }
    }

    /**
     * A new TimeHelper captures the current moment; the format call matches the default date text
     * set in onCreateView.
     */
    private void setCurrentDate() {
        // set current date
        timeHelper = new TimeHelper();
        dateEdit.setText(timeHelper.format(timeHelper.getDay(), timeHelper.getMonth(),timeHelper.getYear(), 1));
    }

    /**
     * Writes the current hour and minute with the same format call that onCreateView uses for the
     * default hour.
     */
    private void setCurrentTime() {
        timeHelper = new TimeHelper();
        this.hourEdit.setText(timeHelper.format(timeHelper.getHour(),timeHelper.getMinute(),0,0));
    }

    /**
     * The existing mapFragment is reused when the view is recreated, because the instance is
     * retained, so its markers and route are placed back in the container. commitAllowingStateLoss
     * lets the commit go ahead even after state has been saved.
     */
    private void showMapFragment() {
        final String tag = getString(R.string.findRouteMapFragmentTag);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (mapFragment == null) {
            mapFragment = JourneyMapFragment.newInstance();
        }
        fragmentTransaction
                .replace(R.id.find_route_fragment_frame_container, mapFragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Indeterminate and cancelable, so back or an outside tap dismisses it, and that dismissal
     * cancels the running loader through onProgressCancelled.
     */
    private void showProgressDialog() {
        if (getActivity() == null) {
            return;
        }

        progressDialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.progressDialogTitle))
                .content(getString(R.string.progressDialogMessage))
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .dismissListener((dialog) -> onProgressCancelled(dialog))
                .cancelable(true)
                .show();
    }

    // ///////////////////////////////////////////
    // / JOURNEY LOADER CALLBACKS
    // ///////////////////////////////////////////

    @Override
    public void onJourneyLoaded(Journey journey) {
        // Posted to the main looper, so the dialog work runs on the UI thread whichever thread the
        // loader calls from. If uiHandler is null the result is dropped.
        if (uiHandler != null) {
            uiHandler.post(() -> showJourneyDialog(journey));
        }
    }

    /**
     * Writes the chosen time as zero-padded "HH:mm", for example 9 and 5 become "09:05", and then
     * immediately opens the date picker, so one tap sets both the time and the date.
     */
    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hrs, int mins, int secs) {
        if (hourEdit != null)
            hourEdit.setText(String.format("%02d", hrs) + ":" + String.format("%02d", mins));
        // Parses "dd/MM/yyyy" from dateEdit, with the day at characters 0–1, the month at 3–4 and
        // the year at 6–9. The picker takes a zero-based month, hence month - 1, so "05/01/…"
        // opens at month index 0.
        try {
            String dayTemp = dateEdit.getText().toString();
            int day = Integer.parseInt(dayTemp.substring(0, 2));
            int month = Integer.parseInt(dayTemp.substring(3, 5));
            int year = Integer.parseInt(dayTemp.substring(6, 10));
            datePicker = DatePickerDialog.newInstance(hostFragment, year, month - 1, day);
        } catch (Exception e) {
            // parsing error, setting current date
            datePicker = DatePickerDialog.newInstance(hostFragment, timeHelper.getYear(), timeHelper.getMonth(), timeHelper.getDay());
        }

        datePicker.vibrate(false);
        // The year range of the picker is fixed to 2015–2037.
        datePicker.setYearRange(2015, 2037);
        datePicker.dismissOnPause(false);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                datePicker.show(getActivity().getSupportFragmentManager(), "datepicker");
            } catch (IllegalStateException ex) {
                ex.toString();
            }
        }
    }

    // Clears the shown journey and the start and destination fields
    public void clearJourney() {
        try {
            if (mapFragment != null) {
                mapFragment.clearRoute();
                mapFragment.hideSummaryButton();
            }

            if (journeyDialog != null)
                journeyDialog.dismiss();

            journeyDialog = null;

            if (startEdit != null)
                startEdit.setText("");

            if (destEdit != null)
                destEdit.setText("");
        } catch (Exception e) {
            new StringBuilder().append("Error while clearing journey dialog: ").append(e.toString());
        }
    }

    /**
     * Posts to the main thread so that onJourneyResult can touch dialogs. If uiHandler is null,
     * nothing is shown and the progress dialog stays open.
     */
    @Override
    public void onJourneyError(Journey journey, boolean isRouteNotFound) {
        new StringBuilder().append("ERROR while getting Journey: ").append(journey.errorMessage);
        // Posted to the main thread like onJourneyLoaded.
        if (uiHandler != null) {
            uiHandler.post(() -> onJourneyResult(isRouteNotFound, journey));
        }
    }

    /**
     * Stores the date as "dd/MM/yyyy", adding 1 to the zero-based month, so day 5 and month index
     * 0 give "05/01/" followed by the four-digit year. This is the layout onTimeSet parses back.
     */
    @Override
    public void onDateSet(DatePickerDialog pickerDialog, int year, int month, int day) {
        if (dateEdit != null)
            dateEdit.setText(String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.format("%04d", year));
    }

    // ///////////////////////////////////////////
    // / END DATEPICKERDIALOG.ONDATESET
    // ///////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as mapFragment, journeyTask and the lat/lng values
        // across configuration changes, while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        hostFragment = this;
        // Created here so that loader callbacks and the delayed keyboard hiding in onResume always
        // run on the main thread.
        uiHandler = new Handler(Looper.getMainLooper());
        // Must exist before onCreateView, which uses it for the default hour and date text.
        timeHelper = new TimeHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try {
            // Items already in the menu are removed before this fragment's menu is inflated, so
            // only its own actions appear.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.find_route_main_fragment, menu);
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find_route_main_layout, container, false);

        // ////////////////////////////////////////////////
        // Start edit text
        // ////////////////////////////////////////////////

        startEdit = (EditText) rootView.findViewById(R.id.editTextOrigin);

        // When the start field becomes empty, its marker is removed, which keeps the map in step
        // with the text. This also runs when clearJourney empties the field.
        startEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (startEdit.getText().length() == 0) {
                    if (mapFragment != null) {
                        mapFragment.removeMarker(mapFragment.startMarker);
                    }
                }
            }
        });

        // Saved text takes priority; otherwise the field keeps whatever the retained view state
        // provides.
        if (savedInstanceState != null && savedInstanceState.containsKey(startKey)) {
            startEdit.setText(savedInstanceState.getString(startKey));
        }

        // ////////////////////////////////////////////////
        // Destination edittext
        // ////////////////////////////////////////////////

        destEdit = (EditText) rootView.findViewById(R.id.editTextDestination);

        // Mirrors the start watcher: emptying the destination removes the end marker.
        destEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (destEdit.getText().length() == 0) {
                    if (mapFragment != null) {
                        mapFragment.removeMarker(mapFragment.endMarker);
                    }
                }
            }
        });

        if (savedInstanceState != null && savedInstanceState.containsKey(endKey)) {
            destEdit.setText(savedInstanceState.getString(endKey));
        }

        // ////////////////////////////////////////////////
        // Hour edit text
        // ////////////////////////////////////////////////

        hourEdit = (EditText) rootView.findViewById(R.id.editTextHour);
        // With no saved value, the hour defaults to the current time through the same format call
        // as setCurrentTime.
        if (savedInstanceState != null && savedInstanceState.containsKey(hourKey)) {
            hourEdit.setText(savedInstanceState.getString(hourKey));
        } else {
            hourEdit.setText(timeHelper.format(timeHelper.getHour(),timeHelper.getMinute(),0,0));
        }

        // ////////////////////////////////////////////////
        // Date edit text
        // ////////////////////////////////////////////////

        dateEdit = (EditText) rootView.findViewById(R.id.editTextDate);
        // With no saved value, the date defaults to today through the same format call as
        // setCurrentDate.
        if (savedInstanceState != null && savedInstanceState.containsKey(dateKey)) {
            dateEdit.setText(savedInstanceState.getString(dateKey));
        } else {
            dateEdit.setText(timeHelper.format(timeHelper.getDay(), timeHelper.getMonth(),timeHelper.getYear(), 1));
        }

        // ////////////////////////////////////////////////
        // Date and time layout
        // ////////////////////////////////////////////////

        dateTimeLayout = (LinearLayout) rootView.findViewById(R.id.startDateTimeLinearLayout);

        // ////////////////////////////////////////////////
        // Layout listeners
        // ////////////////////////////////////////////////

        startEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        destEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Only the destination field triggers a search from the keyboard's search action; the
        // start field has no editor-action listener.
        destEdit.setOnEditorActionListener((editView, actionId, keyEvent) -> onSearchEditorAction(editView, actionId, keyEvent));
        // All three views open the time picker, and onTimeSet then chains to the date picker.
        dateTimeLayout.setOnClickListener(createTimeClickListener());
        hourEdit.setOnClickListener(createTimeClickListener());
        dateEdit.setOnClickListener(createTimeClickListener());

        // ////////////////////////////////////////////////
        // Setting date and time dialogs
        // ////////////////////////////////////////////////
        timePicker = TimePickerDialog.newInstance(hostFragment, timeHelper.getHour(), timeHelper.getMinute(), true);

        // ////////////////////////////////////////////////
        // MAP FRAGMENT
        // ////////////////////////////////////////////////
        showMapFragment();

        ImageView search = (ImageView) rootView.findViewById(R.id.buttonSearch);
        search.setOnClickListener(view -> onSearchButtonClick(search, view));

        ScreenTracker.INSTANCE.trackScreen(getActivity(), FindRouteFragment.class.getSimpleName());
        return rootView;
    }

    @Override
    public void onDetach() {
        // Notifies the navigator before the static reference is cleared; because the field is
        // static, clearing it affects every instance.
        if (listener != null)
            listener.onFragmentDetached(this);
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_current_time) {
            // Resets both fields to the present moment. Returning false reports the item as not
            // consumed.
            setCurrentTime();
            setCurrentDate();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (listener != null)
            listener.onFragmentPaused(this);
        // Leaving the screen cancels an unfinished search, so its results will not arrive after
        // the fragment is paused.
        if (journeyTask != null && !journeyTask.isCancelled()) {
            journeyTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            // Both actions are forced visible each time the menu is prepared.
            MenuItem current_time = menu.findItem(R.id.action_current_time);
            if (current_time != null) {
                current_time.setVisible(true);
            }

            MenuItem show_my_location_on_map = menu.findItem(R.id.action_show_my_location_on_map);
            if (show_my_location_on_map != null) {
                show_my_location_on_map.setVisible(true);
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.drawerTitleRoutes);
            }
            // The keyboard is hidden after a 200 ms delay on the main thread, so the call runs
            // only after the resume has completed.
            uiHandler.postDelayed(() -> hideKeyboard(), 200);
            // With adjust-resize, the layout shrinks to make room when the keyboard appears.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each field is saved only if its view exists, under the keys that onCreateView reads
        // back.
        if (hourEdit != null)
            outState.putString(hourKey, hourEdit.getText().toString());
        if (dateEdit != null)
            outState.putString(dateKey, dateEdit.getText().toString());
        if (destEdit != null)
            outState.putString(endKey, destEdit.getText().toString());
        if (startEdit != null)
            outState.putString(startKey, startEdit.getText().toString());

        super.onSaveInstanceState(outState);
    }
}
