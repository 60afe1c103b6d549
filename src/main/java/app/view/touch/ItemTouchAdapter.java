/*
 * Supplies empty touch and disallow-intercept handlers, so subclasses of this RecyclerView item
 * touch listener only provide onInterceptTouchEvent.
 */
package app.view.touch;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

abstract public class ItemTouchAdapter implements RecyclerView.OnItemTouchListener {

    public ItemTouchAdapter() {}

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
