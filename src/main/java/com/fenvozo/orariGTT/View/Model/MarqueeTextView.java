/*
 * TextView that selects itself in every constructor, because a TextView with marquee ellipsizing
 * only scrolls while it is selected; the layout must still set marquee ellipsize and a single
 * line.
 */
package com.fenvozo.orariGTT.View.Model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that starts its marquee by selecting itself on creation.
 */

public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context) {
        super(context);

        checkEditMode();
        selectForMarquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        checkEditMode();
        selectForMarquee();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        checkEditMode();
        selectForMarquee();
    }

    private void checkEditMode() {
        if (isInEditMode()) {
            return;
        }
    }

    /**
     * Selecting here means the marquee scrolls as soon as the view is laid out, without waiting
     * for focus.
     */
    private void selectForMarquee() {
        setSelected(true);
    }
}
