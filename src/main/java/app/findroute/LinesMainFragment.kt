/*
 * Shows a screen for choosing a transit route and one of its patterns, then draws the chosen
 * pattern on a map in a child fragment. onViewCreated posts loadRoutes, which fetches routes on a
 * coroutine behind a progress dialog. On success it fills the route spinner; picking a route
 * copies that route's patterns into the pattern spinner, and picking a pattern posts loadPatterns,
 * which fetches the pattern and passes it to showPatternMap. Error messages from either fetch are
 * posted through the main-thread handler as advice dialogs. Spinner positions are saved to the
 * instance-state bundle and read back, and a banner ad sits at the bottom of the view.
 */
package app.findroute

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.api.ApiResult
import app.arrivals.PatternFetcher
import app.arrivals.RouteSearch
import app.core.FragmentNavigator
import app.coroutine.Coroutines
import app.app.lifecycle.FragmentLifecycleListener
import app.menu.AndroidUtils
import analytics.ScreenTracker
import com.afollestad.materialdialogs.MaterialDialog
import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.android.libraries.utils.ads.admob.AdManager
import com.fenvozo.android.libraries.utils.ads.admob.AdManager.ChildDirectedTag
import com.fenvozo.android.libraries.utils.ads.admob.AdManager.MaxAdContentRating
import com.fenvozo.android.libraries.utils.ads.admob.AdManager.UnderAgeOfConsent
import com.fenvozo.orariGTT.Model.MATO.types.Pattern
import com.fenvozo.orariGTT.Model.MATO.types.Route
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fenvozo.orariGTT.View.LineRouteMapFragment
import com.google.android.gms.ads.AdSize
import java.util.Locale

class LinesMainFragment : Fragment() {
    /**
     * Created in onCreate and then driven by the lifecycle: the banner is shown in onCreateView,
     * loaded in onResume, paused in onPause and destroyed in onDestroy.
     */
    private var adManager : AdManager? = null

    /**
     * Holds the advice-dialog runnable still waiting in the queue. Both loaders remove it before
     * replacing it, so an unshown older error is dropped in favour of the newest one.
     */
    private var errorRunnable: Runnable? = null

    /**
     * Main-looper handler created in onCreate. Every load and error dialog is posted through it,
     * so none of them run while it is null.
     */
    private var handler: Handler? = null

    /**
     * Posted 200 ms after onResume, so the soft keyboard is hidden once the screen is showing.
     */
    private fun runDelayedOnResume() {
        AndroidUtils.hideKeyboard(activity)
    }

    /**
     * Builds a map fragment from the route at routePosition and the fetched pattern, then swaps it
     * into pattern_map_placeholder, replacing any earlier map. Any exception is caught here,
     * including an index error when routePosition is -1, so the screen stays up without a map.
     */
    private fun showPatternMap(pattern: Pattern?) {
        try {
            val fm = childFragmentManager
            routeMapFragment = LineRouteMapFragment.newInstance(routes?.get(routePosition), pattern)
            if (routeMapFragment != null) {
                fm.beginTransaction().replace(R.id.pattern_map_placeholder, routeMapFragment!!).commit()
            }
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
    }

    /**
     * Created once in onCreate and reused, so every post of one of them runs the same loader.
     */
    private var loadRoutesRunnable: Runnable? = null
    private var loadPatternsRunnable: Runnable? = null

    /**
     * Holds the one progress dialog shown while a load runs; each loader's onCompletion dismisses
     * it.
     */
    private var progressDialog: MaterialDialog? = null

    private var rootView: View? = null

    private var routeMapFragment: LineRouteMapFragment? = null

    /**
     * Set to the host activity in onCreate and used to build both spinner adapters. While it is
     * null, the spinners get no adapter.
     */
    private var context: Context? = null

    /**
     * Starts as an empty list in onCreate and is replaced by each successful route load. patterns
     * holds a separate copy of the selected route's patterns.
     */
    private var routes: ArrayList<Route>? = null
    private var patterns: ArrayList<Pattern>? = null

    /**
     * Spinner texts built in the same order as routes and patterns. routeLabels is set back to
     * null after a route load so that the next populateRouteSpinner rebuilds it.
     */
    private var routeLabels: MutableList<String>? = null
    private var patternLabels: MutableList<String>? = null

    /**
     * Selected spinner indexes, INVALID_POSITION (-1) until the user makes a selection or one is
     * restored from the bundle. The loaders use them to index into routes and patterns.
     */
    private var routePosition = AdapterView.INVALID_POSITION
    private var patternPosition = AdapterView.INVALID_POSITION

    /**
     * Each call replaces progressDialog, closing the one it held, so that the dialog dismissed on
     * completion is the only one shown.
     */
    private fun showProgressDialog() {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            progressDialog?.dismiss()
            progressDialog = MaterialDialog.Builder(fragmentActivity)
                    .title(getString(R.string.progressDialogTitle))
                    .content(getString(R.string.progressDialogMessage))
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .cancelable(false)
                    .cancelListener { di -> onProgressCancelled(di) }
                    .show()
        }
    }

