package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services app (a Robolectric device has none): a
 * Robolectric shadow of GoogleApiAvailability that reports it present, so that the map screens
 * ask for their map, which the Maps stand-in (stubs/android/com/google/android/gms/maps) draws
 * without Play services. Tests and the launcher install it with
 * {@code @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")}.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
