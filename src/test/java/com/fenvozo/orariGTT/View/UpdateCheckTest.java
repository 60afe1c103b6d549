package com.fenvozo.orariGTT.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.fenvozo.orariGTT.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTest;

/** The update check at start, against the version content of the stand-in server (version 1). */
public class UpdateCheckTest extends AppTest {

    @Test
    @Config(qualifiers = "it-rIT")
    public void aNewerVersionOnTheServerBringsTheUpdateDialogAndTheSameOneNone() {
        // The installed app is version 1, as the server's: no dialog. The content comes over https.
        Object manager = ReflectionHelpers.getField(startApp().get(), "versionManager");
        assertTrue(ReflectionHelpers.<String>getField(manager, "versionContentUrl").startsWith("https://"));
        awaitCheck();
        assertNull(updateDialog());

        // An older installed app (version 0): the dialog, in Italian for it_IT, not cancellable.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
        startApp();
        awaitCheck();
        AlertDialog dialog = updateDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Versione 1:"));
        assertEquals(app().getString(R.string.setUpdateNowLabel), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app().getString(R.string.setRemindMeLaterLabel), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(app().getString(R.string.setIgnoreThisUpdateLabel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(!shadowOf(dialog).isCancelable());
    }

    /** The dialog with the update title, if one was shown (the consent form may be there too). */
    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && app().getString(R.string.versionManagerSetTitle).contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits until the check's download has ended and its answer has reached the main thread. */
    private static void awaitCheck() {
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("WVersionManager")), 15000));
        idle(10);
    }
}
