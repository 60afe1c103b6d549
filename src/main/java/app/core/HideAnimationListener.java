/*
 * Holds the fragment and the transaction that performHide began but did not commit; only the end
 * callback acts, while the start and repeat callbacks are empty.
 */
package app.core;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * AnimationListener used by {@link FragmentNavigator#performHide(String)} to
 * remove the fragment from the transaction once the exit animation finishes.
 */
class HideAnimationListener implements Animation.AnimationListener {

    private final FragmentNavigator navigator;
    private final Fragment fragment;
    private final FragmentTransaction transaction;

    HideAnimationListener(FragmentNavigator navigator, Fragment fragment, FragmentTransaction transaction) {
        this.navigator = navigator;
        this.fragment = fragment;
        this.transaction = transaction;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (fragment != null) {
                if (fragment.getView() != null) {
                    fragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }

            // Removal is committed only here; performHide starts the animation only for a non-null
            // fragment with a view, so these callbacks arrive only in that case.
            transaction.remove(fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
