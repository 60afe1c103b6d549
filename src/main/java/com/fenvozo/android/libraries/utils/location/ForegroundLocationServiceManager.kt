/*
 * Lets many listeners share location events broadcast by ForegroundLocationService through one
 * BroadcastReceiver. Adding a listener starts the service and, for the first listener, registers
 * the receiver for three actions; removing the last listener unregisters it. onReceive turns each
 * broadcast into a call on every current listener, passing a Location, a failure code or a process
 * type. The listener map and registration state are used by all methods, which are synchronized on
 * the instance.
 */
package com.fenvozo.android.libraries.utils.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.Parcelable
import androidx.annotation.Keep
import java.util.concurrent.ConcurrentHashMap
import listener.LocationEventListener as LocationListener
import location.LocationManager
import singleton.SingletonHolder

/**
 * ForegroundLocationServiceManager class sets up the manager of ForegroundLocationService
 * @param context application context
 *
 */
class ForegroundLocationServiceManager private constructor(private val context: Context?) :
    BroadcastReceiver() {
    /**
     * Passes the private constructor reference to SingletonHolder, the only shown way to build an
     * instance.
     */
    @Keep
    companion object :
        SingletonHolder<ForegroundLocationServiceManager, Context>(::ForegroundLocationServiceManager)

    /**
     * Class TAG
     */
    private val TAG: String = ForegroundLocationServiceManager::class.java.simpleName

    /**
     * Intent filter for listening to broadcast messages
     */
    private var intentFilter: IntentFilter? = null

    /**
     * List of active listeners
     */
    private val listeners = ConcurrentHashMap<LocationListener, String>()

    @Synchronized
    private fun createIntentFilter(): IntentFilter? {
        // Built once and reused on each later registration; its three actions must match the
        // strings matched in onReceive.
        if (intentFilter == null) {
            intentFilter = IntentFilter()
            intentFilter?.addAction("com.fenvozo.android.libraries.utils.location.service.LOCATION_CHANGED")
            intentFilter?.addAction("com.fenvozo.android.libraries.utils.location.service.LOCATION_FAILED")
            intentFilter?.addAction("com.fenvozo.android.libraries.utils.location.service.PROCESS_CHANGED")
        }
        return intentFilter
    }

    @Synchronized
    private fun dispatchLocation(location: Location) {
        val provider: String? = location.provider
        val lat: Double = location.latitude
        val lng: Double = location.longitude
        val alt: Double = location.altitude
        val acc: Float = location.accuracy
        // Age in milliseconds, since Location.time and currentTimeMillis are both wall-clock ms; a
        // fix taken 2500 ms ago gives 2500.
        val age: Long = System.currentTimeMillis() - location.time
        "Location update received from provider: $provider, lat: $lat, lng: $lng, alt: $alt, acc: $acc, age: $age"
        // ConcurrentHashMap key iteration is weakly consistent, so a listener removing itself
        // inside its callback does not throw ConcurrentModificationException.
        val it: Iterator<LocationListener> = listeners.keys.iterator()
        while (it.hasNext()) {
            it.next().onLocationChanged(location)
        }
    }

    @Synchronized
    private fun dispatchFailure(failureType: Int) {
        val it: Iterator<LocationListener> = listeners.keys.iterator()
        while (it.hasNext()) {
            it.next().onLocationFailed(failureType)
        }
    }

    @Synchronized
    private fun dispatchProcessChange(processType: Int) {
        val it: Iterator<LocationListener> = listeners.keys.iterator()
        while (it.hasNext()) {
            it.next().onProcessTypeChanged(processType)
        }
    }

    /**
     * A new instance has no listeners, so this always reaches unregisterReceiver; the
     * IllegalArgumentException for a receiver that was never registered is caught.
     */
    init {
        if (context != null) {
            try {
                context.startService(Intent(context, ForegroundLocationService::class.java))
            } catch (e: IllegalStateException) {
                "Error while attempting to start service: " + e.message
            }
            if (listeners.isEmpty()) {
                try {
                    context.unregisterReceiver(this)
                } catch (e: IllegalArgumentException) {
                    "Error while attempting to unregister receiver: " + e.message
                }
            }
        }
    }

    /**
     * Registers LocationListener
     * @param listener LocationListener to listen for location updates
     */
    @Synchronized
    fun addListener(listener: LocationListener) {
        val context: Context? = this.context
        if (context != null) {
            try {
                // The service is started on every add, not only the first.
                context.startService(Intent(context, ForegroundLocationService::class.java))
            } catch (e: IllegalStateException) {
                "Error while attempting to start service: " + e.message
            }
            if (listeners.isEmpty()) {
                try {
                    // On API 33 and above the flag overload is used, registering the receiver as
                    // not exported so other apps' broadcasts do not reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(
                            this,
                            createIntentFilter(),
                            Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        context.registerReceiver(this, createIntentFilter())
                    }
                    // The listener is stored only after registration succeeds; if registerReceiver
                    // throws, the map stays empty and the next add tries to register again.
                    listeners[listener] = ""
                } catch (e: IllegalArgumentException) {
                    "Error while attempting to register receiver: " + e.message
                }
            } else {
                // The receiver is already registered; a duplicate listener just overwrites its
                // key, so it is still called once per event.
                listeners[listener] = ""
            }
        }
    }

    /**
     * Deregisters LocationListener
     * @param listener LocationListener to listen for location updates
     */
    @Synchronized
    fun removeListener(listener: LocationListener) {
        val context: Context? = this.context
        if (context != null) {
            // Removing an absent listener changes nothing, but an empty map still triggers
            // unregister, and a repeat unregister throws an IllegalArgumentException that is
            // caught.
            listeners.remove(listener)
            if (listeners.isEmpty()) {
                try {
                    context.unregisterReceiver(this)
                } catch (e: IllegalArgumentException) {
                    "Error while attempting to unregister receiver: " + e.message
                }
            }
        }
    }

    /**
     * This method is invoked when the BroadcastReceiver is receiving an Intent broadcast
     * @param context Context
     * @param intent Broadcast intents
     */
    @Synchronized
    override fun onReceive(context: Context?, intent: Intent?) {
        val action: String? = intent?.action
        if (action != null) {
            when (action) {
                "com.fenvozo.android.libraries.utils.location.service.LOCATION_CHANGED" -> {
                    // A missing extra, or one that is not a Location, drops the broadcast without
                    // notifying any listener.
                    val extra: Parcelable? =
                        intent.getParcelableExtra("ExtraLocationField")
                    val location: Location? =
                        if (extra is Location) extra else null
                    if (location != null) {
                        dispatchLocation(location)
                        return
                    }
                    return
                }
                "com.fenvozo.android.libraries.utils.location.service.LOCATION_FAILED" -> {
                    // Listeners get -1 when the failure extra is absent.
                    dispatchFailure(intent.getIntExtra("ExtraFailTypeField", -1))
                    return
                }
                "com.fenvozo.android.libraries.utils.location.service.PROCESS_CHANGED" -> {
                    // Listeners get PROCESS_PASSIVE_PROVIDER when the extra is absent.
                    dispatchProcessChange(intent.getIntExtra("ExtraProcessTypeField", LocationManager.PROCESS_PASSIVE_PROVIDER))
                    return
                }
            }
        }
        "Not recognized intent action: " + (intent?.action ?: "NULL")
    }
}
