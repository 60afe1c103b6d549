/*
 * DrawerLayout with two additions, both switched on by NavDrawerController.initialize. The first
 * is an optional two-finger lock that keeps multi-touch gestures from grabbing the drawer. The
 * second widens, by reflection, the edge strip in which a drag opens a drawer. The reflection
 * reads private DrawerLayout and ViewDragHelper fields by name; if a lookup fails, a warning is
 * logged and the remaining sizes stay as they are.
 */
package com.fenvozo.orariGTT.View.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.util.Objects;

public class MyDrawerLayout extends DrawerLayout {
    /**
     * Off by default, so two-finger gestures are handled as in a plain DrawerLayout.
     */
    private boolean twoFingerLock = false;

    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTwoFingerLock(boolean twoFingerLock) {
        this.twoFingerLock = twoFingerLock;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With two or more pointers, the lock mode is LOCK_MODE_LOCKED_CLOSED only during the
        // parent's intercept and is then set back to the mode held before.
        if (twoFingerLock && event.getPointerCount() >= 2) {
            // The start drawer's mode is saved so that a drawer already locked open or closed
            // returns to that mode afterwards.
            int lockMode = getDrawerLockMode(GravityCompat.START);
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
            boolean result = super.onInterceptTouchEvent(event);
            setDrawerLockMode(lockMode);
            return result;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Scales each dragger's edge size in pixels, truncating to int: an edge of 20 px with
     * multiplier 3.5 becomes 70 px. getSuperclass is DrawerLayout only because this class extends
     * it directly; a subclass of MyDrawerLayout would make the lookup fail and land in the catch.
     */
    public void setNavDrawerDragMarginMultiplier(double multiplier) {
        ViewDragHelper mLeftDragger = null;
        ViewDragHelper mRightDragger = null;

        // Use reflection to access the ViewDragHelpers of the NavigationDrawer
        //
        try {
            Field leftDraggerField = Objects.requireNonNull(getClass().getSuperclass()).getDeclaredField("mLeftDragger");
            Field rightDraggerField = Objects.requireNonNull(getClass().getSuperclass()).getDeclaredField("mRightDragger");
            leftDraggerField.setAccessible(true);
            rightDraggerField.setAccessible(true);
            mLeftDragger = (ViewDragHelper) leftDraggerField.get(this);
            mRightDragger = (ViewDragHelper) rightDraggerField.get(this);
            // A null left dragger is skipped, but the right one is still processed.
            if (mLeftDragger != null) {
                Field edgeSizeField = mLeftDragger.getClass().getDeclaredField("mEdgeSize");
                edgeSizeField.setAccessible(true);
                int oldEdgeSize = edgeSizeField.getInt(mLeftDragger);
                int newEdgeSize = (int) (oldEdgeSize * multiplier);
                edgeSizeField.setInt(mLeftDragger, newEdgeSize);
                String msg = "NavigationDrawer left edge size changed from " + oldEdgeSize + " to: " + newEdgeSize;
            }

            // With no right dragger, the method returns after any change made to the left one.
            if (mRightDragger == null)
                return;
            Field edgeSizeField = mRightDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int oldEdgeSize = edgeSizeField.getInt(mRightDragger);
            int newEdgeSize = (int) (oldEdgeSize * multiplier);
            edgeSizeField.setInt(mRightDragger, newEdgeSize);
            String msg = "NavigationDrawer right edge size changed from " + oldEdgeSize + " to: " + newEdgeSize;
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or refused access, ends up here; a
            // left size already changed stays changed.
            Log.w(MyDrawerLayout.class.getSimpleName(), "NavigationDrawer edge size not changed", e);
        }
    }


}
