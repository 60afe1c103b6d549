/*
 * Click handler that NfcStatusTask attaches to the NFC block while NFC is off; it opens the system
 * wireless settings from the controller's activity so NFC can be switched on.
 */
package com.fenvozo.orariGTT.View.Control;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class NfcSettingsClickListener implements View.OnClickListener {
    final NfcStatusTask task;

    NfcSettingsClickListener(NfcStatusTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        NavDrawerController.getActivity(task.controller).startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
