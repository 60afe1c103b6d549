/*
 * Shows AdMob banner or interstitial ads for one activity, driving each ad through a small state
 * machine. Callers configure the manager, then pick the ad type with showBanner or
 * loadInterstitial, and feed events such as LOAD, PAUSE or DESTROY into handleEvent. handleEvent
 * decides the next AdState and setState runs that state's side effects: scheduling a load on the
 * main looper, reporting banner size, retrying after a failure, and adding or removing the shared
 * location listener. Each scheduled load first waits in a coroutine until AdsConsentManager
 * reports the SDK initialized and consent checked, then posts the actual request back to the main
 * thread.
 */
package com.fenvozo.android.libraries.utils.ads.admob

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.RelativeLayout
import app.ads.InterstitialLoader
import com.fenvozo.orariGTT.R
import com.fenvozo.android.libraries.utils.location.ForegroundLocationServiceManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import config.BuildConfigUtils
import app.coroutine.launch
import kotlinx.coroutines.delay
import listener.LocationEventListener as LocationUpdateListener
import app.network.NetworkHelper

/**
 * A null activity is accepted here, but configure throws on it, and every load path turns into a
 * no-op or a LOAD_KO when it is null.
 */
class AdManager constructor(private val activity: Activity?) {
    /**
     * States of the single ad this instance manages; only handleEvent chooses transitions between
     * them, and setState runs each state's side effects once when it is entered.
     */
    enum class AdState {
        INIT, LOADING, FAILED_TO_LOAD, LOADED, SHOWING, PAUSED, DESTROYED
    }

    /**
     * Inputs to handleEvent; the public load, pause and destroy methods send LOAD, PAUSE and
     * DESTROY, and the ad callbacks are given this instance so they can report the rest.
     */
    enum class AdEvent {
        NONE, LOAD, LOAD_OK, LOAD_KO, SHOW, PAUSE, DESTROY
    }

    /**
     * UNDEFINED until showBanner or loadInterstitial picks a type; while UNDEFINED, handleEvent
     * drops every event.
     */
    enum class AdType {
        UNDEFINED, BANNER, INTERSTITIAL
    }

    private var bannerAd: MyAdView? = null
    private var interstitialAd: InterstitialLoader? = null

    /**
     * Delay in ms before a scheduled load runs; 0 at first, so the first load is posted at once,
     * and set to 50 or 200 only after a failure.
     */
    private var retryDelay: Long = 0
    private var state: AdState
    private var adType: AdType

    private var locationManager: ForegroundLocationServiceManager? = null

    private var analytics: FirebaseAnalytics? = null

    init {
        state = AdState.INIT
        adType = AdType.UNDEFINED
    }

    /**
     * The labels match the string values AdMob's RequestConfiguration takes for the maximum ad
     * content rating.
     */
    enum class MaxAdContentRating(val label : String) {
       RATING_G("G"),
       RATING_PG("PG"),
       RATING_T("T"),
       RATING_MA("MA")
    }

    /**
     * The -1, 0 and 1 values match AdMob's under-age-of-consent tag constants, so they are passed
     * to the SDK unchanged.
     */
    enum class UnderAgeOfConsent(val value : Int) {
        UNSPECIFIED(-1),
        FALSE(0),
        TRUE(1)
    }

    enum class ChildDirectedTag(val value : Int) {
        UNSPECIFIED(-1),
        FALSE(0),
        TRUE(1)
    }

    /**
     * Defaults used until configure replaces them; buildRequest reads all three on every request.
     */
    private var maxAdContentRating = MaxAdContentRating.RATING_MA
    private var underAgeOfConsent  = UnderAgeOfConsent.FALSE
    private var childDirectedTag    = ChildDirectedTag.FALSE

    /**
     * Turns an AdRequest error code into a readable name for logs; any other code keeps its
     * number, e.g. 99 gives "UNKNOWN ERROR CODE: 99".
     */
    fun getErrorReason(errorCode: Int): String {
        var errorReason = ""
        when (errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> errorReason = "INTERNAL_ERROR"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> errorReason = "INVALID_REQUEST"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> errorReason = "NETWORK_ERROR"
            AdRequest.ERROR_CODE_NO_FILL -> errorReason = "NO_FILL"
            AdRequest.ERROR_CODE_APP_ID_MISSING -> errorReason = "APP_ID_MISSING"
            AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> errorReason = "MEDIATION_NO_FILL"
            AdRequest.ERROR_CODE_REQUEST_ID_MISMATCH -> errorReason = "REQUEST_ID_MISMATCH"
            else -> errorReason = "UNKNOWN ERROR CODE: $errorCode"
        }
        return errorReason
    }

