package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import app.loader.RealmManager;
import app.search.TaskExecutor;

import com.facebook.internal.FacebookInitProvider;
import com.fenvozo.orariGTT.View.MainActivity;
import com.fenvozo.orariGTT.View.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the tests that run the app: does the host's part that Android and the device do around
 * it (the manifest's providers and normal permissions, an online network, the transit servers
 * reachable through the stand-in), and gives each test a fresh store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void host() throws Exception {
        DeviceClock.reset();
        // Each test is a fresh process: WorkManager and androidx.startup keep their instances in
        // statics, which would otherwise hold an earlier test's application.
        for (Field field : new Field[]{WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        StandInServer.ensureRunning();
        // The package installer's part: an installed app holds its manifest's normal permissions.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.NFC, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.fenvozo.orariGTT.FacebookInitProvider");
        // The package manager's part: the app runs in its default process, named after the package
        // (WorkManager's in-process scheduler runs work only there).
        app().getApplicationInfo().processName = app().getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.fenvozo.orariGTT.androidx-startup");
        online(true);
        // RealmManager keeps its configuration in statics, which outlive one test's application.
        Field instance = RealmManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RealmManager.init(app());
    }

    @After
    public void endTest() {
        // The app's background tasks reach the app through statics: they end with their test, not
        // in the next one's.
        waitFor(AppTest::tasksDone, 20000);
        DeviceClock.reset();
    }

    /** The app's background tasks (its shared TaskExecutor) have all ended. */
    protected static boolean tasksDone() {
        TaskExecutor tasks = TaskExecutor.getInstance();
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the active network internet capability, or takes it away. */
    protected static void online(boolean online) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Sets the device's clock to 10:00 today in Turin, when the stand-in's lines run (about 05:10 to 00:30). */
    protected static void atServiceTime() {
        ZoneId turin = ZoneId.of("Europe/Rome");
        DeviceClock.set(LocalDate.now(turin).atTime(10, 0).atZone(turin).toInstant().toEpochMilli());
    }

    /** Starts the app as its launcher does: SplashActivity, then the MainActivity it starts. */
    protected static ActivityController<MainActivity> startApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.pause().stop().destroy();
        idle(1500);
        return main;
    }

    /**
     * The display's part: draws the activity's window in frames for the given time of the clock,
     * which moves what steps only when drawn (a sliding drawer, a scroll).
     */
    protected static void frames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 50) {
            idle(50);
            decor.draw(canvas);
        }
    }

    /** Runs the main looper's due tasks for the given time of the clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits in real time (background threads, the stand-in server) for the condition, running the
     * main looper meanwhile; true when it holds within the time.
     */
    protected static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
