package preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences (the file the platform's PreferenceManager uses), for the ads
 * library, which does not know the app's own preference names.
 */
public final class PreferencesHelper {
    private PreferencesHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