    /**
     * Synchronized with handleEvent, so a state change and its side effects are not interleaved
     * with another event; re-entering is allowed, which the FAILED_TO_LOAD branch relies on.
     */
    @Synchronized
    private fun setState(newState: AdState) {
        // Entering the state already held does nothing, so side effects such as scheduling a load
        // run once per entry.
        if (newState != state) {
            Log.d(TAG, "Ad ${adType.name} transition from ${state.name} state to ${newState.name} state.")
            state = newState
            when (state) {
                AdState.LOADING -> {
                    // Location updates are listened to only while an ad is loading or later.
                    // PAUSED and DESTROYED remove the listener again.
                    locationManager?.addListener(LocationListener)

                    // Only the task for the current ad type is scheduled; with UNDEFINED nothing
                    // is loaded even though the state became LOADING.
                    when (adType) {
                        AdType.BANNER -> {
                            // Any pending runnable is cleared to avoid a second ad load
                            handler.removeCallbacks(showBannerTask)
                            // Let a few milliseconds pass before loading
                            handler.postDelayed(showBannerTask, retryDelay)
                        }
                        AdType.INTERSTITIAL -> {
                            // Any pending runnable is cleared to avoid a second ad load
                            handler.removeCallbacks(loadInterstitialTask)
                            // Let a few milliseconds pass before loading
                            handler.postDelayed(loadInterstitialTask, retryDelay)
                        }
                        else -> {
                        }
                    }
                }
                // Retry loop: the banner first reports 0x0 so the host can collapse its space,
                // then LOAD is sent again right away. Since FAILED_TO_LOAD accepts LOAD, the state
                // goes back to LOADING and the task is posted after 50 ms with a network, or after
                // 200 ms without one. Failures keep retrying until a PAUSE arrives.
                AdState.FAILED_TO_LOAD -> {
                    bannerAd?.onAdMeasureListener?.onAdMeasure(Point(0,0))
                    retryDelay = if (activity?.applicationContext?.let { NetworkHelper.isNetworkAvailable(it) } == true) 50 else 200
                    handleEvent(AdEvent.LOAD)
                }
                // Reports the banner's real size once it has loaded; for interstitials bannerAd is
                // null and nothing happens.
                AdState.LOADED -> {
                    bannerAd?.onAdMeasureListener?.onAdMeasure(bannerAd?.currentSize)
                }
                AdState.SHOWING -> {
                    bannerAd?.onAdMeasureListener?.onAdMeasure(bannerAd?.currentSize)
                }
                AdState.PAUSED -> {
                    locationManager?.removeListener(LocationListener)
                }
                // Reports 0x0 so the host can release the banner's space.
                AdState.DESTROYED -> {
                    bannerAd?.onAdMeasureListener?.onAdMeasure(Point(0, 0))
                    locationManager?.removeListener(LocationListener)
                }
                else -> {
                }
            }
        }
    }

    /**
     * The wrapper fills the width, takes the banner's height and is pinned bottom-centre; the
     * given gravity is combined with horizontal centring for placing the banner inside it.
     */
    private fun wrapInLayout(view: MyAdView, gravity: Int): RelativeLayout {
        // Wrap the AdView with a RelativeLayout
        val layout = RelativeLayout(activity)
        val lp = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        layout.layoutParams = lp
        layout.setBackgroundColor(Color.TRANSPARENT)
        layout.gravity = Gravity.CENTER_HORIZONTAL or gravity
        // Both ids come from app resources, so layouts or tests can find the wrapper and the
        // banner by id.
        layout.id =  R.id.secondaryViewId
        layout.addView(view)
        view.bringToFront()
        view.id =  R.id.mainViewId
        return layout
    }

