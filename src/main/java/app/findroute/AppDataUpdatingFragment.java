package app.findroute;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvozo.orariGTT.R;

import app.core.FragmentNavigator;
import app.app.lifecycle.FragmentLifecycleListener;

/**
 * Screen that only inflates a fixed layout. Its one job beyond that is reporting lifecycle events
 * to the listener.
 */
public class AppDataUpdatingFragment extends Fragment {
    /**
     * This field is static, so every instance shares the listener from the latest newInstance
     * call. onDetach clears it, and later callbacks are skipped.
     */
    private static FragmentLifecycleListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param navigator the navigator notified of this fragment's lifecycle events
     * @return A new instance of fragment AppDataUpdatingFragment.
     */
    public static AppDataUpdatingFragment newInstance(FragmentNavigator navigator) {
        AppDataUpdatingFragment fragment = new AppDataUpdatingFragment();
        try {
            listener = navigator;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(navigator.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        return fragment;
    }

    public AppDataUpdatingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_app_data_updating_layout, container, false);
    }

    @Override
    public void onDetach() {
        if (listener != null) listener.onFragmentDetached(this);

        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        if (listener != null) listener.onFragmentPaused(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) listener.onFragmentResumed(this);
    }
}
