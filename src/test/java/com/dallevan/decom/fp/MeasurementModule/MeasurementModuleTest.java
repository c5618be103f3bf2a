/*
 * Exercises the native measurements module's bridge methods the way the JS host calls them, after
 * launching the app through MainActivity in Robolectric. Each test calls `start()` first, sends
 * calls through the recorded `JSBridge`, and then reads back one of three things: the callback
 * event the call produced, the events the native side emitted, or the shared preferences and
 * `ParameterData` the module wrote. Screen-dependent calls (`loadTools`, `loadFirmwareUpdates`)
 * need the measurements screen opened through `showMeasurements`. That screen is what asks JS for
 * them, by emitting the events of the same name.
 */
package com.dallevan.decom.fp.MeasurementModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The bridge jobs that work from the program's start, called as the JS host calls them. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementModuleTest {
    /**
     * Module name every bridge call in this class is addressed to.
     */
    private static final String MODULE = "NativeMeasurementsModule";
    /**
     * Address whose cookies are set in the WebView's CookieManager and passed to
     * getSessionAndUserId, so both sides look up the same site.
     */
    private static final String URL = "https://app.example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The private "AppPrefs" file is where the module looks for a stored "cookies" string and what
     * removeObjectFromNativePreferences edits.
     */
    private final SharedPreferences appPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

    /** Starts the program through its launcher activity and returns the JS side of its bridge. */
    private JSBridge start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs the launcher activity through create, start and resume, and the React
        // context is read only afterwards. If launching built no context, getCurrentReactContext()
        // returns null here and every test fails at this point.
        return ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
    }

    /** What the JS's callback of the method received last. */
    private static Object callbackResult(JSBridge bridge, String method) {
        List<JSBridge.Event> events = bridge.getEvents();
        // Only the last recorded event is checked, so this must run right after the call whose
        // callback it reads, before anything else emits.
        JSBridge.Event last = events.get(events.size() - 1);
        assertEquals("callback:" + method, last.name);
        // The event's data is the list of arguments the callback was invoked with; the first one
        // is the result.
        return ((List<?>) last.data).get(0);
    }

    private static Map<String, Object> sessionAndUserId(JSBridge bridge) throws Exception {
        // The null sits in the argument slot after the URL, where the callback's result comes back
        // as a "callback:getSessionAndUserId" event.
        bridge.call(MODULE, "getSessionAndUserId", new JSONArray().put(URL).put(null));
        // toHashMap turns the ReadableMap into a plain map so it can be compared with HashMap
        // literals via equals.
        return ((ReadableMap) callbackResult(bridge, "getSessionAndUserId")).toHashMap();
    }

    private static boolean eventSent(JSBridge bridge, String name) {
        // Scans every event recorded so far, not just the last, because the screen may emit others
        // after the one looked for.
        for (JSBridge.Event event : bridge.getEvents()) {
            if (event.name.equals(name)) return true;
        }
        return false;
    }

    /** Opens the measurements screen as the JS does, and lets Android start it. */
    private MeasurementsViewActivity showMeasurements(JSBridge bridge) throws Exception {
        // unitsConversion is itself a JSON string, escaped inside the outer JSON object, so it is
        // parsed in a second step. The altitude is 0.
        String args = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";
        // The outer array is the bridge call's argument list; the inner array is the single list
        // argument showMeasurements takes.
        bridge.call(MODULE, "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        // Robolectric only records the Intent the module started. Building the activity from that
        // Intent and calling setup() is what actually brings the screen up.
        return Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void getSessionAndUserIdTakesStoredCookiesElseTheWebViewsElseNone() throws Exception {
        JSBridge bridge = start();
        // With no stored cookies and no WebView cookies, the result is an empty map rather than
        // null entries.
        assertEquals(new HashMap<>(), sessionAndUserId(bridge));

        // CookieManager entries stand in for a logged-in WebView session when the preferences hold
        // nothing.
        CookieManager.getInstance().setCookie(URL, "sessionId=web-session");
        CookieManager.getInstance().setCookie(URL, "userId=41");
        Map<String, Object> fromWebView = new HashMap<>();
        fromWebView.put("sessionId", "web-session");
        fromWebView.put("userId", "41");
        assertEquals(fromWebView, sessionAndUserId(bridge));

        // both names must be stored for the stored cookies to count
        appPreferences.edit().putString("cookies", "sessionId=stored-session").commit();
        // A stored string with only sessionId still falls through to the WebView values
        // ("web-session", "41").
        assertEquals(fromWebView, sessionAndUserId(bridge));

        // Other cookie names such as theme are ignored, and "; " separates entries, so the stored
        // values win here over the WebView's.
        appPreferences.edit().putString("cookies", "theme=dark; sessionId=stored-session; userId=7").commit();
        Map<String, Object> stored = new HashMap<>();
        stored.put("sessionId", "stored-session");
        stored.put("userId", "7");
        assertEquals(stored, sessionAndUserId(bridge));
    }

    @Test
    public void removeObjectFromNativePreferencesRemovesOnlyThatKey() throws Exception {
        JSBridge bridge = start();
        appPreferences.edit().putString("cookies", "sessionId=1; userId=2").putString("kept", "yes").commit();

        bridge.call(MODULE, "removeObjectFromNativePreferences", new JSONArray().put("cookies"));
        // Removing a key that was never stored is a no-op and raises nothing through the bridge.
        bridge.call(MODULE, "removeObjectFromNativePreferences", new JSONArray().put("never-stored"));

        assertFalse(appPreferences.contains("cookies"));
        // Only the named key disappears, so "kept" still reads "yes".
        assertEquals("yes", appPreferences.getString("kept", null));
    }

    @Test
    public void setMockDongleEnabledIsWhatIsMockDongleEnabledAndTheDataControllerRead() throws Exception {
        JSBridge bridge = start();
        // The lone null is the callback slot; isMockDongleEnabled takes no other argument.
        bridge.call(MODULE, "isMockDongleEnabled", new JSONArray().put(null));
        // Before any call to setMockDongleEnabled, mock mode reads false.
        assertEquals(false, callbackResult(bridge, "isMockDongleEnabled"));

        bridge.call(MODULE, "setMockDongleEnabled", new JSONArray().put(true));
        bridge.call(MODULE, "isMockDongleEnabled", new JSONArray().put(null));
        assertEquals(true, callbackResult(bridge, "isMockDongleEnabled"));
        // The flag is also written to the default shared preferences under "mock_dongle", separate
        // from the "AppPrefs" file above.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mock_dongle", false));

        bridge.call(MODULE, "setMockDongleEnabled", new JSONArray().put(false));
        bridge.call(MODULE, "isMockDongleEnabled", new JSONArray().put(null));
        assertEquals(false, callbackResult(bridge, "isMockDongleEnabled"));
    }

    @Test
    public void loadToolsStoresThePipeClampOffsetsAsParameterFour() throws Exception {
        JSBridge bridge = start();
        showMeasurements(bridge);
        // Opening the screen is what emits "loadTools" to JS; JS answers with the call below.
        assertTrue(eventSent(bridge, "loadTools"));

        String tools = "[{\"tool_type\":\"BF\",\"tool_sn\":\"77\",\"offset_value\":0.5},"
                + "{\"tool_type\":\"BG\",\"tool_sn\":\"88\",\"offset_value\":1.5}]";
        // Of the two tools, only the BF entry (serial 77, offset 0.5) is expected in parameter 4.
        // The BG entry with 1.5 is left out.
        bridge.call(MODULE, "loadTools", new JSONArray().put(new JSONArray().put(tools)));
        // The module hands the tools to the screen by work posted to the main looper, so the
        // looper is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();

        // Parameter 4 holds a JSON object keyed "serial|type", mapping each pipe clamp to its
        // offset.
        assertEquals("{\"77|BF\":0.5}", new ParameterData(context).getParameter(4).getValue());
    }

    @Test
    public void loadFirmwareUpdatesAreKeptByTheMeasurementsScreen() throws Exception {
        JSBridge bridge = start();
        MeasurementsViewActivity screen = showMeasurements(bridge);
        assertTrue(eventSent(bridge, "loadFirmwareUpdates"));
        PIPECLAMP tool = new PIPECLAMP("77", 1);
        // No update is known until JS answers the screen's loadFirmwareUpdates event.
        assertNull(screen.getAvailableUpdate(tool));

        // The update names a tool type but no serial number, so it applies to the serial-77 clamp
        // through its BF type.
        String updates = "[{\"tool_type\":\"BF\",\"fw_version\":\"2.5\",\"fw_update_content\":\"http://localhost/BF-2.5.bin\"}]";
        bridge.call(MODULE, "loadFirmwareUpdates", new JSONArray().put(new JSONArray().put(updates)));
        shadowOf(Looper.getMainLooper()).idle();

        // The screen returns the fw_update_content value as the available update for that tool.
        assertEquals("http://localhost/BF-2.5.bin", screen.getAvailableUpdate(tool));
    }
}
