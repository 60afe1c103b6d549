/*
 * Static Android helpers for views and resources. They hide or show the soft keyboard, convert dp
 * and sp sizes to pixels using the system display metrics, and look up colors and tintable
 * drawables. They can also walk a Context's wrapper chain to find the Activity behind it.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class AndroidUtils {
    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored, and nothing happens if no view has focus, because the window
        // token comes from the focused view.
        if (activity == null) return;
        View viewFocus = activity.getCurrentFocus();
        if (viewFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system metrics, not a Context's, and the cast truncates: density 2.0 turns 10
        // dp into 20 px, while density 1.5 turns 3 dp into 4.5, stored as 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getColor(Context context, int res) {
        return ContextCompat.getColor(context, res);
    }

    public static Activity scanForActivity(final Context context) {
        Context cur = context;
        // Unwraps through getBaseContext until an Activity appears; returns null once the chain
        // reaches a context that is not a ContextWrapper.
        while (cur instanceof ContextWrapper) {
            if (cur instanceof Activity) return (Activity) cur;
            cur = ((ContextWrapper) cur).getBaseContext();
        }
        return null;
    }

    public static Drawable getTintedDrawable(Context context, int drawableId) {
        Drawable res = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
        // DrawableCompat.wrap returns a drawable that accepts DrawableCompat tint calls on all API
        // levels.
        return DrawableCompat.wrap(res);
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void tintImage(ImageView view, int tintColor) {
        Drawable icon = view.getDrawable();
        // Wraps the current image so the tint applies, sets it back on the view, and invalidates
        // to force a redraw.
        Drawable newIcon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(newIcon, tintColor);
        view.setImageDrawable(newIcon);
        view.invalidate();
    }

    public static void showKeyboard(final Context context, final EditText view) {
        // A Handler built without a Looper binds to the calling thread's looper, so this must run
        // on a thread that has one, normally the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    public static int spToPx(int sp) {
        // applyDimension scales sp by the display's scaledDensity, which includes the user's font
        // scale, then truncates; with scaledDensity 2.0, 14 sp gives 28 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}
