/*
 * Builds the about screen in code on top of an inflated layout. It shows the app icon, the app
 * name with the installed version, and a description. Below these are a tappable ads-settings line
 * that calls AdManager.init and a tappable acknowledgements line that opens a dialog with two
 * dedication strings. Detach, pause and resume are forwarded to a static listener that newInstance
 * sets. onResume also sets the action bar title and hides the keyboard 200 ms later through a
 * main-looper handler created in onCreate.
 */
package app.findroute;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.orariGTT.R;

import analytics.ScreenTracker;
import app.core.FragmentNavigator;
import app.app.lifecycle.FragmentLifecycleListener;
import app.menu.AndroidUtils;

public class AboutFragment extends Fragment {
    /**
     * Static, so every instance shares the listener last passed to newInstance. onDetach sets it
     * back to null, and after that the callbacks report nothing until newInstance runs again.
     */
    private static FragmentLifecycleListener listener;
    private Handler handler;

    /**
     * Appends one vertical LinearLayout to rootView, which must be a ViewGroup for the final cast
     * to succeed. Rows appear top to bottom in the order they are added below.
     */
    private void buildLayout(View rootView) {
        LinearLayout linearLayout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        llParam.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(llParam);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView img = new ImageView(this.getActivity());
        img.setImageResource(R.drawable.ic_app_aboutactivity);
        linearLayout.addView(img);

        try {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            TextView txtVw = new TextView(this.getActivity());
            // Reads versionName from this app's own package. If the lookup throws
            // NameNotFoundException, the version row is left out and every other row is still
            // added.
            PackageInfo pInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
            txtVw.setText(this.getString(R.string.app_name) + " v." + pInfo.versionName);
            txtVw.setLayoutParams(params);
            txtVw.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(txtVw);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv = new TextView(this.getActivity());
        tv.setText(R.string.aboutActivityText);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(tv);

        // An empty TextView serves as a blank spacer row between the description and the
        // ads-settings line; the same is done again before the acknowledgements line.
        tv = new TextView(this.getActivity());
        linearLayout.addView(tv);

        //Ads Settings
        tv = new TextView(this.getActivity());
        SpannableString adsSpanned = new SpannableString(this.getString(R.string.aboutActivityAdsSettings) + ".");
        adsSpanned.setSpan(new StyleSpan(Typeface.ITALIC), 0, adsSpanned.length(), 0);
        tv.setText(adsSpanned);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setClickable(true);
        tv.setPadding(5, 5, 5, 5);
        tv.setOnClickListener(v -> onAdsClick(v));
        linearLayout.addView(tv);

        tv = new TextView(this.getActivity());
        linearLayout.addView(tv);

        tv = new TextView(this.getActivity());
        SpannableString spanned = new SpannableString(this.getString(R.string.aboutActivityRingraziamenti) + ".");
        spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), 0);
        // Both StyleSpans cover the full range and their styles combine, so the acknowledgements
        // line shows underlined, bold and italic.
        spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, spanned.length(), 0);
        spanned.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanned.length(), 0);
        tv.setText(spanned);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setClickable(true);
        tv.setPadding(5, 5, 5, 5);
        tv.setOnClickListener(v -> onThanksClick(v));
        linearLayout.addView(tv);

        ((ViewGroup) rootView).addView(linearLayout);
    }

    private void onAdsClick(View view) {
        AdManager.init(this.getActivity());
    }

    private void onThanksClick(View view) {
        String dediG = this.getString(R.string.aboutActivityDedicaG);
        String dediT = this.getString(R.string.aboutActivityDedicaT);

        // The two dedications are separated and padded by blank lines, and the single positive
        // button closes the dialog.
        new MaterialDialog.Builder(this.getActivity())
                .title(R.string.aboutActivityRingraziamenti)
                .content("\n\n" + dediG + "\n\n" + dediT + "\n\n")
                .positiveText(this.getString(R.string.aboutActivityRingraziamentiCloseButton))
                .show();
    }

    /**
     * onResume calls it 200 ms after resuming.
     */
    private void hideKeyboard() {
        AndroidUtils.hideKeyboard(this.getActivity());
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param navigator the navigator notified of this fragment's lifecycle events
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance(FragmentNavigator navigator) {
        AboutFragment fragment = new AboutFragment();
        try {
            // The navigator is only stored in the static listener field, and the new fragment
            // carries no arguments.
            listener = navigator;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(navigator.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        return fragment;
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // Bound to the main looper so the delayed hideKeyboard posted from onResume runs on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about_layout, container, false);

        buildLayout(rootView);

        // Reports the screen under the fixed name AboutFragment each time the view is created.
        ScreenTracker.INSTANCE.trackScreen(this.getActivity(), "AboutFragment");

        return rootView;
    }

    @Override
    public void onDetach() {
        if (listener != null) listener.onFragmentDetached(this);

        // Cleared after notifying, so pause and resume calls on any instance skip the listener
        // until a new one is set.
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

        // Assumes the host activity is an AppCompatActivity; the title is set only when it has a
        // support action bar.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) actionBar.setTitle(R.string.drawerTitleAbout);

        this.handler.postDelayed(() -> AboutFragment.this.hideKeyboard(), 200);

        if (listener != null) listener.onFragmentResumed(this);
    }
}