    /**
     * Polls once a second, first for SDK initialization and then for the consent check, and runs
     * block exactly once when both hold; its Boolean result is ignored. It waits with no upper
     * bound.
     */
    private fun runCoroutine(block: () -> (Boolean)) {
        launch {
            // Wait until AdMob SDK has been initialized
            while (!AdsConsentManager.isAdsInitialized()) {
                Log.d(TAG, "Waiting for Google AdMob SDK initialization...")
                delay(1000)
            }
            // Wait until consent info has been updated
            while (true) {
                if (AdsConsentManager.isConsentChecked()) {
                    block()
                    break
                } else {
                    Log.d(TAG, "Waiting for Google AdMob Ads consent info update request... Current status: ${AdsConsentManager.getConsentStatus().name}:${AdsConsentManager.getConsentStatus().ordinal}")
                    delay(1000)
                }
            }
        }
    }

    /**
     * All ad loads end up on the main looper through this handler, whichever thread runCoroutine
     * resumes on.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted from setState; removeCallbacks there stops a second pending copy, but a copy already
     * waiting in runCoroutine is not cancelled.
     */
    private val showBannerTask = Runnable{
        runCoroutine { handler.post { bannerAd?.loadAd(buildRequest()) } }
    }
    /**
     * Same sequence as showBanner, but the interstitial needs the host activity to load.
     */
    private val loadInterstitialTask = Runnable {
        runCoroutine{
            handler.post {
                // The lambda after ?: is invoked with () when the left side is null, so the
                // failure is logged and LOAD_KO goes through the state machine, which leads to the
                // timed retry.
                activity?.let { host -> interstitialAd?.loadAd(host,buildRequest()) } ?:  {
                    Log.e(TAG, "loadInterstitialTask -> load failed: activity is null")
                    handleEvent(AdEvent.LOAD_KO)
                }()

            }
        }
    }

    /**
     * Builds a fresh request each time and also sets the SDK-wide request configuration, which
     * then applies to every later ad request in the process, not only this instance's.
     */
    @Synchronized
    private fun buildRequest(): AdRequest {
        val builder = AdRequest.Builder()
        val bundle = Bundle()
        val configurationBuilder: RequestConfiguration.Builder = RequestConfiguration.Builder()

        configurationBuilder.setTagForChildDirectedTreatment(childDirectedTag.value)
        configurationBuilder.setMaxAdContentRating(maxAdContentRating.label)
        configurationBuilder.setTagForUnderAgeOfConsent(underAgeOfConsent.value)

        // Test device ids are added only when the DEBUG build value exists and is true; otherwise
        // the configuration carries only the three tags.
        val debug = BuildConfigUtils.getBuildConfigValue(activity, "DEBUG")
        if (debug != null && debug as Boolean) {
            configurationBuilder.setTestDeviceIds(listOf(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "B09FDBBB9D7EBE1667D4D208F8246287",
                "A768B061E22BE5BDE128AE554E5FE31B",
                "D44D02B1C8BA3E9099FE6744DF125060"
            ));
        }

        MobileAds.setRequestConfiguration(configurationBuilder.build());

        // Flattens the bundle into "key: value " pairs only for the log line below.
        var bundleExtra = ""
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            bundleExtra += key
            bundleExtra += ": "
            bundleExtra += value
            bundleExtra += " "
        }

        Log.d(
            TAG, "Created AdRequest: { ConsentStatus: [ ${AdsConsentManager.getConsentStatus().name}: ${AdsConsentManager.getConsentStatus().ordinal} ];" +
                    " BundleExtra: [ $bundleExtra ];" +
                    " tagForChildDirectedTreatment: ${childDirectedTag.name};" +
                    " maxAdContentRating: ${maxAdContentRating.name};" +
                    " tagForUnderAgeOfConsent: ${underAgeOfConsent.name}; }"
        )

