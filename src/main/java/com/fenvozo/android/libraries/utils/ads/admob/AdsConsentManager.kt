/*
 * Starts the Audience Network and Google Mobile Ads SDKs once, then runs a consent check through
 * the app.permission helpers and records the result in the flags read by isAdsInitialized,
 * isConsentChecked and getConsentStatus. The Mobile Ads completion callback launches a coroutine
 * that waits for a network connection, then posts the consent request to the main thread. On
 * success, loadConsentInfo's ready callback maps the handler's integer status to ConsentStatus and
 * may show the form. Dismissing the form reloads the info and stores the time used for the expiry
 * check, and request or load errors retry after 100 ms without limit.
 */
package com.fenvozo.android.libraries.utils.ads.admob

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import app.coroutine.Coroutines
import kotlinx.coroutines.delay
import app.network.NetworkHelper
import app.permission.PermissionResult as ConsentError
import app.permission.PermissionPrompt as ConsentForm
import app.permission.PermissionHandler
import app.permission.PermissionRequest
import app.permission.PermissionUtils
import preference.PreferencesHelper
import app.search.TimeUtils

/**
 * AdsConsentManager initializes ads and manages Google Ads consent dialogs
 */

object AdsConsentManager {

    /**
     * Class TAG
     */
    private val TAG: String = AdsConsentManager::class.java.simpleName

    /**
     * Set on the first initialize call and never cleared, so later calls do nothing even while SDK
     * startup is still pending.
     */
    private var initStarted: Boolean = false
    /**
     * Becomes true only in the Mobile Ads callback when an adapter status map is present; a null
     * status leaves it false and no consent flow starts.
     */
    private var adsInitialized: Boolean = false

    @Synchronized
    fun isAdsInitialized(): Boolean {
        return adsInitialized
    }

    /**
     * Set once a connection is seen and the consent request is posted; runConsentFlow stops as
     * soon as it reads true.
     */
    private var consentShowing: Boolean = false

    /**
     * True only on outcomes needing no prompt: NOT_REQUIRED, an unsupported handler, or an
     * unexpired OBTAINED; it stays false while the status is REQUIRED.
     */
    private var consentChecked: Boolean = false

    @Synchronized
    fun isConsentChecked(): Boolean {
        return consentChecked
    }

    /**
     * Google Ads consent form
     */
    private var consentForm: ConsentForm? = null

    /**
     * Google Ads Consent status
     */
    private var consentStatus: ConsentStatus = ConsentStatus.UNKNOWN

    /**
     * Starts as UNKNOWN and changes only in onConsentInfoReady or onConsentStatusChecked.
     */
    @Synchronized
    fun getConsentStatus(): ConsentStatus {
        return consentStatus
    }

    /**
     * Main-looper handler, so consent requests, retries and form display run on the UI thread even
     * though the flow begins in a coroutine.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Initializes ads
     * @param activity
     */
    @Synchronized
    fun initialize(activity: Activity) {
        if (!initStarted) {
            initStarted = true
            // Audience Network is started without a callback; only the Mobile Ads completion
            // callback continues into the consent flow.
            AudienceNetworkAds.initialize(activity)
            MobileAds.initialize(activity) { status: InitializationStatus? -> onAdsInitialized(activity, status) }
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
        }
    }

