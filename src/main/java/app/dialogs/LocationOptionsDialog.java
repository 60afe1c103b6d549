/*
 * Offers to use a point picked on the map as the journey's start or end, then fills the matching
 * field of the fragment with a reverse-geocoded address. show() keeps the fragment, its activity
 * and the point in static fields before building. The constructor stores the built dialog
 * statically, and show() displays it. Choosing an option closes that dialog, shows a progress
 * dialog the user cannot cancel and calls reverseGeocode. Its callback writes the address into the
 * origin or destination field, or shows a not-recognized message; each path dismisses the progress
 * dialog.
 */
package app.dialogs;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import app.location.GeocodingHelper;

public class LocationOptionsDialog extends MaterialDialog {
    private static MaterialDialog dialog = null;
    private static FragmentActivity activity = null;
    private static Fragment fragment = null;
    private static LatLng location;
    private MaterialDialog progressDialog = null;

    protected LocationOptionsDialog(MaterialDialog.Builder builder) {
        super(builder);
        dialog = buildDialog(builder);
    }

    private MaterialDialog buildDialog(MaterialDialog.Builder builder) {
        // The fragment's activity is the context; when it is null, no list is added and the plain
        // builder is built.
        Context context = fragment.getActivity();

        if (context != null) {
            View dialogView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_location_options, null);

            builder.title(R.string.textViewSelectWhatToDo);
            builder.customView(dialogView, false);

            ListView optionsList = dialogView.findViewById(R.id.listView1);

            // Row 0 is the start point and row 1 the end point; the row id chosen here later picks
            // the field to fill.
            String []options = new String[2];
            options[0]= context.getString(R.string.locationOptionsDialogStartPoint);
            options[1]= context.getString(R.string.locationOptionsDialogEndPoint);

            ArrayAdapter adapter = new ArrayAdapter<String>(activity,
                    R.layout.simple_dialog_list_item, options);

            optionsList.setAdapter(adapter);

            optionsList.setOnItemClickListener((adapterView, view, i, l) -> {

               onOptionSelected(context, adapterView,view,i,l);


            });

        }

        return builder.build();

    }

    /**
     * Returns kotlin.Unit, here null, so it can serve as the Kotlin callback of reverseGeocode;
     * only the first address is used.
     */
    private kotlin.Unit onLocationResolved(long itemId, Context context, Location l, List<Address> addresses) {
        new StringBuilder().append("Reverse location got. Location lat: ").append(l.getLatitude())
                .append(" lng: ").append(l.getLongitude())
                .append(" has ").append(addresses.size()).append(" possible corresponding addresses");

        String address = "";
        String houseNumber = "";

        if (addresses.size() > 0) {
            Address addr = addresses.get(0);
            new StringBuilder().append("Address [0]: ").append(addr.toString());

            try {

                // itemId 0, the start point, fills the origin field; any other id fills the
                // destination field.
                if (itemId == 0) {
                    EditText field = fragment.getView().findViewById(R.id.editTextOrigin);

                    // Example: thoroughfare "Main Street", subthoroughfare "10" and locality
                    // "Springfield" give "Main Street 10 Springfield"; with no thoroughfare, the
                    // feature name takes the place of street and number.
                    if (addr.getThoroughfare() != null) {
                        address = addr.getThoroughfare() + " ";
                        if (addr.getSubThoroughfare() != null) {
                            houseNumber = addr.getSubThoroughfare() + " ";
                        }
                    } else {
                        address = addr.getFeatureName() + " ";
                    }

                    address = address + houseNumber;

                    field.setText(address + addr.getLocality());
                } else {
                    EditText field = fragment.getView().findViewById(R.id.editTextDestination);

                    if (addr.getThoroughfare() != null) {
                        address = addr.getThoroughfare() + " ";
                        if (addr.getSubThoroughfare() != null) {
                            houseNumber = addr.getSubThoroughfare() + " ";
                        }
                    } else {
                        address = addr.getFeatureName() + " ";
                    }

                    address = address + houseNumber;

                    field.setText(address + addr.getLocality());
                }

                // The progress dialog is dismissed here after the field has been filled, or below
                // when no address is found.
                progressDialog.dismiss();

            } catch (Exception ex) {
                Log.e(LocationOptionsDialog.class.getSimpleName(), Log.getStackTraceString(ex));
                // A failure while filling the field, such as the fragment having no view, still
                // closes the progress dialog.
                progressDialog.dismiss();
            }
        } else {
            new StringBuilder().append("Can't find a address for location: ").append(" lat: ").append(l.getLatitude())
                    .append(" lng: ").append(l.getLongitude());
            // With no address, the progress dialog is closed first, then an advice dialog reports
            // that the location was not recognized.
            progressDialog.dismiss();
            new MaterialDialog.Builder(context)
                    .title(R.string.dialogTitleAdvise)
                    .content(R.string.genericLocationNotRecognizedMessageError)
                    .positiveText(R.string.positiveButtonOK)
                    .show();
        }
        return null;
    }

    private void onOptionSelected(Context context, AdapterView adapterView, View view, int i, long l) {
        // Closes the options dialog first, so only the progress dialog remains while geocoding
        // runs.
        dialog.dismiss();

        showProgress();


        // Copies the map LatLng into a Location, the type reverseGeocode takes.
        Location mLocation = new Location("mLocation");
        mLocation.setLatitude(location.latitude);
        mLocation.setLongitude(location.longitude);
        // The row id l, not the position, is passed on; for an ArrayAdapter the id equals the
        // position, so 0 means start point.
        GeocodingHelper.Geocoder.reverseGeocode(context, mLocation, (loc, list)
                -> onLocationResolved(l, context, loc, list)
        );
    }

    
    /**
     * The static fields must be set before construction, because buildDialog reads fragment and
     * activity.
     */
    public static void show(Fragment _fragment, LatLng loc) {
        fragment = _fragment;
        activity = _fragment.getActivity();
        location = loc;

        new LocationOptionsDialog(new MaterialDialog.Builder(fragment.getActivity()));

        dialog.show();
    }

    private void showProgress() {
        // Indeterminate progress that cannot be cancelled; it stays until onLocationResolved
        // dismisses it.
        progressDialog = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.progressDialogTitle))
                .content(activity.getString(R.string.progressDialogMessage))
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                .show();
    }
}
