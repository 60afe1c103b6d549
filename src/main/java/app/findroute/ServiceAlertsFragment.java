/*
 * Shows service alerts from one RSS feed at a time, chosen in a spinner, with a banner ad at the
 * bottom. Choosing a spinner entry or tapping refresh builds an RssFeedLoader for the matching
 * FeedType and queues it with AppState, while a cancelable progress dialog is shown. The loader
 * reports back through onItemsLoaded or onError, which post to a main-looper handler so the list,
 * the dialog and any message change on the UI thread. Tapping an alert opens its URL in a
 * WebViewFragment through the application's navigator. The spinner position goes into the saved
 * state and is restored, and a running load is cancelled on pause.
 */
package app.findroute;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.android.libraries.utils.ads.admob.MyAdView;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

import analytics.ScreenTracker;
import app.core.FragmentNavigator;
import app.loader.RssFeedLoader;
import app.model.DeviationListItem;
import app.search.AppState;
import app.ui.SimpleItemAdapter;
import app.menu.AndroidUtils;

public class ServiceAlertsFragment extends Fragment  implements RssFeedLoader.OnRssListener {

    private RssFeedLoader feedLoader;
    private ListView listView;
    /**
     * Raw list of loaded items, whose entries openServiceWebView casts to DeviationListItem. Null
     * means nothing has loaded yet, while an empty list means a load returned no alerts.
     */
    private List feedItems;
    private View rootView = null;
    private Handler handler;
    private MaterialDialog progressDialog;
    /**
     * Static, so it is shared by all instances; onDetach clears it and every callback checks it
     * for null first.
     */
    private static FragmentNavigator navigator;
    /**
     * Index of the chosen spinner entry, which equals a FeedType ordinal; it is -1 until a
     * selection is made or restored.
     */
    private int spinnerPosition = -1;

    /**
     * Created in onCreate and kept, together with the retained instance, across view rebuilds.
     * showBanner, load, pause and destroy are driven from the lifecycle callbacks.
     */
    private AdManager adManager = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param navigator the navigator notified of this fragment's lifecycle events
     * @return A new instance of fragment ServiceAlertsFragment.
     */
    public static ServiceAlertsFragment newInstance(FragmentNavigator navigator) {
        ServiceAlertsFragment fragment = new ServiceAlertsFragment();
        try {
            ServiceAlertsFragment.navigator = navigator;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(navigator.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        return fragment;
    }

    public ServiceAlertsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the views through the fragment manager, which puts the new view in place of the
        // old one, so rootView, listView, the spinner and the banner are the ones shown.
        getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
        getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
    }

    /**
     * Handles three cases. A non-empty list is bound through SimpleItemAdapter, but only while the
     * activity is alive and not finishing. An empty list clears the adapter and shows a long
     * toast. A null list changes nothing. Exceptions raised here are caught and ignored.
     */
    private void updateList() {
        if (this.feedItems != null && !this.feedItems.isEmpty()) {

            if (this.getActivity() != null && !this.getActivity().isFinishing() && getActivity().getApplicationContext() != null) {
                try {
                    this.listView.setAdapter(SimpleItemAdapter.create(this.getActivity(), R.layout.listview_rss_news_feed_items, this.feedItems));
                } catch (Exception e) {
                    e.toString();
                }
            }
        }
        else
        {
            if (this.feedItems != null && this.feedItems.isEmpty()) {
                try {
                    this.listView.setAdapter(null);
                    Toast.makeText(this.getActivity(), this.getString(R.string.noServiceAlertsFound), Toast.LENGTH_LONG).show();
                }
                catch (IllegalStateException e) {
                    e.toString();
                }
            }
        }
    }

    private void populateSpinner() {
        if (this.rootView != null && this.getActivity() != null) {
            // Labels are added in FeedType declaration order, so spinner position i maps back to
            // FeedType.values()[i]. The default branch adds no label, so this mapping holds only
            // while every constant has a case.
            List list = new ArrayList<>();
            Spinner dropdown = (Spinner) this.rootView.findViewById(R.id.service_alerts_spinner);
            int i = 0;
            //populate
            for (i = 0; i < RssFeedLoader.FeedType.values().length; i++) {
                RssFeedLoader.FeedType feedType = RssFeedLoader.FeedType.values()[i];

                switch (feedType) {
                    case SERVIZIO:
                        list.add(this.getString(R.string.feedSourceServizio));
                        break;
                    case NOTIZIE_EVENTI_INFO:
                        list.add(this.getString(R.string.feedSourceNotizieEventiInfo));
                        break;
                    case TORINO_CINTURA:
                        list.add(this.getString(R.string.feedSourceTorinoCintura));
                        break;
                    case PROVINCIA_REGIONE:
                        list.add(this.getString(R.string.feedSourceProvinciaRegione));
                        break;
                    case VARIE:
                        list.add(this.getString(R.string.feedSourceVarie));
                        break;
                    case FERROVIE:
                        list.add(this.getString(R.string.feedSourceFerrovie));
                        break;
                    case PARCHEGGI:
                        list.add(this.getString(R.string.feedSourceParcheggi));
                        break;
                    default:
                }
            }
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // Recorded before loading so that onSaveInstanceState and the refresh action
                    // use the same feed.
                    spinnerPosition = position;
                    startLoad(RssFeedLoader.FeedType.values()[spinnerPosition]);
                }

                @Override
                public void onNothingSelected(AdapterView parent) {

                }
            });

