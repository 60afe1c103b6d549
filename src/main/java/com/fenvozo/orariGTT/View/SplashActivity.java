/*
 * Launcher step that opens MainActivity with the enter and exit animations, then finishes so it
 * leaves no screen on the back stack.
 */
package com.fenvozo.orariGTT.View;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.orariGTT.R;

/**
 * Splash screen. Starts the main activity and closes itself
 */

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // This must come straight after startActivity so that the two animations apply to this
        // switch and not the platform default.
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
    }
}
