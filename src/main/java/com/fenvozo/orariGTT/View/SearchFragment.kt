/*
 * Runs the stop-arrivals search screen: the user enters a stop, a time and a date, and a
 * background search returns either stop times, shown in the list, or candidate stops, shown in a
 * picker dialog. Line deviations are fetched first, from onViewCreated. search() polls every 50 ms
 * until they arrive or two fetches have failed, and then attaches them to each stop time result.
 * All delayed work (deviation retries, list refreshes, repeat searches, stop-selection retries)
 * goes through one main-looper Handler created in onCreate, which must therefore run before the
 * views and tasks use it. The companion SearchItem and lifecycle listener are static, so every
 * instance of the fragment shares them.
 */
package com.fenvozo.orariGTT.View

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import adapters.StopTimesAdapter
import analytics.ScreenTracker
import app.dialogs.FavouriteOptionsDialog
import app.dialogs.SearchHistoryDialog
import app.dialogs.StopsListDialog
import app.dialogs.TransitAlarmsDialog
import app.loader.TimeHelper
import app.loader.DeviationAssigner
import app.menu.AndroidUtils
import app.app.lifecycle.FragmentLifecycleListener
import app.interfaces.StopSearchInterface
import nativeads.NativeAdsAdapter
import app.core.FragmentNavigator
import app.arrivals.DeviationFetcher
import app.arrivals.ArrivalsSearcher
import app.api.ApiResult
import com.afollestad.materialdialogs.MaterialDialog
import app.coroutine.Coroutines

import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.android.libraries.utils.ads.admob.AdManager
import com.fenvozo.android.libraries.utils.ads.admob.MyAdView
import com.fenvozo.orariGTT.Model.MATO.types.Stop
import com.fenvozo.orariGTT.Model.MATO.types.StopTime
import com.fenvozo.orariGTT.Model.Deviazione
import com.fenvozo.orariGTT.Model.SearchItem
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fenvozo.orariGTT.View.Control.NavDrawerController
import com.fenvozo.orariGTT.View.Model.MyAutoCompleteTextView
import com.google.android.gms.ads.AdSize
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import kotlinx.coroutines.Job

import java.util.Date

/**
 * Receives stop selections through StopSearchInterface.onStopSelected, and receives picker results
 * through onDateSet and onTimeSet, which write back into the date and time fields that search()
 * later reads.
 */
