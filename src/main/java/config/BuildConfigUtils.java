package config;

import android.content.Context;

/**
 * Reads a field of the app's generated BuildConfig class by reflection, so the ads library need not
 * know the app's package. Gives null when there is no context, no BuildConfig class (this build
 * generates none, so DEBUG reads as absent) or no such field.
 */
public final class BuildConfigUtils {
    private BuildConfigUtils() {
    }

    public static Object getBuildConfigValue(Context context, String fieldName) {
        if (context == null) {
            return null;
        }
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
