/*
 * Shows the routes of a found journey in a dialog fragment: a map pane, a title, the route list
 * and a bottom bar with show-on-map and clear-route buttons. newInstance passes the activity,
 * journey and planner fragment in through fields. createContent builds the layout in code and then
 * attaches a RouteMapFragment as a child fragment. Tapping a row draws that route on the embedded
 * map and stores its index. That index enables the show-on-map button and, when the content is
 * rebuilt, restores the list selection and redraws the route after a one-second delay.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.Journey;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;

import analytics.ScreenTracker;
import app.findroute.FindRouteFragment;
import app.findroute.RouteMapFragment;
import app.settings.BaseDialog;
import app.ui.RouteListAdapter;

public class JourneyListDialog extends BaseDialog {
    public final static String TAG = "v";
    public Journey journey = null;
    private FragmentActivity activity;
    private FindRouteFragment findRoute = null;
    private RouteMapFragment mapFragment = null;
    private Button showOnMapButton;
    private Button clearRouteButton;
    private ListView routeList;
    /**
     * -1 means no route chosen yet; it decides whether showOnMapButton is enabled and whether
     * createContent restores a selection.
     */
    private int selectedIndex = -1;
    /**
     * Bound to the main looper; used for the delayed restoreSelection call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
	
	private void onRouteSelected(AdapterView parent, View view, int selected, long l) {
        showOnMapButton.setEnabled(true);

        
        Route route = null;
        // The list position is used directly as the index into journey.routes, because the adapter
        // is built on that same list.
        if (this.journey != null && this.journey.routes != null && this.journey.routes.size() > 0) {
            route = this.journey.routes.get(selected);
        }

        if (route != null && mapFragment != null)
            mapFragment.drawRoute(route);

        selectedIndex = selected;
    }
	
    private void restoreSelection() {
        if (mapFragment != null && journey != null && journey.routes != null)
            if (journey.routes.size() > this.selectedIndex) {
                mapFragment.drawRoute(journey.routes.get(selectedIndex));
            }
    }



    private void onShowOnMapClicked(View view) {
        if (this.journey != null && this.journey.routes != null) {
            if (this.journey.routes.size() > this.selectedIndex) {
                // Hands the route to the planner's own map fragment, not the map embedded in this
                // dialog, then closes.
                this.findRoute.mapFragment.showRoute(this.journey.routes.get(selectedIndex));
            }
        }
        dismiss();

    }

    /**
     * A dialog the system recreated has no findRoute (the recreated screen opens on the arrivals,
     * without the planner or its route): it only closes.
     */
    private void onClearRouteClicked(View view) {
        if (findRoute != null)
            findRoute.clearJourney();
        dismiss();
    }

    /**
     * Set as the map's touch callback so the parent views stop taking the map's touch events; any
     * failure, such as the map having no view yet, is swallowed.
     */
    private void disallowParentIntercept() {
        try {
            mapFragment.getView().getParent().requestDisallowInterceptTouchEvent(true);
        } catch (Exception e) {
            e.toString();
        }

    }

    /**
     * The fields are set directly on the new instance, and the screen view for this dialog is
     * recorded at creation.
     */
    public static BaseDialog newInstance(FragmentActivity activity, Journey journey, FindRouteFragment findRoute) {
        JourneyListDialog frag = new JourneyListDialog();

        frag.activity = activity;
        frag.journey = journey;
        frag.findRoute = findRoute;

        ScreenTracker.INSTANCE.trackScreen(activity, JourneyListDialog.class.getSimpleName());

        return frag;
    }

    private void resizeWindow() {
        try {
            // Called from onResume, when the dialog has a window; any failure leaves the default
            // size.
            Window window = getDialog().getWindow();

            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);

            int width = size.x; 
            int height = size.y; 

            // Example: a 1080 by 1920 display gives a 972 by 1536 window; the compound assignment
            // casts the product back to int, dropping any fraction.
            width *= 0.9;
            height *= 0.8;

            try {
                window.setLayout(width, height);
                window.setGravity(Gravity.CENTER);
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
            }


        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    private void setupMap() {
        // The child fragment manager ties the map's lifecycle to this dialog.
        FragmentManager fm = getChildFragmentManager();
        // An existing map fragment is reused and added again when the content is rebuilt.
        if (mapFragment == null) {
            mapFragment = RouteMapFragment.newInstance();
        }

        // Replaces into the frame with id stop_map, so the frame must already be in the content
        // view; createContent calls this after setContentView.
        fm.beginTransaction().replace(R.id.stop_map, mapFragment).commit();
        mapFragment.setTouchCallback(
                () ->disallowParentIntercept()
        );
    }

    @Override
    public Content createContent(Content content) {


        RelativeLayout mainLayout = new RelativeLayout(MyApplication.getInstance().getApplicationContext());
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundResource(R.color.background_light);

        LinearLayout mainLinear = new LinearLayout(MyApplication.getInstance().getApplicationContext());
        mainLinear.setOrientation(LinearLayout.VERTICAL);
        mainLinear.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                17f));
        mainLayout.addView(mainLinear);

        FrameLayout frameLayout = new FrameLayout(MyApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 17f);
        // Height 0 with weights lets the map (6), title (1) and list (7) share the free height:
        // 1400 px splits into 600, 100 and 700 px.
        mapParams.height = 0;
        mapParams.weight = 6f;
        frameLayout.setLayoutParams(mapParams);
        frameLayout.setId(R.id.stop_map);

        mainLinear.addView(frameLayout);

        TextView textView = new TextView(MyApplication.getInstance().getApplicationContext());
        textView.setText(MyApplication.getInstance().getApplicationContext().getString(R.string.journeyList));
        textView.setTextSize(16f);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(2, 2, 2, 2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.setMargins(10, 5, 10, 5);
        // A TextView that has not been laid out reports height 0, so the title is sized by its
        // weight as well.
        titleParams.height = textView.getHeight();

        textView.setLayoutParams(titleParams);

        mainLinear.addView(textView);


        routeList = new ListView(MyApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 17f);
        listParams.height = 0;
        listParams.weight = 7f;
        routeList.setLayoutParams(listParams);

        // Without routes, the list gets no adapter and stays empty.
        if (journey != null && journey.routes != null)
            routeList.setAdapter(new RouteListAdapter(MyApplication.getInstance().getApplicationContext(), R.layout.listview_route_items, this.journey.routes));

        routeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        routeList.dispatchSetSelected(true);
        routeList.setOnItemClickListener((adapterView, view, i, l) -> onRouteSelected(adapterView, view, i, l));

        mainLinear.addView(routeList);

        // Only when a route was chosen before the content was rebuilt: the row is checked and
        // scrolled to, and the map route is redrawn 1000 ms later.
        if (this.selectedIndex != -1) {
            routeList.setSelection(this.selectedIndex);
            routeList.setItemChecked(selectedIndex, true);
            routeList.smoothScrollToPosition(selectedIndex);
            handler.postDelayed(() ->restoreSelection(), 1000);
        }

        // Inflates the bottom bar with the inflater of the application's current activity; the two
        // buttons are then found inside it by id.
        LayoutInflater inflater = ((OrariGTT) MyApplication.getInstance()).getActivity().getLayoutInflater();

        View bottomBar = inflater.inflate(R.layout.dialog_journey_summary_bottom, null);
        mainLinear.addView(bottomBar);

        showOnMapButton = mainLinear.findViewById(R.id.buttonShowOnMap);
        clearRouteButton = mainLinear.findViewById(R.id.buttonClearRoute);

        // Show on map stays disabled until a route is picked, because onShowOnMapClicked uses
        // selectedIndex as a list index.
        if (this.selectedIndex == -1)
            this.showOnMapButton.setEnabled(false);
        else
            this.showOnMapButton.setEnabled(true);

        showOnMapButton.setOnClickListener(v -> onShowOnMapClicked(v));
        clearRouteButton.setOnClickListener(v -> onClearRouteClicked(v));

        content.setContentView(mainLayout);

        setupMap();

        return content;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling records the route finder as the current screen again.
        ScreenTracker.INSTANCE.trackScreen(getActivity(), FindRouteFragment.class.getSimpleName());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the window is set again to 90% by 80% of the display.
        resizeWindow();
    }



}