class SearchFragment : Fragment(), StopSearchInterface, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Replaced by a fresh TimeHelper whenever a picker opens or a reset runs, so its getters give
     * the current clock values used as picker defaults.
     */
    private var selectedDateTime: TimeHelper? = null
    private var timePicker: TimePickerDialog? = null
    private var datePicker: DatePickerDialog? = null
    private var timeEditText: EditText? = null
    private var dateEditText: EditText? = null
    private var searchButton: ImageView? = null
    /**
     * The last search result whose items were Stop objects; it is kept only so StopsListDialog can
     * be given the list.
     */
    private var stops: List<*>? = null
    /**
     * StopTime results of the last successful search; it stays null until the first one, so
     * updateListView builds no adapter before that.
     */
    private var results: List<*>? = null
    /**
     * Deviations from loadDeviations. It starts empty, so results found before a successful load
     * get an empty deviation list in the search callback.
     */
    private var lines: List<*> = ArrayList<Any>()
    private var resultsListView: ListView? = null
    private var stopEditText: MyAutoCompleteTextView? = null
    private var historyButton: ImageView? = null
    private var nativeAdsAdapter: NativeAdsAdapter? = null
    private var adManager: AdManager? = null
    /**
     * Main-looper handler that runs every posted and delayed task in this class, including UI
     * updates made from search callbacks.
     */
    private var myRefreshHandler: Handler? = null
    /**
     * Non-null only while onStopSelected is waiting for the views. While it is set, onResume skips
     * reposting retrySearchTask.
     */
    private var stopSelectedRetryTask: Runnable? = null
    /**
     * Created once and then reused, so setResults can remove a pending refresh before posting a
     * new one.
     */
    private var updateResultsTask: Runnable? = null
    /**
     * Created after the first results arrive. onResume posts it to run a silent search again, and
     * onPause removes it.
     */
    private var retrySearchTask: Runnable? = null
    private var loadDeviationsTask: Runnable? = null
    /**
     * Count of failed deviation fetches. It also limits how long search() waits: once it reaches
     * 2, searches go ahead without deviations.
     */
    private var retry: Int = 0
    /**
     * The non-cancelable dialog shown while search() waits for deviations; the null check keeps to
     * one instance across the 50 ms polling calls.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Kept so each new message cancels the previous toast instead of queueing behind it.
     */
    private var toast: Toast? = null
    /**
     * The running arrivals search. A new search cancels it, as do onPause and the progress
     * dialog's cancel action.
     */
    private var searchJob: Job? = null
    private var deviationsLoaded: Boolean = false
    private var sharedPref: SharedPreferences? = null
    private var searchHistoryPrefs: SharedPreferences? = null
    /**
     * Passed as the listener to the pickers and dialogs, so their callbacks reach this fragment.
     */
    private var selfRef: SearchFragment? = null
    /**
     * Saved in the state bundle, so the startup favourites dialog appears only on a real first
     * start and not after recreation.
     */
    private var isFirstStart: Boolean = true
    private val KEY_IS_FIRST_START = "IS_FIRST_START"
    private val KEY_STOP = "STOP"
    private val KEY_HOUR = "HOUR"
    private val KEY_DATE = "DATE"


    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the fragment object across configuration changes, so results, tasks and the
        // handler survive while bindViews rebuilds the views.
        this.retainInstance = true
        setHasOptionsMenu(true)

        selfRef = this@SearchFragment

        // Instanzio le SharedPreferences preferenze utente
        sharedPref = activity?.getSharedPreferences(resources.getString(R.string.USER_INTERFACE_PREFERENCES), Context.MODE_PRIVATE)
        // The history preferences are handed to the stop field in bindViews, which stores the stop
        // search history there.
        searchHistoryPrefs = activity?.getSharedPreferences(resources.getString(R.string.USER_STOPS_SEARCH_HISTORY), Context.MODE_PRIVATE)

        // create a Handler on the main looper
        myRefreshHandler = Handler(Looper.getMainLooper())
        // Wrapping loadDeviations in one Runnable lets the same task be posted, reposted after a
        // failure, and removed again by search().
        loadDeviationsTask = Runnable {
            loadDeviations()
        }
        selectedDateTime = TimeHelper()
        // The ad manager is loaded in onResume, paused in onPause and destroyed in onDestroy.
        adManager = AdManager(activity).configure(
                AdManager.MaxAdContentRating.RATING_T,
                analytics = (MyApplication.getInstance() as OrariGTT).getAnalytics()
        )
    }


    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_main_layout, container, false)

        bindViews(rootView, savedInstanceState)

        ScreenTracker.INSTANCE.trackScreen(activity, "MainFragment")

        val sideLayout = rootView.findViewById<RelativeLayout>(R.id.bottom_side)
        // The banner callback adjusts the drawer pin and the ad visibility from the reported
        // banner size.
        if (sideLayout != null && adManager != null) {
            adManager?.showBanner(sideLayout,
                    AdSize.SMART_BANNER,
                    Gravity.BOTTOM,
                    getString(R.string.admob_banner_ad_unit_id)
            ) { adView: MyAdView, bannerSize: Point ->
                // Set navigation drawer indicator pin bottom margin
                val act = activity
                if (act != null) {
                    val pin = act.findViewById<View?>(R.id.navigation_drawer_dragger_pin)
                    if (pin != null) {
                        val pinParams = pin.layoutParams as ViewGroup.MarginLayoutParams
                        // Raises the drawer pin above the banner, e.g. a banner 50 px high gives a
                        // bottom margin of 65 px.
                        pinParams.bottomMargin = bannerSize.y + 15
                        pin.layoutParams = pinParams
                    }
                }
                // Set ad view params
                if (bannerSize.x == 0) {
                    adView.visibility = View.GONE
                } else {
                    adView.visibility = View.VISIBLE
                }
            }
        }

        return rootView

    }

    /**
     * Looks up every control, restores the stop, time and date texts from the saved bundle, and
     * attaches the listeners that lead to search(), the pickers, the history dialog and the
     * favourites dialog.
     */
    private fun bindViews(rootView: View, savedInstanceState: Bundle?) {

        stopEditText = rootView.findViewById<View>(R.id.editTextFermata) as MyAutoCompleteTextView
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STOP)) {
            stopEditText?.setText(savedInstanceState.getString(KEY_STOP))
        }
        // When the field gains or loses focus with text in it, the cursor moves to the end.
        stopEditText?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (stopEditText != null && (stopEditText?.text ?: "").isNotEmpty()) {
                stopEditText?.setSelection((stopEditText?.text ?: "").length)
            }
        }
        stopEditText?.setHistoryStore(
                searchHistoryPrefs,
                getString(R.string.PtArrivalStopSearchHistory)
        )
        // Choosing an autocomplete suggestion starts a visible search at once.
        stopEditText?.setOnItemClickListener { parent, view, position, id ->
            search(false)
        }
        // Suggestions appear after a single typed character.
        stopEditText?.threshold = 1
        if ((stopEditText?.text ?: "").isEmpty()) {
            stopEditText?.hideClearButton()
        } else {
            stopEditText?.showClearButton()
        }

        stopEditText?.showClearButton()
        stopEditText?.setHorizontallyScrolling(true)
        stopEditText?.isFocusableInTouchMode = true
        stopEditText?.setSelection(stopEditText?.text?.length ?: 0)
        // The IME search key searches when the field has text and otherwise shows a hint toast.
        // Returning true consumes only the search action, so other editor actions keep their
        // default handling.
        stopEditText?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (stopEditText != null && (stopEditText?.text ?: "").isNotEmpty()) {
                    stopEditText?.setSelection((stopEditText?.text ?: "").length)
                    search(false)
                    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(searchButton?.windowToken, 0)
                } else {
                    if (stopEditText != null && (stopEditText?.text ?: "").isEmpty()) {
                        try {
                            toast?.cancel()
                            toast = Toast.makeText(activity, getString(R.string.insertSomethingToSearch), Toast.LENGTH_SHORT)
                            toast?.show()
                        } catch (e: Exception) {
                            e.toString()
                        }

                    }
                }
                true
            } else {
                false
            }
        }
        stopEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit updates the shared SearchItem. Text typed in the focused stop field is
            // tagged USER_INPUT; text filled from the SearchItem is AUTO_FILL.
            override fun afterTextChanged(s: Editable?) {
                // Text counts as USER_INPUT only when the field is focused and the text differs
                // from the stored exit text. For example, fillStopName writing back the same text
                // is tagged AUTO_FILL.
                if (stopEditText != null && stopEditText!!.hasFocus() && s.toString() != getSearchItem().getExitText()) {
                    getSearchItem().setExitText(s.toString(), SearchItem.InputSource.USER_INPUT)
                } else {
                    getSearchItem().setExitText(s.toString(), SearchItem.InputSource.AUTO_FILL)
                }
            }
        })
        historyButton = rootView.findViewById<View>(R.id.buttonSearchHistory) as ImageView
        // Opens the history dialog only when the field has stored entries; otherwise it shows an
        // empty-history toast.
        historyButton?.setOnClickListener {
            if (stopEditText?.getHistory()?.isNotEmpty() == true) {
                SearchHistoryDialog.showSearchHistory(selfRef, stopEditText)
            } else {
                toast?.cancel()
                toast = Toast.makeText(activity, getString(R.string.searchHistoryVoid), Toast.LENGTH_SHORT)
                toast?.show()
            }
        }

        timeEditText = rootView.findViewById<View>(R.id.editTextOra) as EditText
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_HOUR)) {
            timeEditText?.setText(savedInstanceState.getString(KEY_HOUR))
        }
        // Parses "HH:mm" from the field (characters 0–2 and 3–5), so "08:45" opens the picker at 8
        // and 45. Any parse failure opens it at the current time instead. The picker is in 24-hour
        // mode.
        timeEditText?.setOnClickListener {
            selectedDateTime = TimeHelper()
            timePicker = try {
                val dateTime = timeEditText?.text.toString()
                val hour = Integer.parseInt(dateTime.substring(0, 2))
                val minute = Integer.parseInt(dateTime.substring(3, 5))
                TimePickerDialog.newInstance(selfRef, hour, minute, true)
            } catch (e: Exception) {
                TimePickerDialog.newInstance(selfRef, selectedDateTime?.getHour() ?: 0, selectedDateTime?.getMinute() ?: 0, true)
            }
            timePicker?.vibrate(false)
            // The picker stays open when the activity pauses.
            timePicker?.dismissOnPause(false)
            val activity: FragmentActivity? = activity
            if (activity != null) {
                try {
                    // Shows the picker only while the activity is not finishing; a failed show is
                    // only logged.
                    if (!activity.isFinishing) {
                        timePicker?.show(activity.supportFragmentManager, TIME_PICKER_TAG)
                    }
                } catch (e: Exception) {
                    Log.getStackTraceString(e)
                }
            }
        }
        val hour = selectedDateTime?.getHour() ?: 0
        val minute = selectedDateTime?.getMinute() ?: 0
        // A picker is built in advance with the current time, and the field is filled from
        // TimeHelper.format.
        timePicker = TimePickerDialog.newInstance(selfRef, hour, minute, true)
        timeEditText?.setText(selectedDateTime?.format(hour, minute, 0, 0))

        //----------------------------------------------
        // DATE
        dateEditText = rootView.findViewById<View>(R.id.editTextData) as EditText
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DATE)) {
            dateEditText?.setText(savedInstanceState.getString(KEY_DATE))
        }
        // Parses "dd/MM/yyyy" (characters 0–2, 3–5 and 6–10). For example, "07/03/2024" opens the
        // picker at day 7, month index 2, year 2024. The index is zero-based, and onDateSet adds 1
        // back.
        dateEditText?.setOnClickListener {
            selectedDateTime = TimeHelper()
            datePicker = try {
                val dateTime = dateEditText?.text.toString()
                val day = Integer.parseInt(dateTime.substring(0, 2))
                val month = Integer.parseInt(dateTime.substring(3, 5))
                val year = Integer.parseInt(dateTime.substring(6, 10))

                DatePickerDialog.newInstance(
                        selfRef,
                        year,
                        month - 1,
                        day
                )
            } catch (e: Exception) {
                DatePickerDialog.newInstance(
                        selfRef,
                        selectedDateTime?.getYear() ?: 2018,
                        selectedDateTime?.getMonth() ?: 10,
                        selectedDateTime?.getDay() ?: 1
                )
            }
            datePicker?.vibrate(false)
            timePicker?.dismissOnPause(false)
            // Setto la data min e max per i caricamenti
            datePicker?.setYearRange(2015, 2037)
            val activity: FragmentActivity? = activity
            if (activity != null && !activity.isFinishing) {
                try {
                    datePicker?.show(activity.supportFragmentManager, DATE_PICKER_TAG)
                } catch (ex: IllegalStateException) {
                    ex.toString()
                }

            }
        }

        val day : Int = selectedDateTime?.getDay() ?: 1
        val month : Int = selectedDateTime?.getMonth() ?: 11
        val year : Int = selectedDateTime?.getYear() ?: 2018
        // A date picker is built in advance from the current date, again passing month - 1, and
        // the field is then filled with the formatted current date.
        datePicker = DatePickerDialog.newInstance(
                selfRef,
                year,
                month - 1,
                day
        )

        dateEditText?.setText(selectedDateTime?.format(day, month, year, 1))

        //----------------------------------------------
        // FAVOURITES
        (rootView
                .findViewById<View>(R.id.buttonPreferiti) as ImageButton)
                .setOnClickListener {
                    // Hides the keyboard before showing the favourites dialog, so the keyboard
                    // does not cover it.
                    AndroidUtils.hideKeyboard(activity)
                    FavouriteOptionsDialog.showFavouriteOptions(activity, selfRef)
                }

        //----------------------------------------------
        // SEARCH
        searchButton = rootView.findViewById<View>(R.id.buttonSearch) as ImageView

        // Same rule as the IME search action: search and hide the keyboard when there is text,
        // otherwise show a hint toast.
        searchButton?.setOnClickListener {
            if (stopEditText?.text != null && stopEditText?.text!!.isNotEmpty()) {
                stopEditText?.setSelection(stopEditText?.text?.length ?: 0)
                search(false)
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(searchButton?.windowToken, 0)
            } else if (stopEditText?.text != null && stopEditText?.text!!.isEmpty()) {
                try {
                    toast?.cancel()
                    toast = Toast.makeText(activity, getString(R.string.insertSomethingToSearch), Toast.LENGTH_SHORT)
                    toast?.show()
                } catch (e: Exception) {
                    e.toString()
                }

            }
        }

        //----------------------------------------------
        // RESULT LISTVIEW
        resultsListView = rootView.findViewById<View>(R.id.listViewPassaggi) as ListView
    }

    /**
     * Stores the list, then clears the results list and opens StopsListDialog, but only when the
     * list is non-empty. The list is cast to List<Stop> without a check, and an
     * IllegalStateException from the dialog is swallowed.
     */
    fun showStops(stops: List<*>?) {
        this.stops = stops
        if (!stops.isNullOrEmpty()) {
            resultsListView?.adapter = null
            try {
                StopsListDialog.showStops(selfRef, this.stops as List<Stop>?)
            } catch (ignored: IllegalStateException) {
                ignored.toString()
            }
        }
    }

    /**
     * A failure with no retry flag shows the message in a dialog (if there is one) and empties the
     * list. A failure with the retry flag schedules a silent search after REFRESH_DELAY_MS, which
     * is 60 s.
     */
    @Synchronized
    fun showError(errorMessage: String?, retry: Boolean) {
        try {
            if (!retry) {
                if (!errorMessage.isNullOrEmpty()) {
                    val activity: FragmentActivity? = activity
                    if (activity != null) {
                        MaterialDialog.Builder(activity)
                                .title(R.string.dialogTitleAdvise)
                                .content(errorMessage)
                                .positiveText(R.string.positiveButtonOK)
                                .show()
                    }
                }
                // Clears only when earlier results exist. For example, a failure before any
                // success leaves results null and the list untouched.
                if (this.results != null) {
                    this.results = ArrayList<Any>()
                    updateListView(false)
                }
            } else {
                val runnable = Runnable { search(true) }
                myRefreshHandler?.postDelayed(runnable, REFRESH_DELAY_MS.toLong())
            }
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * Zero-pads to "HH:mm", e.g. 9 and 5 give "09:05", the same layout the time click listener
     * parses.
     */
    override fun onTimeSet(view: TimePickerDialog?, hour: Int, minute: Int, second: Int) {
        if (timeEditText != null) {
            val selectedTime = String.format("%02d", hour) + ":" + String.format("%02d", minute)
            timeEditText?.setText(selectedTime)
        }
    }

    /**
     * Converts the picker's zero-based month back, e.g. 2024, 2, 7 gives "07/03/2024".
     */
    override fun onDateSet(datePickerDialog: DatePickerDialog, year: Int, month: Int, day: Int) {
        if (dateEditText != null) {
            val selectedDate = String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.format("%04d", year)
            dateEditText?.setText(selectedDate)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            // Clears the menu before inflating, so repeated calls do not duplicate items.
            menu.clear()
            inflater.inflate(R.menu.main_fragment, menu)
        } catch (e: Exception) {
            e.toString()
        }

    }

    override fun onDestroy() {
        adManager?.destroy()
        nativeAdsAdapter?.destroy()
        super.onDestroy()
    }

    override fun onDetach() {
        // The listener is static and shared, so clearing it here leaves no listener until
        // newInstance registers one again.
        transactionListener?.onFragmentDetached(this)
        transactionListener = null
        super.onDetach()
    }

    /**
     * "Current time" resets both fields to now, and "refresh" runs a visible search. Handled items
     * return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_transit_alarms -> TransitAlarmsDialog.show(activity, true)
            R.id.action_current_time -> {
                resetTime()
                resetDate()
            }
            R.id.action_refresh -> search(false)
            else -> return super.onOptionsItemSelected(item)
        }
        return false
    }

    /**
     * Cancels the running search and removes the pending repeat-search task, so no search runs
     * while the fragment is paused. onResume reposts the task.
     */
    override fun onPause() {
        transactionListener?.onFragmentPaused(this)
        if (searchJob != null && !searchJob!!.isCancelled) {
            searchJob?.cancel()
        }
        retrySearchTask?.let { myRefreshHandler?.removeCallbacks(it) }
        adManager?.pause()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        try {
            menu.findItem(R.id.action_current_time)?.isEnabled = true
            menu.findItem(R.id.action_refresh)?.isEnabled = true
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * The title and keyboard update is delayed by 200 ms so it runs after the views settle. The
     * list is redrawn from the retained results. The repeat search is reposted unless a stop
     * selection is still waiting for views.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        myRefreshHandler?.postDelayed({ updateTitle(activity) }, 200)
        updateListView(false)
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar?.setTitle(R.string.drawerTitleSearch)
        transactionListener?.onFragmentResumed(this)
        if (retrySearchTask != null && stopSelectedRetryTask == null) {
            myRefreshHandler?.post(retrySearchTask!!)
        }
        // Resizes the layout when the keyboard opens and leaves its initial visibility
        // unspecified.
        appCompatActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        adManager?.load()
    }

    /**
     * Saves the first-start flag and the three field texts, which bindViews and onViewCreated read
     * back.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean(KEY_IS_FIRST_START, isFirstStart)
        val stopText = stopEditText
        if (stopText != null) {
            savedInstanceState.putString(KEY_STOP, stopText.text?.toString() ?: "null")
        }
        val timeText = timeEditText
        if (timeText != null) {
            savedInstanceState.putString(KEY_HOUR, timeText.text?.toString() ?: "null")
        }
        val dateText = dateEditText
        if (dateText != null) {
            savedInstanceState.putString(KEY_DATE, dateText.text?.toString() ?: "null")
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Restores isFirstStart and shows the favourites dialog on a first start if the user
     * preference asks for it. Deviation loading is posted each time a view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_IS_FIRST_START)) {
                isFirstStart = savedInstanceState.getBoolean(KEY_IS_FIRST_START)
            }
        }
        if (isFirstStart) {
            if (sharedPref != null) {
                val showFavouritesOnStartup = sharedPref?.getBoolean(getString(R.string.ShowFavouriteDialogOnStartupBool), false)
                if (showFavouritesOnStartup == true) {
                    AndroidUtils.hideKeyboard(activity)
                    FavouriteOptionsDialog.showFavouriteOptions(activity, selfRef)
                }
            }
            isFirstStart = false
        }
        if (loadDeviationsTask != null) {
            myRefreshHandler?.post(loadDeviationsTask!!)
        }
    }


    /**
     * Called when a stop is chosen elsewhere. Any pending retry is dropped, and a retry that calls
     * back here through refreshSearch is prepared. If the stop field or the activity is missing,
     * the retry runs 100 ms later and repeats until both exist. Otherwise fillStopName is posted
     * on the field and the retry is cleared. A null handler makes none of this run.
     */
    @Synchronized
    override fun onStopSelected() {
        try {
            if (myRefreshHandler != null && stopSelectedRetryTask != null) {
                myRefreshHandler?.removeCallbacks(stopSelectedRetryTask!!)
            }

            if (stopSelectedRetryTask == null) {
                stopSelectedRetryTask = Runnable { refreshSearch() }
            }

            if (myRefreshHandler != null && (stopEditText == null || activity == null)) {
                // Views not ready yet: try again later
                myRefreshHandler?.postDelayed(stopSelectedRetryTask!!, 100)
            } else {
                if (stopEditText != null) {
                    stopEditText?.post { fillStopName() }
                    stopSelectedRetryTask = null
                }
            }
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * Copies the shared SearchItem's exit text into the field, closes the suggestions, moves the
     * cursor to the end and runs a visible search.
     */
    private fun fillStopName() {
        stopEditText?.setText(getSearchItem().getExitText())
        stopEditText?.dismissDropDown()
        if (stopEditText != null) {
            stopEditText?.setSelection(stopEditText?.text?.length ?: 0)
        }
        search(false)
    }

    /**
     * Stores the results and posts a list refresh, removing any refresh still pending first, so
     * results arriving close together cause one redraw. It also creates the repeat-search task the
     * first time.
     */
    @Synchronized
    private fun setResults(results: List<*>) {
        this.results = results

        if (updateResultsTask == null) {
            updateResultsTask = Runnable {
                updateListView(false)
            }
        }

        val updateResults = updateResultsTask
        if (updateResults != null) {
            myRefreshHandler?.removeCallbacks(updateResults)
        }

        if (updateResultsTask != null) {
            myRefreshHandler?.post(updateResultsTask!!)
        }

        if (retrySearchTask == null) {
            retrySearchTask = Runnable {
                retrySearch()
            }
        }
    }

    /**
     * Rebuilds the list adapter from results and returns true only when one was attached. With
     * showNativeAds the adapter is wrapped so the first ad comes at position 3 and the rest follow
     * every 10 rows. Every call here passes false.
     */
    private fun updateListView(showNativeAds: Boolean): Boolean {
        resultsListView?.adapter = null
        var result = false
        if (results != null) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                val context = activity.applicationContext
                if (context != null) {
                    val adapter = StopTimesAdapter(activity, R.layout.listview_passaggi_items)

                    if (showNativeAds) {
                        if (nativeAdsAdapter != null) nativeAdsAdapter?.destroy()
                        nativeAdsAdapter = NativeAdsAdapter(MyApplication.getInstance().applicationContext, "null")
                        nativeAdsAdapter?.setAdapter(adapter)
                        nativeAdsAdapter?.setAdInterval(10)
                        nativeAdsAdapter?.setFirstAdPosition(3)
                        resultsListView?.adapter = nativeAdsAdapter
                    } else {
                        resultsListView?.adapter = adapter
                    }
                    // Fills the adapter after attaching it; the results are cast to
                    // Collection<StopTime> without a check.
                    adapter.addAll(results as Collection<StopTime>)
                    adapter.notifyDataSetChanged()
                    result = true
                }
            }
        }
        return result
    }

    /**
     * Searches again silently only while the fragment is visible, cancelling any search still
     * running.
     */
    private fun retrySearch() {
        if (this@SearchFragment.isVisible) {
            searchJob?.cancel()
            search(true)
        }
    }

    private fun refreshSearch() {
        onStopSelected()
    }

    /**
     * Loads line deviations, which are later applied to every stop time result. Success sets
     * deviationsLoaded to true, which unblocks search(). On failure it reschedules itself after 5 s
     * while the previous attempt count is below 2. That gives three attempts in all: counts 0 and
     * 1 retry, and count 2 stops.
     */
    private fun loadDeviations() {
        // The job is named after the fragment and fetcher class. Any exception in the fetch
        // becomes null, which the callback treats as a failure.
        Coroutines.then(Coroutines.launch("${this}$${DeviationFetcher::class.java.simpleName}") {
            try {
                DeviationFetcher().deviations
            } catch (e: Exception) {
                null
            }
        }) { result ->
            if (result != null) {
                this@SearchFragment.lines = result
                deviationsLoaded = true
            } else {
                deviationsLoaded = false
                // Increments the shared counter. The value before the increment decides whether
                // another attempt is scheduled.
                val attempt = retry
                retry = attempt + 1
                if (attempt < 2) {
                    loadDeviationsTask?.let { refresh ->
                        myRefreshHandler?.postDelayed(refresh, 5000)
                        Log.d(TAG, "Failed to get lines deviations. Try again...")
                    }
                } else {
                    deviationsLoaded = false
                }
            }
        }
    }

    /**
     * Waits for deviations, resets a past time and date to now, records visible searches in
     * history, and launches ArrivalsSearcher. The result goes to setResults, showStops or
     * showError.
     */
    @Synchronized
    private fun search(isSilent: Boolean) {

        val nothingToRefresh = stopEditText == null || stopEditText?.text?.isBlank() == true
        if (nothingToRefresh) {
            try {
                context?.getString(R.string.nothingToRefresh)
            } catch (e: Exception) {
                Log.getStackTraceString(e)
            }
        }

        // The progress builder is prepared here but shown only when the search actually launches,
        // so the 50 ms waiting calls do not show it.
        var dialog: MaterialDialog.Builder? = null
        if (!isSilent) {
            try {
                val activity : FragmentActivity? = activity

                if (activity != null) {
                    dialog = MaterialDialog.Builder(activity)
                        .title(getString(R.string.progressDialogTitle))
                        .content(getString(R.string.progressDialogMessage))
                        .progress(true, 0)
                        .progressIndeterminateStyle(false)
                        .cancelable(true)
                        .cancelListener(DialogInterface.OnCancelListener { di: DialogInterface ->
                            searchJob?.cancel()
                            try {
                                toast?.cancel()
                                toast = Toast.makeText(this@SearchFragment.activity, getString(R.string.researchInterrupted), Toast.LENGTH_SHORT)
                                toast?.show()
                            } catch (ex: IllegalStateException) {
                                // Fragment not attached to a context.
                                ex.toString()
                            }
                        })
                }
            } catch (e: Exception) {
                Log.getStackTraceString(e)
            }

        }
        // Re-calls itself every 50 ms with the same isSilent. For example, after two failed
        // fetches retry is 2 and the search goes ahead without deviations.
        if (!deviationsLoaded && retry < 2) {
            // Line deviations not loaded yet: wait for them before searching
            if (progressDialog == null) {
                val activity: FragmentActivity? = activity
                if (activity != null) {
                    progressDialog = MaterialDialog.Builder(activity)
                            .title(getString(R.string.progressDialogTitle))
                            .content(getString(R.string.progressDialogMessage))
                            .progress(true, 0)
                            .progressIndeterminateStyle(false)
                            .cancelable(false)
                            .show()
                }
            }
            myRefreshHandler?.postDelayed({ search(isSilent) }, 50)
        } else {
            // Search reset timeout
            if (!deviationsLoaded) {
                loadDeviationsTask?.let { refresh ->
                    myRefreshHandler?.removeCallbacks(refresh)
                    myRefreshHandler?.postDelayed(refresh, 10000)
                }
            }

            // Closes the waiting dialog once the search stops waiting.
            progressDialog?.cancel()
            progressDialog = null

            try {

                val stop = stopEditText?.text.toString()
                var hour = timeEditText?.text.toString()
                var date = dateEditText?.text.toString()

                if ((stopEditText?.text ?: "").isNotEmpty()) {
                    var safeStop = stop
                    // Drops one trailing space only, e.g. "Central " becomes "Central", while
                    // "Central  " keeps one space.
                    if (safeStop.substring(safeStop.length - 1) == " ") {
                        safeStop = safeStop.subSequence(0, safeStop.length - 1).toString()
                    }
                    val selectedDate = TimeHelper()

                    // If the chosen date and time are already past, both fields reset to now and
                    // are read again before searching.
                    if (Date().after(selectedDate.parseDateTime(hour, date))) {
                        resetTime()
                        resetDate()
                        hour = timeEditText?.text.toString()
                        date = dateEditText?.text.toString()
                    }

                    // Silent repeat searches do not add history entries.
                    if (!isSilent) {
                        stopEditText?.addHistoryEntry(safeStop)
                    }

                    // Cancels the previous search so only one job is in flight.
                    searchJob?.cancel()

                    // Null for silent searches or when no activity was attached.
                    val finalDialog = dialog?.show()

                    // Any exception in the worker becomes a failed ApiResult with status 400
                    // and a generic message, so the result callback always receives a response.
                    searchJob = Coroutines.onCompletion(Coroutines.then(Coroutines.launch("${this}$${ArrivalsSearcher::class.java.simpleName}") {

                        try {
                            // The shared SearchItem takes the time and date inside the worker, so
                            // every instance reads these values.
                            val searchItem : SearchItem = getSearchItem()
                            searchItem.setTime(hour)
                            searchItem.setData(date)

                            ArrivalsSearcher().search(isSilent, searchItem)

                        } catch (e: Exception) {
                            Log.getStackTraceString(e)
                            ApiResult<List<*>>(400, getString(R.string.genericSearchErrorFromGTTServer), isSilent)
                        }

                    }) { response ->

                        if (response.getStatus() == ApiResult.Status.SUCCESS) {
                            val results = response.getData() as List<*>?
                            if (results != null) {
                                if (results.firstOrNull() is StopTime) {
                                    DeviationAssigner.INSTANCE.assignDeviations(results as List<StopTime>, lines as List<Deviazione>)
                                    setResults(results)

                                } else if (results.firstOrNull() is Stop) {
                                    showStops(results)
                                }
                            }

                        } else {
                            showError(response.getMessage(), response.getRetry() ?: false)
                        }

                    }) { job ->
                        finalDialog?.dismiss()
                    }.first

                }

            } catch (e: Throwable) {
                Log.getStackTraceString(e)
            }

        }
    }

    /**
     * Errors here, such as a null or non-AppCompat activity, are swallowed, so the title and
     * keyboard update is skipped.
     */
    private fun updateTitle(activity: FragmentActivity?) {
        try {
            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar?.setTitle(R.string.drawerTitleSearch)

            // Mostro la tastiera se il fragment visualizzato è il principale, il campo di input
            // è vuoto e il drawer è chiuso, altrimenti la nascondo
            val drawerLayout = NavDrawerController.getInstance().getDrawerLayout()
            val app = MyApplication.getInstance() as OrariGTT
            if ((app.getOrCreateFragmentNavigator().getCurrentTag() == getString(R.string.mainFragmentTag))
                    && stopEditText?.text != null
                    && stopEditText?.text!!.isBlank()
                    && drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
                AndroidUtils.showKeyboard(activity, stopEditText)
            } else {
                AndroidUtils.hideKeyboard(activity)
            }
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * Replaces selectedDateTime with now and writes the formatted current date into the field.
     */
    private fun resetDate() {
        val selectedDate = TimeHelper()
        this.selectedDateTime = selectedDate
        if (dateEditText != null) {
            dateEditText?.setText(selectedDate.format(selectedDate.getDay(), selectedDateTime?.getMonth() ?: 11, selectedDateTime?.getYear() ?: 2018, 1))
        }
    }

    /**
     * Replaces selectedDateTime with now and writes the formatted current time into the field.
     */
    private fun resetTime() {
        val selectedDate = TimeHelper()
        this.selectedDateTime = selectedDate
        if (timeEditText != null) {
            timeEditText?.setText(selectedDate.format(selectedDate.getHour(), selectedDateTime?.getMinute() ?: 0, 0, 0))
        }
    }

    /**
     * Static members shared by every SearchFragment instance in the process.
     */
    companion object {

        private val TAG: String = SearchFragment::class.java.simpleName
        private const val REFRESH_DELAY_MS = 60000
        /**
         * Notified on resume, pause and detach. It is static, so it is shared by all instances.
         */
        private var transactionListener: FragmentLifecycleListener? = null
        /**
         * The single search state: the text watcher, fillStopName and the search worker all read
         * or write it.
         */
        private val searchItem : SearchItem = SearchItem()
        private val DATE_PICKER_TAG = "datepicker"
        private val TIME_PICKER_TAG = "timepicker"

        fun getSearchItem(): SearchItem {
            return searchItem
        }

        fun createAdapter(context: Context, data: List<Map<String, *>>,
                          resource: Int, from: Array<String>, to: IntArray): SimpleAdapter {
            return SimpleAdapter(context, data, resource, from, to)
        }

        /**
         * Registers the navigator as the static lifecycle listener, replacing any earlier one for
         * all instances, and returns a new fragment.
         */
        fun newInstance(navigator: FragmentNavigator): SearchFragment {
            val fragment = SearchFragment()
            try {
                setTransactionListener(navigator)
            } catch (e: ClassCastException) {
                throw ClassCastException("$navigator must implement OnFragmentInteractionListener")
            }

            return fragment
        }

        private fun setTransactionListener(listener: FragmentLifecycleListener?) {
            transactionListener = listener
        }
    }
}
