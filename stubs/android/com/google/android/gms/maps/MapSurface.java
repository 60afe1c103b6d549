package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in plumbing (no counterpart in the Google Maps SDK): the plain view a stand-in map draws
 * on and takes taps, long presses and drags from. Before layout its size is the screen's.
 */
final class MapSurface extends FrameLayout {
    private GoogleMap map;
    private final GestureDetector gestures;

    MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (map != null) map.onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map != null) map.onLongPress((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (map != null) map.onDrag(distanceX, distanceY);
                return true;
            }
        });
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /** As the SDK's map view, it takes all the room its parent gives, whatever its layout parameters. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(getDefaultSize(0, widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getDefaultSize(0, heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /** A new size shows another region: the camera is reported as after a move. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (map != null) map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
