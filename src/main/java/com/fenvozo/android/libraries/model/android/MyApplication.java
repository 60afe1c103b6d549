/*
 * Application subclass that stores itself in a static field when constructed and holds one
 * AppCompatActivity reference that other code sets and reads.
 */
package com.fenvozo.android.libraries.model.android;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public class MyApplication extends Application {

    protected static MyApplication instance;

    private AppCompatActivity activity = null;

    public MyApplication() {
        // Set only here, so getInstance returns null until the platform has constructed the
        // application object.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }
}
