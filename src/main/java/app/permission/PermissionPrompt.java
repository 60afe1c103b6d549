package app.permission;

import android.app.Activity;

/**
 * The consent form that PermissionUtils.requestPermission loads. show() puts it in front of the
 * user; the listener hears null once the user has answered, or the error that kept it from showing.
 */
public interface PermissionPrompt {
    interface DismissListener {
        void onDismissed(PermissionResult error);
    }

    void show(Activity activity, DismissListener listener);
}