            // Restores the remembered entry, or else picks the first. The spinner reports this
            // selection to the listener above, which starts loading that feed.
            if (this.spinnerPosition != -1) {
                dropdown.setSelection(this.spinnerPosition, true);
            } else {
                dropdown.setSelection(0);
            }
        }
    }

    private void startLoad(RssFeedLoader.FeedType feedType) {
        if (this.getActivity() != null) {
            // Without an activity no dialog is built, and the loader gets whatever progressDialog
            // last held, possibly null.
            this.progressDialog = new MaterialDialog.Builder(this.getActivity())
                    .title(this.getString(R.string.progressDialogTitle))
                    .content(this.getString(R.string.progressDialogMessage))
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .cancelable(true)
                    .cancelListener(dialog -> ServiceAlertsFragment.this.onProgressCancel(dialog))
                    .show();
        }

        // Each call replaces the field with a new loader, so a cancel from onPause or from the
        // dialog reaches only the latest one.
        feedLoader = new RssFeedLoader(this, this.progressDialog, feedType);
        feedLoader.setPriority(2);
        AppState.addTask(feedLoader);
    }

    private void onProgressCancel(DialogInterface dialog) {
        if (this.feedLoader != null) {
            // Only the latest loader is stopped. The toast after it is still attempted when the
            // fragment has lost its activity, and any exception it throws is ignored.
            this.feedLoader.cancel(true);
        }

        try {
            Toast.makeText(this.getActivity(), this.getString(R.string.researchInterrupted), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across activity recreation, and with it feedItems, adManager and
        // spinnerPosition; only the views are rebuilt.
        setRetainInstance(true);

        setHasOptionsMenu(true);
        this.handler = new Handler(Looper.getMainLooper());

        if (savedInstanceState != null) {
            //retrieve info
            if (savedInstanceState.containsKey("ServiceAlertsSpinnerPosition")) {
                // onCreateView reads the same key again, so the position is restored whichever of
                // the two methods receives the bundle.
                this.spinnerPosition = savedInstanceState.getInt("ServiceAlertsSpinnerPosition");
            }
        }

        // Uses the activity present in onCreate and passes in the analytics object from the
        // application, which must be an OrariGTT for the cast to succeed.
        this.adManager = new AdManager(this.getActivity())
                .configure(AdManager.MaxAdContentRating.RATING_T,
                        AdManager.UnderAgeOfConsent.FALSE,
                        AdManager.ChildDirectedTag.FALSE,
                        ((OrariGTT)MyApplication.getInstance()).getAnalytics());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // Cleared first so items already in the menu are removed before this fragment's menu
            // is inflated. The activity's inflater is used, not the one passed in.
            menu.clear();

            this.getActivity().getMenuInflater().inflate(R.menu.service_alerts_fragment, menu);
        }
        catch (Exception e)
        {
            e.toString();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_service_alerts, container, false);

        if (savedInstanceState != null) {
            //retrieve info
            if (savedInstanceState.containsKey("ServiceAlertsSpinnerPosition")) {
                this.spinnerPosition = savedInstanceState.getInt("ServiceAlertsSpinnerPosition");
            }
        }

        this.listView = (ListView) this.rootView.findViewById(R.id.service_alerts_listView);
        this.listView.setOnItemClickListener((parent, view, position, id) -> openServiceWebView(parent, view, position, id));

        this.populateSpinner();

        ScreenTracker.INSTANCE.trackScreen(this.getActivity(), "ServiceAlertsFragment");

        //AdView
        this.adManager.showBanner((ViewGroup) this.rootView,
                AdSize.SMART_BANNER,
                Gravity.BOTTOM,
                this.getString(R.string.admob_banner_ad_unit_id),
                null,
                (adView, point) -> this.updateAdLayout(adView, point));

        return rootView;
    }

    /**
     * Banner callback that lifts the navigation drawer pin above the ad by setting its bottom
     * margin to point.y plus 15; for example, 150 gives 165. It hides the ad view when point.x is
     * 0 and shows it otherwise. It returns null in the kotlin.Unit return type.
     */
    private kotlin.Unit updateAdLayout(MyAdView adView, Point point) {
        if (this.getActivity() != null) {
            View view = this.getActivity().findViewById(R.id.navigation_drawer_dragger_pin);

            if (view != null) {
                // The cast assumes the pin's parent gives it margin layout params.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.bottomMargin = point.y + 15;
                view.setLayoutParams(params);
            }
        }
        if (point.x == 0)
            adView.setVisibility(View.GONE);
        else
            adView.setVisibility(View.VISIBLE);

        return null;
    }

    /**
     * position indexes feedItems directly, which matches the adapter built from the same list in
     * updateList.
     */
    private void openServiceWebView(AdapterView parent, View view, int position, long id) {
        ((OrariGTT)MyApplication.getInstance()).getOrCreateFragmentNavigator()
                .showSpecialFragment(WebViewFragment.newInstance(((DeviationListItem)this.feedItems.get(position)).getUrl()), ServiceAlertsFragment.this.getString(R.string.serviceAlertWebViewFragmentTag));
    }

    @Override
    public void onDestroy() {
        // The destroy event is reported while the static navigator is still set, before onDetach
        // clears it. The ad manager is released here, not when the view is torn down.
        if (navigator != null) navigator.onFragmentDestroyed(this);
        this.adManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (navigator != null) navigator.onFragmentDetached(this);

        navigator = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Reloads the current feed. With no selection yet, rebuilding the spinner selects an
            // entry and starts a load through its listener. Either way the method returns false
            // after handling.
            if (this.spinnerPosition != -1)
                this.startLoad(RssFeedLoader.FeedType.values()[this.spinnerPosition]);
            else this.populateSpinner();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (navigator != null) navigator.onFragmentPaused(this);

        // Pausing abandons an unfinished load, and the list keeps the items from the last
        // completed one.
        if (this.feedLoader != null && !this.feedLoader.isCancelled())
            this.feedLoader.cancel(true);
        this.adManager.pause();

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            MenuItem item = menu.findItem(R.id.action_refresh);
            item.setEnabled(true);
        } catch (Exception e) {
            e.toString();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (this.getActivity() != null) {

            final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            
            if (actionBar != null) {
               actionBar.setTitle(R.string.drawerTitleServiceAlerts);
            }


            // The keyboard is hidden again by onDelayedResume 200 ms after the immediate call
            // below.
            this.handler.postDelayed(() -> ServiceAlertsFragment.this.onDelayedResume(), 200);

            if (navigator != null) navigator.onFragmentResumed(this);

            AndroidUtils.hideKeyboard(this.getActivity());
            // Adjust-resize makes the window shrink to make room for a soft keyboard instead of
            // panning.
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Runs even without an activity, pairing with adManager.pause in onPause.
        this.adManager.load();
    }

    private void onDelayedResume() {
        AndroidUtils.hideKeyboard(this.getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current spinner position
        outState.putInt("ServiceAlertsSpinnerPosition", this.spinnerPosition);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onError(String message, boolean showMessage) {
        // The loader's callbacks may arrive off the UI thread, and posting to the main-looper
        // handler keeps all view and dialog work on that thread. Nothing is posted if onCreate has
        // not yet created the handler.
        if (this.handler != null)
            this.handler.post(() -> ServiceAlertsFragment.this.onLoadResult(showMessage, message));
    }

    @Override
    public void onItemsLoaded(List items) {
        if (this.handler != null)
            this.handler.post(() -> ServiceAlertsFragment.this.applyFeedItems(items));
    }

    private void applyFeedItems(List items) {
        // The previous list is emptied before the field is pointed at the new one.
        if (this.feedItems != null) this.feedItems.clear();

        this.feedItems = items;
        this.updateList();

        // The progress dialog closes only after the list has been updated.
        if (this.progressDialog != null && this.progressDialog.isShowing()) this.progressDialog.dismiss();
    }

    private void onLoadResult(boolean showMessage, String message) {
        // Dismissed first, whether or not a message follows.
        if (this.progressDialog != null && this.progressDialog.isShowing()) this.progressDialog.dismiss();

        // A message appears only when showMessage is true and the activity is alive and not
        // finishing. An IllegalStateException from a detached fragment drops the message.
        if (showMessage && this.getActivity() != null) {
            if (this.getActivity().isFinishing()) {
                return;
            }
            else
                try {
                    this.showMessage(message);
                }
                catch (IllegalStateException e)
                {
                    e.toString();
                }
        }
    }

    private void showMessage(String message) {
        // A null or empty message, or a missing activity, shows no dialog.
        if (message != null && message.length() > 0 && this.getActivity() != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this.getActivity());
            builder.title(R.string.dialogTitleAdvise)
                    .content(message)
                    .positiveText(R.string.positiveButtonOK)
                    .show();
        }
    }
}
