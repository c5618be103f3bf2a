package com.dallevan.decom.fp.FirmwareUpdate;

import static com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragmentTest.bridge;
import static com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragmentTest.open;
import static com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragmentTest.openToolSelection;
import static com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragmentTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import devices.Devices;
import firmware.FirmwareServer;

/**
 * A firmware update as the user runs it from tool selection: the JS names the file on the
 * firmware server's stand-in, the wizard downloads it and the update sends it to the device
 * stand-in's tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FirmwareUpdateWizardFragmentTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MeasurementsViewActivity> screen;

    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Devices.stop();
        FirmwareServer.stop();
    }

    /** The firmware update wizard that the screen shows. */
    private static FirmwareUpdateWizardFragment wizardOn(MeasurementsViewActivity activity) {
        FirmwareUpdateWizardFragment wizard = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FirmwareUpdateWizardFragment) {
                wizard = (FirmwareUpdateWizardFragment) fragment;
            }
        }
        return wizard;
    }

    @Test
    public void updateOfferedForAnOlderToolIsDownloadedAndSentToIt() throws Exception {
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7 + 3);
        }
        File file = folder.newFile("firmware-BX.bin");
        Files.write(file.toPath(), firmware);
        String url = "http://localhost:" + FirmwareServer.start(file, 0) + "/firmware-BX.bin";
        screen = open(application, background);
        MeasurementsViewActivity activity = screen.get();
        // the tools are found before the JS answers with the updates
        run(background, 3);
        String updates = "[{\"tool_type\":\"BX\",\"fw_version\":\"1.60\",\"fw_update_content\":\"" + url + "\"}]";
        bridge(application).call("NativeMeasurementsModule", "loadFirmwareUpdates", new JSONArray().put(new JSONArray().put(updates)));
        run(background, 2);

        // firmware 1.5 is offered 1.60; 1.6 is not
        SIKTool older = activity.getToolsManager().toolInList(SIKToolsManager.createSIKtoolWithSerialNumber("00000123", "BX"));
        SIKTool current = activity.getToolsManager().toolInList(SIKToolsManager.createSIKtoolWithSerialNumber("00000456", "BX"));
        assertEquals("1.60", older.getVersionAvailable());
        assertEquals(url, activity.getAvailableUpdate(older));
        assertNull(activity.getAvailableUpdate(current));
        assertNull(current.getVersionAvailable());
        RecyclerView rows = openToolSelection(activity, background);
        assertEquals(View.VISIBLE, rows.getRootView().findViewById(R.id.update_available_snack_bar).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.tool_cell_update_available).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.tool_cell_update_available).getVisibility());

        // a tap on the tool's picture opens the wizard; step 1 asks for the tool in update mode
        rows.getChildAt(0).findViewById(R.id.tool_selection_image).performClick();
        run(background, 1);
        FirmwareUpdateWizardFragment wizard = wizardOn(activity);
        Devices.tool("00000123").updateMode = true;
        TextView next = wizard.getDialog().findViewById(R.id.firmware_wizard_btn_ok_continue);
        next.performClick();
        assertEquals(activity.getString(R.string.firmware_begin_update), next.getText().toString());
        next.performClick();
        run(background, 10);

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txt_firmware_pd_title);
        assertEquals(activity.getString(R.string.firmware_title_updated), title.getText().toString());
        byte[] received = Devices.tool("00000123").firmware;
        assertEquals(firmware.length, received.length);
        assertArrayEquals(Arrays.copyOfRange(firmware, 16, firmware.length), Arrays.copyOfRange(received, 16, received.length));
    }

    @Test
    public void cancelledUpdateDeletesTheDownloadedFirmware() throws Exception {
        screen = open(application, background);
        run(background, 3);
        // the download ended: the file is named by serial number and type
        File firmware = new File(application.getFilesDir(), "00000123BX");
        Files.write(firmware.toPath(), new byte[1000]);
        SIKTool tool = SIKToolsManager.createSIKtoolWithSerialNumber("00000123", "BX");
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("SIKToolDownloadEnded").putExtra("tool", tool));
        // the progress dialog's cancel
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("SIKToolOTACancelled"));
        run(background, 1);
        assertFalse(firmware.exists());
    }

    @Test
    public void theWizardComesBackWithItsToolWhenTheScreenIsRecreated() throws Exception {
        screen = open(application, background);
        run(background, 3);
        String updates = "[{\"tool_type\":\"BX\",\"fw_version\":\"1.60\",\"fw_update_content\":\"http://localhost:1/firmware-BX.bin\"}]";
        bridge(application).call("NativeMeasurementsModule", "loadFirmwareUpdates", new JSONArray().put(new JSONArray().put(updates)));
        run(background, 2);
        RecyclerView rows = openToolSelection(screen.get(), background);
        rows.getChildAt(0).findViewById(R.id.tool_selection_image).performClick();
        run(background, 1);

        // turning the phone recreates the screen and the wizard on it
        screen.recreate();
        run(background, 1);
        FirmwareUpdateWizardFragment wizard = wizardOn(screen.get());
        assertTrue(wizard.getDialog().isShowing());
        assertEquals("00000123", wizard.tool.getSerialNumber());
    }
}
