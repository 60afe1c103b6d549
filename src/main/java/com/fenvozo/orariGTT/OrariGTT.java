/*
 * Sets up app-wide services when the process starts and keeps them for the rest of the app:
 * analytics, a crash handler, font injection, one shared HTTP client and Realm. Activity lifecycle
 * callbacks track the current AppCompatActivity and create the fragment navigator on demand. The
 * navigator is dropped when MainActivity is destroyed, so a later activity or
 * getOrCreateFragmentNavigator builds a fresh one. The class also builds the location request
 * settings used for location fixes.
 */
package com.fenvozo.orariGTT;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import analytics.ScreenTracker;

import app.location.GpsDialogConfig;
import app.location.LocationConfig;
import app.location.PermissionConfig;
import app.location.RequestConfig;

import com.fenvozo.android.libraries.model.android.MyMultiDexApplication;
import com.fenvozo.orariGTT.View.MainActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.OkHttpClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.concurrent.TimeUnit;

import app.core.FragmentNavigator;
import app.loader.RealmManager;

import io.github.inflationx.viewpump.ViewPump;

public class OrariGTT extends MyMultiDexApplication {
	private FirebaseAnalytics analytics;
	private FragmentNavigator fragmentNavigator = null;
	private OkHttpClient httpClient = null;

	@Override
	public void onCreate() {
		super.onCreate();

		this.analytics = ScreenTracker.INSTANCE.initialize(this);

		// The handler is installed early so that it wraps whatever default handler exists at this
		// point.
		installUncaughtExceptionHandler();

		registerActivityLifecycleCallbacks(createActivityLifecycleCallbacks());

		fragmentNavigator = new FragmentNavigator();

		ViewPump.init(ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(
						new CalligraphyConfig.Builder()
								.setDefaultFontPath("fonts/DIN.ttf")
								.setFontAttrId(R.attr.fontPath)
								.build())).build());

		// Connections, reads and writes each time out after ten seconds on the one client returned
		// by getHttpClient.
		int timeout = 10;
		httpClient = new OkHttpClient.Builder()
				.connectTimeout(timeout, TimeUnit.SECONDS)
				.readTimeout(timeout, TimeUnit.SECONDS)
				.writeTimeout(timeout, TimeUnit.SECONDS)
				.build();

		RealmManager.init(this);
	}

	public synchronized FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	@Override
	public void onTerminate() {
		fragmentNavigator = null;

		super.onTerminate();
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}

	private void installUncaughtExceptionHandler() {
		// The previous default handler is captured so that exceptions not filtered out still reach
		// it.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable)
				-> handleUncaughtException(defaultUncaughtExceptionHandler, thread, throwable));
	}

	private static void handleUncaughtException(Thread.UncaughtExceptionHandler handler, Thread thread, Throwable throwable) {
		// An exception is swallowed only when its seventh stack frame (index 6) lies in the
		// smartlocation library and its message mentions a required location provider; the trace
		// must hold at least seven frames before that frame is read. Every other exception goes to
		// the captured handler, and nothing is reported when there was no previous handler.
		if (throwable != null && throwable.getStackTrace() != null && throwable.getStackTrace().length > 6) {
			StackTraceElement element = throwable.getStackTrace()[6];

			if (element.toString().contains("io.nlopez.smartlocation")) {
				if (throwable.getMessage() != null && throwable.getMessage().contains("location provider requires")) {
					return;
				}
			}
		}

		if (handler != null) {
			handler.uncaughtException(thread, throwable);
		}
	}

	private Application.ActivityLifecycleCallbacks createActivityLifecycleCallbacks() {
		return new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (fragmentNavigator == null) {
					fragmentNavigator = new FragmentNavigator();
				}
				// The current activity is known before the activity's own onCreate shows a screen.
				setCurrentActivity(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				setCurrentActivity(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Only destroying MainActivity drops the navigator; other activities leave it in
				// place.
				if (activity instanceof MainActivity) {
					fragmentNavigator = null;
				}
				// The stored activity is cleared only if it is the one being destroyed, so a newer
				// activity resumed in the meantime stays set.
				if (getActivity() == activity) {
					setActivity(null);
				}
			}
		};
	}

	private void setCurrentActivity(Activity activity) {
		// Activities that are not AppCompatActivity are ignored and leave the stored activity
		// unchanged.
		if (activity instanceof AppCompatActivity) {
			setActivity((AppCompatActivity) activity);
		}
	}

	public synchronized LocationConfig buildLocationConfiguration() {
		// Asks for high-accuracy updates every five seconds, accepted as often as once a second;
		// the request ignores the last known location and retries silently after a one-second
		// timeout.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(1000);

		return new LocationConfig.Builder()
				.setLogging(true)
				.setPermissionConfig(new PermissionConfig.Builder()
						.setMessage(getString(R.string.locationPermissionNotGranted))
						.build())
				.setRequestConfig(new RequestConfig.Builder()
						.setIgnoreLastLocation(true)
						.setRetrySilently(true)
						.setTimeout(1000)
						.setLocationRequest(locationRequest)
						.build())
				.setGpsDialogConfig(new GpsDialogConfig.Builder()
						.setTimeout(5000)
						.setRetryDelay(5)
						.setMessage(getString(R.string.pleaseTurnGPSOn))
						.build())
				.build();
	}

	public FragmentNavigator getOrCreateFragmentNavigator() {
		if (fragmentNavigator == null) {
			fragmentNavigator = new FragmentNavigator();
		}

		return fragmentNavigator;
	}

	public void logEvent(String eventName, Bundle bundle) {
		// Any exception from the analytics call is caught here, so logging an event never breaks
		// the caller.
		try {
			analytics.logEvent(eventName, bundle);
		} catch (Exception e) {
			new StringBuilder().append("Error while generating Firebase custom event: ").append(eventName);
		}
	}
}
