package app.app.lifecycle;

import androidx.fragment.app.Fragment;

/**
 * Receives the lifecycle events that the navigator's fragments report about themselves.
 */
public interface FragmentLifecycleListener {
    void onFragmentAttached(Fragment fragment);

    void onFragmentDetached(Fragment fragment);

    void onFragmentPaused(Fragment fragment);

    void onFragmentResumed(Fragment fragment);

    void onFragmentStarted(Fragment fragment);

    void onFragmentStopped(Fragment fragment);

    void onFragmentViewDestroyed(Fragment fragment);

    void onFragmentDestroyed(Fragment fragment);
}
