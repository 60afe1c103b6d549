/*
 * Wires up the app's left navigation drawer. initialize takes the activity and a
 * FragmentNavigator, finds the drawer views, fills the six menu rows, and sets up the like view
 * and share button. It then either starts NFC status polling or, with no NFC adapter, hides the
 * NFC block. The controller is one shared instance from getInstance, and every field stays null
 * until initialize runs. Menu taps show a fragment by tag through the navigator, and drawer open
 * and close events go to EventBus and show or hide the keyboard. NfcStatusTask and
 * NfcSettingsClickListener read the controller's private state through its package-level static
 * accessors.
 */
package com.fenvozo.orariGTT.View.Control;

import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.Model.MyDrawerLayout;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;

import java.util.Timer;

import app.ui.EventBus;
import app.menu.AndroidUtils;
import app.core.FragmentNavigator;

public class NavDrawerController {
    private static final String TAG = "NavDrawerController";
    /**
     * Created lazily by getInstance on first call and reused afterwards.
     */
    private static NavDrawerController instance = null;

    private AppCompatActivity activity = null;
    private NfcAdapter nfcAdapter = null;
    private FragmentNavigator navigator = null;
    private Handler mainHandler = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private MyDrawerLayout drawerLayout = null;
    private View drawerView = null;
    private Timer nfcTimer = null;
    private View selectedRow = null;

    /**
     * These package-level accessors let NfcStatusTask and NfcSettingsClickListener, which hold
     * only the controller, read its private fields; each returns null until initialize has set it.
     */
    static AppCompatActivity getActivity(NavDrawerController controller) {
        return controller.activity;
    }

    static View getDrawerView(NavDrawerController controller) {
        return controller.drawerView;
    }

    static Handler getMainHandler(NavDrawerController controller) {
        return controller.mainHandler;
    }

    /**
     * Returns the one shared controller, creating it on the first call with all fields null.
     */
    public static NavDrawerController getInstance() {
        if (instance == null) {
            instance = new NavDrawerController();
        }
        return instance;
    }

    public MyDrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Call after the activity's content view holds drawer_layout, the left container, the six
     * rows, like_view and fb_share_button, because each is found by id and used without a null
     * check (only drawerView is checked, at the end).
     */
    public void initialize(AppCompatActivity activity, FragmentNavigator navigator) {

        // Get NfcAdapter
        //
        this.activity = activity;
        // Null on devices without NFC hardware, which decides at the end whether polling starts or
        // the NFC block is hidden.
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        this.navigator = navigator;
        // Main-looper handler so that NfcStatusTask, which runs on the Timer thread, can post its
        // view updates to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        // Initialize NavigationDrawer layout
        //
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The left container holds the like view and the NFC indication block looked up later.
        drawerView = activity.findViewById(R.id.drawer_layout_left_container);

        // Enlarge the edge dragging area of the Navigation Drawer
        // This function changes NavDrawer mLeftDragger (ViewDragHelper) mEdgeSize
        //
        drawerLayout.setNavDrawerDragMarginMultiplier(3.5);
        // With two or more fingers down, MyDrawerLayout keeps the drawer locked closed while it
        // decides whether to intercept, so multi-touch gestures on the content don't drag the
        // drawer.
        drawerLayout.setTwoFingerLock(true);
        // DrawerStateListener reads navigator and activity, which are already set above.
        drawerLayout.addDrawerListener(new DrawerStateListener());


        // Drawer shadow on the start edge
        //
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Setup "hamburger" action button
        //
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawerOpen, R.string.drawerClose);
        // syncState matches the toggle icon to the drawer's current open or closed state; the
        // activity reaches the toggle through getDrawerToggle.
        drawerToggle.syncState();


        // Setup custom buttons click listener
        //
        MenuClickListener clickListener = new MenuClickListener();

