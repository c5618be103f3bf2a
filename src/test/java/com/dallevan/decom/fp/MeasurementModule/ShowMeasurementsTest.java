/*
 * Checks what the measurements screen looks like and how it closes, depending on the arguments JS
 * passes to showMeasurements. Before each test the app is launched with Bluetooth and location
 * permissions already granted. `show()` then sends the call, confirms that the started Intent
 * targets MeasurementsViewActivity, and brings that activity up. Each screen it opens is kept in
 * `screens`, so the teardown can destroy them and unregister their broadcast receivers before the
 * next test. Assertions read views by id and scan every JS event the bridge has recorded so far.
 */
package com.dallevan.decom.fp.MeasurementModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.viewpager2.widget.ViewPager2;

import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.widgets.fab.FabOption;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** showMeasurements, called by JS through the bridge, opens the measurements screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowMeasurementsTest {
    /**
     * An object fragment without braces, so a test can put a "type" member in front of it. The
     * units map is escaped twice because it travels as a JSON string inside the JSON argument.
     */
    private static final String UNITS = "\"unitsConversion\":\"{\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\",\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\","
            + "\\\"weight\\\":\\\"lb\\\"}\",\"altitude\":0";

    private JSBridge bridge;
    /**
     * Every controller opened by show(), kept so the teardown can take each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<MeasurementsViewActivity>> screens = new ArrayList<>();

    /** Starts the program as Android does (the user grants what it asks for): its host makes the module. */
    @Before
    public void startProgram() {
        Application application = RuntimeEnvironment.getApplication();
        // Granting these permissions before launch means the app finds them already held and shows
        // no permission request.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The MainActivity launch is what gives the React host its current context, and with it
        // the bridge used below.
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
    }

    /** Closes the screens, so that their receivers leave the (process-wide) LocalBroadcastManager. */
    @After
    public void closeScreens() {
        // Destroying each screen unregisters its receivers. Otherwise they would stay on the
        // process-wide LocalBroadcastManager and react to broadcasts in later tests.
        for (ActivityController<MeasurementsViewActivity> screen : screens) screen.pause().stop().destroy();
        // Drains the main looper so work posted during destroy finishes inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MeasurementsViewActivity show(String... args) throws Exception {
        JSONArray list = new JSONArray();
        // The first string is the JSON options; an optional second string names the tab the screen
        // should open on, as the live look-in cases pass.
        for (String arg : args) list.put(arg);
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(list));
        // Robolectric only records the Intent the module started, and getNextStartedActivity also
        // removes it from that record, so each call to show() picks up its own Intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MeasurementsViewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MeasurementsViewActivity> screen = Robolectric.buildActivity(MeasurementsViewActivity.class, started).setup();
        screens.add(screen);
        // Work posted while the screen starts (tab selection, events to JS) runs here, before the
        // caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static List<String> fabOptionLabels(MeasurementsViewActivity screen) {
        List<String> labels = new ArrayList<>();
        ViewGroup fabLayout = screen.findViewById(R.id.efab_layout);
        for (int i = 0; i < fabLayout.getChildCount(); i++) {
            // Only FabOption children count, and they are read in layout order, so the lists below
            // compare order as well as labels.
            if (fabLayout.getChildAt(i) instanceof FabOption) {
                labels.add(((FabOption) fabLayout.getChildAt(i)).getLabel().getText().toString());
            }
        }
        return labels;
    }

    /** Taps the toolbar's back arrow. */
    private static void pressBack(MeasurementsViewActivity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, relying on the navigation arrow being
            // the toolbar's only one.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // The names span every event the bridge has recorded, so earlier screens' events also
        // count in a contains() check.
        for (JSBridge.Event event : bridge.getEvents()) names.add(event.name);
        return names;
    }

    @Test
    public void opensTheScreenForEachType() throws Exception {
        // live measurement (no type): six tabs, TEET first, save / log data / live look-in, builder button
        MeasurementsViewActivity live = show("{" + UNITS + "}");
        TabLayout tabs = live.findViewById(R.id.tabs);
        // Electrical is tab 0 and TEET tab 1, and with no type the pager starts on index 1.
        assertEquals(6, tabs.getTabCount());
        assertEquals("Electrical", tabs.getTabAt(0).getText().toString());
        assertEquals("TEET", tabs.getTabAt(1).getText().toString());
        assertEquals(1, ((ViewPager2) live.findViewById(R.id.container)).getCurrentItem());
        // Save, Log data and Live look-in are the live screen's FAB options, in that order.
        assertEquals(List.of("Save", "Log data", "Live look-in"), fabOptionLabels(live));
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_dialog_toggle).getVisibility());
        // Opening the live screen asks JS for firmware updates.
        assertTrue(eventNames().contains("loadFirmwareUpdates"));

        // fast measurement: create PDF / log data
        MeasurementsViewActivity fast = show("{\"type\":\"fast-measurement\"," + UNITS + "}");
        assertEquals(List.of("Create PDF", "Log data"), fabOptionLabels(fast));

        // live look-in receiver: opens on the reported tab, no tab bar, FAB or builder button
        MeasurementsViewActivity receiver = show("{\"type\":\"live-look-in\"," + UNITS + "}", "combustion");
        assertTrue(receiver.getIsLiveLookInReceiverMode());
        // The "combustion" argument puts the receiver's pager on index 4, whereas "diagnostics"
        // below gives index 1.
        assertEquals(4, ((ViewPager2) receiver.findViewById(R.id.container)).getCurrentItem());
        assertEquals(View.GONE, receiver.findViewById(R.id.tabBarRelativeLayout).getVisibility());
        assertEquals(View.GONE, receiver.findViewById(R.id.efab_layout).getVisibility());
        assertEquals(View.GONE, receiver.findViewById(R.id.btn_dialog_toggle).getVisibility());
    }

    @Test
    public void backClosesTheScreenOrAsksFirst() throws Exception {
        // nothing logged: back closes the screen and tells JS
        MeasurementsViewActivity live = show("{" + UNITS + "}");
        pressBack(live);
        assertTrue(live.isFinishing());
        // Finishing through back also emits onCloseNativeModule to JS.
        assertTrue(eventNames().contains("onCloseNativeModule"));

        // unsaved electrical logs: back asks first and stays until confirmed
        MeasurementsViewActivity logged = show("{\"type\":\"fast-measurement\"," + UNITS + "}");
        // Setting the clamp meter fragment's unsavedLogs flag directly fakes logged electrical
        // data without recording any.
        logged.getClampMeterFragment().unsavedLogs = true;
        pressBack(logged);
        assertFalse(logged.isFinishing());
        // The confirmation dialog is the latest one shown; its title view reads "Warning".
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Warning", ((TextView) alert.findViewById(R.id.txt_confirm_default_dialog_title)).getText().toString());
        // Confirming with yes is what finishes the screen; until then back leaves it open.
        alert.findViewById(R.id.btn_confirm_default_yes_dialog).performClick();
        assertTrue(logged.isFinishing());

        // live look-in receiver: back ends the session on the JS side too
        MeasurementsViewActivity receiver = show("{\"type\":\"live-look-in\"," + UNITS + "}", "diagnostics");
        assertEquals(1, ((ViewPager2) receiver.findViewById(R.id.container)).getCurrentItem());
        pressBack(receiver);
        assertTrue(receiver.isFinishing());
        // A receiver's back also emits onLiveLookInClosedConnection, which ends the session on the
        // JS side.
        assertTrue(eventNames().contains("onLiveLookInClosedConnection"));
    }
}