    private fun onAdsInitialized(activity: Activity, status: InitializationStatus?) {
        val statusMap = status?.adapterStatusMap
        if (statusMap != null) {
            // The !! assumes every key in the map has a non-null adapter status.
            for (adapterClass in statusMap.keys) {
                val adapterStatus = statusMap[adapterClass]
                String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass,
                    adapterStatus!!.description,
                    adapterStatus.latency
                )
            }
            adsInitialized = true
            // Run as a coroutine so the one-second delay in runConsentFlow suspends instead of
            // blocking the SDK callback.
            Coroutines.launch { this.runConsentFlow(activity) }
        }
    }

    /**
     * Polls connectivity once per second until connected, then sets consentShowing, posts one
     * request and exits on the next pass; offline for 3 s means three 1000 ms delays before the
     * post.
     */
    private suspend fun runConsentFlow(activity: Activity) {
        var isStop = false
        while (!isStop) {
            if (consentShowing) {
                isStop = true
            } else {
                if (NetworkHelper.isConnected(activity)) {
                    consentShowing = true
                    handler.post { postConsentFlowRetry(activity) }
                } else {
                    delay(1000)
                }
            }
        }
    }

    private fun postConsentFlowRetry(activity: Activity) {
        requestConsentInfoUpdate(activity)
    }

    /**
     * Loads the Google ads consent form
     * @param activity application activity
     */
    @Synchronized
    private fun loadConsentInfo(activity: Activity, showForm: Boolean = true) {
        // Success goes to onConsentInfoReady and failure to onConsentInfoError, each carrying
        // showForm so retries keep the same choice.
        PermissionUtils.requestPermission(activity, { consentForm: ConsentForm
            ->
            this.onConsentInfoReady(activity, showForm, consentForm)
        }
        ) { error: ConsentError -> this.onConsentInfoError(activity, showForm, error) }
    }

    private fun onConsentInfoError(activity: Activity, showForm: Boolean, error: ConsentError) {
        val errorCode: Int = error.code
        val errorMessage: String? = error.message
        "Google Ads consent info update error:: " + errorCode + ":" + errorMessage
        // Reloads with the same showForm after 100 ms, with no retry cap.
        handler.postDelayed({ retryLoadConsentInfo(activity, showForm) }, 100)
    }

    private fun retryLoadConsentInfo(activity: Activity, showForm: Boolean) {
        loadConsentInfo(activity, showForm)
    }

    /**
     * Stores the form for showConsentForm, then maps the status: 0 and 1 become NOT_REQUIRED, 2
     * becomes REQUIRED, 3 becomes OBTAINED unless expired, and any other value counts as
     * NOT_REQUIRED.
     */
    private fun onConsentInfoReady(activity: Activity, showForm: Boolean, consentForm: ConsentForm) {
        this.consentForm = consentForm
        val handler: PermissionHandler = PermissionUtils.getPermissionHandler(activity)
        // This local handler shadows the main-looper Handler field for the rest of the method.
        when (handler.getStatus()) {
            0 -> {
                consentStatus = ConsentStatus.NOT_REQUIRED
                "Google Ads consent status is " + consentStatus.name + ":" + consentStatus.ordinal
                consentChecked = true
            }
            1 -> {
                consentStatus = ConsentStatus.NOT_REQUIRED
                "Google Ads consent status is " + consentStatus.name + ":" + consentStatus.ordinal
                consentChecked = true
            }
            2 -> {
                consentStatus = ConsentStatus.REQUIRED
                "Google Ads consent status is " + consentStatus.name + ":" + consentStatus.ordinal
                if (showForm) showConsentForm(activity)
            }
            3 -> {
                // An expired OBTAINED is reported as REQUIRED with consentChecked left false;
                // logged ordinals follow declaration order (OBTAINED 2, REQUIRED 3), not the
                // constructor numbers.
                if (isConsentExpired(activity)) {
                    consentStatus = ConsentStatus.REQUIRED
                    "Google Ads consent status is OBTAINED:" + ConsentStatus.OBTAINED.ordinal + " but older than 13 months and need to be requested again"
                    if (showForm) showConsentForm(activity)
                } else {
                    consentStatus = ConsentStatus.OBTAINED
                    "Google Ads consent status is " + consentStatus.name + ":" + consentStatus.ordinal
                    consentChecked = true
                }
            }
            else -> {
                consentStatus = ConsentStatus.NOT_REQUIRED
                consentChecked = true
            }
        }
    }

    @Synchronized
    private fun requestConsentInfoUpdate(activity: Activity) {
        val builder: PermissionRequest.Builder = PermissionRequest.Builder()
        // The success callback receives no result; onConsentStatusChecked reads state back from
        // the same handler instead.
        builder.setAllowed(false)
        val request: PermissionRequest = builder.build()
        val permissionHandler: PermissionHandler = PermissionUtils.getPermissionHandler(activity)
        permissionHandler.request(
            activity, request, { this.onConsentStatusChecked(permissionHandler, activity) }
        ) { error: ConsentError ->
            this.onConsentRequestError(
                activity,
                error
            )
        }
    }

    private fun onConsentStatusChecked(permissionHandler: PermissionHandler, activity: Activity) {
        // Where no consent form is supported there is nothing to ask: consent counts as not
        // required and checked, so ads may load.
        if (permissionHandler.isSupported()) {
            loadConsentInfo(activity)
        } else {
            consentStatus = ConsentStatus.NOT_REQUIRED
            consentChecked = true
        }
    }

    private fun restartConsentRequest(activity: Activity) {
        requestConsentInfoUpdate(activity)
    }

    private fun onConsentRequestError(activity: Activity, error: ConsentError) {
        val errorCode: Int = error.code
        val errorMessage: String? = error.message
        "Error requesting Google Ads consent info update:: " + errorCode + ":" + errorMessage + ". Requesting Google Ads consent info update again..."
        // Retries the whole consent request after 100 ms, with no cap.
        handler.postDelayed({ retryConsentRequest(activity) }, 100)
    }

    private fun retryConsentRequest(activity: Activity) {
        requestConsentInfoUpdate(activity)
    }

    /**
     * Show Google ads consent  dialog
     * @param activity
     */
    @Synchronized
    fun showConsentForm(activity: Activity) {
        // Does nothing until onConsentInfoReady has stored a form; the dismissal callback runs
        // whether or not an error is passed.
        if (consentForm != null) {
            consentForm!!.show(activity) { error: ConsentError? ->
                this.onConsentFormDismissed(
                    activity,
                    error
                )
            }
        }
    }

    private fun onConsentFormDismissed(activity: Activity, error: ConsentError?) {
        // Reloads with showForm true, so a status still at REQUIRED shows the form again; the time
        // is stored after the reload is requested.
        loadConsentInfo(activity)
        val prefs: SharedPreferences? = PreferencesHelper.getPreferences(activity.applicationContext)
        if (prefs != null) {
            val editor: SharedPreferences.Editor = prefs.edit()
            // Start of the validity window later checked by isConsentExpired.
            editor.putLong("FENVOZO_TCF_UPDATE_TIME", TimeUtils.Clock.now())
            editor.apply()
            editor.apply()
        }
    }

    /**
     * Expired when the stored time plus the window is at or before now, so now exactly equal to
     * stored time plus window already counts as expired.
     */
    private fun isConsentExpired(context: Context): Boolean {
        val prefs = PreferencesHelper.getPreferences(context)
        val consentTime: Long =
            prefs.getLong("FENVOZO_TCF_UPDATE_TIME", 0)
        val now: Long = TimeUtils.Clock.now()
        // Consent stays valid for about 13 months (34186698000 ms)
        val expired =
            (consentTime + 34186698000L) <= now
        return expired
    }

    /**
     * Consent status
     */
    enum class ConsentStatus(value: Int) {
        /**
         * Unknown status of consent
         */
        UNKNOWN(0),

        /**
         * Not required status of consent
         */
        NOT_REQUIRED(1),

        /**
         * Consent user has given approval
         */
        OBTAINED(3),

        /**
         * Consent required
         */
        REQUIRED(2)
    }
}
