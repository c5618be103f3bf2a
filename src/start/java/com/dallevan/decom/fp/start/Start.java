package com.dallevan.decom.fp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import androidx.core.widget.NestedScrollView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The program's start (README, "Start"). Runs the app under Robolectric: Android starts its
 * Application and its launcher activity, whose host makes the bridge module; then a calls file is
 * played in the JS's place. Each entry is a module method with JSON arguments, {"call": name,
 * "args": [...]}, or a wait, {"wait": seconds}, during which the main looper runs in step with
 * real time, or what a user does: a tap, {"tap": id name or text}, or on a tab bar's tab,
 * {"tap": id name, "tab": place}, or on one of a list's rows, {"tap": id name, "row": place},
 * typing into a text field (or turning a number picker to an entry), {"enter": text, "into": id
 * name}, a swipe until a view is at the top, {"scroll": id name or text}, or the back key,
 * {"back": true}; or a setting the program keeps in its database, {"parameter": id, "name": name,
 * "value": value}. Activities the app starts or finishes are started and closed as Android would.
 * At each wait's end and at the close it prints the texts of the screen in front and writes a PNG of
 * it under target/start/(calls file name)/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = PhoneSystemClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String MODULE = "NativeMeasurementsModule";
    private static final long STEP_MILLIS = 50;

    public static void main(String[] args) {
        System.setProperty("start.calls", args[0]);
        List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
        for (Failure failure : failures) System.out.println(failure.getTrace());
        // the app's timers keep their threads alive
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Application application;
    private File pictures;
    private int screens;

    @Test
    public void play() throws Exception {
        File calls = new File(System.getProperty("start.calls"));
        pictures = new File("target/start", calls.getName().replaceFirst("\\.json$", ""));
        pictures.mkdirs();
        application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
        // the user grants what the app asks for
        if (packageInfo.requestedPermissions != null) {
            shadowOf(application).grantPermissions(packageInfo.requestedPermissions);
        }
        // the phone's Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android's reports of cursors the app leaves open would drown what the JS receives
        Class<?> reporter = Class.forName("dalvik.system.CloseGuard$Reporter");
        ReflectionHelpers.callStaticMethod(Class.forName("dalvik.system.CloseGuard"), "setReporter",
                ReflectionHelpers.ClassParameter.from(reporter, Proxy.newProxyInstance(reporter.getClassLoader(),
                        new Class<?>[] {reporter}, (proxy, method, args) -> null)));
        // the phone has an app that takes what is shared (e-mail), so the app's share buttons work
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(packageManager).addActivityIfNotPresent(mail);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("*/*");
        shadowOf(packageManager).addIntentFilterForActivity(mail, share);
        open(packageManager.getLaunchIntentForPackage(application.getPackageName()));
        run(0);
        JSBridge bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getBridge();

        JSONArray entries = new JSONArray(new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < entries.length() && !activities.isEmpty(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.has("call")) {
                JSONArray args = entry.has("args") ? entry.getJSONArray("args") : new JSONArray();
                String shown = args.toString().replace("\\/", "/");
                if (shown.length() > 200) shown = shown.substring(0, 160) + "... (" + shown.length() + " characters)";
                System.out.println("JS -> " + entry.getString("call") + " " + shown);
                bridge.call(MODULE, entry.getString("call"), args);
                run(0);
            } else if (entry.has("wait")) {
                System.out.println("wait " + entry.getDouble("wait") + " s");
                run((long) (entry.getDouble("wait") * 1000));
                showScreen();
            } else if (entry.has("devices")) {
                // the Bluetooth devices' stand-in (stubs/robolectric/devices), in place of mock mode
                System.out.println("devices " + entry.getString("devices"));
                devices.Devices.start(new String(Files.readAllBytes(new File(entry.getString("devices")).toPath()), StandardCharsets.UTF_8));
                run(0);
            } else if (entry.has("parameter")) {
                // a setting the program keeps in its database, stored as the program stores it
                // (e.g. 2: the hearted tools, "serial|type,...")
                System.out.println("parameter " + entry.getInt("parameter") + " " + entry.getString("value"));
                new ParameterData(application).save(new Parameter(entry.getInt("parameter"), entry.getString("name"), entry.getString("value")));
                run(0);
            } else if (entry.has("firmwareServer")) {
                // the firmware server's stand-in (stubs/robolectric/firmware), serving that file
                File file = new File(entry.getString("firmwareServer"));
                int port = firmware.FirmwareServer.start(file, entry.getInt("port"));
                System.out.println("firmware server http://localhost:" + port + "/" + file.getName());
            } else if (entry.has("updateMode")) {
                // the user puts the stand-in tool with that serial into update mode
                System.out.println("tool " + entry.getString("updateMode") + " in update mode");
                devices.Devices.tool(entry.getString("updateMode")).updateMode = true;
                run(0);
            } else if (entry.has("tap")) {
                System.out.println("tap " + entry.getString("tap") + (entry.has("tab") ? " tab " + entry.getInt("tab") : "")
                        + (entry.has("row") ? " row " + entry.getInt("row") : ""));
                // a list's rows repeat their ids: "row" is the place of the one meant (0 first)
                View view = find(entry.getString("tap"), entry.optInt("row"), true);
                // a tab of a tab bar, by its place (a tab may show only an icon)
                tap(entry.has("tab") ? ((TabLayout) view).getTabAt(entry.getInt("tab")).view : view);
                run(0);
            } else if (entry.has("scroll")) {
                // a user's swipe up until the view (id name or text) is at the top of its scroll view
                System.out.println("scroll to " + entry.getString("scroll"));
                View view = find(entry.getString("scroll"), 0, false);
                int top = 0;
                for (View v = view; v != null; v = (View) v.getParent()) {
                    if (v instanceof ScrollView || v instanceof NestedScrollView) {
                        v.scrollTo(0, top);
                        break;
                    }
                    top += v.getTop();
                }
                run(0);
            } else if (entry.has("enter")) {
                System.out.println("enter \"" + entry.getString("enter") + "\" into " + entry.getString("into"));
                View into = find(entry.getString("into"));
                if (into instanceof NumberPicker) turn((NumberPicker) into, entry.getString("enter"));
                else ((TextView) into).setText(entry.getString("enter"));
                run(0);
            } else if (entry.has("back")) {
                System.out.println("back");
                List<View> windows = windowsOf(activities.peek().get());
                View top = windows.get(windows.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                run(0);
            } else {
                throw new IllegalArgumentException("Entry " + i + " is not a call, wait, devices, parameter, firmwareServer, updateMode, tap, scroll, enter or back: " + entry);
            }
        }
        System.out.println("end of " + calls);
        showScreen();
    }

    /**
     * Runs the main looper for the given time in step with real time, starting the activities
     * the app asks for and closing the finished ones.
     */
    private void run(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Instant start = Instant.now();
        long ran = 0;
        while (true) {
            do {
                looper.idle();
            } while (startAndFinishActivities());
            long elapsed = Duration.between(start, Instant.now()).toMillis();
            if (elapsed >= millis) return;
            Thread.sleep(Math.min(STEP_MILLIS, millis - elapsed));
            elapsed = Duration.between(start, Instant.now()).toMillis();
            looper.idleFor(Duration.ofMillis(elapsed - ran));
            ran = elapsed;
        }
    }

    private boolean startAndFinishActivities() throws Exception {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; changed = true) {
            open(intent);
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = activities.pop();
            closed.pause().stop().destroy();
            System.out.println("screen closed: " + closed.get().getClass().getSimpleName());
            if (!activities.isEmpty()) activities.peek().restart().resume();
            changed = true;
        }
        return changed;
    }

    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(application.getPackageName())) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = shared != null ? shared : intent;
            System.out.println("left to other apps: " + shown + " " + shown.getExtras());
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = clearTop(intent, type) ? null : activities.peek();
        if (below != null) below.pause();
        System.out.println("screen opened: " + type.getSimpleName());
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
        // a phone's window manager tells a shown window so (Robolectric's doesn't); views that run
        // only while shown, as chronometers, go on then
        Object window = opened.get().getWindow().getDecorView().getViewRootImpl();
        if (window != null) {
            ReflectionHelpers.callInstanceMethod(window, "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        activities.push(opened);
        if (below != null) below.stop();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP, for an activity already open: Android finishes it and those above
     * it, and makes it anew. Returns whether it did; the one below is then already stopped.
     */
    private boolean clearTop(Intent intent, Class<? extends Activity> type) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0
                || activities.stream().noneMatch(open -> open.get().getClass() == type)) {
            return false;
        }
        ActivityController<? extends Activity> cleared = null;
        for (boolean top = true; cleared == null || cleared.get().getClass() != type; top = false) {
            cleared = activities.pop();
            cleared.get().finish();
            (top ? cleared.pause().stop() : cleared).destroy();
            System.out.println("screen closed: " + cleared.get().getClass().getSimpleName());
        }
        // what they posted while closing runs before the new one opens, as on a phone
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** A user's turn of a number picker's wheel to the entry that shows the text. */
    private static void turn(NumberPicker picker, String text) {
        String[] shown = picker.getDisplayedValues();
        for (int value = picker.getMinValue(); value <= picker.getMaxValue(); value++) {
            if (text.equals(shown != null ? shown[value - picker.getMinValue()] : String.valueOf(value))) {
                ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                        ReflectionHelpers.ClassParameter.from(int.class, value), ReflectionHelpers.ClassParameter.from(boolean.class, true));
                return;
            }
        }
        throw new IllegalArgumentException("The picker has no entry " + text);
    }

    /** Prints the texts of the screen in front, its dialogs included, and writes a PNG of it. */
    private void showScreen() throws Exception {
        if (activities.isEmpty()) {
            System.out.println("the program has closed");
            return;
        }
        Activity front = activities.peek().get();
        System.out.println("screen " + front.getClass().getSimpleName() + ":");
        List<View> windows = windowsOf(front);
        for (View window : windows) printTexts(window);
        Bitmap picture = Bitmap.createBitmap(windows.get(0).getWidth(), windows.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(params.dimAmount, 0, 0, 0));
            }
            // placed as the window manager would: dialogs in the middle, popups where asked
            Rect frame = new Rect();
            Gravity.apply(params.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : params.gravity, window.getWidth(),
                    window.getHeight(), new Rect(0, 0, picture.getWidth(), picture.getHeight()), params.x, params.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File(pictures, String.format("%02d-%s.png", ++screens, front.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + file);
    }

    /**
     * The view a user means by a name, in the front screen's topmost window that has one: the
     * visible view whose id has that name, else the visible text view showing that text.
     */
    private View find(String name) {
        return find(name, 0, true);
    }

    /**
     * The same, the one at a place among the views of that window that have the name (0 first);
     * onScreen leaves out views out of sight (another tab's page, scrolled away), as printTexts.
     */
    private View find(String name, int place, boolean onScreen) {
        List<View> windows = windowsOf(activities.peek().get());
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(windows.get(i), name, true, onScreen, found);
            if (found.isEmpty()) find(windows.get(i), name, false, onScreen, found);
            if (found.size() > place) return found.get(place);
        }
        throw new IllegalArgumentException("No view " + name + " on the screen in front");
    }

    private static void find(View view, String name, boolean byId, boolean onScreen, List<View> found) {
        if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) return;
        if (byId ? view.getId() > 0 && name.equals(entryName(view))
                : view instanceof TextView && name.equals(((TextView) view).getText().toString().trim())) {
            found.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), name, byId, onScreen, found);
            }
        }
    }

    private static String entryName(View view) {
        if (view.getId() >>> 24 == 0) return null; // an id made at run time has no name
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return null;
        }
    }

    /** A user's tap: on the view, or the first of its parents that takes taps or is a list row. */
    private static void tap(View view) {
        // a disabled control takes no tap
        if (!view.isEnabled()) {
            System.out.println("  (not enabled: nothing happens)");
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** The activity's windows and those opened on them (dialogs, popups), from the bottom up. */
    private static List<View> windowsOf(Activity activity) {
        WindowManagerGlobal windowManager = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(windowManager, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(windowManager, "mParams");
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(params.get(views.indexOf(activity.getWindow().getDecorView())).token);
        List<View> windows = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            if (tokens.contains(params.get(i).token) && views.get(i).getVisibility() == View.VISIBLE) {
                windows.add(views.get(i));
                tokens.add(views.get(i).getWindowToken());
            }
        }
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        return windows;
    }

    private static void printTexts(View view) {
        // Robolectric neither lays out nor draws a web page: a web view's table is printed row by
        // row, its cells separated by commas
        ShadowWebView.LoadData page = view instanceof WebView && view.isShown() ? shadowOf((WebView) view).getLastLoadData() : null;
        String html = page == null ? "" : "base64".equals(page.encoding) ? new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8) : page.data;
        for (String row : html.split("</tr>")) {
            String text = row.replaceAll("</td>", ",").replaceAll("<[^>]*>", "").replaceAll(",$", "").trim();
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            if (!text.isEmpty()) System.out.println("  " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
