/*
 * Runs the app through a scripted session: start() sets up an NFC phone, starts the app, then for
 * each action that actions() reads it calls perform() and show(). show() lets the app settle,
 * saves a numbered screenshot and prints the screen as text to stdout and screens.txt. perform()
 * dispatches to the action helpers, which find views through windows() and find() and act on them
 * as a user or the system would. The helpers share the main controller, which notification() may
 * replace, so each reads main.get() anew. A failing action is printed and the run goes on.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import card.stub.CardImageTag;

import com.fenvozo.orariGTT.View.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The start (tools/start; not one of the tests): runs the app from SplashActivity with AppTest's
 * host part, performs the actions given in -Dstart.actions (';'-separated, or a file with one a
 * line; README lists them) and after each prints the screen as text and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// WorkManager keeps Robolectric's clock, which `clock` advances with the app's (DeviceClock).
@Config(instrumentedPackages = {"androidx.work", "com.google.android.gms.common"})
public class Start extends AppTest {
    // The controller of the running MainActivity; notification() swaps in a new one when the
    // activity has finished, so nothing keeps the activity itself.
    private ActivityController<MainActivity> main;
    private File dir;
    private PrintStream log;
    // Numbers the screenshots in order: show() uses it, then adds one, so the first picture is
    // 00-start.png and the next 01-<action>.png.
    private int step;
    // Toasts already reported; show() prints only the latest toast's text when the count has
    // grown, so each report covers the toasts since the last one.
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        dir = new File(System.getProperty("start.out", "target/start"));
        dir.mkdirs();
        // Autoflush is on, so each printed screen reaches screens.txt even if the run stops
        // partway.
        log = new PrintStream(new FileOutputStream(new File(dir, "screens.txt")), true);
        // The device: a phone with NFC on, as the card reading needs.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Enabled after the feature is declared, so the adapter lookup finds an NFC adapter to
        // switch on.
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
        main = startApp();
        show("start");
        // Each action is followed by show() even when it failed, so the screen after a failed
        // action is still recorded.
        for (String action : actions()) {
            try {
                // At most two parts: "tap search" gives ["tap", "search"]; an argument keeps its
                // inner spaces.
                perform(action.trim().split("\\s+", 2));
            } catch (Exception | AssertionError e) {
                print("!! " + action + ": " + e);
            }
            show(action);
        }
    }

    private static List<String> actions() throws Exception {
        String given = System.getProperty("start.actions", "");
        // A value naming an existing file is read a line per action; any other value is split on
        // ';'. An unset property gives one empty action, which the filter below drops.
        List<String> lines = new File(given).isFile() ? Files.readAllLines(Path.of(given)) : Arrays.asList(given.split(";"));
        List<String> actions = new ArrayList<>();
        // Blank lines and lines starting with '#' are not actions.
        for (String line : lines) if (!line.isBlank() && !line.trim().startsWith("#")) actions.add(line.trim());
        return actions;
    }

    private void perform(String[] action) throws Exception {
        // An action with no argument gets the empty string.
        String arg = action.length > 1 ? action[1] : "";
        switch (action[0]) {
            case "tap": click(find(arg), false); break;
            case "long": click(find(arg), true); break;
            case "type": {
                // The first word names the field, the rest is its text: "type query Via Roma" sets
                // the field query to "Via Roma"; with no text the field is cleared.
                String[] parts = arg.split("\\s+", 2);
                TextView field = (TextView) find(parts[0]);
                // Focus first, as the user's tap on the field would give it before typing.
                field.requestFocus();
                field.setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "enter": {
                TextView field = (TextView) find(arg);
                // The action the field's imeOptions declare; an unspecified one becomes DONE, so
                // the editor listener gets a concrete action id.
                int key = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(key == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : key);
                break;
            }
            case "menu": menu(arg); break;
            case "back": {
                // The last window is the top one, so a dialog gets the key before the activity; a
                // key press is a down and then an up.
                View top = windows().get(windows().size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "map": touchMap(arg, false); break;
            case "maplong": touchMap(arg, true); break;
            case "location": location(arg); break;
            case "card": {
                // "card a" and "card a.txt" both read stubs/card/images/a.txt; the tag's intent
                // reaches the running MainActivity as a new intent.
                String name = arg.endsWith(".txt") ? arg : arg + ".txt";
                main.newIntent(new CardImageTag(Path.of("stubs/card/images", name)).intent());
                break;
            }
            // The argument is in milliseconds.
            case "clock": DeviceClock.advance(Long.parseLong(arg)); break;
            case "notification": notification(arg); break;
            case "boot": app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "work": work(); break;
            // The condition never holds, so this runs the main looper for the whole time given.
            case "wait": waitFor(() -> false, Long.parseLong(arg)); break;
            // start() catches this and prints it with the action.
            default: throw new IllegalArgumentException("unknown action");
        }
    }

    // ---- the screen

    /**
     * Lets the app settle as time passes (animations, the fake clock, background threads and the
     * server): until the screen stays the same for a second with no task running, at most 20 s.
     */
    private void show(String action) throws Exception {
        String before = null;
        int same = 0;
        // Each round draws 500 ms of frames and waits 250 ms of real time; a changed screen or a
        // running task resets the count. The first round compares with null, so at least five
        // rounds pass; after 20 s of real time the screen is taken as it is.
        for (long end = System.currentTimeMillis() + 20000; same < 4 && System.currentTimeMillis() < end; ) {
            frames(main.get(), 500);
            waitFor(() -> false, 250);
            String now = screen();
            same = now.equals(before) && tasksDone() ? same + 1 : 0;
            before = now;
        }
        // Named by step and the action's first word: step 3 with "tap search" gives 03-tap.png.
        File picture = new File(dir, String.format("%02d-%s.png", step++, action.split("\\s+")[0]));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder sb = new StringBuilder("== ").append(action).append("   (").append(picture).append(")\n").append(screen());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // Drains the started-activity queue, so each started intent is reported once.
        for (Intent started; (started = shadowOf((Application) app()).getNextStartedActivity()) != null; ) {
            sb.append("started: ").append(started).append('\n');
        }
        print(sb.toString());
    }

    // The text of the screen, used both to tell when it has settled and for the report: the
    // activity, the tags of visible fragments, visible toolbar items, each window's views and the
    // active notifications.
    private String screen() {
        MainActivity activity = main.get();
        StringBuilder sb = new StringBuilder("activity: ").append(activity.getClass().getSimpleName())
                .append(activity.isFinishing() ? " (finished)" : "").append("   screens:");
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) sb.append(' ').append(fragment.getTag());
        }
        sb.append('\n');
        Menu menu = actionMenu();
        if (menu != null && menu.size() > 0) {
            sb.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) sb.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            sb.append('\n');
        }
        for (View root : windows()) {
            // Only the main activity's decor is the window; every other root, such as a dialog or
            // pop-up, is listed as a dialog.
            sb.append(root == activity.getWindow().getDecorView() ? "window:\n" : "dialog:\n");
            list(root, sb);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A missing title or text appears as null.
            sb.append("notification ").append(posted.getId()).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" | actions:");
            if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append(']');
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The shown views: those with a text or a hint, and the ones that take input, by their id names. */
    private static void list(View view, StringBuilder sb) {
        // Returns before the children, so a hidden or wholly off-screen view hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        String label = label(view);
        String id = idName(view);
        // A view with no label is listed only when it has an id name and takes clicks: a clickable
        // icon with id swap prints "  swap [ImageView]".
        if (label != null || (id != null && (view.isClickable() || view.isLongClickable()))) {
            sb.append("  ").append(id != null ? id : "-").append(' ')
                    .append(label != null ? label : "[" + view.getClass().getSimpleName() + "]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private static String label(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Check boxes and switches show their state before their text, as [x] or [ ].
            String check = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (text.length() > 0) return check + "\"" + text.getText() + "\"";
            // An empty field shows its hint in angle brackets, as "" <From>.
            if (view instanceof EditText) return "\"\" <" + (text.getHint() != null ? text.getHint() : "") + ">";
        }
        // Otherwise the content description in parentheses; null means the view has no label.
        return view.getContentDescription() != null ? "(" + view.getContentDescription() + ")" : null;
    }

    private static String idName(View view) {
        try {
            // Ids with no resource entry make the lookup throw, and count as unnamed.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return null;
        }
    }

    /** The app's windows, bottom first: the activity's, then the dialogs and pop-ups over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        try {
            // WindowManagerGlobal holds every root view the app has added, the activity's and its
            // dialogs' alike; it is reached by reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            for (Object root : (List<?>) global.getMethod("getWindowViews").invoke(instance)) {
                View view = (View) root;
                Activity owner = activity(view.getContext());
                // Keeps only attached, visible, laid-out roots that belong to no activity or to
                // the main one, which leaves out other activities' windows.
                if (view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE && view.getWidth() > 0
                        && (owner == null || owner == main.get())) windows.add(view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return windows;
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The windows drawn as the display shows them. */
    private Bitmap frame() {
        View decor = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : windows()) {
            if (root == decor) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Left or start gravity places the window at params.x, anything else centres it: a 800
            // px wide dialog over a 1080 px decor goes to x = 140.
            int x = horizontal == Gravity.LEFT || horizontal == Gravity.START ? params.x : (decor.getWidth() - root.getWidth()) / 2;
            // Only top gravity uses params.y; other vertical gravities centre the window.
            int y = vertical == Gravity.TOP ? params.y : (decor.getHeight() - root.getHeight()) / 2;
            // Saved and restored so one window's offset does not carry over to the next.
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    private void print(String text) {
        System.out.println(text);
        log.println(text);
    }

    // ---- the actions

    /** A shown view named by its id name or its text (hint, description): on screen first, top window first, then the first in the window. */
    private View find(String key) {
        List<View> windows = windows();
        // Top window first. The pass loop is outside the window loop, so an exact on-screen match
        // in a lower window wins over a partial match in the top one.
        Collections.reverse(windows);
        for (int pass = 0; pass < 3; pass++) {
            for (View root : windows) {
                View found = find(root, key, pass);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    /** Pass 0: named exactly, on screen; 1: named exactly, anywhere; 2: a text holding the key, on screen. */
    private static View find(View view, String key, int pass) {
        // Pass 1 skips the on-screen test, so it finds views scrolled out of sight; a view that is
        // not VISIBLE still cuts off its subtree in every pass.
        if (view.getVisibility() != View.VISIBLE || (pass != 1 && !view.getGlobalVisibleRect(new Rect()))) return null;
        String label = label(view);
        // Strips the label back to its text: [x] "Save" gives Save, "" <From> gives From, (Map)
        // gives Map.
        String text = label == null ? "" : label.replaceAll("^\\[.\\] ", "").replaceAll("^[\"(]|[\")]$", "").replaceAll("\" <(.*)>$", "$1");
        // An id name must match exactly in every pass; text is compared ignoring case, whole in
        // passes 0 and 1, as a substring in pass 2.
        if (key.equals(idName(view)) || (pass < 2 ? text.equalsIgnoreCase(key) : text.toLowerCase().contains(key.toLowerCase()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view, or the first of its parents that takes the click (if enabled, as a finger's), or the list row holding it. */
    private static void click(View view, boolean longPress) {
        for (View target = view; target != null; ) {
            if (longPress ? target.isLongClickable() : target.isClickable()) {
                // A disabled target fails the action instead of passing the click to an outer
                // view.
                if (!target.isEnabled()) throw new IllegalStateException("not enabled");
                if (longPress) target.performLongClick();
                else target.performClick();
                return;
            }
            ViewParent parent = target.getParent();
            // Checked before climbing, so a list row, the AdapterView's direct child, is clicked
            // as an item at its position. A long press is passed on only when the list has a
            // long-click listener.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                long id = list.getItemIdAtPosition(position);
                if (!longPress) list.performItemClick(target, position, id);
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, target, position, id);
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        // No view up the chain takes the click: the view itself gets it.
        if (longPress) view.performLongClick();
        else view.performClick();
    }

    private Menu actionMenu() {
        // The first ActionMenuView in the decor, depth first; null when the screen has no toolbar
        // items.
        ActionMenuView bar = first(main.get().getWindow().getDecorView(), ActionMenuView.class);
        return bar == null ? null : bar.getMenu();
    }

    private void menu(String key) {
        Menu menu = actionMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The item's resource name, so a menu item can be named by id as well as by title.
            String id = item.getItemId() == View.NO_ID ? null : main.get().getResources().getResourceEntryName(item.getItemId());
            if (item.isVisible() && (key.equalsIgnoreCase(String.valueOf(item.getTitle())) || key.equals(id))) {
                // The item goes to the activity as a selection on its options panel.
                main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        // Not in the toolbar: the drawer is opened and drawn for 500 ms so it slides in and its
        // items come on screen, then the key is looked up there.
        DrawerLayout drawer = first(main.get().getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(GravityCompat.START);
        frames(main.get(), 500);
        click(find(key), false);
    }

    private static <T> T first(View view, Class<T> type) {
        // Depth first, the view itself before its children.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps or long-presses the shown map at a place, as a finger on its view does. */
    private void touchMap(String place, boolean longPress) {
        SupportMapFragment fragment = mapFragment(main.get().getSupportFragmentManager());
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives in a callback that runs on the main looper; the array lets the lambda
        // hand it out, and idle(100) lets the callback run.
        fragment.getMapAsync(ready -> map[0] = ready);
        idle(100);
        String[] at = place.split(",");
        // The place is "latitude,longitude", turned into a pixel of the map view through its
        // projection.
        Point point = map[0].getProjection().toScreenLocation(new LatLng(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim())));
        // The map's first child is the surface that receives the touches.
        View surface = ((ViewGroup) fragment.getView()).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // A long press holds past the long-press timeout plus the tap timeout with 100 ms to
        // spare; a tap lifts after 50 ms.
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100 : 50);
        // The up event keeps the down event's start time, as events of one gesture do.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private static SupportMapFragment mapFragment(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SupportMapFragment && fragment.isVisible()) return (SupportMapFragment) fragment;
            // Searches the child fragments of added fragments too, so a map nested in another
            // screen is found; the first visible one wins.
            SupportMapFragment inner = fragment.isAdded() ? mapFragment(fragment.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The device's part of a location fix: the user allows the location permissions, the providers report the place. */
    private void location(String place) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf((Application) app()).grantPermissions(permissions);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        if (asked != null) {
            // A zero-filled array: each entry is PERMISSION_GRANTED, which is 0, answering the
            // app's last request as allowed.
            int[] granted = new int[asked.requestedPermissions.length];
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // The app asks the application context's manager (Robolectric gives each context its own).
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        String[] at = place.split(",");
        // Both providers report the same place, so the app gets the fix whichever one it listens
        // to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(Double.parseDouble(at[0].trim()));
            fix.setLongitude(Double.parseDouble(at[1].trim()));
            fix.setAccuracy(10);
            // Stamped with the device clock and elapsed realtime, so the fix reads as current.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /**
     * The user's tap on a posted notification: on the action button of that title, else on the body
     * of the one whose title or text holds the key (any, if none is given). The system hands its
     * intent to the running MainActivity (single top), or starts the activity with it.
     */
    private void notification(String key) {
        for (StatusBarNotification posted : shadowOf(app().getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            PendingIntent tap = null;
            // Action titles are compared ignoring case; when several match, the last one is
            // tapped.
            if (n.actions != null) for (Notification.Action a : n.actions) if (key.equalsIgnoreCase(String.valueOf(a.title))) tap = a.actionIntent;
            String body = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // An empty key is contained in any body, so the first notification's body is tapped.
            if (tap == null && body.toLowerCase().contains(key.toLowerCase())) tap = n.contentIntent;
            if (tap == null) continue;
            Intent intent = shadowOf(tap).getSavedIntent();
            // A running MainActivity receives the intent as a new intent; a finished one is
            // replaced by a new activity started with it.
            if (!main.get().isFinishing()) {
                main.newIntent(intent);
                return;
            }
            main.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            return;
        }
        throw new IllegalArgumentException("no notification " + key);
    }

    /** Waits for the background work that came due (the clock passed its time) to end; WorkManager's store answers off the main thread. */
    private void work() {
        WorkSpecDao specs = WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao();
        // Half a second first, so work that has come due can start before the running set is
        // checked.
        waitFor(() -> false, 500);
        // Returns as soon as no work is running, or after 15 s.
        waitFor(() -> CompletableFuture.supplyAsync(() -> specs.getRunningWork().isEmpty()).join(), 15000);
    }
}
