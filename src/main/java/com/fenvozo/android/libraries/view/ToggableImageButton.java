/*
 * An ImageButton that switches between two drawable resources each time a press starts, as long as
 * automatic toggling is on. The toggled flag records which of the two drawables is showing, and
 * the constructor begins in the normal state.
 */
package com.fenvozo.android.libraries.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import app.resids.StringResIds;

public class ToggableImageButton extends ImageButton {
    private boolean toggled;
    private boolean automaticTogglingEnabled;
    private int normalStateDrawableId;
    private int toggledStateDrawableId;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();

        // Only ACTION_DOWN is counted, so one tap toggles once, whatever moves or release follow.
        // The method returns true for every action, so the button consumes all touch events.
        if (action == MotionEvent.ACTION_DOWN && automaticTogglingEnabled) {
            toggle();
        }

        return true;
    }

    private void toggle(){

        if(toggled){
            setImageResource(normalStateDrawableId);
            toggled=false;
        }else{
            setImageResource(toggledStateDrawableId);
            toggled=true;
        }

    }

    public int getNormalStateDrawableId() {
        return normalStateDrawableId;
    }

    public int getToggledStateDrawableId() {
        return toggledStateDrawableId;
    }

    /**
     * While this is off, touches still reach super and are consumed, but neither the image nor the
     * flag changes.
     */
    public void setAutomaticTogglingEnabled(boolean automaticTogglingEnabled) {
        this.automaticTogglingEnabled = automaticTogglingEnabled;
    }

    /**
     * Setting an id does not redraw the button. The new drawable shows up only at the next toggle
     * that selects it.
     */
    public void setNormalStateDrawableId(int normalStateDrawableId) {
        this.normalStateDrawableId = normalStateDrawableId;
    }

    public void setOnToggleEventListener(ToggableImageButton.OnToggleEventListener listener) {
    }

    public void setToggledStateDrawableId(int toggledStateDrawableId) {
        this.toggledStateDrawableId = toggledStateDrawableId;
    }

    public interface OnToggleEventListener {
    }

    public ToggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.toggled = false;
        this.automaticTogglingEnabled = true;
        this.normalStateDrawableId =  StringResIds.iconId;
        this.toggledStateDrawableId = StringResIds.subtitleId;
        // This shows the normal drawable so the image agrees with toggled being false.
        setImageResource(this.normalStateDrawableId);
    }


}
