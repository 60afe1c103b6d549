/*
 * Runs the app's main screen. It sets up the navigation drawer, the fragment navigator, banner and
 * interstitial ads, and the app-update check. It also handles NFC card reads, location updates and
 * intents from alarm notifications. onCreate must run first, because it creates the main-thread
 * handler and the host reference that later callbacks post to or read. Most callbacks fetch the
 * navigator again from the application object before using it. The lifecycle methods pause, resume
 * or destroy the ads and mark AppState inactive on pause, stop and destroy.
 */
package com.fenvozo.orariGTT.View

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import analytics.ScreenTracker
import com.fenvozo.android.libraries.model.android.MyApplication
import com.fenvozo.android.libraries.utils.ads.admob.AdManager
import com.fenvozo.orariGTT.BroadcastReceivers.TransitAlarmsReceiver
import com.fenvozo.orariGTT.Model.SearchItem
import com.fenvozo.orariGTT.OrariGTT
import com.fenvozo.orariGTT.R
import com.fenvozo.orariGTT.View.Control.MyBaseNFCActivity
import com.fenvozo.orariGTT.View.Control.NavDrawerController
import com.google.android.gms.ads.AdListener
import com.google.android.gms.maps.LocationSource
import com.winsontan520.wversionmanager.library.WVersionManager
import app.coroutine.Coroutines
import app.loader.RealmManager
import app.loader.TimetableDataLoader
import locale.LocaleHelper
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import app.location.LocationConfig
import app.core.FragmentNavigator
import nfc.NfcReadStatus
import nfc.NfcReader
import app.search.AppState
import java.util.Locale

/**
 * The NFC dispatch and location plumbing come from MyBaseNFCActivity; this class overrides the
 * callbacks to route results into fragments.
 */
class MainActivity : MyBaseNFCActivity() {

    /**
     * onCreate seeds this with now minus the window, so the first back press on an empty back
     * stack always shows the exit prompt instead of finishing.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Assigned in onCreate and read by checkForUpdates, so the version check must not run before
     * onCreate.
     */
    private lateinit var host: MainActivity
    /**
     * Shared by the back-press prompt and the NFC error message; each new toast cancels the
     * previous one first, so at most one of them is on screen.
     */
    private var exitToast: Toast? = null
    /**
     * Milliseconds: a second back press must come within 3000 ms of the prompt to exit.
     */
    private val backPressWindowMillis = 3000
    private var versionManager: WVersionManager? = null
    private var navigator: FragmentNavigator? = null
    private var interstitialAdManager: AdManager? = null
    /**
     * Created once and removed from the handler before each post, so at most one version check
     * from this runnable is pending at a time.
     */
    private var versionCheckTask: Runnable? = null
    private var mainHandler: Handler? = null
    /**
     * Holds the most recent non-null fix from onLocationChanged; callers outside can read it but
     * not replace it.
     */
    var lastLocation: Location? = null
        private set


    /**
     * Rebuilt from the application on every read rather than cached.
     */
    override val locationConfiguration: LocationConfig
        get() = (MyApplication.getInstance() as OrariGTT).buildLocationConfiguration()

    /**
     * Shows the main fragment by its tag, then makes the pin image toggle the start drawer,
     * closing it if open and opening it otherwise.
     */
    private fun setupNavigationDrawer() {
        val app = MyApplication.getInstance() as OrariGTT
        val fragmentNavigator = app.getOrCreateFragmentNavigator()
        fragmentNavigator.showFragment(getString(R.string.mainFragmentTag))

        val pinButton = findViewById<View>(R.id.navigation_drawer_dragger_pin) as ImageView
        pinButton.setOnClickListener { view ->
            val navigationDrawerController = NavDrawerController.getInstance()
            if (navigationDrawerController.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavDrawerController.getInstance().drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                NavDrawerController.getInstance().drawerLayout.openDrawer(GravityCompat.START)
            }
        }
    }

