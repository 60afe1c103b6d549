/*
 * Periodic NFC status refresh, scheduled by NavDrawerController.startNfcPolling. Each run posts
 * updateNfcStatus to the controller's main-thread handler, because views may only be changed
 * there. The update hides the NFC block and cancels this task if the adapter is gone. Otherwise it
 * shows the block and sets green "enabled" or red "disabled" texts from MainActivity.isNfcEnabled.
 * The settings click listener is attached only while NFC is disabled.
 */
package com.fenvozo.orariGTT.View.Control;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;

import java.util.TimerTask;

class NfcStatusTask extends TimerTask {
    /**
     * The controller's activity, drawer view and handler are read through its static accessors on
     * every run.
     */
    final NavDrawerController controller;

    NfcStatusTask(NavDrawerController controller) {
        this.controller = controller;
    }

    private void updateNfcStatus() {
        try {
            // If the adapter is gone, the block is hidden and only then this task is cancelled. Any
            // exception ends this run without an update, and the next run tries again.
            if (NfcAdapter.getDefaultAdapter(NavDrawerController.getActivity(controller)) == null) {
                LinearLayout nfcIndications = NavDrawerController.getDrawerView(controller).findViewById(R.id.nfc_indications);
                nfcIndications.setVisibility(View.GONE);
                cancel();
                return;
            }
        } catch (Exception e) {
            e.toString();
            return;
        }
        // drawerView is null until initialize has found it, in which case this run changes
        // nothing.
        if (NavDrawerController.getDrawerView(controller) != null) {
            LinearLayout nfcIndications = NavDrawerController.getDrawerView(controller).findViewById(R.id.nfc_indications);
            nfcIndications.setVisibility(View.VISIBLE);
            TextView nfcStatus = NavDrawerController.getDrawerView(controller).findViewById(R.id.nfc_status);
            TextView nfcStatusDescription = NavDrawerController.getDrawerView(controller).findViewById(R.id.nfc_status_description);
            try {
                // The host activity is cast to MainActivity; a failed cast or a missing view lands
                // in the catch, and the texts keep their previous values.
                if (((MainActivity) NavDrawerController.getActivity(controller)).isNfcEnabled()) {
                    nfcStatus.setText(NavDrawerController.getActivity(controller).getString(R.string.NFCEnabled));
                    nfcStatus.setTextColor(ContextCompat.getColor(NavDrawerController.getActivity(controller), R.color.green_700));
                    nfcStatusDescription.setText(NavDrawerController.getActivity(controller).getString(R.string.NFCEnabledDescription));
                    // Removing the listener when NFC is on makes taps on the block do nothing.
                    nfcIndications.setOnClickListener(null);
                } else {
                    nfcStatus.setText(NavDrawerController.getActivity(controller).getString(R.string.NFCDisabled));
                    nfcStatus.setTextColor(Color.RED);
                    nfcStatusDescription.setText(NavDrawerController.getActivity(controller).getString(R.string.NFCDisabledDescription));
                    // A new listener replaces the old one on each disabled run, every 2 seconds.
                    nfcIndications.setOnClickListener(new NfcSettingsClickListener(this));
                }
            } catch (Exception e) {
                e.toString();
            }
        }

    }

    /**
     * Runs on the Timer thread; the update itself is handed to the main looper, so several posted
     * updates can queue if the UI thread is busy.
     */
    @Override
    public void run() {
        // Run the status update on the UI thread
        //
        NavDrawerController.getMainHandler(controller).post(() -> updateNfcStatus());
    }
}
