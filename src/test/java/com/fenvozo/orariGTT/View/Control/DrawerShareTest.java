/*
 * Clicks the drawer's share button, drains every activity intent started, and dumps each one
 * together with its extras flattened by deep. The test then searches the whole dump for the app's
 * page address, so it passes wherever the SDK places that address in an intent or in a nested
 * bundle.
 */
package com.fenvozo.orariGTT.View.Control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.MainActivity;

import org.junit.Test;

import testsupport.AppTest;

/** The drawer's Facebook share button (the served SDK) shares the app's page. */
public class DrawerShareTest extends AppTest {

    @Test
    public void theDrawersShareButtonSharesTheAppsPage() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.fb_share_button).performClick();
        // The idle lets the SDK start its activity before the queue is read.
        idle(100);
        StringBuilder started = new StringBuilder();
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.append(intent).append(' ').append(deep(intent.getExtras())).append('\n');
        }
        assertTrue(started.toString(), started.toString().contains("https://www.facebook.com/SampleTransitApp"));
    }

    /**
     * Nested bundles are expanded recursively, so an address inside one is still found; a null
     * bundle gives an empty string.
     */
    private static String deep(Bundle bundle) {
        if (bundle == null) return "";
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            text.append(key).append('=').append(value instanceof Bundle ? deep((Bundle) value) : String.valueOf(value)).append(", ");
        }
        return text.append('}').toString();
    }
}
