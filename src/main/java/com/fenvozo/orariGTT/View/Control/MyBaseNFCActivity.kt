package com.fenvozo.orariGTT.View.Control

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.os.Build

import com.fenvozo.android.locationmanager.base.LocationBaseActivity
import app.location.LocationConfig

/**
 * Base of the main activity: the location half comes from [LocationBaseActivity]; the NFC half
 * dispatches the travel cards held to the phone (Calypso smart cards over IsoDep, chip-on-paper
 * tickets over MIFARE Ultralight) to [handleNfcIntent] while the activity is in the foreground.
 */
abstract class MyBaseNFCActivity : LocationBaseActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private var nfcPendingIntent: PendingIntent? = null
    private var locationStarted = false

    /** The location configuration: the base's [createLocationConfig] under the name subclasses give. */
    abstract val locationConfiguration: LocationConfig

    override fun createLocationConfig(): LocationConfig = locationConfiguration

    override fun onProcessTypeChanged(processType: Int) = onLocationProcessTypeChanged(processType)

    open fun onLocationProcessTypeChanged(processType: Int) {}

    /** Reads the card of an NFC intent; true when the read was started. */
    abstract fun handleNfcIntent(intent: Intent): Boolean

    /** Prepares the foreground dispatch and reads the card the activity may have been started with. */
    fun setupNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        nfcPendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags
        )
        intent?.let { if (isNfcIntent(it)) handleNfcIntent(it) }
    }

    fun isNfcEnabled(): Boolean = NfcAdapter.getDefaultAdapter(this)?.isEnabled == true

    private fun isNfcIntent(intent: Intent): Boolean =
        intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED

    override fun onResume() {
        super.onResume()
        // The location request starts once; the manager pauses and resumes it with the activity.
        if (!locationStarted) {
            locationStarted = true
            getLocation()
        }
        nfcAdapter?.enableForegroundDispatch(
            this, nfcPendingIntent,
            arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)),
            arrayOf(arrayOf(IsoDep::class.java.name), arrayOf(MifareUltralight::class.java.name))
        )
    }

    override fun onPause() {
        nfcAdapter?.disableForegroundDispatch(this)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && isNfcIntent(intent)) handleNfcIntent(intent)
    }
}