        // PtArrival
        //
        View row = activity.findViewById(R.id.pt_arrival);
        // Each row contains its own navDrawerTextView and navDrawerImageView, so the same child
        // ids are looked up inside each row in turn.
        row.setOnClickListener(clickListener);
        TextView text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.ptArrival));
        ImageView image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_search));

        // Lines Details
        //
        row = activity.findViewById(R.id.lines_details);
        row.setOnClickListener(clickListener);
        text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.linesDetails));
        image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_import_export));

        // Stop Map
        //
        row = activity.findViewById(R.id.stop_map);
        row.setOnClickListener(clickListener);
        text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.stopMap));
        image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_map));

        // Find Routes
        //
        row = activity.findViewById(R.id.find_routes);
        row.setOnClickListener(clickListener);
        text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.findRoutes));
        image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_direction));

        // Service Alerts
        //
        row = activity.findViewById(R.id.service_alerts);
        row.setOnClickListener(clickListener);
        text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.serviceAlerts));
        image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_warning));

        // About
        //
        row = activity.findViewById(R.id.about);
        row.setOnClickListener(clickListener);
        text = row.findViewById(R.id.navDrawerTextView);
        text.setText(activity.getString(R.string.about));
        image = row.findViewById(R.id.navDrawerImageView);
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_info));

        // Initialize facebook components
        //
        LikeView likeView = drawerView.findViewById(R.id.like_view);
        // The like view targets a page object rather than a URL to share.
        likeView.setObjectIdAndType("https://www.facebook.com/SampleTransitApp", LikeView.ObjectType.PAGE);


        // Prepare facebook ShareDialog
        //
        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentTitle(MyApplication.getInstance().getString(R.string.app_name))
                .setContentDescription(MyApplication.getInstance().getString(R.string.facebook_description))
                .setContentUrl(Uri.parse("https://www.facebook.com/SampleTransitApp"))
                .setImageUrl(Uri.parse("http://www.app-maker.example/wordpress/wp-content/uploads/2014/03/ic_launcher_512x512-120x120.png"))
                .build();
        // The share button posts the link content built above, using the app name and description
        // strings as title and text.
        ShareButton fbShareButton = activity.findViewById(R.id.fb_share_button);
        fbShareButton.setShareContent(shareContent);


        // Setup NFC polling
        //
        if (nfcAdapter != null) {
            // Polling starts at once and repeats every 2 seconds, refreshing the NFC status shown
            // in the drawer.
            startNfcPolling();
        }
        else if (drawerView != null) {
            // Without an adapter the NFC indications are hidden once here, and no timer is
            // created.
            LinearLayout nfcIndications =  drawerView.findViewById(R.id.nfc_indications);
            nfcIndications.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the tapped row's id to a fragment tag and shows that fragment; any other id falls back
     * to the main fragment. It then moves the selected state from the previous row to this one, so
     * one row at a time appears selected, and closes the drawer.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pt_arrival:
                    navigator.showFragment(activity.getString(R.string.mainFragmentTag));
                    break;

                case R.id.lines_details:
                    navigator.showFragment(activity.getString(R.string.linesMainFragmentTag));
                    break;

                case R.id.stop_map:
                    navigator.showFragment(activity.getString(R.string.mapFragmentTag));
                    break;

                case R.id.find_routes:
                    navigator.showFragment(activity.getString(R.string.findRouteMainFragmentTag));
                    break;

                case R.id.service_alerts:
                    navigator.showFragment(activity.getString(R.string.serviceAlertsFragmentTag));
                    break;

                case R.id.about:
                    navigator.showFragment(activity.getString(R.string.aboutFragmentTag));
                    break;

                default:
                    navigator.showFragment(activity.getString(R.string.mainFragmentTag));
            }

            // selectedRow is null before the first tap.
            if (selectedRow != null)
                selectedRow.setSelected(false);
            selectedRow = v;
            v.setSelected(true);

            // close the drawer
            //
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }


    /**
     * Only the open and closed events do work; the slide and state-change callbacks are empty.
     */
    private class DrawerStateListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerClosed(View drawerView) {

            // Notify bus listeners
            //
            EventBus.getInstance().notifyDrawerClosed();

            // Set focus to the "fermata" EditText if it is empty
            //
            try {
                // When the drawer closes over the main fragment and its stop field is empty, the
                // keyboard is opened on that field. Any failure, such as a null current tag or a
                // fragment without a view, is caught and only the keyboard step is skipped.
                if (navigator.getCurrentTag().equals(activity.getString(R.string.mainFragmentTag))) {
                    View mainFragmentView = navigator.getFragment(activity.getString(R.string.mainFragmentTag)).getView();
                    EditText editText = mainFragmentView.findViewById(R.id.editTextFermata);
                    if (editText.getText().length() == 0)
                        AndroidUtils.showKeyboard(activity, editText);
                }
            } catch (Exception e) {
                e.toString();
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Opening the drawer hides the keyboard, the counterpart of showing it on close.
            EventBus.getInstance().notifyDrawerOpened();

            // close keyboard
            //
            AndroidUtils.hideKeyboard(activity);
        }
    }

    /**
     * Timer runs NfcStatusTask on its own background thread with no delay and a 2000 ms period;
     * the task posts to mainHandler, so initialize must have set that handler first.
     */
    public void startNfcPolling() {

        nfcTimer = new Timer();
        NfcStatusTask nfcStatusTask = new NfcStatusTask(this);
        nfcTimer.schedule(nfcStatusTask, 0, 2000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startNfcPolling always builds a new one;
     * nfcTimer keeps pointing at the cancelled timer.
     */
    public void stopNfcPolling() {
        if (nfcTimer != null)
            nfcTimer.cancel();
    }
}