    /**
     * Dismisses the dialog and shows a short toast. getString throws IllegalStateException when
     * the fragment is not attached to a context, and that case is caught.
     */
    private fun onProgressCancelled(di: DialogInterface?) {
        try {
            di?.dismiss()

            Toast.makeText(activity, getString(R.string.researchInterrupted), Toast.LENGTH_SHORT).show()
        } catch (e: IllegalStateException) {
            e.toString()
        }

    }

    /**
     * Shows the text in a one-button dialog. Nothing is shown if the text is null or empty or if
     * there is no activity.
     */
    private fun showAdviceDialog(s: String?) {
        if (s != null && s.isNotEmpty()) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                MaterialDialog.Builder(fragmentActivity)
                        .title(R.string.dialogTitleAdvise)
                        .content(s)
                        .positiveText(R.string.positiveButtonOK)
                        .show()
            }
        }
    }

    /**
     * Called from onCreateView and onResume, so a new view gets the routes already loaded without
     * fetching them again.
     */
    private fun updateRoutesIfLoaded() {
        if (routes != null && !routes!!.isEmpty()) {
            populateRouteSpinner()
        }
    }

    /**
     * Rebuilds patternLabels from patterns on every call, installs a new adapter and selection
     * listener, and then restores patternPosition if it is in range. A pattern whose name lookup
     * throws is left out of the labels.
     */
    private fun populatePatternSpinner() {
        var adapter: ArrayAdapter<String>? = null
        if (rootView != null) {
            val patternSpinner = rootView!!.findViewById<Spinner>(R.id.pattern_spinner)

            patternLabels?.clear()
            patternLabels = mutableListOf()

            if (patterns != null) {
                for (i in patterns!!) {
                    try {
                        // Only the exact locale string it_IT gets Italian names. For example,
                        // it_CH or en_US gets English names.
                        val label = if (Locale.getDefault().toString() == "it_IT")
                            i.getNameWithoutGtfsCodesInItalian()
                        else
                            i.getNameWithoutGtfsCodesInEnglish()

                        patternLabels?.add(label)

                    } catch (e: Exception) {
                        e.toString()
                    }
                }
            }

            if (context != null && patternLabels != null) {
                adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, patternLabels!!)
            }

            adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            patternSpinner?.adapter = adapter
            // Each selection records its index and, when the index falls inside patterns, posts
            // loadPatternsRunnable to fetch the map for that pattern.
            patternSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    patternPosition = position
                    if (patterns != null && position < patterns!!.size) {
                        if (loadPatternsRunnable != null) {
                            handler?.post(loadPatternsRunnable!!)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            // The saved index is applied only when it is a valid label index. For example, with
            // three labels, 2 selects the third entry, while 3 or -1 leaves the spinner's default.
            if (patternLabels != null && patternPosition != AdapterView.INVALID_POSITION && patternPosition < patternLabels!!.size
                    && patternSpinner != null) {
                patternSpinner.setSelection(patternPosition, true)
            }
        }
    }

    /**
     * Fills the route spinner and installs a listener. For a valid index, the listener resets the
     * pattern choice, copies the route's patterns and rebuilds the pattern spinner. Afterwards
     * routePosition is restored if it is in range.
     */
    private fun populateRouteSpinner() {
        var adapter: ArrayAdapter<String>? = null

        if (rootView != null) {
            val routeSpinner = rootView!!.findViewById<Spinner>(R.id.route_spinner)

            // Labels are built only while routeLabels is null, so later calls reuse the list built
            // until a load brings new routes.
            if (routeLabels == null) {
                routeLabels = mutableListOf()
                if (routes != null) {
                    for (i in routes!!) {
                        try {
                            // A label joins the two names, so shortName "4" and longName "Centro"
                            // give "4 -- Centro". A route whose label throws is skipped.
                            routeLabels?.add(i.shortName + " -- " + i.longName)
                        } catch (e: Exception) {
                            e.toString()
                        }
                    }
                }
            }

            if (context != null && routeLabels != null) {
                adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, routeLabels!!)
            }

            adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            routeSpinner?.adapter = adapter
            routeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    routePosition = position

                    var selected:Route? = null
                    if (routes != null && position < routes!!.size) {
                        selected = routes!![position]

                        // Starting at the first pattern stops an index carried over from the
                        // previous route from pointing past the end of the new route's list.
                        patternPosition = 0
                        patterns?.clear()
                        // A fresh list is filled instead of the route's own one, so clearing
                        // patterns on the next selection leaves the route's list untouched.
                        patterns = arrayListOf()
                        patterns!!.addAll(selected.patterns)
                        populatePatternSpinner()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            if (routeLabels != null && routePosition != AdapterView.INVALID_POSITION
                    && routePosition < routeLabels!!.size && routeSpinner != null) {
                routeSpinner.setSelection(routePosition, true)
            }
        }
    }

    /**
     * Shows the progress dialog and launches a coroutine named after this fragment and
     * RouteSearch, which asks for routes with the single code "gtt". An exception becomes an
     * ApiResult built from 400 and the generic server-error text. The progress dialog is dismissed
     * in onCompletion whether the job was cancelled or not.
     */
    private fun loadRoutes() {

        showProgressDialog()

        val jobName = RouteSearch::class.java.simpleName

        Coroutines.onCompletion(Coroutines.then(
                Coroutines.launch("$this$$jobName", {

                    try {
                        val rs = RouteSearch()
                        val lst = ArrayList<String>()
                        lst.add("gtt")
                        rs.findRoutes(lst)
                    }  catch (e: Exception) {
                        val tmpError = Log.getStackTraceString(e)

                        "Error: $tmpError"

                        ApiResult<List<Route>>(400, getString(R.string.genericSearchErrorFromGTTServer))
                    }

                }
                ), onSuccess = { apiResult ->
            if (apiResult.status == ApiResult.Status.SUCCESS) {
                // routes takes the result only if it is an ArrayList; any other List type leaves
                // routes null and the spinner empty. routeLabels is cleared so the new labels get
                // built.
                val rs = apiResult.data as? List<Route>
                if (rs != null) {
                    routes = rs as? ArrayList<Route>
                    routeLabels = null
                    populateRouteSpinner()
                }
            } else {
                val error = apiResult.message

                if (error != null) {
                    if (handler != null && error.isNotEmpty()) {
                        // The earlier runnable is removed before a new one replaces it, and the
                        // new one is removed before it is posted. This keeps at most one advice
                        // dialog queued, and it carries the latest message.
                        errorRunnable?.let { handler?.removeCallbacks(it) }
                        errorRunnable =  Runnable {showAdviceDialog(error) }
                        errorRunnable?.let {
                            handler?.removeCallbacks(it)
                            handler?.post(it)
                        }
                    }
                }
            }
        }, onCompletion = { cancelled ->
            if (cancelled.isCancelled) {
                "$cancelled was cancelled"
            } else {
                "$cancelled completed successfully"
            }
            progressDialog?.dismiss()
        })
        )
    }

    /**
     * Follows the same flow as loadRoutes, for the pattern at patternPosition: the pattern's code
     * is looked up with PatternFetcher and a pattern that comes back is handed to showPatternMap.
     * If patterns is null the job yields null, so the else branch finds no message and shows
     * nothing. An index out of range throws, and the catch turns it into the generic error.
     */
    private fun loadPatterns() {

        showProgressDialog()

        val jobName = PatternFetcher::class.java.simpleName

        Coroutines.onCompletion(Coroutines.then(
                Coroutines.launch("$this$$jobName", {

                    try {
                        val patt = patterns?.get(patternPosition)
                        if (patt != null) {
                            val code = patt.code
                            val pf = PatternFetcher()
                            pf.lookupPattern(code)
                        } else null
                    }  catch (e: Exception) {
                        val tmpError = Log.getStackTraceString(e)

                        "Error: $tmpError"

                        ApiResult<Pattern>(400, getString(R.string.genericSearchErrorFromGTTServer))
                    }

                }
                ), onSuccess = { apiResult ->
            if (apiResult?.status == ApiResult.Status.SUCCESS) {
                val pat = apiResult?.data
                if (pat != null) {
                    showPatternMap(pat)
                }
            } else {
                val error = apiResult?.message

                if (error != null) {
                    if (handler != null && error.isNotEmpty()) {
                        errorRunnable?.let { handler?.removeCallbacks(it) }
                        errorRunnable =  Runnable {showAdviceDialog(error) }
                        errorRunnable?.let {
                            handler?.removeCallbacks(it)
                            handler?.post(it)
                        }
                    }
                }
            }
        }, onCompletion = { cancelled ->
            if (cancelled.isCancelled) {
                "$cancelled was cancelled"
            } else {
                "$cancelled completed successfully"
            }
            progressDialog?.dismiss()
        })
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Re-create the base view through the fragment manager, which shows it in place of the old
        // one. The spinner positions are kept in their fields.
        parentFragmentManager.beginTransaction().detach(this).commitNowAllowingStateLoss()
        // commitNow runs each transaction at once, so the detach tears down the old view before
        // the attach calls onCreateView for a new one.
        parentFragmentManager.beginTransaction().attach(this).commitNowAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance is not kept across activity recreation, so spinner positions come back only
        // through the bundle.
        retainInstance = false
        setHasOptionsMenu(true)

        if (savedInstanceState != null && savedInstanceState.containsKey("RoutesSpinnerPosition")) {
            routePosition = savedInstanceState.getInt("RoutesSpinnerPosition")
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("PatternsSpinnerPosition")) {
            patternPosition = savedInstanceState.getInt("PatternsSpinnerPosition")
        }
        context = activity
        // The handler and both runnables must exist before onViewCreated posts the first route
        // load.
        handler = Handler(Looper.getMainLooper())

        routes = arrayListOf()

        loadRoutesRunnable = Runnable {loadRoutes()}

        loadPatternsRunnable = Runnable {loadPatterns()}

        // Sets up ads with a teen content rating, not under the age of consent, not
        // child-directed, using the app's analytics object.
        adManager = AdManager(activity)
                .configure(
                        MaxAdContentRating.RATING_T,
                        UnderAgeOfConsent.FALSE,
                        ChildDirectedTag.FALSE,
                        (MyApplication.getInstance() as OrariGTT).getAnalytics())

    }

    /**
     * Clears the menu before inflating, so only this fragment's items, including the refresh
     * action, are shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            menu.clear()
            inflater.inflate(R.menu.lines_main_fragment, menu)
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * Inflates the layout, reads any saved positions, refills the route spinner from routes
     * already loaded, records the screen view and attaches the bottom banner.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_lines_main_layout, container, false)

        if (savedInstanceState != null && savedInstanceState.containsKey("RoutesSpinnerPosition")) {
            routePosition = savedInstanceState.getInt("RoutesSpinnerPosition")
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("PatternsSpinnerPosition")) {
            patternPosition = savedInstanceState.getInt("PatternsSpinnerPosition")
        }

        updateRoutesIfLoaded()

        ScreenTracker.INSTANCE.trackScreen(activity, "LinesMainFragment")

        (rootView as ViewGroup?)?.let {
            adManager?.showBanner(
                    it,
                    AdSize.SMART_BANNER,
                    Gravity.BOTTOM,
                    getString(R.string.admob_banner_ad_unit_id),
                    null
            ) { adView, size ->
                if (activity != null) {
                    // Keep the drawer dragger pin above the banner
                    activity?.findViewById<View>(R.id.navigation_drawer_dragger_pin)?.apply {
                        val pinParams = layoutParams as ViewGroup.MarginLayoutParams
                        // The margin follows the banner height. For example, size.y of 90 gives a
                        // bottom margin of 105.
                        pinParams.bottomMargin = size.y + 15
                        layoutParams = pinParams
                    }
                }
                // A banner reported with zero width is hidden, so it takes no space.
                if (size.x == 0) {
                    adView.visibility = View.GONE
                } else {
                    adView.visibility = View.VISIBLE
                }
            }
        }

        return rootView

    }

    /**
     * Tells the shared listener first, then frees the ad resources before the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        if (lifecycleListener != null)
            lifecycleListener?.onFragmentDestroyed(this)

        adManager?.destroy()

        super.onDestroy()
    }

    override fun onDetach() {
        // The listener is told about the detach before the shared reference is cleared.
        if (lifecycleListener != null)
            lifecycleListener?.onFragmentDetached(this)

        // lifecycleListener lives in the companion, so clearing it here clears it for every
        // instance.
        lifecycleListener = null

        super.onDetach()
    }

    /**
     * Refresh posts a new route load and returns false, so the item is not reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // refresh
            item.itemId == R.id.action_refresh -> {
                if (loadRoutesRunnable != null) {
                    handler?.post(loadRoutesRunnable!!)
                }
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Tells the listener and pauses ads before the fragment itself pauses.
     */
    override fun onPause() {
        if (lifecycleListener != null)
            lifecycleListener?.onFragmentPaused(this)

        adManager?.pause()

        super.onPause()
    }

    /**
     * Enables refresh every time the menu is prepared. A missing item throws, and that is caught.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        try {
            val refreshButton = menu.findItem(R.id.action_refresh)
            refreshButton.isEnabled = true
        } catch (e: Exception) {
            e.toString()
        }

    }

    /**
     * Sets the action bar title, refills the route spinner from loaded data, schedules keyboard
     * hiding, notifies the listener and loads the ad.
     */
    override fun onResume() {
        super.onResume()

        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.setTitle(R.string.drawerTitleLines)

        updateRoutesIfLoaded()

        if (handler != null) {
            handler!!.postDelayed({ runDelayedOnResume() }, 200)
        }

        lifecycleListener?.onFragmentResumed(this)

        adManager?.load()
    }

    /**
     * Positions are stored under the keys that onCreate and onCreateView read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("RoutesSpinnerPosition", routePosition)
        outState.putInt("PatternsSpinnerPosition", patternPosition)

        super.onSaveInstanceState(outState)

    }

    /**
     * The first route load is posted only after the view exists, so its success handler can reach
     * the spinners in rootView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (loadRoutesRunnable != null) {
            handler?.post(loadRoutesRunnable!!)
        }
    }

    /**
     * newInstance stores the navigator as the one lifecycleListener shared by every instance. The
     * assignment compiles only because FragmentNavigator is a FragmentLifecycleListener.
     */
    companion object Factory {

        private var lifecycleListener: FragmentLifecycleListener? = null

        @JvmStatic
        fun newInstance(navigator: FragmentNavigator): LinesMainFragment {

            val myLinesMainFragment: LinesMainFragment
            try {

                lifecycleListener = navigator

                myLinesMainFragment = LinesMainFragment()

            } catch (e: ClassCastException) {
                throw ClassCastException(navigator.toString() + " must implement OnFragmentInteractionListener")
            }

            return myLinesMainFragment
        }
    }
}
