/*
 * Dialog fragment showing one trip's route, with a map on top and, under a title, the stops of the
 * trip's pattern. show() sets the StopTime, shows the dialog and logs the screen. createContent()
 * builds the whole layout in code and then attaches a map fragment that is given the list. Tapping
 * a stop moves the map camera to it, and touches on the map stop the parent from intercepting
 * them. On resume the window is sized to 90% by 80% of the display, and cancelling reports
 * "MainFragment" as the current screen.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import analytics.ScreenTracker;

import app.adapters.LineStopsAdapter;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.R;
import com.fenvozo.orariGTT.View.TripMapFragment;

import app.settings.BaseDialog;

public class LineRouteSummaryDialog extends BaseDialog {
    private ListView stopsList;
    /**
     * Set by show() before the dialog is shown. The list, the adapter and the map fragment all
     * read it.
     */
    private StopTime stopTime;

    /**
     * Created once in showMapFragment() and kept for later calls. It stays null if stopTime was
     * null at that point.
     */
    private TripMapFragment mapFragment;

    public static String TAG = "PassLinRouSummaryDialog";


    // ----------Interactions----------//

    private void onStopClicked(AdapterView parent, View v, int position, long id){

        // The clicked position indexes the same pattern stop list given to the adapter, so row n
        // maps to stop n.
        Stop stop = stopTime.trip.realmGet$pattern().realmGet$stops().get(position);

        if(stop != null){
            if(mapFragment != null){
                mapFragment.moveCameraToStop(stop);
            }
        }

    }

    /**
     * Runs through the map's touch callback. It asks the map view's parent not to intercept touch
     * events, so gestures on the map stay with the map.
     */
    private void disallowParentIntercept(){
        try{
            // Any failure, for example a fragment with no view yet, is caught here.
            mapFragment.getView().getParent().requestDisallowInterceptTouchEvent(true);
        }catch (Exception e){
            e.toString();
        }
    }


    // ----------Layout----------//

    private void resizeWindow(){

        Window window = null;

        try{
            window = getDialog().getWindow();
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // For example, a 1080x1920 display gives a 972x1536 window, with the doubles truncated
            // by the int casts.
            double smWidth = width * 0.9;
            double smHeight = height * 0.8;

            window.setLayout((int)smWidth, (int)smHeight);
            window.setGravity(Gravity.CENTER);
        }
        catch(Exception e){
            Log.getStackTraceString(e);
        }

    }

    // ----------Fragments----------//

    private void showMapFragment(){

        try{
            FragmentManager fragmentManager = getChildFragmentManager();

            // The fragment is created once and reused on later calls. It is given stopsList, so createContent
            // must build the list before calling this.
            if(mapFragment == null){
                if(stopTime != null){
                    mapFragment = TripMapFragment.newInstance(this, stopTime, stopsList);
                }
            }

            // replace() puts the fragment into the FrameLayout whose id createContent() set to
            // stop_map.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.stop_map, mapFragment)
                    .commit();

            // From now on, each touch on the map calls disallowParentIntercept().
            mapFragment.setTouchCallback(() -> disallowParentIntercept());
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }
    }


    // ----------Creation----------//

    public static BaseDialog show(final FragmentActivity activity, StopTime stopTime){
        // TAG is used as the fragment tag in the manager.
        LineRouteSummaryDialog dialog = new LineRouteSummaryDialog();
        // stopTime must be set before show(), because createContent reads it while the dialog is built.
        dialog.stopTime = stopTime;
        dialog.show(activity.getSupportFragmentManager(), TAG);

        // The screen is logged after show(). ScreenTracker ignores the call if it was never
        // initialized.
        ScreenTracker.INSTANCE.trackScreen(activity, "LineRouteSummaryDialog");

        return dialog;
    }

    @Override
    public Content createContent(Content builder) {

        RelativeLayout mainLayout = new RelativeLayout(MyApplication.getInstance().getApplicationContext());
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainParams);
        mainLayout.setBackgroundResource(R.color.background_light);

        LinearLayout vLayout = new LinearLayout(MyApplication.getInstance().getApplicationContext());
        vLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17f);

        vLayout.setLayoutParams(vParams);

        mainLayout.addView(vLayout);

// map layout
        FrameLayout mapLayout = new FrameLayout(MyApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17f);

        mapParams.height = 0;
        mapParams.weight = 6.f;
        mapLayout.setLayoutParams(mapParams);
        mapLayout.setId(R.id.stop_map);
        vLayout.addView(mapLayout);

// title

        TextView label = new TextView(MyApplication.getInstance().getApplicationContext());
        label.setText(MyApplication.getInstance().getApplicationContext().getString(R.string.stopsList));
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        label.setPadding(2, 2, 2, 2);
        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsText.gravity = Gravity.CENTER_HORIZONTAL;
        paramsText.setMargins(10, 5, 10, 5);
        // The label is not measured yet, so getHeight() is 0 here. All three children are
        // therefore sized only by weight: map 6, label 1, list 7. For example, about 1400 px
        // splits roughly 600/100/700, less the label's margins.
        paramsText.height = label.getHeight();
        label.setLayoutParams(paramsText);
        vLayout.addView(label);

// list

        stopsList = new ListView(MyApplication.getInstance().getApplicationContext());
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17f);

        listParams.height = 0;
        listParams.weight = 7.f;
        stopsList.setLayoutParams(listParams);
        try{
            // The adapter gets the pattern's stops and stopTime.stop. If anything throws, for
            // example with a null stopTime, the exception is caught and the list is still added,
            // without an adapter or click listener.
            stopsList.setAdapter(new LineStopsAdapter(MyApplication.getInstance().getApplicationContext(), R.layout.listview_line_items, stopTime.trip.realmGet$pattern().realmGet$stops(), stopTime.stop));
            stopsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            stopsList.dispatchSetSelected(true);

            stopsList.setOnItemClickListener((parent, v, position, id) -> onStopClicked(parent, v, position, id));

        }
        catch(Exception e){
            Log.getStackTraceString(e);
        }

        vLayout.addView(stopsList);

        // The content view contains the stop_map container that showMapFragment() fills.
        builder.setContentView(mainLayout);
        showMapFragment();
        return builder;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // On cancel, the current screen is reported as "MainFragment".
        ScreenTracker.INSTANCE.trackScreen(getActivity(),"MainFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is done on each resume, when getDialog() has a window to resize.
        resizeWindow();
    }

}
