/*
 * Static entry points that look up PermissionComponent from a context: requestPermission hands the
 * listener and callback to its loader, and getPermissionHandler returns its handler.
 */
package app.permission;

import android.content.Context;

import app.internal.PermissionComponent;

abstract public class PermissionUtils {

    public static void requestPermission(final Context context, final ResultListener listener, final RequestCallback callback) {
        PermissionComponent.get(context).loader().load(listener, callback);
    }

    public static PermissionHandler getPermissionHandler(final Context context) {
        return PermissionComponent.get(context).handler();
    }

    /**
     * Passed to load together with a ResultListener; this one receives a PermissionResult, the
     * other a PermissionPrompt.
     */
    public interface RequestCallback {
        void onComplete(PermissionResult result);
    }

    public interface ResultListener {
        void onResult(PermissionPrompt prompt);
    }
}