    /**
     * All errors are printed and swallowed, so a failed check never crashes the posted startup
     * task.
     */
    private fun checkForUpdates() {
        try {
            versionManager = WVersionManager(host)
            // The comparison is on the full locale string, so only exactly it_IT gets the Italian
            // content; plain "it" or it_CH get the default one.
            if (Locale.getDefault().toString() == "it_IT") {
                versionManager!!.setVersionContentUrl("https://www.vendor.example/apps_things/timetable/version_content_it_IT")
            } else {
                versionManager!!.setVersionContentUrl("https://www.vendor.example/apps_things/timetable/version_content")
            }
            versionManager!!.setReminderTimer(360)
            versionManager!!.setDialogCancelable(false)
            versionManager!!.setTitle(getString(R.string.versionManagerSetTitle))
            versionManager!!.setUpdateNowLabel(getString(R.string.setUpdateNowLabel), true)
            versionManager!!.setRemindMeLaterLabel(getString(R.string.setRemindMeLaterLabel), true)
            versionManager!!.setIgnoreThisVersionLabel(getString(R.string.setIgnoreThisUpdateLabel), false)
            versionManager!!.checkVersion()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Despite its name, this queues a TimetableDataLoader on AppState with priority 1; onStart
     * posts it one second after each start.
     */
    private fun showStartupMessage() {
        val loader = TimetableDataLoader(this)
        loader.priority = 1
        AppState.execute(loader)
    }


    /**
     * Returns true as soon as Coroutines.then returns without throwing, not when the card read
     * succeeds. False means only that launching the read threw. The result callback decides what
     * the user sees.
     */
    override fun handleNfcIntent(intent: Intent): Boolean {
        return try {
            Coroutines.then(
                Coroutines.launch("${this}\$resolveNfcIntent()") {
                    val app = MyApplication.getInstance().applicationContext
                    // The reader uses the application context and makes a single read attempt.
                    val reader = NfcReader(app, maxAttempts = 1)
                    reader.readCard(intent)
                }
            ) { result ->
                when (result.status) {
                    NfcReadStatus.SUCCESS -> {
                        val card = result.card
                        "new card read $card"
                        card?.let { readCard ->
                            val app = MyApplication.getInstance() as OrariGTT
                            val nav = app.getOrCreateFragmentNavigator()
                            // Stores the application's navigator in the field, so later key and
                            // location handling use the same instance.
                            navigator = nav
                            nav?.let {
                                val fragment = nav.getFragment(
                                    this@MainActivity.getString(R.string.bipCardFragmentTag)
                                ) as? BipCardFragment

                                // If the card fragment already exists, it is brought forward and
                                // given the new card through showCard. Otherwise a new one is
                                // built with the card and shown under the same tag.
                                if (fragment == null) {
                                    nav.showSpecialFragment(
                                        BipCardFragment.newInstance(nav, readCard),
                                        getString(R.string.bipCardFragmentTag)
                                    )
                                } else {
                                    nav.showSpecialFragment(
                                        fragment,
                                        getString(R.string.bipCardFragmentTag)
                                    )
                                    fragment.showCard(readCard)
                                }
                            }
                        } ?: run {
                            // A successful read that yields no card only logs; the user sees
                            // nothing.
                            Log.d(MainActivity::class.simpleName, "Card is null!")
                        }
                    }

                    NfcReadStatus.ERROR -> {
                        val errorMessage = result.errorMessage
                        "NFC read error: $errorMessage"
                        // The error text is shown through the shared toast field, replacing any
                        // pending exit prompt. It uses the application context so a failing
                        // activity context cannot block it.
                        try {
                            exitToast?.cancel()
                            exitToast = Toast.makeText(
                                MyApplication.getInstance().applicationContext,
                                result.errorMessage,
                                Toast.LENGTH_LONG
                            )
                            exitToast?.show()
                        } catch (e: Exception) {
                            Log.e(MainActivity::class.simpleName, "Error during Toast show attempt", e)
                        }
                    }

                    else -> {}
                }
            }
            true
        } catch (e: Throwable) {
            false
        }
    }


    override fun attachBaseContext(newBase: Context) {
        // The locale wrapper is applied to the base context first, and ViewPump then wraps the
        // localized context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.wrap(newBase)))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The drawer toggle must see configuration changes to keep its indicator in sync.
        NavDrawerController.getInstance().drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_layout)
        host = this@MainActivity

        // The handler is bound to the main looper; the version check, the delayed loader and the
        // deferred alarm intent are all posted through it.
        mainHandler = Handler(Looper.getMainLooper())
        setupNavigationDrawer()

        val app = MyApplication.getInstance() as OrariGTT
        navigator = app.getOrCreateFragmentNavigator()
        navigator?.initAds(this)
        // Places the last press a full window in the past; see lastBackPressTime.
        lastBackPressTime = System.currentTimeMillis() - backPressWindowMillis

        MyApplication.getInstance().setActivity(this)

        // The drawer controller gets the same navigator the activity keeps, so drawer selections
        // and back handling share one back stack.
        NavDrawerController.getInstance().initialize(this, navigator)

        // Check for updates (initialize if needed)
        if (versionCheckTask == null) {
            versionCheckTask = Runnable { this@MainActivity.checkForUpdates() }
        }
        // Removing before posting keeps repeated onCreate runs on the same instance from queuing
        // duplicate checks.
        versionCheckTask?.let { mainHandler?.removeCallbacks(it) }
        versionCheckTask?.let { mainHandler?.post(it) }

        // Initialize ads
        val adManager = AdManager(this)
        interstitialAdManager =
            adManager.configure(
                AdManager.MaxAdContentRating.RATING_T,
                analytics = (MyApplication.getInstance() as OrariGTT).analytics
            )

        // When the interstitial is closed, the activity finishes 50 ms later on the callback's
        // looper. Closing the ad therefore ends the screen, and if that thread has no looper
        // nothing finishes.
        interstitialAdManager?.let { adManager ->
            adManager.loadInterstitial(
                getString(R.string.admob_interstitial_ad_unit_id),
                object : AdListener() {
                    override fun onAdClosed() {
                        Looper.myLooper()?.let {
                            Handler(it).postDelayed({
                                this@MainActivity.finish()
                            }, 50)
                        }
                    }
                },
            )
        }



        setupNfc()
        // A notification action that starts the app comes as the launch intent, not through
        // onNewIntent; it is handled once the home screen exists.
        if (savedInstanceState == null && intent.hasExtra("alarmId")) mainHandler?.post { onNewIntent(intent) }
    }




    /**
     * Releases both ad kinds before the superclass tears the activity down.
     */
    override fun onDestroy() {
        interstitialAdManager?.destroy()
        navigator?.destroyAds(this)
        AppState.setActive(false)
        super.onDestroy()
    }


    /**
     * The menu key is consumed and does nothing, and keys other than back go to the superclass.
     * Back closes the drawer, pops the back stack, or asks for a second press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val app = MyApplication.getInstance() as OrariGTT
        navigator = app.getOrCreateFragmentNavigator()

        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> return true
            KeyEvent.KEYCODE_BACK -> {
                val navigationDrawerController = NavDrawerController.getInstance()

                // An open drawer absorbs the back press, so the back stack is not popped in the
                // same press.
                if (navigationDrawerController.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavDrawerController.getInstance().drawerLayout.closeDrawer(GravityCompat.START)
                    return true
                }

                var backStackEntryCount: Int? = navigator?.backStackSize()

                "backStackEntryCount= $backStackEntryCount"

                // Any fragment on the back stack is popped before exit is considered.
                if (navigator != null && navigator!!.backStackSize() > 0) {
                    navigator?.popBackStack()
                    return true
                }

                // Worked example: with lastBackPressTime 5000 and a press at 10000, 5000 < 7000,
                // so the prompt shows and the time becomes 10000. A press at 11500 gives 10000 <
                // 8500, false, so the activity finishes.
                if (navigator != null && navigator!!.backStackSize() == 0) {
                    if (lastBackPressTime < System.currentTimeMillis() - backPressWindowMillis) {
                        exitToast?.cancel()
                        exitToast = Toast.makeText(
                            this,
                            resources.getString(R.string.keyDownPressAgainToExit),
                            Toast.LENGTH_LONG
                        )
                        exitToast?.show()
                        lastBackPressTime = System.currentTimeMillis()
                    } else {
                        exitToast?.cancel()
                        finish()
                    }
                    return true
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }

        // Reached only on back when the navigator is null or reports a negative size. The drawer
        // is unlocked and the key goes to the superclass.
        NavDrawerController.getInstance().drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        return super.onKeyDown(keyCode, event)
    }


    override fun onLocationProcessTypeChanged(processType: Int) {
        "Location process type changed: $processType";
    }

    override fun onLocationFailed(type: Int) {
        "Error. Location failed: $type";
    }

    /**
     * A null fix is ignored. Otherwise it is stored and forwarded to the current fragment, but
     * only if that fragment implements LocationSource.OnLocationChangedListener.
     */
    override fun onLocationChanged(location: Location?) {
        location?.let {
            val provider = it.provider
            val lat = it.latitude
            val lng = it.longitude
            val alt = it.altitude
            val acc = it.accuracy
            val age = System.currentTimeMillis() - it.time
            "Location update received from provider: $provider, lat: $lat, lng: $lng, alt: $alt, acc: $acc, age: $age"
            lastLocation = it
            navigator?.let { nav ->
                nav.getCurrentFragment()?.let { fragment ->
                    if (fragment is LocationSource.OnLocationChangedListener) {
                        fragment.onLocationChanged(it)
                    } else {
                        val fragmentTag = fragment.tag
                        "Current fragment: $fragmentTag doesn't implement LocationSource.OnLocationChangedListener interface!"
                    }
                }
            }
        }
    }


    /**
     * Acts only on the "removeAlarm" or "showTransit" actions carrying an "alarmId" extra;
     * anything else returns early. The alarm is looked up in Realm, and an unknown id makes the
     * whole call a no-op.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return

        val action = intent.action
        if (action == null) return

        if ((action != "removeAlarm" &&
                    action != "showTransit") ||
            !intent.hasExtra("alarmId")
        )
            return

        val alarmId = intent.getIntExtra("alarmId", -1)
        val alarm = RealmManager.getAlarmById(alarmId)


        alarm ?: return

        if (action == "removeAlarm") {
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // The notification id is the alarm id. The scheduled alarm is also removed, so a
            // removal takes effect even if the search step below is skipped.
            notificationManager.cancel(alarmId)

            val scheduler = TransitAlarmsReceiver.AlarmScheduler
            scheduler.removeAlarm(this, alarmId, false)
        }

        val app = MyApplication.getInstance() as OrariGTT
        navigator = app.getOrCreateFragmentNavigator()

        // Without a navigator or a non-empty stopGtfsId the intent stops here, after any removal
        // above.
        val shouldContinue = navigator != null && alarm.stopGtfsId?.isNotEmpty() ?: false
        if (!shouldContinue) return

        val fragment = navigator?.getFragment(getString(R.string.mainFragmentTag))
        val item = SearchItem()

        // The stop code is preferred. If it is null, the stop id is written into the shared search
        // item instead, marked as auto-filled.
        alarm.stopCode?.let {
            SearchFragment.getSearchItem().setExitText(it, SearchItem.InputSource.AUTO_FILL)
        } ?: run {
            SearchFragment.getSearchItem().setExitText(alarm.stopId, SearchItem.InputSource.AUTO_FILL)
        }

        item.gtfsId = alarm.stopGtfsId
        (fragment as SearchFragment).onStopSelected()
    }

    /**
     * The drawer toggle gets the first chance at menu items, such as the home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (NavDrawerController.getInstance().drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Marks the app inactive and pauses both ad kinds before the superclass pause.
     */
    override fun onPause() {
        AppState.setActive(false)
        navigator?.pauseAds(this)
        interstitialAdManager?.pause()
        super.onPause()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Permissions and results are read by the same index; the request is then passed to the
        // superclass unchanged.
        for ((index, permission) in permissions.withIndex()) {
            val grantResult = grantResults[index]
            "Permission request $requestCode:: permission: $permission result: $grantResult"
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Resumes banner ads and asks the interstitial manager to load again after each resume.
     */
    override fun onResume() {
        super.onResume()
        navigator?.resumeAds(this)
        interstitialAdManager?.load()
    }

    override fun onStart() {
        super.onStart()
        ScreenTracker.INSTANCE.trackActivity(this)
        // The loader is scheduled one second after every start, not only the first one.
        mainHandler?.postDelayed({ this@MainActivity.showStartupMessage() }, 1000.toLong())
    }

    public override fun onStop() {
        // Records the visit and marks the app inactive before the superclass stop.
        ScreenTracker.INSTANCE.trackActivityVisit(this)
        AppState.setActive(false)
        super.onStop()
    }

    companion object
}
