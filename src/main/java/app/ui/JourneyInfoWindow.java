/*
 * Fills one reused Google Maps info-window view for the markers of a journey. getInfoContents
 * looks the marker up in the map given to the constructor. For a PartialRoutePoint that is a stop,
 * it first completes the stop code and line list from the Realm database. The type of the point's
 * partial route (origin, intermediate or destination) and its means of transport then decide which
 * texts are shown and hidden. Markers missing from the map show their own title and snippet.
 * Because getInfoWindow returns null, the maps library draws its default frame and asks
 * getInfoContents only for the body.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.orariGTT.Model.Journey.PartialRoutePoint;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import app.loader.RealmManager;
import app.geo.PolylineDecoder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.AbstractMap;
import java.util.List;

public class JourneyInfoWindow implements GoogleMap.InfoWindowAdapter {

    /**
     * Inflated once and returned for every marker. Each call overwrites only the texts and
     * visibilities its branch touches, so the fields a branch leaves alone keep what the
     * previously shown marker put there.
     */
    private final View infoView;
    /**
     * Raw map from Marker to PartialRoutePoint, read with a cast in getInfoContents. It is stored
     * by reference, so entries the caller adds later are still found.
     */
    private final AbstractMap pointsByMarker;


    /**
     * The activity is used only for its window, which sizes the view. The view itself is inflated
     * through the application's current activity.
     */
    public JourneyInfoWindow(Activity activity, AbstractMap pointsByMarker){
        this.pointsByMarker = pointsByMarker;
        // Inflating with a null parent gives the view no layout params of its own, and sizeWindow
        // sets them right after.
        infoView = MyApplication.getInstance().getActivity().getLayoutInflater().inflate(R.layout.info_window_journey_route, null);
        sizeWindow(activity.getWindow(), infoView);
    }

    // Looks up the stop saved at the marker's position.
    private static Stop findStopAt(Marker marker, Realm realm) {
        // Both coordinates must be exactly equal as doubles to the marker position, so a stop
        // saved with even slightly different values is not found. findFirst gives null when
        // nothing matches.
        return realm.where(Stop.class)
                .equalTo(Stop.RealmFieldLat, marker.getPosition().latitude)
                .equalTo(Stop.RealmFieldLon, marker.getPosition().longitude)
                .findFirst();
    }

    /**
     * Sizes the info window to 80% of the screen width.
     */
    private void sizeWindow(Window win, View v) {
        try {
            // On a display 1080 pixels wide the view gets width (int) (1080 * 0.80) = 864 and
            // wraps its content in height. Any exception leaves the view's layout params as they
            // were.
            Point size = new Point();
            Display display = win.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = (int) (size.x * 0.80);
            v.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        } catch (Exception ignored) {
            Log.getStackTraceString(ignored);
        }
    }

    @Override
    public View getInfoWindow(Marker marker){
        // Returning null makes the maps library keep its default window frame and call
        // getInfoContents for what goes inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker){
        final TextView titleTxtVw = infoView.findViewById(R.id.title);
        final TextView titleContentTxtVw = infoView.findViewById(R.id.title_content);
        final TextView stopTypeTxtVw = infoView.findViewById(R.id.stop_type);
        final TextView snippetTitleTxtVw = infoView.findViewById(R.id.snippet_title);
        final TextView snippetContentTxtVw = infoView.findViewById(R.id.snippet_content);
        final TextView furtherInformations = infoView.findViewById(R.id
                .further_indications);
        final LinearLayout stopInfoViewLayout = infoView.findViewById(R.id.stop_info_layout);
        PartialRoutePoint point;
        Stop realmStop;

        // A marker absent from the map yields null and takes the plain title-and-snippet branch at
        // the end.
        point = (PartialRoutePoint) pointsByMarker.get(marker);
        if (point != null) {

            // Decoded coordinates of this partial route's path. Below, they are used only as the
            // stop position, through their first entry, when the point has no latitude of its own.
            List<LatLng> latLngList = PolylineDecoder.decode(point.partialRoute.path);
            try {
                // Only stop points are completed. The stop code and lines found are written back
                // onto point.stopPoint, and the INTERMEDIATE case later reads lines from there.
                if (point.isStopPoint()) {
                    // With a known code, the stop is fetched by code and its routes string is
                    // copied. When no stop is found, an empty string is stored, so lines is not
                    // left null on this path.
                    if (point.stopPoint.id != null && !point.stopPoint.id.isEmpty()) {
                        titleContentTxtVw.setText(point.stopPoint.id + " - " + point.name);
                        titleContentTxtVw.setVisibility(View.VISIBLE);

                        realmStop = RealmManager.getGttStop(point.stopPoint.id);
                        if(realmStop!=null){
                            point.stopPoint.lines = realmStop.getRoutesString();
                        }else{
                            point.stopPoint.lines = "";
                        }
                    } else {
                        // cerca fermata in DB
                        realmStop = RealmManager.queryWithTransaction(db -> findStopAt(marker, db));

                        if (realmStop != null) {
                            point.stopPoint.id = realmStop.realmGet$code();

                            if (!realmStop.getRoutesString().isEmpty()) {
                                point.stopPoint.lines = realmStop.getRoutesString();
                            }else{
                                point.stopPoint.lines = "";
                            }
                        } else {
                            // No stop in the database. A detached Stop is built from the point's
                            // own latitude and longitude strings, or from the first decoded path
                            // coordinate, plus the description, name, type and code of the partial
                            // route's departure point.
                            realmStop = new Stop();
                            if (point.stopPoint.lat != null) {
                                realmStop.realmSet$latitude(Double.parseDouble(point.stopPoint.lat));
                                realmStop.realmSet$longitude(Double.parseDouble(point.stopPoint.lng));
                            } else {
                                if (!latLngList.isEmpty()) {
                                    realmStop.realmSet$latitude(latLngList.get(0).latitude);
                                    realmStop.realmSet$longitude(latLngList.get(0).longitude);
                                }
                            }
                            realmStop.realmSet$desc(point.partialRoute.getDeparturePoint().stopPoint.location);
                            realmStop.realmSet$name(point.partialRoute.getDeparturePoint().stopPoint.name);
                            realmStop.realmSet$locationType(point.partialRoute.getDeparturePoint().stopPoint.type);
                            realmStop.realmSet$code(point.partialRoute.getDeparturePoint().stopPoint.id);
                        }
                    }
                }
                // The partial route's type picks the content. ORIGIN shows a start title and a
                // walk instruction. INTERMEDIATE shows the stop, its lines and either a boarding
                // sentence or a walk. DESTINATION shows the end of the journey.
                switch (point.partialRoute.getType()) {
                    case ORIGIN:
                        titleTxtVw.setText(MyApplication.getInstance().getString(R.string.startPositionTitleMarker));
                        titleContentTxtVw.setText("");
                        snippetTitleTxtVw.setText("");
                        snippetContentTxtVw.setText("");
                        // The arrival stop's code and name are appended only when the arrival
                        // point, its stop point and the code are all present. Otherwise the text
                        // ends after the walk and untilStop strings.
                        if(point.partialRoute.getArrivalPoint() != null && point.partialRoute.getArrivalPoint().stopPoint != null
                                &&point.partialRoute.getArrivalPoint().stopPoint.id!=null) {
                            furtherInformations.setText(MyApplication.getInstance().getString(R.string.walk) + " " +
                                    MyApplication.getInstance().getString(R.string.untilStop) + " " + point
                                    .partialRoute.getArrivalPoint().stopPoint.id + " - " + point
                                    .partialRoute.getArrivalPoint().stopPoint.name);
                        }else{
                            furtherInformations.setText(MyApplication.getInstance().getString(R.string.walk) + " " +
                                    MyApplication.getInstance().getString(R.string.untilStop));
                        }

                        // The code line and both snippet fields are hidden and the instruction is
                        // shown, overriding what an earlier marker left on the shared view.
                        titleContentTxtVw.setVisibility(View.GONE);
                        snippetTitleTxtVw.setVisibility(View.GONE);
                        snippetContentTxtVw.setVisibility(View.GONE);
                        furtherInformations.setVisibility(View.VISIBLE);

                        break;
                    case INTERMEDIATE:
                        // The title is made visible again, and the stop type field is cleared and
                        // hidden for every intermediate point.
                        titleTxtVw.setText(MyApplication.getInstance().getString(R.string.stopInfoWindowTitle));
                        titleTxtVw.setVisibility(View.VISIBLE);

                        stopTypeTxtVw.setText("");
                        stopTypeTxtVw.setVisibility(View.GONE);

                        // The lines heading and its content are shown together, and only when the
                        // completed line list is non-empty.
                        snippetTitleTxtVw.setText(MyApplication.getInstance().getString(R.string.stopInfoWindowSnippet));
                        if (!point.stopPoint.lines.isEmpty()) {
                            snippetTitleTxtVw.setVisibility(View.VISIBLE);
                            snippetContentTxtVw.setText(point.stopPoint.lines);
                            snippetContentTxtVw.setVisibility(View.VISIBLE);
                        } else {
                            snippetTitleTxtVw.setVisibility(View.GONE);
                            snippetContentTxtVw.setVisibility(View.GONE);
                        }
                        // Bus, metro, tram and train steps get a boarding sentence, and walking
                        // steps get the departure name and a walk instruction. Other transport
                        // types leave furtherInformations unchanged.
                        switch (point.partialRoute.meansOfTransport.transportType) {
                            case BUS:
                            case METRO:
                            case TRAM:
                            case TRENO:
                                // dateTime is split at 'T', and index 1, the text between the
                                // first and second 'T', is shown as the departure time. A value
                                // with no 'T' throws here, and the outer catch ends the update
                                // with only the fields set so far.
                                String[] departureTime = point.partialRoute.getDeparturePoint().dateTime.split("T");
                                furtherInformations.setText(
                                        MyApplication.getInstance().getString(R.string.getLine) +" "+
                                        point.partialRoute.meansOfTransport.shortname + " " +
                                                MyApplication.getInstance().getString(R.string.at) + " " + departureTime[1]+" "+
                                                MyApplication.getInstance().getString(R.string.keepLineFor)+
                                                " "+point.partialRoute.numberOfStops+" "+ MyApplication.getInstance().getString(R.string.stops)+" "+
                                                MyApplication.getInstance().getString(R.string.untilStop) +
                                        " " + point.partialRoute.getRoute().partialRoutes.get
                                        (point.partialRoute.getStepNum() + 1).getDeparturePoint().stopPoint.id + " - " + point.partialRoute
                                        .getRoute().partialRoutes.get(point.partialRoute.getStepNum
                                                () + 1).getDeparturePoint().stopPoint.name + "."
                                );
                                furtherInformations.setVisibility(View.VISIBLE);
                                break;
                            case A_PIEDI:
                                // Walking between stops: the step's departure name becomes the
                                // title content, and the snippet fields are cleared and hidden.
                                titleContentTxtVw.setText(point.partialRoute.getDeparturePoint().name);
                                snippetTitleTxtVw.setText("");
                                snippetContentTxtVw.setText("");
                                if(point.partialRoute.getArrivalPoint() != null && point.partialRoute.getArrivalPoint().stopPoint != null &&
                                        point.partialRoute.getArrivalPoint().stopPoint.id!=null) {
                                    furtherInformations.setText(MyApplication.getInstance().getString(R.string.walk) + " " +
                                            MyApplication.getInstance().getString(R.string.untilStop) + " " + point
                                            .partialRoute.getArrivalPoint().stopPoint.id + " - " + point
                                            .partialRoute.getArrivalPoint().stopPoint.name);
                                }else{
                                    furtherInformations.setText(MyApplication.getInstance().getString(R.string.walk) + " " +
                                            MyApplication.getInstance().getString(R.string.untilStop));
                                }
                                titleContentTxtVw.setVisibility(View.VISIBLE);
                                snippetTitleTxtVw.setVisibility(View.GONE);
                                snippetContentTxtVw.setVisibility(View.GONE);
                                furtherInformations.setVisibility(View.VISIBLE);
                                break;
                        }
                        break;
                    case DESTINATION:
                        // Points are compared by reference. The route's arrival point gets the end
                        // title and the journey's destination address. The departure point of the
                        // route's last partial route gets its stop code and name plus a walk to
                        // that address. Any other destination point leaves the fields untouched.
                        if (point == point.partialRoute.getArrivalPoint()) {
                            titleTxtVw.setText(MyApplication.getInstance().getString(R.string.endPositionTitleMarker));
                            titleContentTxtVw.setText("");
                            snippetTitleTxtVw.setText("");
                            snippetContentTxtVw.setText("");
                            furtherInformations.setText(point.partialRoute.getRoute().journey.destinationAddress);

                            titleTxtVw.setVisibility(View.VISIBLE);
                            titleContentTxtVw.setVisibility(View.GONE);
                            snippetTitleTxtVw.setVisibility(View.GONE);
                            snippetContentTxtVw.setVisibility(View.GONE);
                            furtherInformations.setVisibility(View.VISIBLE);
                        } else if (point == point.partialRoute.getDeparturePoint() && point
                                .partialRoute.getStepNum() == point.partialRoute.getRoute
                                ().partialRoutes.size() - 1) {
                            titleTxtVw.setText(MyApplication.getInstance().getString(R.string.stopInfoWindowTitle));
                            titleContentTxtVw.setText(
                                    point.stopPoint.id + " - " +
                                            point.stopPoint.name +
                                            "."
                            );
                            snippetTitleTxtVw.setText("");
                            snippetContentTxtVw.setText("");
                            furtherInformations.setText(MyApplication.getInstance().getString(R.string.walkTo)+" "+
                                    point.partialRoute.getRoute().journey.destinationAddress);

                            titleContentTxtVw.setVisibility(View.VISIBLE);
                            snippetTitleTxtVw.setVisibility(View.GONE);
                            snippetContentTxtVw.setVisibility(View.GONE);
                            furtherInformations.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

            } catch (Exception ignored) {
                ignored.toString();
            }

        } else {

            // Markers not in the map show their own title and snippet, and the stop layout's
            // background is made transparent.
            titleTxtVw.setText(marker.getTitle());
            titleContentTxtVw.setText("");
            snippetTitleTxtVw.setText("");
            snippetContentTxtVw.setText(marker.getSnippet());
            furtherInformations.setText("");
            stopInfoViewLayout.setBackgroundColor(Color.TRANSPARENT);

            titleTxtVw.setVisibility(View.VISIBLE);
            titleContentTxtVw.setVisibility(View.GONE);
            snippetTitleTxtVw.setVisibility(View.GONE);
            snippetContentTxtVw.setVisibility(View.VISIBLE);
            furtherInformations.setVisibility(View.GONE);
        }

        return infoView;
    }
}
