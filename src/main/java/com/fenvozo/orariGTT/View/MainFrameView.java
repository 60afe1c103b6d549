/*
 * Makes a FrameLayout that inflates activity_main_layout into itself, takes the
 * main_fragment_container id, and when measured is always twice as wide as it is tall.
 */
package com.fenvozo.orariGTT.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.fenvozo.orariGTT.R;

public class MainFrameView extends FrameLayout {
    public MainFrameView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_main_layout, this);
        setId(R.id.main_fragment_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced with EXACTLY, so the parent's height spec is ignored. For example,
        // a width of 1080 px gives a height of 540 px.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always half of the width
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (size * 0.5), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
