/*
 * Same application as MyApplication, but it installs MultiDex as soon as the base context is
 * attached, before onCreate runs.
 */
package com.fenvozo.android.libraries.model.android;

import android.content.Context;

import androidx.multidex.MultiDex;

public class MyMultiDexApplication extends MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
