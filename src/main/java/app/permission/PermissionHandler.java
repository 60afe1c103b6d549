/*
 * Contract for a permission flow: request runs against an Activity and answers through
 * CancelCallback or ResultCallback, while getStatus and isSupported report its state.
 */
package app.permission;

import android.app.Activity;

public interface PermissionHandler {
    interface CancelCallback {
        void onCancel();
    }

    enum RationaleRequirement
    {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    interface ResultCallback {
        void onResult(final PermissionResult result);
    }

    void request(Activity activity, PermissionRequest request, CancelCallback cancelCallback, ResultCallback resultCallback);

    int getStatus();

    boolean isSupported();
}
