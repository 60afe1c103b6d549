package com.fenvozo.orariGTT.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.R;

/**
 * Backs up the user's favourites, interface settings and search history, and tells Android when
 * they changed.
 */
public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this,
                getString(R.string.USER_FAVOURITES_STOPS),
                getString(R.string.USER_INTERFACE_PREFERENCES),
                getString(R.string.USER_STOPS_SEARCH_HISTORY)));
    }

    public static void requestBackup() {
        new BackupManager(MyApplication.getInstance()).dataChanged();
    }
}
