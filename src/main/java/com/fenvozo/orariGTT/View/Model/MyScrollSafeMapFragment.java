/*
 * Map fragment that lays a transparent, full-size FrameLayout over the map view made by its
 * parent, so every touch reaches that overlay first. On each down and up event the overlay calls
 * the registered TouchCallback, then lets the touch go on to the map. The parent's location and
 * process-type callbacks are empty here, and the class stays abstract for subclasses to finish.
 */
package com.fenvozo.orariGTT.View.Model;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.maps.LocationMapFragment;

/**
 * Map fragment that notifies a callback on touch down and touch up events.
 */

abstract public class MyScrollSafeMapFragment extends LocationMapFragment {
    /**
     * Null until setTouchCallback is called; touches are then passed on with no callback.
     */
    private TouchCallback touchCallback;

    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The parent's layout must be a ViewGroup, since it is cast to add the overlay; added
        // last, the overlay is drawn on top and receives touches first.
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Create custom transparent wrapper and add it on top of the map layout
        //
        FrameLayout frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    public interface TouchCallback {
        void onTouch();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProcessTypeChanged(int processType) {

    }

    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Move and cancel events don't trigger the callback, so a drag calls it once at its
            // start and once at its end.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (touchCallback != null)
                        touchCallback.onTouch();
                    break;
            }

            // The overlay has no children and isn't clickable, so this normally returns false and
            // the parent then hands the touch to the map below.
            return super.dispatchTouchEvent(event);
        }
    }
}