        return builder.build()
    }

    /**
     * Passes the listener a new Point copied from the reported size, together with the banner it
     * came from.
     */
    private fun createMeasureListener(
        banner: MyAdView,
        onBannerSizeListener: ((MyAdView, Point) -> Unit)?
    ): MyBaseAdView.OnAdMeasureListener {
        return MyBaseAdView.OnAdMeasureListener { adSize ->
            Log.d(TAG, "Banner size: x:${adSize.x} y:${adSize.y}. Do notify to listeners")
            onBannerSizeListener?.invoke(banner, Point(adSize.x, adSize.y))
        }
    }

    /*
     * PUBLIC INTERFACE SECTION
     */

    @Synchronized
    fun configure(
        maxAdContentRating: MaxAdContentRating = MaxAdContentRating.RATING_MA,
        underAgeOfConsentTag:  UnderAgeOfConsent = UnderAgeOfConsent.FALSE,
        childDirectedTag: ChildDirectedTag = ChildDirectedTag.FALSE,
        analytics: FirebaseAnalytics?
    ): AdManager {
        // The rating and tag values are kept only when an activity exists; otherwise this throws
        // and the instance keeps its defaults. The consent manager is started here, so configure
        // should run before any load for runCoroutine to stop waiting.
        activity?.let {
            AdsConsentManager.initialize(it)

            this.maxAdContentRating = maxAdContentRating
            underAgeOfConsent = underAgeOfConsentTag
            this.childDirectedTag = childDirectedTag

            this.analytics = analytics

            locationManager = ForegroundLocationServiceManager.getInstance(activity)
            locationManager?.addListener(LocationListener)
        } ?: throw Exception("Context is null!!! Initialization ERROR.")

        // Returns this so configure can be chained with showBanner or loadInterstitial.
        return this
    }

    /**
     * Has effect only after a type is chosen; from INIT, FAILED_TO_LOAD, SHOWING, PAUSED or
     * DESTROYED it leads to LOADING and a scheduled load.
     */
    fun load() {
        handleEvent(AdEvent.LOAD)
    }

    /**
     * Accepted only from SHOWING or PAUSED; in other states the event is logged and ignored.
     */
    fun destroy() {
        handleEvent(AdEvent.DESTROY)
    }

    fun pause() {
        handleEvent(AdEvent.PAUSE)
    }

    /**
     * Display a banner on the activity to which this AdManager is attached.
     * @param mViewGroup the designated container to add the ad in the activity layout
     * @param adSize the ad size, default is SMART_BANNER
     * @param gravity the Gravity property of the RelativeLayout in which the AdView will be located
     * @param bannerUnitId token id of the ad unit for banners as set in GPS ad management console
     * @param listener the optional object listening to ad events, when null the listener is not set
     * @param onBannerSizeListener the optional object listening to changes of the displayed banner size, when null the listener is not set
     */
    @Synchronized
    fun showBanner(
        mViewGroup: ViewGroup,
        adSize: AdSize = AdSize.SMART_BANNER,
        gravity: Int,
        bannerUnitId: String,
        listener: AdListener? = null,
        onBannerSizeListener: ((MyAdView, Point) -> Unit)? = null,
    ) {
        // An instance serves one ad type: a second showBanner call is allowed and builds a new
        // banner, but a call after loadInterstitial throws.
        if (adType == AdType.UNDEFINED || adType == AdType.BANNER) {
            adType = AdType.BANNER
            activity?.let {
                // Each call creates a new banner and a new wrapper in the container; nothing is
                // loaded here, and loading starts only when LOAD reaches handleEvent, e.g. through
                // load().
                bannerAd = MyAdView(activity)
                bannerAd?.let { banner ->
                    banner.setAdSize(adSize)

                    (BuildConfigUtils.getBuildConfigValue(it, "DEBUG") as? Boolean)?.let {
                        banner.setAdUnitId(bannerUnitId)
                    } ?: banner.setAdUnitId(bannerUnitId)

                    mViewGroup.addView(wrapInLayout(banner, gravity))

                    // Ad callbacks get this instance so they can send their results back as
                    // events.
                    banner.setAdListener(AdViewListener(this, listener))

                    banner.setOnAdMeasureListener(createMeasureListener(banner, onBannerSizeListener))
                }
            }
        } else {
            throw Exception(
                "Can't use the same instance of AdManager for two different type of ads"
            )
        }
    }

    /**
     * Creates an instance of interstitial ad and set the ad unit ID set on the GDM console.
     * @param interstitialUnitId token id of the ad unit for interstitials as set in GPS ad management console
     * @param listener the optional object listening to ad events
     */

    // Load the interstitial ad
    @Synchronized
    fun loadInterstitial(
        interstitialUnitId: String,
        listener: AdListener?
    ) {

        // The type is set with no check of the current one, then a new loader replaces any earlier
        // one.
        adType = AdType.INTERSTITIAL

        interstitialAd = InterstitialLoader()

        interstitialAd?.setAdUnitId(interstitialUnitId)

        interstitialAd?.setLoadCallback(AdInterstitialLoadCallback(this, listener))
        interstitialAd?.setFullScreenContentCallback(InterstitialAdListener(this, listener))

        // From INIT this moves to LOADING and posts loadInterstitialTask with the current
        // retryDelay.
        handleEvent(AdEvent.LOAD)
    }

    @Synchronized
    fun handleEvent(event: AdEvent) {
        // Every event is dropped while no ad type is chosen.
        if (adType != AdType.UNDEFINED) {
            Log.d(TAG, "Ad ${adType.name} currently in state: ${state.name}. Received ${event.name} event.")

            // Transition table; any event not listed for a state is logged and dropped, e.g.
            // DESTROY while LOADING or LOADED has no effect.
            when (state) {

                AdState.INIT -> {
                    when (event) {
                        AdEvent.LOAD -> setState(AdState.LOADING)
                        else -> {
                            Log.d(
                                TAG, "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                // A PAUSE here stops the retry cycle, but a load already posted still runs and its
                // result arrives while PAUSED, where LOAD_OK and LOAD_KO are ignored.
                AdState.LOADING -> {
                    when (event) {
                        AdEvent.LOAD_OK -> setState(AdState.LOADED)
                        AdEvent.LOAD_KO -> setState(AdState.FAILED_TO_LOAD)
                        AdEvent.PAUSE -> setState(AdState.PAUSED)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                AdState.FAILED_TO_LOAD -> {
                    when (event) {
                        AdEvent.LOAD -> setState(AdState.LOADING)
                        AdEvent.PAUSE -> setState(AdState.PAUSED)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                // LOADED waits for SHOW; a new LOAD is not accepted until the ad is showing,
                // paused, failed or destroyed.
                AdState.LOADED -> {
                    when (event) {
                        AdEvent.SHOW -> setState(AdState.SHOWING)
                        AdEvent.PAUSE -> setState(AdState.PAUSED)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                AdState.SHOWING -> {
                    when (event) {
                        AdEvent.LOAD -> setState(AdState.LOADING)
                        AdEvent.DESTROY -> setState(AdState.DESTROYED)
                        AdEvent.PAUSE -> setState(AdState.PAUSED)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                // Resuming can go straight back to SHOWING without a new load, or reload with
                // LOAD.
                AdState.PAUSED -> {
                    when (event) {
                        AdEvent.LOAD -> setState(AdState.LOADING)
                        AdEvent.SHOW -> setState(AdState.SHOWING)
                        AdEvent.DESTROY -> setState(AdState.DESTROYED)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                // A destroyed ad can be loaded again; views and loaders created earlier are
                // reused.
                AdState.DESTROYED -> {
                    when (event) {
                        AdEvent.LOAD -> setState(AdState.LOADING)
                        else -> {
                            Log.d(
                                TAG,
                                "Ad ${adType.name} ignoring last received event..."
                            )
                        }
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * A single object shared by every AdManager, so adding or removing it in one instance affects
     * what every other instance listens with.
     */
    private object LocationListener : LocationUpdateListener {
        override fun onProcessTypeChanged(processType: Int) {
            Log.d(TAG, "Location process type changed: $processType")
        }
        override fun onLocationFailed(type: Int) {
            Log.d(TAG, "Location failed: $type")
        }

        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "Location update received from provider: ${location.getProvider()}, lat: ${location.getLatitude()}, lng: ${location.getLongitude()}, alt: ${location.getAltitude()}, acc: ${location.getAccuracy()}, age: ${System.currentTimeMillis() - location.getTime()}")
            // The fix is stored in the companion, so all instances share the latest location.
            lastLocation = location
        }
    }

    fun getActivity(): Activity? {
        return activity
    }

    fun getBannerAd(): MyAdView? {
        return bannerAd
    }

    fun getAnalytics(): FirebaseAnalytics? {
        return analytics
    }

    fun getInterstitialAd(): InterstitialLoader? {
        return interstitialAd
    }

    companion object {
        /**
         * Shows the consent form; runCoroutine in every instance waits until consent has been
         * checked.
         */
        @JvmStatic
        fun init(activity: Activity) {
            AdsConsentManager.showConsentForm(activity)
        }

        private val TAG = AdManager::class.java.simpleName
        /**
         * Written only by LocationListener and shared across instances.
         */
        private var lastLocation: Location? = null;

    }

}
