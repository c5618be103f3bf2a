/*
 * Runs data logging as a user would, against simulated tools that Devices.start builds from the
 * TOOLS JSON. startProgram() starts the main activity, takes the JS bridge and registers an
 * activity that accepts ACTION_SEND. show() opens the measurements screen in real or mock mode.
 * run() advances the main looper and a paused background executor together in 50 ms steps, and
 * that executor runs the AsyncTasks once overrideExecutor points them at it. Dialogs are found by
 * fragment tag, and closeScreen() tears down the screen and stops Devices after each test.
 */
package com.dallevan.decom.fp.DataLogging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.DataLogging.CSVList.CSVViewActivity;
import com.dallevan.decom.fp.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.fp.DataLogging.CSVList.DLFile;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.widgets.fab.FabOption;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import devices.Devices;

/**
 * Data logging as a user runs it from the measurements screen's "Log data": a session set up on
 * two tools of the devices' stand-in, their logs downloaded into CSV files, the list, one file's
 * table, sharing; and the dialogs in mock mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLoggingTest {
    /**
     * UNITS holds JSON members only, without braces; show() wraps them in "{...}". The
     * unitsConversion value is itself JSON text, which is why it is escaped twice.
     */
    private static final String UNITS = "\"unitsConversion\":\"{\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\",\\\"temperature\\\":\\\"F\\\","
            + "\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\"}\",\"altitude\":0";
    /**
     * Two tools are defined, each with ten log readings; the BG tool also carries indicator 1 and
     * a barometer value. The ten rows are why each CSV later has 8 + 10 lines.
     */
    private static final String TOOLS = "{\"sik\": ["
            + "{\"type\": \"BF\", \"serial\": \"00123456\", \"mode\": \"update\", \"log\": {\"indicator\": 0,"
            + " \"readings\": [47.5, 47.9, 48.4, 48.1, 47.6, 47.2, 46.9, 47.3, 47.8, 48.0]}},"
            + "{\"type\": \"BG\", \"serial\": \"00345678\", \"mode\": \"update\", \"log\": {\"indicator\": 1, \"barometer\": 14.7,"
            + " \"readings\": [118.2, 118.4, 118.1, 117.9, 118.6, 118.8, 119.0, 118.7, 118.5, 118.3]}}]}";

    /**
     * AsyncTasks queued here run only when run() calls runAll(), so the tasks move forward in step
     * with looper time.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private JSBridge bridge;
    private ActivityController<MeasurementsViewActivity> screen;

    @Before
    public void startProgram() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Only these three permissions are granted, not every permission the package requests.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        // the phone's mail app takes what is shared
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // With no activity that takes ACTION_SEND of any type, sharing would have no target. The
        // test then reads the shared intent from the started intent's EXTRA_INTENT.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("*/*");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(mail, share);
    }

    @After
    public void closeScreen() {
        // screen is null if a test failed before show(). The run(1) after teardown lets pending
        // work finish before Devices is stopped.
        if (screen != null) screen.pause().stop().destroy();
        run(1);
        Devices.stop();
    }

    private MeasurementsViewActivity show(boolean mock) throws Exception {
        // the update manager's steps run when run() lets them (the mock dongle's need no stepping)
        if (!mock) ShadowPausedAsyncTask.overrideExecutor(background);
        bridge.call("NativeMeasurementsModule", "setMockDongleEnabled", new JSONArray().put(mock));
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put("{" + UNITS + "}")));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MeasurementsViewActivity.class, started).setup();
        // mock mode's JL2 connects 2 s after the screen opens, and data logging then refuses to start
        run(mock ? 0 : 2);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Runs the main looper and the background tasks for the given number of seconds. */
    private void run(int seconds) {
        // There are 20 steps of 50 ms per second, so run(3) is 60 steps. Background tasks run
        // before each looper step, so anything they post to the main looper is handled in that
        // same step.
        for (int i = 0; i < seconds * 20; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the FAB's "Log data"; the welcome dialog opens. */
    private DialogFragment logData(MeasurementsViewActivity activity) {
        ViewGroup fabLayout = activity.findViewById(R.id.efab_layout);
        for (int i = 0; i < fabLayout.getChildCount(); i++) {
            View child = fabLayout.getChildAt(i);
            // The option is matched by its label text, and every match is clicked.
            if (child instanceof FabOption && ((FabOption) child).getLabel().getText().toString().equals("Log data")) {
                child.performClick();
            }
        }
        run(1);
        return dialog(activity, "dataLoggingWelcome");
    }

    private static DialogFragment dialog(MeasurementsViewActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing dialog is named in the failure.
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static View view(DialogFragment fragment, int id) {
        // getDialog() returns the dialog only once the fragment has been shown, so callers run the
        // looper before calling it.
        return fragment.getDialog().findViewById(id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aSessionOnTwoToolsThenTheirLogsAsCsvFilesToViewAndShare() throws Exception {
        Devices.start(TOOLS);
        MeasurementsViewActivity activity = show(false);

        // new session: 1 hour every 5 minutes, starting at the time offered
        view(logData(activity), R.id.data_logging_btn_new_session).performClick();
        run(1);
        DialogFragment session = dialog(activity, "dataNewSessionScreen");
        ((TextView) view(session, R.id.ds_txt_duration_hours)).setText("1");
        // The start time text is in "hh:mm a" form, which is how it is parsed below.
        String startTime = ((TextView) view(session, R.id.data_logging_txt_start_time)).getText().toString();
        view(session, R.id.data_logging_btn_continue).performClick();
        run(3);
        DialogFragment tools = dialog(activity, "dataSessionSetUpScreen");
        assertEquals(2, ((RecyclerView) view(tools, R.id.recycler_view_data_logging_tool)).getAdapter().getItemCount());
        // now is taken before the start tap, so the "time now" each tool receives must be the same
        // or later.
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        view(tools, R.id.data_session_btn_start_session).performClick();
        run(6);
        assertEquals("The tools are set up to log data.", text(ShadowDialog.getLatestDialog(), R.id.txt_default_dialog_subtitle));

        // each tool got the setup: 26 00, the time now, the start time, 300 s, 60 + 5 minutes, sum
        String start = new SimpleDateFormat("yyMMddHHmmss").format(new SimpleDateFormat("yyyy-MM-dd hh:mm a")
                .parse(new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) + startTime));
        for (String serial : new String[] {"00123456", "00345678"}) {
            byte[] setup = Devices.tool(serial).setup;
            assertEquals(0x26, setup[0]);
            // Each byte is printed as two hex digits and compared as a decimal time string, so
            // each byte carries two decimal digits: hour 14 is the byte 0x14.
            assertTrue(String.format("%02X%02X%02X%02X%02X%02X", setup[2], setup[3], setup[4], setup[5], setup[6], setup[7]).compareTo(now) >= 0);
            assertEquals(start, String.format("%02X%02X%02X%02X%02X%02X", setup[8], setup[9], setup[10], setup[11], setup[12], setup[13]));
            // 0x012C is 300 seconds, the 5-minute interval; 0x0041 is 65 minutes, the hour plus
            // one interval.
            assertArrayEquals(new byte[] {0x01, 0x2C, 0x00, 0x41}, new byte[] {setup[14], setup[15], setup[16], setup[17]});
            int sum = 0;
            // Masking with 0xFF adds the bytes unsigned. The sum of bytes 0 to 17 must equal bytes
            // 18 and 19 read big-endian.
            for (int i = 0; i < 18; i++) sum += setup[i] & 0xFF;
            assertEquals(sum, (setup[18] & 0xFF) << 8 | (setup[19] & 0xFF));
        }

        // get data: the pressure probe asks for the refrigerant, then both logs come down
        view(logData(activity), R.id.data_logging_btn_get_data).performClick();
        run(3);
        view(dialog(activity, "dataSessionSetUpScreenDownload"), R.id.data_session_btn_start_get_data).performClick();
        run(1);
        // Only child views that are laid out are searched for "R-22", and the matching row is
        // clicked before confirming.
        RecyclerView refrigerants = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_refrigerant_type);
        for (int i = 0; i < refrigerants.getChildCount(); i++) {
            if (((TextView) refrigerants.getChildAt(i).findViewById(R.id.refrigerant_type_txt)).getText().toString().equals("R-22")) {
                refrigerants.getChildAt(i).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_default_yes_dialog).performClick();
        run(8);

        File folder = new File(activity.getFilesDir(), DLFile.READINGS_FOLDER);
        String clamp = new String(Files.readAllBytes(new File(folder, "00123456_BF_0.csv").toPath()));
        String[] setupTime = startTime.split(" ");
        // Tool ID is the last four digits of the serial, 00123456 becomes 3456, and the start time
        // is written with ":00" seconds added.
        assertTrue(clamp, clamp.startsWith("Start date," + new SimpleDateFormat("MM/dd/yyyy").format(new Date()) + ",,Tool ID,3456\n"
                + "Start time," + setupTime[0] + ":00 " + setupTime[1] + "\n"));
        assertTrue(clamp, clamp.contains("Duration,1 hour\nInterval,5 min\n\nTime,Temperature(°F)\n"
                + setupTime[0] + ":00 " + setupTime[1] + ",47.5\n"));
        String[] rows = clamp.split("\n");
        // There are 8 header lines and then one row per reading, 10 in TOOLS.
        assertEquals(8 + 10, rows.length);
        assertTrue(rows[rows.length - 1], rows[rows.length - 1].endsWith(",48.0"));
        String probe = new String(Files.readAllBytes(new File(folder, "00345678_BG_1.csv").toPath()));
        assertTrue(probe, probe.contains(",,Red/Blue,Blue\n") && probe.contains(",,Refrigerant,R-22\n"));
        assertTrue(probe, probe.contains("Time,Pressure(psig),Vapor Saturation(°F)\n"));
        rows = probe.split("\n");
        assertEquals(8 + 10, rows.length);
        assertTrue(rows[8], rows[8].endsWith(",118.2,68.5"));
        assertTrue(rows[rows.length - 1], rows[rows.length - 1].endsWith(",118.3,68.5"));

        // the list shows both files; one file's table; share one; share all
        DLCSVListDialogFragment list = (DLCSVListDialogFragment) dialog(activity, "dlCSVDialog");
        RecyclerView files = (RecyclerView) view(list, R.id.recycle_view_csv_list);
        assertEquals(2, files.getAdapter().getItemCount());
        // The first row may be either file, so the table check below accepts either tool ID.
        files.getChildAt(0).findViewById(R.id.btn_show_csv).performClick();
        run(1);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CSVViewActivity.class.getName(), shown.getComponent().getClassName());
        CSVViewActivity viewer = Robolectric.buildActivity(CSVViewActivity.class, shown).setup().get();
        // The viewer loads the table as base64 data, so it is decoded before its HTML is searched.
        String table = new String(Base64.decode(shadowOf((WebView) viewer.findViewById(R.id.webViewCsv)).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(table, table.contains("Tool ID</td><td>3456</td>") || table.contains("Tool ID</td><td>5678</td>"));
        assertTrue(table, table.contains("<table border=1"));

        files.getChildAt(0).findViewById(R.id.btn_share_csv).performClick();
        run(1);
        // Sharing starts a chooser; the ACTION_SEND intent itself travels in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        String first = new DLFile().loadDLFiles(activity, folder.getPath()).get(0).getRawFilename();
        // The first file that loadDLFiles returns is expected to be the one shared from the first
        // row, under the csv_readings content path.
        assertEquals(Uri.parse("content://com.dallevan.decom.fp/csv_readings/" + first), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Sharing all files sends every file in one ACTION_SEND_MULTIPLE; the URIs are sorted
        // before comparing because their order is not fixed.
        list.shareMultipleFilesNativePopUp(new DLFile().loadDLFiles(activity, folder.getPath()), folder.getPath());
        Intent sendAll = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendAll.getAction());
        List<Uri> streams = sendAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : streams) names.add(uri.toString());
        names.sort(null);
        assertEquals(List.of("content://com.dallevan.decom.fp/csv_readings/00123456_BF_0.csv",
                "content://com.dallevan.decom.fp/csv_readings/00345678_BG_1.csv"), names);
    }

    @Test
    public void inMockModeTheProgressDialogCancelsBackToTheStart() throws Exception {
        MeasurementsViewActivity activity = show(true);
        // as the tools dialog shows it when a download starts
        DLProgressDialogFragment progress = new DLProgressDialogFragment();
        progress.setNumTools(2);
        progress.setDlProcess(1);
        progress.show(activity.getSupportFragmentManager(), "DLprogressDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 of 2 tools", ((TextView) view(progress, R.id.txt_dl_updated_tools)).getText().toString());
        view(progress, R.id.dl_btn_cancel_dialog).performClick();
        run(1);
        // Cancelling must bring back the welcome dialog that started the flow, and it must be
        // showing.
        assertTrue(dialog(activity, "dataLoggingWelcome").getDialog().isShowing());
    }
}
