/*
 * checkVersion reads the remind-later time on the calling thread and returns at once while that
 * wait runs. Otherwise a background thread fetches the URL's body, with 15-second timeouts and a
 * failure on any status but 200, and parses it; an IOException or JSONException is only logged.
 * The result is posted to the main looper. There it is dropped if the activity is finishing, if
 * the version is not above the installed versionCode (0 when the package is not found), or if it
 * equals the ignored code. Remind later stores the current time plus the timer, so 60 minutes adds
 * 3,600,000 ms; ignore stores the code.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Replacement for the WVersionManager update-check library (not served by any registry), with the
 * members the app calls. checkVersion() fetches the version content ({"version_code": int,
 * "content": "html"}) from its URL, and when version_code is newer than the app's
 * versionCode, not ignored and not within a remind-later wait, shows a dialog: update now (opens
 * the app's store page), remind me later (waits the reminder timer, in minutes) or ignore this
 * version. The boolean of each label setter says whether that button's label is shown in capitals.
 */
public class WVersionManager {
    private static final String TAG = "WVersionManager";
    private static final String PREFS = "com.winsontan520.wversionmanager";
    private static final String KEY_REMINDER_AT = "reminder_at";
    private static final String KEY_IGNORED_VERSION_CODE = "ignored_version_code";

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String versionContentUrl;
    private int reminderTimerMinutes = 60;
    private boolean dialogCancelable = true;
    private String title = "New update available";
    private String updateNowLabel = "Update now";
    private boolean updateNowAllCaps = true;
    private String remindMeLaterLabel = "Remind me later";
    private boolean remindMeLaterAllCaps = true;
    private String ignoreThisVersionLabel = "Ignore this version";
    private boolean ignoreThisVersionAllCaps = true;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String versionContentUrl) {
        this.versionContentUrl = versionContentUrl;
    }

    public void setReminderTimer(int minutes) {
        this.reminderTimerMinutes = minutes;
    }

    public void setDialogCancelable(boolean cancelable) {
        this.dialogCancelable = cancelable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateNowLabel(String label, boolean allCaps) {
        this.updateNowLabel = label;
        this.updateNowAllCaps = allCaps;
    }

    public void setRemindMeLaterLabel(String label, boolean allCaps) {
        this.remindMeLaterLabel = label;
        this.remindMeLaterAllCaps = allCaps;
    }

    public void setIgnoreThisVersionLabel(String label, boolean allCaps) {
        this.ignoreThisVersionLabel = label;
        this.ignoreThisVersionAllCaps = allCaps;
    }

    /** Fetches the version content in the background and shows the dialog on the main thread when it is due. */
    public void checkVersion() {
        if (System.currentTimeMillis() < prefs().getLong(KEY_REMINDER_AT, 0)) {
            return;
        }
        final String url = versionContentUrl;
        new Thread(() -> {
            try {
                JSONObject content = new JSONObject(fetch(url));
                int versionCode = content.getInt("version_code");
                String message = content.optString("content", "");
                mainHandler.post(() -> onVersionContent(versionCode, message));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Version content unavailable from " + url, e);
            }
        }, TAG).start();
    }

    private void onVersionContent(int versionCode, String message) {
        if (activity.isFinishing() || versionCode <= currentVersionCode()
                || versionCode == prefs().getInt(KEY_IGNORED_VERSION_CODE, -1)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setCancelable(dialogCancelable)
                .setPositiveButton(updateNowLabel, (d, which) -> openStorePage())
                .setNeutralButton(remindMeLaterLabel, (d, which) -> prefs().edit()
                        .putLong(KEY_REMINDER_AT, System.currentTimeMillis() + reminderTimerMinutes * 60_000L).apply())
                .setNegativeButton(ignoreThisVersionLabel, (d, which) -> prefs().edit()
                        .putInt(KEY_IGNORED_VERSION_CODE, versionCode).apply())
                .show();
        setAllCaps(dialog.getButton(AlertDialog.BUTTON_POSITIVE), updateNowAllCaps);
        setAllCaps(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), remindMeLaterAllCaps);
        setAllCaps(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), ignoreThisVersionAllCaps);
    }

    private static void setAllCaps(Button button, boolean allCaps) {
        if (button != null) {
            button.setAllCaps(allCaps);
        }
    }

    private void openStorePage() {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private int currentVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
