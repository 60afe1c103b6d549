/*
 * Keeps one instance per process whose StatusHandler asks the consent server for the consent
 * information and turns the answer into a stored status, and whose Loader hands out a Prompt only
 * after that request has reported a form. The status and the user's answer live in this
 * component's own preferences; formAvailable lives only in memory and is guarded by the
 * component's lock.
 */
package app.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.fundingchoices.ConsentServer;

import java.io.IOException;

import app.permission.PermissionHandler;
import app.permission.PermissionPrompt;
import app.permission.PermissionRequest;
import app.permission.PermissionResult;
import app.permission.PermissionState;
import app.permission.PermissionUtils;

/**
 * The consent component behind PermissionUtils, one per process: handler() keeps the consent
 * status (PermissionHandler: 0 unknown, 1 not required, 2 required, 3 obtained) and refreshes it
 * from the consent server; loader() loads the server's consent form. The user's answer is stored
 * in this component's preferences, so a later refresh reports it as obtained. Every outcome is
 * delivered on the main thread, after the call that asked for it has returned.
 */
public final class PermissionComponent {
    /**
     * Values written under KEY_STATUS and returned by getStatus.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_NOT_REQUIRED = 1;
    public static final int STATUS_REQUIRED = 2;
    public static final int STATUS_OBTAINED = 3;

    private static final String PREFS = "app.internal.PermissionComponent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_ANSWERED = "consent_answered";
    private static final String KEY_CONSENTED = "consent_given";

    /**
     * Created on the first get and kept for the process.
     */
    private static PermissionComponent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StatusHandler statusHandler = new StatusHandler();
    private final Loader loader = new Loader();
    private boolean formAvailable;

    private PermissionComponent(Context context) {
        // The application context is kept, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore
     * their context.
     */
    public static synchronized PermissionComponent get(Context context) {
        if (instance == null) {
            instance = new PermissionComponent(context);
        }
        return instance;
    }

    public PermissionHandler handler() {
        return statusHandler;
    }

    public Loader loader() {
        return loader;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private final class StatusHandler implements PermissionHandler {
        @Override
        public void request(Activity activity, PermissionRequest request, CancelCallback cancelCallback, ResultCallback resultCallback) {
            PermissionState state = request.getState();
            // A granted state sends its count as the debug geography; a missing or ungranted state
            // turns debugging off.
            int debugGeography = state != null && state.isGranted() ? state.getCount() : ConsentServer.DEBUG_GEOGRAPHY_DISABLED;
            ConsentServer.ConsentInfo info;
            try {
                // Blocks on the calling thread; on IOException the INTERNET_ERROR result is posted
                // and nothing stored changes.
                info = ConsentServer.requestInfo(context, context.getPackageName(), request.isAllowed(), debugGeography);
            } catch (IOException e) {
                mainHandler.post(() -> resultCallback.onResult(new PermissionResult(PermissionResult.INTERNET_ERROR, e.getMessage())));
                return;
            }
            // Required consent counts as obtained once the user has answered the form, whatever
            // the answer; e.g. consent required and KEY_ANSWERED true gives 3, consent required
            // and never answered gives 2, consent not required gives 1.
            int status = !info.consentRequired ? STATUS_NOT_REQUIRED
                    : prefs().getBoolean(KEY_ANSWERED, false) ? STATUS_OBTAINED : STATUS_REQUIRED;
            synchronized (PermissionComponent.this) {
                formAvailable = info.formAvailable;
                prefs().edit().putInt(KEY_STATUS, status).apply();
            }
            // A successful refresh is reported through the cancel callback; the result callback is
            // used only for the network error.
            mainHandler.post(cancelCallback::onCancel);
        }

        @Override
        public synchronized int getStatus() {
            // Stays STATUS_UNKNOWN until a request succeeds or the form is answered.
            return prefs().getInt(KEY_STATUS, STATUS_UNKNOWN);
        }

        @Override
        public boolean isSupported() {
            synchronized (PermissionComponent.this) {
                // False until a request has succeeded and reported a form.
                return formAvailable;
            }
        }
    }

    /** Loads the consent form, once the consent information says there is one. */
    public final class Loader {
        public void load(PermissionUtils.ResultListener listener, PermissionUtils.RequestCallback callback) {
            // Posted, so support is checked when the main thread runs it, not when load is called.
            mainHandler.post(() -> {
                if (!statusHandler.isSupported()) {
                    callback.onComplete(new PermissionResult(PermissionResult.INVALID_OPERATION, "No consent form is available"));
                } else {
                    listener.onResult(new Prompt());
                }
            });
        }
    }

    private final class Prompt implements PermissionPrompt {
        @Override
        public void show(Activity activity, DismissListener listener) {
            // A null or finishing activity cannot host the form, so dismissal is reported with
            // INVALID_OPERATION instead.
            if (activity == null || activity.isFinishing()) {
                mainHandler.post(() -> listener.onDismissed(new PermissionResult(PermissionResult.INVALID_OPERATION, "No activity to show the form in")));
                return;
            }
            ConsentServer.showForm(activity, consented -> {
                // Writes the answer and sets the status to obtained, so the next refresh also
                // reports obtained; a null result tells the listener there was no error.
                prefs().edit().putBoolean(KEY_ANSWERED, true).putBoolean(KEY_CONSENTED, consented)
                        .putInt(KEY_STATUS, STATUS_OBTAINED).apply();
                listener.onDismissed(null);
            });
        }
    }
}
