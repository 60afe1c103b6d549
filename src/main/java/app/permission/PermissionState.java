/*
 * Holds whether a permission is granted, plus a count, with the grant decided once in
 * Builder.build from device identity checks and builder flags.
 */
package app.permission;

import android.content.Context;

import app.internal.DeviceIdentity;

import java.util.ArrayList;
import java.util.List;

public class PermissionState {
    private final boolean granted;
    private final int count;

    public int getCount() {
        return count;
    }

    PermissionState(boolean granted, Builder builder, StateBuildMarker marker) {
        this.granted = granted;
        this.count = Builder.getCount(builder);
    }

    public boolean isGranted() {
        return this.granted;
    }

    public static class Builder {
        private int count = 0;
        private boolean alwaysGrant;
        private final List permissions = new ArrayList();
        private final Context context;

        static int getCount(final Builder builder) {
            return builder.count;
        }

        public Builder(final Context context) {
            // Keeps the application context rather than the one passed in; a null context throws
            // here.
            this.context = context.getApplicationContext();
        }

        public PermissionState build() {
            // Checks short-circuit left to right, so idOf runs only when grantsAll is false, and
            // alwaysGrant is read last.
            final boolean granted = DeviceIdentity.grantsAll() || this.permissions.contains(DeviceIdentity.idOf(this.context)) || this.alwaysGrant;
            return new PermissionState(granted, this, null);
        }
    }
}
