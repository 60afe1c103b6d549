/*
 * Holds the views of one route row and builds its transport icons. The row's text views are found
 * by id on first request and then cached. bindRoute clears the icon strip and, for each partial
 * route, adds a walking, bus, metro or train image. For transit steps with a short name it also
 * adds a coloured line label and registers it in the adapter's shared sizedViews list.
 * resizeLabels squares every label in that list. The layout-change handlers call it when a label
 * reaches a positive size different from the last one recorded, and they are attached only while
 * listenToLayout is true.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.MeansOfTransport;
import com.fenvozo.orariGTT.Model.Journey.PartialRoute;
import com.fenvozo.orariGTT.Model.Journey.Route;
import com.fenvozo.orariGTT.R;

import java.util.ArrayList;

public class RouteViewHolder {

    /**
     * The row's root view, inflated by the adapter. Every lookup below searches inside it.
     */
    private View rowView;
    private TextView startView = null;
    private TextView endView = null;
    private TextView timeView = null;
    private TextView distanceView = null;
    private TextView changesView = null;
    private LinearLayout iconsLayout = null;

    /**
     * True once bindRoute has built the icons of a route for this holder.
     */
    private boolean routesAdded = false;
    /**
     * When true, bindRoute attaches a layout-change listener to each new label. It starts false.
     */
    private boolean listenToLayout = false;
    private RouteListAdapter adapter;
    /**
     * Last positive label size recorded by any of this holder's handlers. There is one pair for
     * the whole holder, so a size change in any of its labels resizes all shared labels.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    public RouteViewHolder(View rowView, RouteListAdapter adapter) {
        this.rowView = rowView;
        this.adapter = adapter;
    }

    /**
     * The holder stays tied to one row view, so the strip is looked up once and the cached
     * reference is reused on every rebind.
     */
    private LinearLayout getIconsLayout(){
        if(iconsLayout == null) {
            iconsLayout = rowView.findViewById(R.id.routeSummaryIconsLinearLayout);
        }
        return iconsLayout;
    }

    /**
     * Runs resizeLabels when a bus or tram label is laid out with a positive size that differs
     * from the recorded pair, then records that size. After -1 x -1, a 40x24 layout resizes, and a
     * second 40x24 layout does nothing.
     */
    private void onBusLabelLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){

        int currentWidth = v.getWidth();
        int currentHeight = v.getHeight();

        //ridimensiona solo se le dimensioni attuali sono valide
        if(currentWidth>0 && currentHeight>0) {

            if (currentWidth!=lastWidth||currentHeight!=lastHeight){
                this.resizeLabels();
                lastWidth = currentWidth;
                lastHeight = currentHeight;
            }
        }
    }
    /**
     * The same check as the bus handler, for metro labels. It updates the same lastWidth and
     * lastHeight.
     */
    private void onMetroLabelLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        int currentWidth = v.getWidth();
        int currentHeight = v.getHeight();

        //ridimensiona solo se le dimensioni attuali sono valide
        if(currentWidth>0 && currentHeight>0) {

            if (currentWidth!=lastWidth||currentHeight!=lastHeight){
                this.resizeLabels();
                lastWidth = currentWidth;
                lastHeight = currentHeight;
            }
        }
    }
    /**
     * The same check again, for train labels.
     */
    private void onTrainLabelLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        int currentWidth = v.getWidth();
        int currentHeight = v.getHeight();

        //ridimensiona solo se le dimensioni attuali sono valide
        if(currentWidth>0 && currentHeight>0) {

            if (currentWidth!=lastWidth||currentHeight!=lastHeight){
                this.resizeLabels();
                lastWidth = currentWidth;
                lastHeight = currentHeight;
            }
        }

    }

    /**
     * Makes each shared label square, using the larger of its own current width and height, so a
     * 40x24 label is set to 40x40. maxSize is raised first to the largest dimension seen so far
     * and only gates the resize, which starts once any label reached has had a positive size.
     */
    private void resizeLabels(){
        for(Object view : this.adapter.sizedViews){
            this.adapter.maxSize = Math.max(Math.max(this.adapter.maxSize, ((View) view).getWidth()), ((View)view).getHeight());

            if(this.adapter.maxSize>0) {
                ((TextView) view).setWidth(Math.max(((View) view).getWidth(),
                        ((View) view).getHeight()));
                ((TextView) view).setHeight(Math.max(((View) view).getWidth(),
                        ((View) view).getHeight()));

            }
        }
    }

    /**
     * Each getter below finds its view on the first call and caches it for later binds of the same
     * row.
     */
    public TextView getChangesView(){
        if(changesView == null){
            changesView =  rowView.findViewById(R.id.listViewRouteSubItemsTextViewChangesValue);
        }
        return changesView;
    }

    public TextView getDistanceView(){
        if(distanceView == null){
            distanceView = rowView.findViewById(R.id.listViewRouteSubItemsTextViewDistanceValue);
        }
        return distanceView;
    }

    public TextView getEndView(){
        if(endView == null){
            endView = rowView.findViewById(R.id.listViewRouteSubItemsTextViewEndValue);
        }
        return endView;
    }

    public TextView getStartView() {
        if(startView ==null){
            startView = rowView.findViewById(R.id.listViewRouteSubItemsTextViewStartValue);
        }
        return startView;
    }

    public TextView getTimeView() {
        if(timeView ==null){
            timeView = rowView.findViewById(R.id.listViewRouteSubItemsTextViewTimeValue);
        }
        return timeView;
    }

    /**
     * Builds the icons of the row's route: one image per partial route, plus a line label for
     * transit steps that have a short name. Icons follow the order of route.partialRoutes.
     */
    public void bindRoute(Route route){

        // Drops children left from earlier content, such as a recycled row's previous route,
        // before adding new ones.
        if(getIconsLayout().getChildCount()>0){
            getIconsLayout().removeAllViews();
        }

        LinearLayout.LayoutParams layoutParams, transportLabelLayoutParams;
        TextView transportLabel;
        String label;
        Context appContext = MyApplication.getInstance().getApplicationContext();

        for (PartialRoute partialRoute : route.partialRoutes) {
            ImageView imgVw;
            switch (partialRoute.meansOfTransport.transportType) {
                case A_PIEDI:
                    // Walking steps get only an image, with MATCH_PARENT height to fill the strip
                    // and 7-pixel padding, and no label.
                    imgVw = new ImageView(appContext);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imgVw.setLayoutParams(layoutParams);
                    imgVw.setPadding(7, 7, 7, 7);
                    imgVw.setImageResource(R.drawable.ic_walk);

                    getIconsLayout().addView(imgVw);
                    break;

                case BUS:
                case TRAM:

                    // "M" stays the label only when the short name is "metro", in any case. Then
                    // the background turns red; otherwise the short name is shown on blue.
                    label = "M";
                    imgVw = new ImageView(appContext);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imgVw.setLayoutParams(layoutParams);
                    imgVw.setPadding(7, 7, 7, 7);
                    imgVw.setImageResource(R.drawable.bus_stop_sign_model);
                    getIconsLayout().addView(imgVw);

                    // A label is added only when the step has a short name. It is single-line,
                    // white on a rounded background, with a space on each side of the text.
                    if (partialRoute.meansOfTransport != null &&
                            partialRoute.meansOfTransport.shortname != null) {
                        transportLabelLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                                .WRAP_CONTENT);

                        transportLabel = new TextView(appContext);
                        transportLabel.setLayoutParams(transportLabelLayoutParams);
                        transportLabel.setGravity(Gravity.CENTER);
                        transportLabel.setPadding(7, 7, 7, 7);
                        transportLabel.setMaxLines(1);
                        transportLabel.setTextColor(Color.WHITE);
                        transportLabel.setBackgroundResource(R.drawable.blue_rounded_corner_bg);

                        if (partialRoute.meansOfTransport.shortname.equalsIgnoreCase("metro")) {
                            transportLabel.setBackgroundResource(R.drawable.red_rounded_corner_bg);
                        } else {
                            label = partialRoute.meansOfTransport.shortname;
                        }

                        transportLabel.setText(" " + label + " ");
                        if(listenToLayout) {
                            transportLabel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                                    -> onBusLabelLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                        }
                        getIconsLayout().addView(transportLabel);
                        // The label goes into the adapter-wide list that resizeLabels walks.
                        adapter.sizedViews.add(transportLabel);

                    }
                    break;

                case METRO:
                    // Same label rules as bus and tram, with the metro image.
                    label = "M";
                    imgVw = new ImageView(appContext);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imgVw.setLayoutParams(layoutParams);
                    imgVw.setPadding(7, 7, 7, 7);
                    imgVw.setImageResource(R.drawable.metro_stop_sign_model);
                    getIconsLayout().addView(imgVw);
                    if (partialRoute.meansOfTransport != null &&
                            partialRoute.meansOfTransport.shortname != null) {
                        transportLabelLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                                .WRAP_CONTENT);

                        transportLabel = new TextView(appContext);
                        transportLabel.setLayoutParams(transportLabelLayoutParams);
                        transportLabel.setGravity(Gravity.CENTER);
                        transportLabel.setPadding(7, 7, 7, 7);
                        transportLabel.setMaxLines(1);
                        transportLabel.setTextColor(Color.WHITE);
                        transportLabel.setBackgroundResource(R.drawable.blue_rounded_corner_bg);
                        if (partialRoute.meansOfTransport.shortname.equalsIgnoreCase("metro")) {
                            transportLabel.setBackgroundResource(R.drawable.red_rounded_corner_bg);
                        } else {
                            label = partialRoute.meansOfTransport.shortname;
                        }
                        transportLabel.setText(" " + label + " ");
                        if(listenToLayout) {
                            transportLabel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                                    -> onMetroLabelLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                        }
                        getIconsLayout().addView(transportLabel);

                        adapter.sizedViews.add(transportLabel);
                    }
                    break;
                case TRENO:
                    // With the background set at the end, train labels always show red. The short
                    // name replaces "M" unless it is "metro".
                    label = "M";
                    imgVw = new ImageView(appContext);
                    layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imgVw.setLayoutParams(layoutParams);
                    imgVw.setPadding(7, 7, 7, 7);
                    imgVw.setImageResource(R.drawable.train_stop_sign_model);
                    getIconsLayout().addView(imgVw);
                    if (partialRoute.meansOfTransport != null &&
                            partialRoute.meansOfTransport.shortname != null) {
                        transportLabelLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                                .WRAP_CONTENT);

                        transportLabel = new TextView(appContext);
                        transportLabel.setLayoutParams(transportLabelLayoutParams);
                        transportLabel.setGravity(Gravity.CENTER);
                        transportLabel.setPadding(7, 7, 7, 7);
                        transportLabel.setMaxLines(1);
                        transportLabel.setTextColor(Color.WHITE);
                        transportLabel.setBackgroundResource(R.drawable.blue_rounded_corner_bg);
                        if (!partialRoute.meansOfTransport.shortname.equalsIgnoreCase("metro")) {
                            label = partialRoute.meansOfTransport.shortname;
                        }

                        transportLabel.setBackgroundResource(R.drawable.red_rounded_corner_bg);
                        transportLabel.setText(" " + label + " ");
                        if(listenToLayout) {
                            transportLabel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                                    -> onTrainLabelLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                        }
                        getIconsLayout().addView(transportLabel);
                        adapter.sizedViews.add(transportLabel);
                    }
                    break;
                // Any other transport type adds no icon.
                default:
                    break;
            }
        }

        routesAdded = true;
    }
}
