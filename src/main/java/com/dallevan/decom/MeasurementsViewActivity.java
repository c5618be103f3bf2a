/*
 * Runs the live measurement screen: a four-page pager (electrical clamp meter, the measurement
 * side tab, evacuation and weight scale) driven by local broadcasts from the tool layer and the
 * embedded web app. Tool readings arrive through receivers and are turned into measurement-key
 * maps for the side tab's containers, or are forwarded to the fragment that owns that tool type.
 * Outbound work such as starting live-look-in, saving reports or requesting firmware data is done
 * by building script strings and broadcasting them as "HGEventWebCall". Shared state includes the
 * static activity reference, the report and live-look-in flags set in onCreate, and the fragment
 * fields that the pager adapter assigns. Receivers are registered in onStart and removed in
 * onStop, so events are only handled while the screen is visible.
 */
package com.dallevan.decom;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dallevan.decom.ClampMeter.ClampMeterFragment;
import com.dallevan.decom.ClampMeter.ClampMeterPowerEfficiencyTest;
import com.dallevan.decom.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.DataLogging.DLInitialDialogFragment;
import com.dallevan.decom.EvacuationMode.EvacuationModeFragment;
import com.dallevan.decom.FPD.DEV.JL2Data;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.LiveMeasurementController;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.SIKResponse;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.FirmwareUpdate.DownloadTask;
import com.dallevan.decom.FirmwareUpdate.FirmwareDialogFragment;
import com.dallevan.decom.LocationDisclosure.LocationDisclosureDialog;
import com.dallevan.decom.MeasurementBuilder.MeasurementBuilder;
import com.dallevan.decom.Measurements.DiagnosticsAir;
import com.dallevan.decom.Measurements.DiagnosticsRefrigerant;
import com.dallevan.decom.Measurements.Manometer;
import com.dallevan.decom.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.Measurements.MeasurementsAir;
import com.dallevan.decom.Measurements.MeasurementsRefrigerant;
import com.dallevan.decom.Measurements.PressureDifferential;
import com.dallevan.decom.SaveMeasurement.EmailDialogFragment;
import com.dallevan.decom.SaveMeasurement.ReportTypeDialogFragment;
import com.dallevan.decom.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.WeightScale.WeightScaleFragment;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;
import com.dallevan.decom.util.ObjectWrapperForBinder;
import com.dallevan.decom.util.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsViewActivity extends AppCompatActivity implements LiveMeasurementController {

    // Bluetooth
    public static int REQUEST_ENABLE_BT = 1;
    /**
     * Request code that onRequestPermissionsResult matches; a granted result there restarts the
     * dongle connection and hands the calculations to the update manager.
     */
    static final int REQUEST_ENABLE_LOCATION = 2;
    /**
     * Starts true and is turned off in onCreate for archived reports (args with both "report" and
     * "unit") and for live-look-in sessions; while false, onResume, the restart-dongle receiver
     * and the permission callback leave the dongle alone, and onCreate skips the builder toggle
     * and firmware list load.
     */
    public Boolean canScanDevice = true;

    /**
     * Null for an ordinary live measurement; onCreate first takes it from the args JSON "type" and
     * then from the intent extra "type", which overrides it. The menu and the back button branch
     * on the values "fast-measurement" and "live-look-in".
     */
    String reportType = null;
    /**
     * Parsed from the args "unit" string; the pager reads its "unit_type" to decide split-system
     * mode, and the unsaved-logs alert picks its wording by whether it is null.
     */
    JSONObject unitData = null;
    /**
     * Archived report JSON, only set when the args carry both "report" and "unit";
     * displayArchivedReport and the pager's getItem read its "data", "measurements", "name",
     * "report_type" and "messages" keys.
     */
    JSONObject reportData = null;

    /**
     * True only when an archived report is being shown; it hides the menu and tabs, skips storing
     * and restoring inputs across pause and resume, and is copied into each fragment by the pager.
     */
    Boolean isReport = false;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private CustomViewPager mViewPager;
    /**
     * Stays null for live sessions; for reports getItem sets it to the tab matching the report
     * type (0 clamp meter, 1 diagnostics, 2 vacuum, 3 weight scale) and passes it to each fragment
     * it builds.
     */
    Integer tabSelected = null;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    ClampMeterPowerEfficiencyTest peView;
    /**
     * WebView taken from the launching intent's binder extra in PrepareWebView and hosted in this
     * layout while the screen is open; relocateWebView hands the same instance back when the
     * screen is left.
     */
    private WebView AuxWebView;

    /**
     * Drives the dongle connection; it is restarted by ending then beginning the connection
     * whenever scanning is allowed.
     */
    private HGDataController delegate;
    /**
     * Application context used for every LocalBroadcastManager call, so registration and
     * unregistration go through the same manager instance.
     */
    private Context context = ADApp.getAppContext();
    /**
     * Static handle to the live screen: set in onCreate, cleared in dismissView and onDestroy.
     * Receivers and popups use it both as the dialog context and as a check that the screen is
     * still alive.
     */
    public static Activity activity;
    /**
     * Shared calculation engine; onCreate creates it before parsing the args because unit and
     * altitude setup write into it.
     */
    MeasurementCalculations calculations;

    ClampMeterFragment clampMeterFragment;
    EvacuationModeFragment evacuationModeFragment;
    WeightScaleFragment weightScaleFragment;
    /**
     * Owns the lists of connected SIK and legacy tools and the JL2 data; receivers feed it and the
     * save, email and back paths read its counts.
     */
    SIKToolsManager toolsManager;

    /**
     * Only used by populateDiagnosticsContainerReport, and only when non-null, to load the
     * archived report's feedback messages.
     */
    DiagnosticsAir diagnosticsAirContainer;
    DiagnosticsRefrigerant diagnosticsRefrigerantContainer;

    private Boolean isBusy = false;

    /**
     * Last comma-separated container list received during live-look-in; the containers receiver
     * compares against it so the side tab is only rebuilt when the list changes.
     */
    public String containersLiveLookInData = null;

    String LOG_TAG = "MeasurementsView";

    /**
     * Created by the pager for page 1; most tool, save and hold paths dereference it, so they rely
     * on the pager having built that page.
     */
    MeasurementsSideTab2 measurementsSideTab2;

    /**
     * This receiver and the next one both leave the screen through dismissView; the save or
     * not-save choice made on the weight scale screen does not change what happens here.
     */
    private BroadcastReceiver onEventSaveMeasurementOnBackFromWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissView();
        }
    };
    private BroadcastReceiver onEventDoNotSaveMeasurementOnBackFromWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           dismissView();
        }
    };

    /**
     * Copies the JL2 data carried in the "jl2Data" extra into the tools manager; an intent with
     * extras but no data clears it, and an intent with no extras is ignored.
     */
    private BroadcastReceiver onJL2Connected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getSerializable("jl2Data") != null) {
                    JL2Data data = (JL2Data) extras.getSerializable("jl2Data");
                    toolsManager.setJL2Data(data);
                }else {
                    toolsManager.setJL2DataEmpty();
                }
            }
        }
    };

    /**
     * Ends and then begins the dongle connection so scanning starts over; skipped when there is no
     * delegate or scanning is disabled for this screen.
     */
    private BroadcastReceiver handleOnRestartDongle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((delegate != null) && (canScanDevice == true)) {
                delegate.dongleConnectionIsEnded();
                delegate.dongleConnectionIsBegun();
                }
            }
        };

    /**
     * Clears the stored JL2 data, then asks for a dongle restart through "HGEventRestartDongle",
     * which the receiver above handles, but only while the screen is still alive.
     */
    private BroadcastReceiver onJL2Disconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // clean up jl2
            toolsManager.setJL2DataEmpty();
            if(MeasurementsViewActivity.activity != null){
                LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(new Intent("HGEventRestartDongle"));
            }
        }
    };

    /**
     * Registered for both "HGEventLegacyToolConnected" and "HGEventLegacyToolUpdated". It records
     * the device, builds a map from measurement group ("refrigerant" or "air") to reading-key
     * pairs, and hands it to the side tab; SMAN devices also feed the evacuation tab and SC
     * devices feed the clamp meter.
     */
    private BroadcastReceiver onLegacyToolUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Device d = (Device) extras.getSerializable("device");
            toolsManager.updateLegacyTool(d);

            //Update Measurements
            Map<String, Map> arrayMeasurements = new HashMap<>();
            // Stays null for non-SMAN devices; SMAN devices set it true, and serials ending in Y,
            // K or L set it back to false.
            Boolean isSlv = null;

            if (d.getDeviceType().equals("SMAN")) {
                String sn = d.getSerialNumber();
                // Takes the last character of the serial: a serial such as "12345Y" gives "Y",
                // which selects the extended key set below.
                String suffix = sn.substring(sn.length() - Math.min(1, sn.length()));
                isSlv = true;

                // Pairs handed as-is to the side tab; most keys equal their values, except rti
                // which pairs with rt and odb which pairs with oddb.
                Map<String, String> params = new HashMap<String, String>();
                params.put("slt", "slt");
                params.put("llt", "llt");
                params.put("slp", "slp");
                params.put("llp", "llp");
                params.put("rti", "rt");
                params.put("odb", "oddb");
                arrayMeasurements.put("refrigerant", params);

                // Y, K and L serials add the saturation and subcool/superheat pairs to the same
                // refrigerant map and switch isSlv off.
                if (suffix.equals("Y") || suffix.equals("K") || suffix.equals("L")) {
                    isSlv = false;
                    params = arrayMeasurements.get("refrigerant");
                    params.put("vsat", "slv");
                    params.put("lsat", "llv");
                    params.put("asc", "asc");
                    params.put("ash", "ash");
                    arrayMeasurements.put("refrigerant", params);
                }

                // When the evacuation tab has no tool yet, the device is run through
                // validateMicronMode first; the result of that call is not used here.
                if (evacuationModeFragment.getTool() == null) {
                    evacuationModeFragment.validateMicronMode(d);
                }
                // Only the tool selected on the evacuation tab feeds it: readings go through when
                // micron mode validates, otherwise the tab falls back to its no-vacuum state.
                if (evacuationModeFragment.isSelectedToolEqualToTool(d)) {
                    if (evacuationModeFragment.validateMicronMode(d))
                        evacuationModeFragment.onSMANMeasurementsReceived(d.getJSONData(), d.getDeviceType());
                    else
                        evacuationModeFragment.defaultNoVacuumMode();
                }

            }
            else {
                Map<String, String> params;
                // SDP2 readings map one-to-one onto the return and supply air keys, including
                // enthalpy and dew point.
                if (d.getDeviceType().equals("SDP2")) {
                    params = new HashMap<>();
                    params.put("rdb", "rdb");
                    params.put("sdb", "sdb");
                    params.put("rwb", "rwb");
                    params.put("swb", "swb");
                    params.put("rrh", "rrh");
                    params.put("srh", "srh");
                    params.put("rEnthalpy", "rEnthalpy");
                    params.put("sEnthalpy", "sEnthalpy");
                    params.put("rdp", "rdp");
                    params.put("sdp", "sdp");
                    arrayMeasurements.put("air", params);


                }
                else if (d.getDeviceType().equals("SC") && tabLayout.getSelectedTabPosition() == 0) {
                    // SC readings only matter while the clamp meter tab (position 0) is selected;
                    // they are re-broadcast to the clamp meter and run through the clamp meter
                    // calculations, and add nothing to the measurement map.
                    Intent intent2 = new Intent("HGEventUpdateMeasurementsFromTool");
                    intent2.putExtra("device", d);
                    LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intent2);
                    calculations.calculateClampMeterValues(d.getJSONData());
                }
            }

            // An empty map (SC or other device types) means no container update.
            if (arrayMeasurements.size() > 0) {
                // The containers extra is only present when the tool came from a live-look-in
                // payload; for every other source this passes null.
                String containersLLIinUse = extras.containsKey("containersLLIinUse") ? extras.getString("containersLLIinUse") : null;
                updateMeasurementsFromLegacyJson(d, arrayMeasurements, isSlv, containersLLIinUse);
            }


        }
    };

    /**
     * Removes the device from the tools manager; SC tools clear the clamp meter by broadcasting an
     * empty device extra, while the others recalculate every container and tell the evacuation tab
     * the tool is gone.
     */
    private BroadcastReceiver onLegacyToolDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Device d = (Device) extras.getSerializable("device");
            toolsManager.disconnectLegacyTool(d);
            if (d.getDeviceType().equals("SC")) {
                Intent intent2 = new Intent("HGEventUpdateMeasurementsFromTool");
                intent2.putExtra("device", "");
                LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intent2);
            } else {
                // reset all instances of this tool in MeasurementContainerAbstract
                measurementsSideTab2.calculateMeasurementAllContainers();
                evacuationModeFragment.toolDisconnected(d, null);
            }
        }
    };

    /**
     * Adds or updates a SIK tool with its optional response. If a firmware update exists for it
     * and the update banner was not closed, an open firmware dialog has its list refreshed, unless
     * a data logging screen is showing.
     */
    private BroadcastReceiver onSIKPackagedFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                final SIKTool t = (SIKTool) extras.getSerializable("tool");

                // The response extra is optional; without it the tool is still added or updated
                // with a null response.
                if (extras.get("response") != null) {
                    final SIKResponse r = (SIKResponse) extras.getSerializable("response");
                    toolsManager.addOrUpdateTool(t, r);
                } else {
                    toolsManager.addOrUpdateTool(t, null);
                }

                if (checkIfUpdateIsAvailable(t) && !didDismissUpdateView) {

                    // Each lookup below checks one data logging fragment tag; if any of them is
                    // present, the firmware refresh is skipped for this packet.
                    String strDataLoggingWelcome = "dataLoggingWelcome";
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(strDataLoggingWelcome);
                    // Skip while the DL welcome screen is shown
                    if (fragment != null) {
                        return;
                    }

                    // Skip while the New Measurement Session Screen is shown
                    strDataLoggingWelcome = "dataNewSessionScreen";
                    fragment = fm.findFragmentByTag(strDataLoggingWelcome);
                    if (fragment != null) {
                        return;
                    }

                    // Skip while the DL session setup download screen is shown
                    strDataLoggingWelcome = "dataSessionSetUpScreenDownload";
                    fragment = fm.findFragmentByTag(strDataLoggingWelcome);
                    if (fragment != null) {
                        return;
                    }

                    // Skip while the DL CSV List is shown
                    strDataLoggingWelcome = "dlCSVDialog";
                    fragment = fm.findFragmentByTag(strDataLoggingWelcome);
                    if (fragment != null) {
                        return;
                    }

                    // Skip while the DL Progress Dialog is shown
                    strDataLoggingWelcome = "DLprogressDialog";
                    fragment = fm.findFragmentByTag(strDataLoggingWelcome);
                    if (fragment != null) {
                        return;
                    }

                    // Only refreshes an already open firmware dialog; nothing is opened from here.
                    if (firmwareDF != null) {
                        firmwareDF.refreshList(t);
                    }
                }
            }
        }
    };

    /**
     * Ignored while viewing a live-look-in report, since tools cannot be reassigned there;
     * otherwise the tap's extras become the arguments of the tool selection dialog.
     */
    private BroadcastReceiver onToolSerialNumberTapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getReportliveLookIn()) return;
            Bundle extras = intent.getExtras();
            showSelectionDialogFragment(extras);
        }
    };

    /**
     * Handles save results from the web side. "args" is read as [phase, status, message];
     * "preSave" shows a loader, and any other phase hides it and shows a popup or resets the
     * unsaved-log flag.
     */
    private BroadcastReceiver onEventNativeProcessCallback = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String[] arrData = extras.getStringArray("args");
            // Show a loader before the report is saved
            if (arrData[0].equals("preSave")) {
                try {
                    // The loader is a bottom-anchored, touch-dismissable dialog kept in
                    // alertLoaderDialog so a later callback or onDestroy can remove it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MeasurementsViewActivity.this, R.style.liveMeasurementsDialogTheme);
                    alertLoaderDialog = builder.create();
                    alertLoaderDialog.setCanceledOnTouchOutside(true);
                    alertLoaderDialog.getWindow().setGravity(Gravity.BOTTOM);
                    alertLoaderDialog.show();
                } catch (Exception e) {Log.e(LOG_TAG, e.getMessage());}
            }else {
                // The loader is hidden rather than dismissed, so the same instance remains until
                // onDestroy dismisses it.
                if (alertLoaderDialog != null) alertLoaderDialog.hide();

                String messageStatus = arrData[1];
                String messageType = arrData[2];
                if (messageStatus.equals("successFastMeasurement")){
                    /*
                    * When Fast measurement report saved was successful
                    * we reset unsaved logs status of current tab
                    */
                    updateUnsavedLogsState();
                    return;
                }
                // When there is no Internet connection
                if (arrData[2] != null && arrData[2].equals("error_internet_connection")) {
                    showFeatureDisabledPopUp(R.string.feature_email_report);
                    updateUnsavedLogsState();
                    return;
                }

                try {

                    // Built on the static activity, so this popup needs the screen to still be
                    // registered as alive.
                    final Dialog dialog = new Dialog(MeasurementsViewActivity.activity, R.style.optClampMeterDialogTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.default_alert_pop_up_style);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView lblTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                    TextView lblSubTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                    TextView lblMessage = (TextView) dialog.findViewById(R.id.txt_default_dialog_msg);
                    TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // A "success" message is expected as two parts separated by a blank line: the
                    // first becomes the subtitle and the second the body. A message without a
                    // blank line fails at the second part, the catch logs it, and no dialog
                    // appears.
                    if (messageStatus.equals("success")) {
                        lblTitle.setText(MeasurementsViewActivity.this.context.getString(R.string.important_label));

                        // Splitting on two newline characters turns "Saved\n\nSent to office" into
                        // ["Saved", "Sent to office"].
                        String[] bodyAlert = messageType.split("\\n\\n");
                        lblSubTitle.setText(bodyAlert[0]);
                        lblMessage.setText(bodyAlert[1]);
                        lblMessage.setVisibility(View.VISIBLE);
                    } else {
                        // Non-success statuses become the upper-cased title, so "error" shows as
                        // "ERROR", with the message as subtitle.
                        lblTitle.setText(messageStatus.toUpperCase());
                        lblSubTitle.setText(messageType);
                    }

                    dialog.show();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                // Runs even when the popup failed, so the current tab's unsaved flag is reset
                // after any completed save.
                updateUnsavedLogsState();
            }
        }
    };

    /**
     * Passes the live-look-in session status string to liveLookInMessages, which decides the popup
     * and the indicator state.
     */
    private BroadcastReceiver liveLookInMessagesBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String status = extras.getString("message");

            liveLookInMessages(status);

        }
    };

    /**
     * Live-look-in tool payload: device type, tool data JSON, constants JSON and the
     * comma-separated containers in use, all handed to createToolAndUpdateValues.
     */
    private BroadcastReceiver createToolAndUpdateValuesLLIBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String deviceValue = extras.getString("deviceValue");
            String data = extras.getString("data");
            String constants = extras.getString("constants");
            String containersLLIinUse = extras.getString("containers");
            createToolAndUpdateValues(deviceValue, data, constants, containersLLIinUse);
        }
    };

    /**
     * Applies a remote constant change to the matching side tab cell.
     */
    private BroadcastReceiver EventLiveLookInConstantsBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String measurement = extras.getString("measurement");
            String constantsData = extras.getString("value");

            getMeasurementsSideTab().getMeasurementConstantChangeCell(measurement, constantsData);

        }
    };

    /**
     * Applies a remote measurement value to the matching side tab cell.
     */
    private BroadcastReceiver EventLiveLookInValuesBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String measurement = extras.getString("measurement");
            String measurementValue = extras.getString("value");

            getMeasurementsSideTab().getMeasurementChangeCell(measurement, measurementValue);

        }
    };

    /**
     * Repopulates the side tab's containers only when the received list differs from the last one
     * stored, so repeated identical lists such as "manometer,capacity" twice cause a single
     * rebuild.
     */
    private BroadcastReceiver EventLiveLookInContainersBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String containers = extras.getString("containers");

            if (containers == null) return;

            if (null == containersLiveLookInData || !containersLiveLookInData.equals(containers)) {
                containersLiveLookInData = containers;
                measurementsSideTab2.populateContainers();
            }


        }
    };

    /**
     * Forwards a tool read to the web app's live measurement controller. The report type falls
     * back to "live-measurement" when unset, and every argument is quoted by toJsString before it
     * is placed in the script.
     */
    private BroadcastReceiver onHGGAToolConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String serial = extras.getString("serialNumber");
            String productCode = extras.getString("toolType");

            // For a null report type, serial "A1" and type "BR" this yields
            // onReadTool("live-measurement","A1","BR");
            String script = "App.getApplication().getController('LiveMeasurements').onReadTool(" + toJsString(getReportType() == null ? "live-measurement" : getReportType()) + "," + toJsString(serial) + "," + toJsString(productCode) + ");";
            Intent intentWeb = new Intent("HGEventWebCall");
            intentWeb.putExtra("script", script);
            LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intentWeb);

        }
    };

    /**
     * Any open firmware dialog is dismissed and dropped first, so only one firmware dialog exists
     * at a time.
     */
    private BroadcastReceiver onUpdateAvailableTapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (firmwareDF != null) {
                firmwareDF.dismiss();
                firmwareDF = null;
            }

            firmwareDF = new FirmwareDialogFragment();
            firmwareDF.show(getSupportFragmentManager(), "FirmwareDialogFragment");
        }
    };

    /**
     * Stores the firmware list that checkIfUpdateIsAvailable and getAvailableUpdate search; if the
     * payload does not parse, the previous list is kept.
     */
    private BroadcastReceiver onFirmwareUpdatesReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String object = extras.getString("firmwareUpdatesReceived");

            try {
                JSONArray updates = new JSONArray(object);
                firmwareUpdates = updates;
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

    /**
     * Opens the data logging welcome screen on request from elsewhere in the app.
     */
    private BroadcastReceiver DisplayDLInitialDialogFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDataLoggingScreen();
        }
    };

    /**
     * Shows the CSV list under the "dlCSVDialog" tag, the same tag onSIKPackagedFound checks
     * before refreshing firmware.
     */
    private BroadcastReceiver DisplayCSVListDialogFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            DLCSVListDialogFragment  dialog = new DLCSVListDialogFragment();
            // The fragment is brand new here, so this check always passes; show failures are
            // caught and logged.
            if (!dialog.isAdded()) {
                try{
                    dialog.show(getSupportFragmentManager(), "dlCSVDialog");
                }catch (Exception e){
                    Log.e("",e.getMessage());
                }

            }
        }
    };

    /**
     * Last tool selection dialog; showSelectionDialogFragment replaces it with a fresh instance on
     * each serial tap.
     */
    ToolSelectionDialogFragment toolSelectionDialogFragment;
    ToolManagerDialogFragment toolManagerDialogFragment;
    public String strNotesEmail = "";

    public void setToolSelectionDialogFragment(ToolSelectionDialogFragment toolSelectionDialogFragment) {
        this.toolSelectionDialogFragment = toolSelectionDialogFragment;
    }

    List<SIKTool> disconnectedTools = new ArrayList<>();

    /**
     * Refrigerant type names copied in order from MeasurementCalculations during onCreate.
     */
    List<String> refrigerantsList = new ArrayList<>();
    /**
     * Pre-save loader shown by the native process callback; kept so it can be hidden after the
     * save and dismissed in onDestroy.
     */
    Dialog alertLoaderDialog;

    Boolean optShareBtnClicked = false; // keeps measurements held when share or save is tapped

    /**
     * Firmware update entries, each read for "tool_type", "fw_version" and "fw_update_content";
     * null until the web app replies.
     */
    JSONArray firmwareUpdates;
    /**
     * The one firmware dialog currently open, or null; replaced rather than stacked by the banner
     * button and the update-tapped receiver.
     */
    FirmwareDialogFragment firmwareDF;

    /**
     * Set true when the user closes the firmware banner; while true, incoming SIK packets no
     * longer refresh the firmware list.
     */
    Boolean didDismissUpdateView;

    /**
     * Names of measurements treated as constants, filled once in onCreate by
     * loadConstantsMeasurementsArray.
     */
    List<String> constantMeasurementsArray = new ArrayList<>();

    ImageView toolBarImage;
    TextView toolBarTitle;
    ImageView liveLookInImage;
    TextView liveLookInTitle;
    /**
     * True while the firmware banner is shown; the close button resets it.
     */
    Boolean isFirmwareUpdateTopBannerShown = false;

    public float getAltitude() {
        return altitude;
    }

    /**
     * Altitude from the args JSON, 0 when the key is absent; the same value is pushed into the
     * calculations.
     */
    float altitude;
    /**
     * Recomputed from calculations.checkUserUnits on each resume and copied into the evacuation
     * fragment when the pager builds it.
     */
    public Boolean hasDifferentUnits;

    public ClampMeterFragment getClampMeterFragment() {
        return clampMeterFragment;
    }

    // Container Settings
    public List<String> generateContainerList() {
        // Reads the stored container settings JSON and expands it with getContainerListFromString;
        // returns null if the stored string does not parse.
        return getContainerListFromString(getContainersSettings());
    }

    public EvacuationModeFragment getEvacuationModeFragment() {
        return evacuationModeFragment;
    }

    /**
     * Setup order matters: the tools manager and calculations exist before the args are parsed
     * because unit and altitude parsing write into calculations, and the report and live-look-in
     * flags are settled before setContentView so the pager's getItem sees them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while readings stream in; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolsManager = new SIKToolsManager(this);
        toolsManager.setDLModeRunning(false);

        calculations = new MeasurementCalculations(this);
        // Hands the localized mode, metering device and TSH table labels to the calculations so
        // they can compare constants against these strings.
        calculations.setConstantsMode(getString(R.string.system_mode_cool), getString(R.string.system_mode_heat), getString(R.string.metering_device_FIXED), getString(R.string.tsh_table_standard));

        MeasurementsViewActivity.activity = this;
        hasDifferentUnits = false;

        loadRefrigerantListValues();

        this.delegate = new HGDataController();
        this.context = ADApp.getAppContext();

        Intent intent = getIntent();
        // The launching intent is expected to carry "args" as a string array whose second element
        // is the settings JSON.
        String[] json = intent.getStringArrayExtra("args");

        try {
            // Recognised keys are "type", "unitsConversion", "altitude", "unit" and "report"; a
            // parse error logs and leaves the defaults in place.
            JSONObject obj = new JSONObject(json[1]);
            if (obj.has("type")) { reportType = obj.getString("type"); }
            if (obj.has("unitsConversion")) {
                setUserMeasurementsUnits(obj.getString("unitsConversion"));
            }
            if (obj.has("altitude")) {
                int altitudeNumber = obj.getInt("altitude");
                // The integer altitude becomes a float for the calculations; for example 1500 is
                // stored as 1500.0.
                calculations.setAltitude((float) altitudeNumber);
                this.altitude = altitudeNumber;
            } else {
                this.altitude = 0f; // Zero altitude by default
                calculations.setAltitude(0f);
            }
            if (obj.has("unit")) {
                unitData = new JSONObject(obj.getString("unit"));
            }

            // A report is only shown when both "report" and "unit" are present; that also turns
            // off device scanning.
            if (obj.has("report") && obj.has("unit")) {
                this.canScanDevice = false;
                isReport = true;
                reportData = new JSONObject(obj.getString("report"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // Both live-look-in flags are reset to false before the extras are read, so the getters
        // return false rather than null unless a session is set.
        isReportliveLookIn = false;
        setLiveLookIn(false);

        // The extras must be non-null here; a "type" extra overrides the type from the args JSON.
        Bundle extras = intent.getExtras();
        if (extras.getString("type") != null) {
            reportType = extras.getString("type");
            // "live-look-in" marks the screen as a remote session viewer: tools are not scanned
            // and serial taps are ignored.
            if (getReportType().equals("live-look-in")) {
                isReportliveLookIn = true;
                canScanDevice = false;
            }
        }

        //Load array measurements
        loadConstantsMeasurementsArray();

        // The layout must be inflated before the pager, tab layout and toolbar views are looked up
        // below.
        setContentView(R.layout.activity_measurements_view);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages and a limit of four, every page stays alive once built, so the fragment
        // fields assigned in getItem keep pointing at live fragments.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.beginFakeDrag();
        mViewPager.setSwipeable(false);


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            List<MeasurementValue> tmpArr = new ArrayList<>();

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The tab layout takes its titles from the adapter's getPageTitle and fills the width with
        // fixed tabs.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The measurement side tab (position 1) is selected on entry.
        tab = tabLayout.getTabAt(1);
        tab.select();
        // Only attaches the click listener; the menu opens on tap.
        onMenuButtonTap((ImageView)findViewById(R.id.btn_measurements_settings));

        // Show or hide menu based on if it is a report or not
        if (getReportliveLookIn() || isReport) {
            // Reports and live-look-in viewers get neither the menu nor the tabs.
            hideTabBarAndMenu();
        }

        toolBarImage = (ImageView) findViewById(R.id.toolbar_image);
        toolBarImage.setVisibility(View.VISIBLE);

        //Prepare WebView
        new PrepareWebView().execute();

        // The measurement builder toggle starts hidden and is only shown when scanning is allowed.
        final ImageView dialogToggle = (ImageView) findViewById(R.id.btn_dialog_toggle);
        dialogToggle.setVisibility(View.GONE);

        //when is live look in, hide dialog toggle
        if (canScanDevice) {
            // Seeds the stored container settings with the defaults on first use.
            setDefaultContainerSettings();
            dialogToggle.setVisibility(View.VISIBLE);
            dialogToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The builder is a shared instance, so the isAdded check stops a second tap
                    // from showing it twice.
                    MeasurementBuilder measurementBuilder = MeasurementBuilder.getInstance();
                    if (!measurementBuilder.isAdded()) {
                        measurementBuilder.show(getSupportFragmentManager(), "measurementBuilderDialog");
                    }
                }
            });

            // Asks the web app for its firmware update list; the script names
            // 'onFirmwareUpdatesReceived', the same action string the firmware list receiver
            // listens for.
            loadFirmwareUpdatesFromSencha();

            didDismissUpdateView = false;
        }
        // Tells the rest of the app that the measurement screen has finished loading.
        Intent intentFinishedLoading = new Intent(String.valueOf(Constants.Events.MeasurementScreenFinishedLoading));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentFinishedLoading);
        // The tutorial and the location disclosure below are each shown at most once, based on
        // their own stored state.
        MeasurementsTutorial tutorial =  new MeasurementsTutorial();
        tutorial.setContext(context);

        if(!tutorial.isTutorialComplete() && !tutorial.isAdded()){
            tutorial.show(getSupportFragmentManager(), "measurementTutorialDialog");
        }

        LocationDisclosureDialog locationDisclosure =  new LocationDisclosureDialog();
        locationDisclosure.setContext(context);
        if(!locationDisclosure.wasLocationRequested() && !locationDisclosure.isAdded()){
            locationDisclosure.show(getSupportFragmentManager(), "locationDialog");
        }

    }

    /**
     * Shows the firmware update banner. "Update now" opens a fresh firmware dialog in place of any
     * open one; the close icon sets didDismissUpdateView so later SIK packets stop refreshing the
     * firmware list.
     */
    public void firmwareUpdateTopBanner() {
        final Dialog dialog = new Dialog(this, R.style.firmwareToolDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.firmware_update_alert);
        isFirmwareUpdateTopBannerShown = true;
        Button updateButton = (Button) dialog.findViewById(R.id.firmware_alert_btn_update_now);
        ImageView closeImage = (ImageView) dialog.findViewById(R.id.close_firmware_alert_iv);

        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (firmwareDF != null) {
                    firmwareDF.dismiss();
                    firmwareDF = null;
                }

                firmwareDF = new FirmwareDialogFragment();
                firmwareDF.show(getSupportFragmentManager(), "FirmwareDialogFragment");
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didDismissUpdateView = true;
                isFirmwareUpdateTopBannerShown = false;
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Saves the side tab's inputs and tool assignments so onResume can restore them; reports and
     * live-look-in viewers have nothing to store.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isReport && !getReportliveLookIn()) {
            if (measurementsSideTab2 != null) {
                this.measurementsSideTab2.storeMeasurementInputsAndTools();
            }
        }
    }

    /**
     * Restarts the dongle connection when scanning is allowed, rechecks the user's units, and
     * restores what onPause stored for live sessions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.delegate != null && (canScanDevice == true)) {
            delegate.dongleConnectionIsBegun();
        }
        hasDifferentUnits = calculations.checkUserUnits();
        if (!isReport && !getReportliveLookIn()) {
            if (measurementsSideTab2 != null) {
                measurementsSideTab2.getStoreTools();
                measurementsSideTab2.getStoredMeasurementValues();
            }
        }
    }

    /**
     * Receivers are registered here and removed in onStop, so tool and web events are only handled
     * while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiversInMeasurementScreen();
        registerLiveLookInEvents();
    }

    /**
     * Unregisters before calling the superclass; this mirrors onStart so each start adds one set
     * of registrations.
     */
    @Override
    protected void onStop() {
        unregisterReceiversInMeasurementScreen();
        unregisterLiveLookInEvents();
        super.onStop();
    }

    /**
     * Tells each fragment and container to drop its own listeners through broadcasts, stops the
     * disconnected-tool timer, dismisses the loader, clears charts, closes the connection and
     * clears the static screen handle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer that rescans for disconnected tools so it does not outlive the screen.
        toolsManager.destroyTimerScanDisconnectedTool();

        Intent intentFinishMeasurementInEvacuation = new Intent("UnregisterListenerEvacuationModeFragment");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentFinishMeasurementInEvacuation);

        Intent unregisterEventsClamp = new Intent("UnregisterListenerClampMeterFragment");
        LocalBroadcastManager.getInstance(context).sendBroadcast(unregisterEventsClamp);

        Intent unregisterstab2 = new Intent("UnregisterListenerMeasurementsSideTab2");
        LocalBroadcastManager.getInstance(context).sendBroadcast(unregisterstab2);

        getMeasurementsSideTab().onUnregisterListenerLiveLookIn();

        Intent intentWeightScaleFragment = new Intent("UnregisterListenerWeightScaleFragment");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentWeightScaleFragment);

        Intent intentFirmwareUpdate = new Intent("unregisterReceiversInFDUpdateManager");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentFirmwareUpdate);


        Intent intentUnregAir = new Intent("onUnregisterListenerDiagnosticAir");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUnregAir);

        Intent intentUnregRefrigerant = new Intent("onUnregisterListenerDiagnosticRefrigerant");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUnregRefrigerant);

        if (alertLoaderDialog != null) {
            alertLoaderDialog.dismiss();
        }

        // Needs the side tab to exist, as does the side tab call above.
        measurementsSideTab2.clearCharts();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("HGEventUserCloseConnection"));
        MeasurementsViewActivity.activity = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Both background steps are empty; the work happens in onPostExecute on the main thread, after
     * onCreate has returned and the layout is in place.
     */
    private class PrepareWebView extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute(Void v) {
        }

        @Override
        protected Void doInBackground(Void... v) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // The WebView arrives wrapped in a binder under "webview", so the same instance is
            // reused instead of a new one being created.
            ObjectWrapperForBinder data = (ObjectWrapperForBinder) extras.getBinder("webview");
            LinearLayout webViewLayout = (LinearLayout) findViewById(R.id.webviewAux);

            AuxWebView = (WebView) data.getData();
            // A view can only have one parent, so it is detached from its previous container
            // before being added here.
            if (AuxWebView.getParent() != null) {
                ((ViewGroup) AuxWebView.getParent()).removeView(AuxWebView);
            }

            webViewLayout.addView(AuxWebView);
        }
    }

    /*
        Called from the "Back" button in Measurement Activity
    */
    public void onBackPressed(View v) {
        backButtonActions();
    }


    /**
     * Wraps the same WebView in a binder and broadcasts it as "RelocateWebView" so another screen
     * can re-host it.
     */
    public void relocateWebView(){
        Intent intent = new Intent("RelocateWebView");
        Bundle extras = new Bundle();
        extras.putBinder("webview", new ObjectWrapperForBinder(AuxWebView));
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Common exit path: runs the default back action, clears the static screen handle, hands the
     * WebView back, stops mock tool timers, closes the connection and finishes.
     */
    public void dismissView() {
        super.onBackPressed();
        MeasurementsViewActivity.activity = null;
        relocateWebView();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("StopAndRemoveMockSikToolsTimers"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("HGEventUserCloseConnection"));
        finish();
    }

    /**
     * Asks whether to leave with unsaved logs: Yes leaves through dismissView, No only closes the
     * dialog. The message text depends on whether a unit was supplied.
     */
    public void displayUnsavedLogsAlert() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.optClampMeterDialogTheme);
        View S = LayoutInflater.from(context).inflate(R.layout.custom_confirmation_pop_up, null, false);
        TextView txtNo = (TextView) S.findViewById(R.id.confirmation_btn_no);
        TextView txtYes = (TextView) S.findViewById(R.id.confirmation_btn_yes);
        TextView txtContent = (TextView) S.findViewById(R.id.confirmation_text_dialog);
        txtContent.setText(this.unitData != null ? R.string.lbl_confirm_unsaved_logged_values_dialog_message : R.string.lbl_confirm_unsaved_logged_values_dialog_message_fm);

        builder.setView(S);

        final Dialog alertDialogUnsavedLoggedValues = builder.create();

        // Not cancelable, so the user must pick Yes or No.
        alertDialogUnsavedLoggedValues.setCancelable(false);
        alertDialogUnsavedLoggedValues.show();
        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogUnsavedLoggedValues.dismiss();
                dismissView();
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogUnsavedLoggedValues.dismiss();
            }
        });
    }

    /**
     * Weight scale variant of the unsaved alert: Yes leaves the screen, No keeps it.
     */
    public void displayUnsavedLogsWeightScaleAlert() {

        ViewConfirmDialog dialog = new ViewConfirmDialog();
        dialog.showConfirmDialog(this, getString(R.string.lbl_no_log_weight_scale_title), getString(R.string.lbl_no_log_weight_scale_subtitle), getString(R.string.lbl_no_log_weight_scale_message), "", "");

        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                leaveMeasurementScreenAfterZero();
            }
        });

        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Leaves the screen the same way as every other exit path.
     */
    public void leaveMeasurementScreenAfterZero() {
        dismissView();
    }

    /**
     * Mirrors registerReceiversInMeasurementScreen; LocalBroadcastManager drops every filter a
     * receiver was registered with, so the legacy tool receiver's two filters go with one call.
     */
    public void unregisterReceiversInMeasurementScreen() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.handleOnRestartDongle);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onSIKPackagedFound);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onJL2Connected);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onJL2Disconnected);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onLegacyToolUpdate);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onLegacyToolDisconnected);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onToolSerialNumberTapped);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onEventNativeProcessCallback);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onEventSaveMeasurementOnBackFromWeightScale);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onEventDoNotSaveMeasurementOnBackFromWeightScale);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onHGGAToolConnection);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onFirmwareUpdatesReceived);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.onUpdateAvailableTapped);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.DisplayDLInitialDialogFragment);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.DisplayCSVListDialogFragment);

        // The tools manager owns its own registrations and is told to drop them at the same time.
        toolsManager.unregisterEvents();
    }

    public void unregisterLiveLookInEvents(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.createToolAndUpdateValuesLLIBroadcast);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.liveLookInMessagesBroadcast);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.EventLiveLookInConstantsBroadcast);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.EventLiveLookInValuesBroadcast);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.EventLiveLookInContainersBroadcast);
    }

    /**
     * The same legacy tool receiver handles both the connected and the updated actions.
     */
    private void registerReceiversInMeasurementScreen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(this.handleOnRestartDongle, new IntentFilter("HGEventRestartDongle"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onJL2Connected, new IntentFilter("HGEventJL2Connected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onJL2Disconnected, new IntentFilter("HGEventJL2Disconnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onLegacyToolUpdate, new IntentFilter("HGEventLegacyToolConnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onLegacyToolUpdate, new IntentFilter("HGEventLegacyToolUpdated"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onLegacyToolDisconnected, new IntentFilter("HGEventLegacyToolDisconnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onSIKPackagedFound, new IntentFilter("SIKResponseFound"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onToolSerialNumberTapped, new IntentFilter("HGEventToolSerialTapped"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onEventNativeProcessCallback, new IntentFilter("EventNativeProcessCallback"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onEventSaveMeasurementOnBackFromWeightScale, new IntentFilter("EventSaveMeasurementOnBackFromWeightScale"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onEventDoNotSaveMeasurementOnBackFromWeightScale, new IntentFilter("EventDoNotSaveMeasurementOnBackFromWeightScale"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onHGGAToolConnection, new IntentFilter("HGGAToolConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onFirmwareUpdatesReceived, new IntentFilter("onFirmwareUpdatesReceived"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.onUpdateAvailableTapped, new IntentFilter("onUpdateAvailableTapped"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.DisplayDLInitialDialogFragment, new IntentFilter("DisplayDLInitialDialogFragment"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.DisplayCSVListDialogFragment, new IntentFilter("DisplayCSVListDialogFragment"));
    }

    /**
     * Live-look-in receivers are kept separate from the rest but follow the same onStart and
     * onStop timing.
     */
    private void registerLiveLookInEvents(){
        LocalBroadcastManager.getInstance(context).registerReceiver(this.createToolAndUpdateValuesLLIBroadcast, new IntentFilter("EventLiveLookInData"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.EventLiveLookInContainersBroadcast, new IntentFilter("EventLiveLookInContainers"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.liveLookInMessagesBroadcast, new IntentFilter("EventLiveLookInMessages"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.EventLiveLookInConstantsBroadcast, new IntentFilter("EventLiveLookInConstants"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.EventLiveLookInValuesBroadcast, new IntentFilter("EventLiveLookInValues"));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_measurements_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * The tap opens the more menu built by moreMenuOptions.
     */
    public void onMenuButtonTap(ImageView v) {

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenuOptions();
            }
        });
    }

    /**
     * Builds the more menu for the current mode. While it is open, air and refrigerant containers
     * are held; dismissing the menu releases them unless Share or Save was tapped, in which case
     * the report flow keeps them held until it releases them.
     */
    public void moreMenuOptions() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.optClampMeterDialogTheme);
        final View S = getLayoutInflater().inflate(R.layout.more_menu_pop_up, null);

        // Reset on each opening, so a share or save from an earlier menu does not keep the hold.
        optShareBtnClicked = false;

        final TextView txtShare = (TextView) S.findViewById(R.id.menu_opt_share);
        final TextView txtToolManager = (TextView) S.findViewById(R.id.menu_opt_tool_manager);
        final TextView txtSave = (TextView) S.findViewById(R.id.menu_opt_save_measurements);
        final RelativeLayout txtLiveLookIn = (RelativeLayout) S.findViewById(R.id.menu_opt_live_look_in);
        final RelativeLayout txtCloseLiveLookIn = (RelativeLayout) S.findViewById(R.id.menu_opt_close_live_look_in);
        final TextView txtDataLogging = (TextView) S.findViewById(R.id.menu_opt_data_logging);

        // Live measurement: Save is offered, Share is hidden, and the live-look-in entry shows
        // Start or Close depending on the session state.
        if (this.reportType == null) {

            txtSave.setVisibility(View.VISIBLE);
            txtShare.setVisibility(View.GONE);

            if (getLiveLookIn()) {
                txtCloseLiveLookIn.setVisibility(View.VISIBLE);
                txtLiveLookIn.setVisibility(View.GONE);
            }else{
                txtCloseLiveLookIn.setVisibility(View.GONE);
                txtLiveLookIn.setVisibility(View.VISIBLE);
            }

            // On the weight scale tab, Save is only enabled when that tab has unsaved logs.
            if (tabLayout.getSelectedTabPosition() == 3) { //Open weight scale
                if (weightScaleFragment.unsavedLogs) {
                    txtSave.setEnabled(true);
                } else {
                    txtSave.setEnabled(false);
                }

            }

        } else if (this.reportType.equals("fast-measurement")) {

            // Fast measurements swap Save for Share and cannot start live-look-in; other report
            // types keep the layout defaults.
            txtSave.setVisibility(View.GONE);
            txtShare.setVisibility(View.VISIBLE);
            txtLiveLookIn.setVisibility(View.GONE);

        }

        builder.setView(S);

        final Dialog alertDialogMoreMenu = builder.create();

        // Freezes container values before the menu shows, so a save or share captures the values
        // seen when it opened.
        holdMeasurements(true);
        alertDialogMoreMenu.show();

        // Marks the hold to survive the dismissal, then checks the internet on a background task
        // before the email screen.
        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optShareBtnClicked = true;
                showSharedReport(alertDialogMoreMenu);
            }
        });

        // Releases the hold for every dismissal except one caused by Share or Save.
        alertDialogMoreMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!optShareBtnClicked) {
                    holdMeasurements(false);
                }
            }
        });

        // Asks the web app to start a session; the live-look-in indicators only appear once the
        // "success" status arrives in liveLookInMessages.
        txtLiveLookIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLiveLookIn();
                alertDialogMoreMenu.dismiss();

                // hide toolbar image when live look in mode is active
                toolBarImage = (ImageView)findViewById(R.id.toolbar_image);
                toolBarImage.setVisibility(View.GONE);
            }
        });

        // Ends the session on the web side, marks it closed locally and swaps the live-look-in
        // indicators back for the toolbar image.
        txtCloseLiveLookIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLiveLookIn();
                setLiveLookIn(false);

                // Hide live look in image
                liveLookInImage = (ImageView)findViewById(R.id.live_look_in_image);
                liveLookInImage.setVisibility(View.GONE);


                // Hide live look in title
                liveLookInTitle = (TextView)findViewById(R.id.live_look_in_title);
                liveLookInTitle.setVisibility(View.GONE);

                toolBarImage = (ImageView)findViewById(R.id.toolbar_image);
                toolBarImage.setVisibility(View.VISIBLE);

                alertDialogMoreMenu.dismiss();
            }
        });


        // Keeps the hold through the dismissal and starts the per-tab save checks.
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optShareBtnClicked = true;
                onSaveMeasurementsTapped();
                alertDialogMoreMenu.dismiss();
            }
        });

        txtToolManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolManagerScreen();
                alertDialogMoreMenu.dismiss();
            }
        });

        // With a JL2 connected, a notice is shown instead; it is created with actionFromMenu
        // false, so its OK button does not go on to open data logging.
        txtDataLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (toolsManager.isJL2Connected()) {
                    createJL2AlertOnDataLoggingProcess(false);
                    alertDialogMoreMenu.dismiss();
                }else{
                    showDataLoggingScreen();
                    alertDialogMoreMenu.dismiss();
                }

            }
        });

    }

    /**
     * A null menu dialog gets a placeholder dialog and the hold is released; in both cases the
     * internet check task receives a dialog it dismisses when done.
     */
    public void showSharedReport(Dialog alertDialogMoreMenu) {
        if (alertDialogMoreMenu == null) {
            AlertDialog alertDialogMoreMenu2 = new AlertDialog.Builder(this, R.style.optClampMeterDialogTheme).create();
            this.holdMeasurements(false);
            alertDialogMoreMenu2.show();
            new checkInternetForEmail().execute(alertDialogMoreMenu2);
        } else {
            new checkInternetForEmail().execute(alertDialogMoreMenu);
        }
    }

    /**
     * Posted to the UI thread so it can be called from non-UI callbacks; the shared instance is
     * only shown when not already added.
     */
    public void showToolManagerScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolManagerDialogFragment = ToolManagerDialogFragment.getInstance();

                if (!toolManagerDialogFragment.isAdded()) {
                    toolManagerDialogFragment.show(getSupportFragmentManager(), "toolManagerPopUpFragment");
                }
            }
        });
    }

    /**
     * Runs on the UI thread; an open tool manager dialog is dismissed first so the data logging
     * welcome screen is not stacked over it.
     */
    public void showDataLoggingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String strToolManager = "toolManagerPopUpFragment";
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag(strToolManager);

                if (fragment != null) {
                    ToolManagerDialogFragment fToolManager = (ToolManagerDialogFragment) fragment;
                    fToolManager.dismiss();
                }

                // A new fragment each time, shown under the "dataLoggingWelcome" tag that the
                // firmware refresh checks.
                DialogFragment dataLoggingWelcome = new DLInitialDialogFragment();

                if (!dataLoggingWelcome.isAdded()) {
                    dataLoggingWelcome.show(getSupportFragmentManager(), "dataLoggingWelcome");
                }

            }
        });
    }

    /**
     * Shows the report type chooser, the last step of the save flow once the per-tab checks pass.
     */
    public void showReportTypeScreen() {
        DialogFragment reportTypeDialog = new ReportTypeDialogFragment();
        reportTypeDialog.show(getSupportFragmentManager(), "");
    }

    public void emailPopUpView() {
        DialogFragment emailPopup = new EmailDialogFragment();
        emailPopup.show(getSupportFragmentManager(), "");
    }

    /**
     * Email flow checks: tabs 0, 2 and 3 need their fragment to have logs, and tab 1 needs at
     * least one container with a tool or a held value. Each failure shows an alert and releases
     * the hold; otherwise the email popup opens.
     */
    public void showEmailScreen() {

        if ((tabLayout.getSelectedTabPosition() == 3) && (!weightScaleFragment.hasLogs())) {
            displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
            holdMeasurements(false);
            return;
        }else if ((tabLayout.getSelectedTabPosition() == 2) && (!evacuationModeFragment.hasLogs())) {
            displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
            holdMeasurements(false);
            return;
        }else if ((tabLayout.getSelectedTabPosition() == 0) && (!clampMeterFragment.hasLogs())) {
            displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
            holdMeasurements(false);
            return;
        }


        // Each flag records whether at least one container of that kind has something worth
        // emailing.
        Boolean hasMeasurementManometer = false;
        Boolean hasMeasurementAir = false;
        Boolean hasMeasurementRefrigerant = false;
        Boolean hasMeasurementsPressureDiff = false;
        MeasurementContainerAbstract mca;

        for (int i = 0; i < measurementsSideTab2._arrContainers.size(); i++) {

            mca = measurementsSideTab2._arrContainers.get(i);

            // Manometers only count SIK tools; legacy tools and held values do not qualify them.
            if (mca instanceof Manometer) {
                Manometer m = (Manometer) mca;

                for (MeasurementValue mv : m.getMeasurementValues()) {
                    if (mv.tool != null) {
                        hasMeasurementManometer = true;
                        break;
                    }
                }
            }

            // Air and refrigerant containers also count when held, even with no tool assigned.
            if (mca instanceof MeasurementsAir) {
                MeasurementsAir m = (MeasurementsAir) mca;

                for (MeasurementValue mv : m.getMeasurementValues()) {
                    if (mv.tool != null || mv.legacyTool != null || m.isContainerHold()) {
                        hasMeasurementAir = true;
                        break;
                    }
                }
            }

            if (mca instanceof MeasurementsRefrigerant) {
                MeasurementsRefrigerant m = (MeasurementsRefrigerant) mca;

                for (MeasurementValue mv : m.getMeasurementValues()) {
                    if (mv.tool != null || mv.legacyTool != null || m.isContainerHold()) {
                        hasMeasurementRefrigerant = true;
                        break;
                    }
                }
            }

            // Pressure differential counts SIK or legacy tools but ignores holds.
            if (mca instanceof PressureDifferential) {
                PressureDifferential m = (PressureDifferential) mca;

                for (MeasurementValue mv : m.getMeasurementValues()) {
                    if (mv.tool != null || mv.legacyTool != null) {
                        hasMeasurementsPressureDiff = true;
                        break;
                    }
                }
            }
        }

        // Only the side tab needs this check; the other tabs were validated by their log checks
        // above.
        if (tabLayout.getSelectedTabPosition() == 1) {
            if ((hasMeasurementManometer == false) && (hasMeasurementAir == false)
                    && (hasMeasurementRefrigerant == false) && (hasMeasurementsPressureDiff == false)) {
                displayNoConnectedToolsAlert(R.string.alert_no_connected_tools_fm);
                holdMeasurements(false);
                return;
            }
        }

        emailPopUpView();
    }

    /**
     * Shows the no-connection popup on the UI thread; it returns early while the activity is
     * finishing so no dialog is attached to a closing window.
     */
    public void showFeatureDisabledPopUp(int featureString) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isFinishing()) return;

                String featureDisabledMessage = String.format(MeasurementsViewActivity.this.getString(R.string.error_feature_requires_connection), MeasurementsViewActivity.this.getString(featureString));
                android.app.Dialog dialog = new Dialog(MeasurementsViewActivity.activity, R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView lblTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                TextView lblSubTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView lblMessage = (TextView) dialog.findViewById(R.id.txt_default_dialog_msg);

                TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // No internet connection texts
                lblTitle.setText(MeasurementsViewActivity.this.context.getString(R.string.no_connection_popup_title));
                lblSubTitle.setText(MeasurementsViewActivity.this.context.getResources().getString(R.string.no_connection_title));
                lblMessage.setText(MeasurementsViewActivity.this.context.getResources().getString(R.string.no_connection_subtitle));
                lblMessage.setVisibility(View.VISIBLE);
                dialog.show();
            }
        });
    }

    /**
     * Passes the legacy reading map straight to the side tab, which matches it against its
     * containers.
     */
    public void updateMeasurementsFromLegacyJson(Device d, Map<String, Map> arrMeasurements, Boolean isSlv, String containersLLIinUse) {
        measurementsSideTab2.onUpdateMeasurementValueLegacy(d, arrMeasurements, isSlv, containersLLIinUse);
    }

    /**
     * The tapped tool's extras become the dialog arguments; the "ToolSelection" tag names the
     * fragment.
     */
    void showSelectionDialogFragment(Bundle extras) {
        toolSelectionDialogFragment = new ToolSelectionDialogFragment();
        toolSelectionDialogFragment.setArguments(extras);
        toolSelectionDialogFragment.show(getSupportFragmentManager(), "ToolSelection");
    }

    /**
     * Turns a SIK tool reading into a map of measurement group to key arrays, chosen by the tool's
     * index, then passes it to updateMeasurementsFromJson. Indexes 4, 5 and 8 feed their own tab
     * and leave the map empty.
     */
    public void updateMeasurementsFromTool(SIKTool t, String containersLLIinUse) {
        Map<String, Map> arrMeasurements = new HashMap<>();
        // Only index 0 sets this true.
        Boolean isSlv = false;

        switch (t.getIndex()) {
            // Single-key arrays; the "refrigerant" entry pairs with rt. The same tool also feeds
            // the evacuation tab when it is the selected tool there.
            case 0: // BR
                String[] slt = {"slt"};
                String[] llt = {"llt"};
                String[] slp = {"slp"};
                String[] llp = {"llp"};
                String[] oddb = {"oddb"};
                String[] rt = {"rt"};

                Map<String, String[]> ar2 = new HashMap<>();
                ar2.put("slt", slt);
                ar2.put("llt", llt);
                ar2.put("slp", slp);
                ar2.put("llp", llp);
                ar2.put("oddb", oddb);
                ar2.put("refrigerant", rt);

                arrMeasurements.put("refrigerant", ar2);
                isSlv = true;

                if (evacuationModeFragment.getTool() == null) {
                    evacuationModeFragment.validateMicronMode(t);
                }
                if (evacuationModeFragment.isSelectedToolEqualToTool(t)) {
                    if (evacuationModeFragment.validateMicronMode(t))
                        evacuationModeFragment.onVacuumMeasurementsReceived(t.getJSONData());
                    else
                        evacuationModeFragment.defaultNoVacuumMode();
                }
                break;

            // One array of two keys means the tool's temperatures go to slt and llt.
            case 1: //BF
                String[] temp = {"slt", "llt"};
                Map<String, String[]> ar3 = new HashMap<>();
                ar3.put("temp", temp);

                arrMeasurements.put("refrigerant", ar3);
                break;
            case 2: //BG

                String[] pressureSuction = {"slp", "llp"};
                // The discharge entry names the same key twice, so both positions feed dis_pre.
                String[] psigDischarge = {"dis_pre", "dis_pre"};
                Map<String, String[]> ar4 = new HashMap<>();
                ar4.put("compensatedPsig", pressureSuction);
                ar4.put("dischargePressure", psigDischarge);
                arrMeasurements.put("refrigerant", ar4);

                break;
            // Each array holds the return key first and the supply key second.
            case 3: // BH
                String[] rdb = {"rdb", "sdb"};
                String[] rWb = {"rwb", "swb"};
                String[] rHu = {"rrh", "srh"};
                String[] rEn = {"rEnthalpy", "sEnthalpy"};
                String[] rDP = {"rdp", "sdp"};
                Map<String, String[]> ar5 = new HashMap<>();
                ar5.put("db", rdb);
                ar5.put("wb", rWb);
                ar5.put("humidity", rHu);
                ar5.put("enthalpy", rEn);
                ar5.put("dp", rDP);

                arrMeasurements.put("air", ar5);
                break;
            // The first micron gauge seen becomes the evacuation tab's tool; only readings from
            // that tool update the tab.
            case 4: // Micron Gauge
                if (evacuationModeFragment.getTool() == null)
                    evacuationModeFragment.assignTool(t);
                if (evacuationModeFragment.isSelectedToolEqualToTool(t)) {
                    evacuationModeFragment.onVacuumMeasurementsReceived(t.getJSONData());
                }
                break;
            // Weight scale readings go straight to the weight scale tab.
            case 5: // Weight Scale
                weightScaleFragment.updateWeightScaleValue(t);
                break;
            case 7: // BX
                String[] arrRd2 = {"p1", "p2"};
                Map<String, String[]> ar6 = new HashMap<>();
                ar6.put("pressure", arrRd2);
                arrMeasurements.put("refrigerant", ar6);
                break;
            // Clamp meter readings are only applied while the clamp meter tab is selected.
            case 8: //SC
                if (tabLayout.getSelectedTabPosition() == 0) {
                    Intent intent = new Intent("HGEventUpdateMeasurementsFromTool");
                    intent.putExtra("device", t);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    calculations.calculateClampMeterValues(t.getJSONData());
                }

                break;
            default:
                break;
        }
        // Called for every index, including those that left the map empty.
        this.updateMeasurementsFromJson(t, arrMeasurements, isSlv, containersLLIinUse);
    }

    public void updateMeasurementsFromJson(SIKTool t, Map<String, Map> arrMeasurements, Boolean isSlv, String containersLLIinUse) {

        // Index 8 tools feed only the clamp meter, so they never reach the side tab containers.
        if (t.getIndex() == 8) return; // SC is not listed

        measurementsSideTab2.updateMeasurementValueSikTool(t, isSlv, arrMeasurements, containersLLIinUse);

    }

    /**
     * Calculation results are routed to the side tab container given by id and position.
     */
    @Override
    public void updateCalculatedValue(String value, String unit, String containerId, Integer containerPosition) {
        this.measurementsSideTab2.onUpdateCalculatedValue(value, unit, containerId, containerPosition);
    }

    /**
     * Reports whether a tool of the given index is connected to the container at
     * containerPosition. Live-look-in reports always answer true; SIK tools must match both the
     * return or supply side and the index, except SMAN5 tools which match for any index; any
     * legacy Device matches.
     */
    @Override
    public boolean isToolConnected(int index, boolean returnSupply, Integer containerPosition) {

        if (index < 0 && index > 4) { return false; }

        // Live-look-in reports show remote values, so every check passes.
        if ((getReportliveLookIn())) {
            return true;
        }
        // Without a container position, index 3 uses the first air container
        if ((containerPosition == null) && (index == 3)) {
            // Without a position, index 3 is checked against the first air container; if there is
            // none, the position stays null.
            List<MeasurementContainerAbstract> myContainers = getMeasurementsSideTab()._arrContainers;
            for (int ii = 0; ii < myContainers.size(); ii++) {
                // if getter is instanceof MeasurementsAir
                MeasurementContainerAbstract getter = myContainers.get(ii);
                if (getter instanceof MeasurementsAir) {
                    containerPosition = ii;
                    break;

                }
            }
        }

        // Values are indexed in the same order as the containers, so the container position
        // selects the list entry.
        List<MeasurementContainerValues> myValues = measurementsSideTab2.values;

        for (int i = 0; i < myValues.size(); i++) {
            // Only the entry at the requested position is searched; the others are skipped.
            if (containerPosition == i) {
                Map<String, MeasurementValue> mv = myValues.get(i).getValues();
                for (MeasurementValue m : mv.values()) {
                    Tool tool = m.getConnectedTool();

                    if (tool == null) {
                        continue;
                    }

                    if (tool != null && tool instanceof SIKTool) {
                        try {
                            JSONObject data = new JSONObject(tool.getJSONData());

                            // The tool's JSON carries a "returnSupply" boolean; if reading it
                            // throws, that tool is skipped and the search continues.
                            boolean returnState = data.getBoolean("returnSupply");
                            boolean isBT50 = tool instanceof SMAN5;
                            // SMAN5 tools answer true as soon as they are found, before the return
                            // or supply and index checks.
                            if (isBT50) return true;
                            if (returnState == returnSupply) {
                                if (index == m.tool.getIndex()) {
                                    return true;
                                }
                            }

                        } catch (Exception e) {
                        }
                    }

                    else if (tool != null && tool instanceof Device) {
                        // For index 2 the refrigerant container at the value's container index is
                        // told whether the legacy tool is an SMAN4, which assumes that container
                        // is a refrigerant one.
                        if (index == 2) {
                            ((MeasurementsRefrigerant) measurementsSideTab2._arrContainers.get(m.containerIndex)).setIsSMAN4(isLegacyToolSMAN4((Device) tool));
                        }
                        return true;
                    }
                }

            }
        }

        // No matching tool in that container, or the position was null or out of range.
        return false;
    }

    // Clamp meter
    @Override
    public void updateClampMeterValue(String value) {
        // Clamp meter values are broadcast to the clamp meter fragment rather than set on it
        // directly.
        Intent intent = new Intent("HGEventUpdateClampMeterValue");
        intent.putExtra("deviceJsonData", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returning true after backButtonActions means the framework's own back handling does not run;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Route the back key through the back button actions
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backButtonActions();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prepares the selected tab's data and asks the side tab to save it under that tab's report
     * name. The clamp meter, evacuation and weight scale tabs first replay the JL2 data; the
     * weight scale tab replaces reportId with its own log record value.
     */
    public void sendToolValuestoWebview(String reportId) {
        String reportName = "";
        if (tabLayout.getSelectedTabPosition() == 1) { // TC/TEET Tab
            measurementsSideTab2.prepareMeasurements();
            reportName = "diagnostics";
        } else if (tabLayout.getSelectedTabPosition() == 0) { // Clamp meter Tab
            sendJL2Data();
            prepareSCMeasurements();
            reportName = "clampmetervalues";
        } else if (tabLayout.getSelectedTabPosition() == 2) { // Evacuation Tab
            sendJL2Data();
            prepareMicronsMeasurements();
            reportName = "vacuum";
        } else if (tabLayout.getSelectedTabPosition() == 3) {
            sendJL2Data();
            reportId = weightScaleFragment.logRecordValue;
            prepareWeightScaleMeasurements(weightScaleFragment.tool);
            reportName = "refrigerantscalevalues";
        }

        // Tabs other than 0 to 3 leave reportName empty.
        measurementsSideTab2.onReportSaveTapSencha(reportName, reportId);

    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes it, so ab"c becomes "ab\"c"; a
     * null value becomes the quoted text "null".
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Replays the JL2 to the web side: the connect script is sent before the measurements script
     * so the device exists when its readings arrive. The serial is quoted; the JSON data is
     * inserted as a raw object literal.
     */
    public void sendJL2Data(){
        JL2Data jl2Data = toolsManager.getJL2Data();
        if(jl2Data != null) {
            String jl2SerialNumber = jl2Data.serialNumber;
            String jl2ScriptToConnect = "fpDeviceShim.deviceConnected(" + toJsString(jl2SerialNumber) + ", 'JL2', {});";
            Intent jl2EventToConnectFromMeasurements = new Intent("HGEventWebCall");
            jl2EventToConnectFromMeasurements.putExtra("script",jl2ScriptToConnect);
            LocalBroadcastManager.getInstance(context).sendBroadcast(jl2EventToConnectFromMeasurements);

            String jl2ScriptToReceiveMeasurements = "fpDeviceShim.measurementsReceived(" + toJsString(jl2SerialNumber) + ", " + jl2Data.getJSONData() + ");";
            Intent jl2EventTosSendMeasurementsFromMeasurements = new Intent("HGEventWebCall");
            jl2EventTosSendMeasurementsFromMeasurements.putExtra("script",jl2ScriptToReceiveMeasurements);
            LocalBroadcastManager.getInstance(context).sendBroadcast(jl2EventTosSendMeasurementsFromMeasurements);
        }
    }

    /**
     * Email variant: replays the JL2 like sendJL2Data, prepares the data of all four tabs rather
     * than only the selected one, then starts the email on the side tab.
     */
    public void sendToolValuesAndEmailstoWebview(String email) {

        JL2Data jl2Data = toolsManager.getJL2Data();
        if(jl2Data != null) {
            String jl2SerialNumber = jl2Data.serialNumber;
            String jl2ScriptToConnect = "fpDeviceShim.deviceConnected(" + toJsString(jl2SerialNumber) + ", 'JL2', {});";
            Intent jl2EventToConnectFromMeasurements = new Intent("HGEventWebCall");
            jl2EventToConnectFromMeasurements.putExtra("script", jl2ScriptToConnect);
            LocalBroadcastManager.getInstance(context).sendBroadcast(jl2EventToConnectFromMeasurements);

            String jl2ScriptToReceiveMeasurements = "fpDeviceShim.measurementsReceived(" + toJsString(jl2SerialNumber) + ", " + jl2Data.getJSONData() + ");";
            Intent jl2EventTosSendMeasurementsFromMeasurements = new Intent("HGEventWebCall");
            jl2EventTosSendMeasurementsFromMeasurements.putExtra("script", jl2ScriptToReceiveMeasurements);
            LocalBroadcastManager.getInstance(context).sendBroadcast(jl2EventTosSendMeasurementsFromMeasurements);
        }

        prepareMicronsMeasurements();
        prepareSCMeasurements();

        measurementsSideTab2.prepareMeasurements();
        prepareWeightScaleMeasurements(weightScaleFragment.tool);
        measurementsSideTab2.onEmailTapSencha(email);

    }

    /**
     * Holds or releases every air and refrigerant container; other container types are left alone.
     */
    public void holdMeasurements(Boolean holdView) {
        for (int i = 0; i < measurementsSideTab2._arrContainers.size(); i++) {

            MeasurementContainerAbstract mca = measurementsSideTab2._arrContainers.get(i);

            if (mca instanceof MeasurementsAir) {
                MeasurementsAir a = (MeasurementsAir) mca;
                a.holdContainer(holdView);
            }

            if (mca instanceof MeasurementsRefrigerant) {
                MeasurementsRefrigerant r = (MeasurementsRefrigerant) mca;
                r.holdContainer(holdView);
            }
        }
    }

    /**
     * A legacy tool at index 2 with a time channel is preferred; otherwise the SIK tool with type
     * index 8 is used, and with neither nothing is prepared.
     */
    public void prepareSCMeasurements() {
        Device scTool = toolsManager.getLegacyToolWithIndex(2, true);

        if (scTool != null && scTool.getTimeChannel() != null) {
            clampMeterFragment.prepareSCMeasurements(scTool);
        } else {
            SIKTool scSikTool = toolsManager.getToolWithTypeIndex(8, false);
            if (scSikTool != null)
                clampMeterFragment.prepareSCMeasurements(scSikTool);
        }
    }

    /**
     * Uses the evacuation tab's current tool: a legacy Device needs a time channel, a SIK tool
     * needs logged data, and any other tool, or none, prepares nothing.
     */
    public void prepareMicronsMeasurements() {
        Tool currentTool = evacuationModeFragment.getTool();

        Device micronGauge = null;
        SIKTool micronGaugeSik = null;
        if (currentTool instanceof Device) {
            micronGauge = (Device) currentTool;
        } else if (currentTool instanceof SIKTool) {
            micronGaugeSik = (SIKTool) currentTool;
        } else {
            return;
        }

        if (micronGauge != null && micronGauge.getTimeChannel() != null) {
            evacuationModeFragment.prepareMicronsMeasurements(micronGauge);
        }

        if (micronGaugeSik != null && evacuationModeFragment.hasLogs()) {
            evacuationModeFragment.prepareMicronsMeasurements(micronGaugeSik);
        }
    }

    /**
     * Only tools still held in the tools manager's list are prepared, using the manager's
     * instance.
     */
    public void prepareWeightScaleMeasurements(SIKTool t) {
        if (t == null) return;
        SIKTool sc = toolsManager.toolInList(t);

        if (sc != null) {
            weightScaleFragment.prepareWeightScaleMeasurements(sc);
        }
    }

    /**
     * Shows vacuum pressures in a refrigerant container: each non-null value is written with one
     * decimal in US format and the unit inHG, so 29.876 becomes "29.9". containerPosition must
     * point at a MeasurementsRefrigerant.
     */
    @Override
    public void enterMicronMode(Float slp, Float llp, Integer containerPosition) {

        if (containerPosition != null) {

            MeasurementsRefrigerant getter = (MeasurementsRefrigerant) measurementsSideTab2._arrContainers.get(containerPosition);
            MeasurementValue vSlp = getter.getMeasurementValueSlp();
            MeasurementValue vLlp = getter.getMeasurementValueLlp();

            if (slp != null) {
                // Locale.US keeps a dot as the decimal separator whatever the device language.
                vSlp.value = String.format(Locale.US,"%.1f", slp);
                vSlp.unit = "inHG";

                vSlp.updateCell();
            }

            if (llp != null) {
                vLlp.value = String.format(Locale.US,"%.1f", llp);
                vLlp.unit = "inHG";

                vLlp.updateCell();
            }
        }
    }

    /**
     * Restores the user's pressure unit on both pressure cells after micron mode; a null position
     * does nothing.
     */
    @Override
    public void leaveMicronMode(Integer containerPosition) {
        if (containerPosition != null) {
            MeasurementsRefrigerant getter = (MeasurementsRefrigerant) measurementsSideTab2._arrContainers.get(containerPosition);
            MeasurementValue vSlp = getter.getMeasurementValueSlp();
            MeasurementValue vLlp = getter.getMeasurementValueLlp();

            vSlp.setUnit(userUnits.get("pressure"));
            vLlp.setUnit(userUnits.get("pressure"));
        }
    }

    /**
     * Error reports are shown by the side tab.
     */
    @Override
    public void errorMessageHandler(boolean status, String dialogMessage, int customMessage) {
        this.measurementsSideTab2.onEventErrorMessageHandler(status, dialogMessage, customMessage);
    }

    /**
     * Shows the popup and indicator state for a live-look-in status. "success" starts the blinking
     * indicator and the container listener; "failure" and "closedConnection" stop the session, the
     * latter leaving the screen on OK; "onLiveLookingClosedConnection" leaves at once; any other
     * status just clears the indicators.
     */
    public void liveLookInMessages(String status) {

        if(activity == null)return;

        if(activity == null)return;

                String popUpTitle = getResources().getString(R.string.title_live_look_in);
                final String btnTitle = getResources().getString(R.string.lbl_btn_ok);

                // Uses the static activity as context; both checks above return when the screen is
                // already gone.
                final Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView lblTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                TextView lblSubTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                // Subtitle padding is given in dp and converted to pixels for this device's
                // density.
                lblSubTitle.setPadding(0, Util.convertDpToPx(context, 5), 0, Util.convertDpToPx(context, 12));
            if ("success".equals(status)) {
                String subtitle = getResources().getString(R.string.message_start_live_look_in);

                lblTitle.setText(getResources().getString(R.string.title_live_look_in_progress));
                lblSubTitle.setText(subtitle);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // Marks the session active, which switches the menu entry to Close and routes the
                // back key to the close confirmation.
                setLiveLookIn(true);

                // Show live look in image
                liveLookInImage = (ImageView)findViewById(R.id.live_look_in_image);
                liveLookInImage.setVisibility(View.VISIBLE);

                // Show live look in title and make it blink
                liveLookInTitle = (TextView)findViewById(R.id.live_look_in_title);
                liveLookInTitle.setVisibility(View.VISIBLE);

                // Fades between full and half opacity over one second and reverses, so a full
                // blink cycle takes two seconds, repeating until closeLiveLookIn clears it.
                AlphaAnimation blink = new AlphaAnimation(1.0f, 0.5f);
                blink.setDuration(1000); // duration - 1 second
                blink.setInterpolator(new LinearInterpolator());
                blink.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                blink.setRepeatMode(Animation.REVERSE);
                liveLookInTitle.setAnimation(blink);

                // Begins listening for remote container updates now that the session exists.
                measurementsSideTab2.startContainerLLIListener();

            } else if ("failure".equals(status)) {

                // Session creation failed: the state and indicators are reset and the live-look-in
                // listener is removed.
                String subtitle = getResources().getString(R.string.error_live_look_in_session_create);

                lblTitle.setText(popUpTitle);
                lblSubTitle.setText(subtitle);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                setLiveLookIn(false);

                liveLookInImage = (ImageView)findViewById(R.id.live_look_in_image);
                liveLookInImage.setVisibility(View.GONE);

                liveLookInTitle = (TextView)findViewById(R.id.live_look_in_title);
                liveLookInTitle.setVisibility(View.GONE);

                getMeasurementsSideTab().onUnregisterListenerLiveLookIn();

            } else if ("closedConnection".equals(status)){ // live look in case that Sencha closes the connection

                // The web side closed the session; after OK the screen is left and the connection
                // close is broadcast.
                String subtitle = getResources().getString(R.string.connection_closed);

                lblTitle.setText(popUpTitle);
                lblSubTitle.setText(subtitle);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        dismissView();
                        Intent intentCloseLiveLookIn = new Intent("HGEventUserCloseConnection");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentCloseLiveLookIn);

                    }
                });

                dialog.show();

                setLiveLookIn(false);

                liveLookInImage = (ImageView)findViewById(R.id.live_look_in_image);
                liveLookInImage.setVisibility(View.GONE);

                liveLookInTitle = (TextView)findViewById(R.id.live_look_in_title);
                liveLookInTitle.setVisibility(View.GONE);

                getMeasurementsSideTab().onUnregisterListenerLiveLookIn();

            } else if("onLiveLookingClosedConnection".equals(status)){
                // Leaves without a popup, closes the connection and removes the listener.
                dismissView();
                Intent intentCloseLiveLookIn = new Intent("HGEventUserCloseConnection");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentCloseLiveLookIn);

                getMeasurementsSideTab().onUnregisterListenerLiveLookIn();

            }else{
                // Unrecognised statuses only reset the state and hide the indicators.
                setLiveLookIn(false);

                liveLookInImage = (ImageView)findViewById(R.id.live_look_in_image);
                liveLookInImage.setVisibility(View.GONE);

                liveLookInTitle = (TextView)findViewById(R.id.live_look_in_title);
                liveLookInTitle.setVisibility(View.GONE);

                getMeasurementsSideTab().onUnregisterListenerLiveLookIn();

            }

    }

    /**
     * Clears the unsaved-log flag of the clamp meter (tab 0) or evacuation (tab 2) fragment; other
     * tabs are left as they are.
     */
    public void updateUnsavedLogsState(){


        if (tabLayout.getSelectedTabPosition() == 0) {
            clampMeterFragment.unsavedLogs = false;
        }


        if (tabLayout.getSelectedTabPosition() == 2) {
            evacuationModeFragment.unsavedLogs = false;
        }
    }

    /**
     * Only asks the web app to start a session; the outcome arrives as a live-look-in message.
     */
    public void showLiveLookIn(){
        String script = "App.getApplication().getController('LiveMeasurements').onLiveLookInTap()";
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", script);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * liveLookInTitle is assigned when a "success" status is handled, so this relies on a session
     * having started; the menu only offers Close in that state.
     */
    public void closeLiveLookIn(){

        liveLookInTitle.clearAnimation();

        String script = "App.getApplication().getController('LiveMeasurements').closeLiveSessionConnection()";
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", script);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a tool from a live-look-in payload: without a product code it becomes a legacy Device
     * re-broadcast as "HGEventLegacyToolConnected" with the containers in use, so
     * onLegacyToolUpdate handles it; with one it becomes a SIK tool added through the live-look-in
     * path.
     */
    public void createToolAndUpdateValues(final String deviceValue, final String data, final String constants, final String containers){
        try {

                JSONObject toolObject = new JSONObject(data);

                // Top-level fields only; nested objects stay as JSON values in the map.
                Map map = createMapFromJSONObject(toolObject);
                String productCode = "";

                if(map.get("productCode") != null){
                    productCode = map.get("productCode").toString();
                }

                // A missing or empty productCode both mean a legacy tool.
                if(productCode == null || productCode.equals("")){

                    Device legacyTool = calculations.createLegacyTool(deviceValue, map);
                    Intent intent2 = new Intent("HGEventLegacyToolConnected");
                    intent2.putExtra("device", legacyTool);
                    intent2.putExtra("containersLLIinUse", containers);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

                }else{

                    final SIKTool sikTool = calculations.createSIKTool(map);
                    toolsManager.addOrUpdateToolLLI(sikTool, containers);

                }

                // Constants are checked only when the data parsed. A JSONException skips
                // everything and is logged.
                checkIfConstantsChangedLiveLookIn(constants);

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Live-look-in data could not be parsed", e);
        }
    }

    public void checkIfConstantsChangedLiveLookIn(final String constants){
        getMeasurementsSideTab().onHGEventCheckIfConstantsChangedLiveLookIn(constants);
    }

    /**
     * Rebuilds an archived report: containers come either from the report's "measurements" or from
     * the defaults, the logs in "data" go to the tab named by the report, and the tab bar is
     * hidden with that tab selected. A missing "data" array throws, is logged, and the side tab
     * stays selected.
     */
    public void displayArchivedReport() {
        int tabNumber = 1;
        try {
            String reportType = "";

            // Exactly one of "data" and "measurements" is expected to be non-null; when both or
            // neither are set, no containers are built here.
            if (reportData.isNull("data") && !reportData.isNull("measurements")) {
                populateDiagnosticsContainerReport(reportData.getJSONArray("measurements"));
            } else if (!reportData.isNull("data") && reportData.isNull("measurements")) {
                // Reports without a measurements list fall back to the default container layout.
                List<String> strContainers = this.getContainerListFromString(getDefaultContainerSettings());
                measurementsSideTab2.unitContainersList = strContainers;
                measurementsSideTab2.populateContainers();
            }

            JSONArray data = reportData.getJSONArray("data");
            reportType = reportData.getString("name");

            // Get log type (vacuum | diagnostics | clampmetervalues | refrigerantscalevalues)
            if ("vacuum".equals(reportData.getString("report_type"))) {
                // The vacuum check reads "report_type", while the other report kinds are matched
                // on "name".
                tabNumber = 2;
                populateVacuumLogs(data);
            } else if ("diagnostics".equals(reportType)) {
                populateDiagnosticsReport(data);
            } else if ("clampmetervalues".equals(reportType)) {
                tabNumber = 0;
                populateClampMeterLogs(data);
            } else if ("refrigerantscalevalues".equals(reportType)) {
                tabNumber = 3;
                populateRefrigerantScaleLogs(data);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        // The tab bar stays hidden; selecting the tab still switches the pager to the report's
        // page.
        tabLayout.setVisibility(View.GONE);
        tabLayout.forceLayout();
        tab = tabLayout.getTabAt(tabNumber);
        tab.select();
    }

    /**
     * Recreates each logged tool from its "raw_data": legacy tools are re-broadcast as connected
     * devices and SIK tools go to the tools manager. A bad entry is logged and skipped, and the
     * whole report is then handed to the side tab to fill in values.
     */
    private void populateDiagnosticsReport(JSONArray values) {
        int numberOfLogs = values.length();
        for (int index = 0; index < numberOfLogs; index++) {
            JSONObject logs = null;
            try {
                logs = values.getJSONObject(index);

                // Parse logs data from measurements java script object
                // Create a new tool and assign it to the current measurement screen
                Map map = createMapFromJSONObject(logs.getJSONObject("raw_data"));
                // The cast requires productCode to be a string in the raw data; a missing key
                // gives null and the legacy branch.
                String productCode = (String) map.get("productCode");

                if (productCode == null || productCode.equals("")) {
                    // legacy tool
                    String deviceType = logs.getString("type");

                    // The log entry's "type" names the legacy device type; a null result is
                    // skipped.
                    Device d = calculations.createLegacyTool(deviceType, map);
                    if (d != null) {
                        Intent intent2 = new Intent("HGEventLegacyToolConnected");
                        intent2.putExtra("device", d);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                    }
                } else {
                    // SIK tool
                    SIKTool t = calculations.createSIKTool(map);
                    if (t != null) {
                        toolsManager.addOrUpdateTool(t, null);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        getMeasurementsSideTab().archivedDiagnosticReportUpdateValues(reportData.toString());
    }

    /**
     * Builds the side tab's container list from the archived measurements, then loads their data
     * and the diagnostics feedback texts. "diagnostics" and "measurements" entries get their type
     * appended, so name "measurements" with type "air" becomes "measurements_air".
     */
    private void populateDiagnosticsContainerReport(JSONArray reportData) {
        List<String> strContainers = new ArrayList<>();
        // Iterate over the measurements in reportData JSONObject
        int numberOfReportLogs = reportData.length();
        for (int index = 0; index < numberOfReportLogs; index++) {
            try {
                //Get data from json object within the array
                JSONObject jsonObject = reportData.getJSONObject(index);
                String measurementName = (String) jsonObject.get("name");
                String unitType = (String) jsonObject.get("type");
                String finalMeasurementName;
                switch (measurementName) {
                    case "diagnostics":
                    case "measurements":
                        finalMeasurementName = String.format("%s_%s", measurementName, unitType);
                        break;
                    default:
                        finalMeasurementName = measurementName;
                }
                strContainers.add(finalMeasurementName);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        // The list is assigned before populateContainers so the containers are built from it, and
        // they must exist before updateContainerData fills them.
        measurementsSideTab2.unitContainersList = strContainers;
        measurementsSideTab2.populateContainers();
        measurementsSideTab2.updateContainerData(reportData);

        try {
            // Feedback texts come from the report's "messages" under "dcu" and "dah"; a missing
            // key is logged and the containers keep their current text.
            JSONObject feedbackMessages = this.reportData.getJSONObject("messages");
            if(this.diagnosticsRefrigerantContainer!=null){
                this.diagnosticsRefrigerantContainer.loadDiagnosticsRefrigerant(false,feedbackMessages.getString("dcu"));
            }
            if(this.diagnosticsAirContainer!=null){
                this.diagnosticsAirContainer.loadDiagnosticsAir(false,feedbackMessages.getString("dah"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private void populateClampMeterLogs(JSONArray jsonArray) {
        populateReportLogs(jsonArray, "HGEventArchivedReportLogsUpdate");
    }

    private void populateVacuumLogs(JSONArray jsonArray) {
        populateReportLogs(jsonArray, "HGEventArchivedVacuumLogsUpdate");
    }

    public void populateRefrigerantScaleLogs(JSONArray jsonArray) {
        populateReportLogs(jsonArray, "HGEventArchivedRefrigerantScaleLogsUpdate");
    }
    /**
     * Broadcasts each entry's non-empty "logs" array, reversed, under the given event name with
     * its product code (empty when absent); entries without logs are skipped and a bad entry is
     * logged without stopping the loop.
     */
    private void populateReportLogs(JSONArray values, String eventName) {
        int numberOfLogs = values.length();

        for (int index = 0; index < numberOfLogs; index++) {
            JSONObject logs = null;
            try {
                logs = values.getJSONObject(index);

                if (logs.has("logs")) {
                    JSONArray logPoints = logs.getJSONArray("logs");
                    if (logPoints == null || logPoints.length() <= 0) continue;
                    Intent intent = new Intent(eventName);
                    // Logs are sent newest-last reversed, so [a, b, c] arrives as [c, b, a].
                    intent.putExtra("logs", sortCollection(logPoints).toString());
                    intent.putExtra("productCode", logs.has("productCode") ? logs.getString("productCode") : "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns a new array with the elements in reverse order; the input is not changed.
     */
    public JSONArray sortCollection(JSONArray values) throws JSONException {
        JSONArray reversArray = new JSONArray();
        for (int index = values.length() - 1; index >= 0; index--) {
            reversArray.put(values.get(index));
        }
        return reversArray;
    }

    /**
     * Shallow copy of the object's top-level keys and values; nested objects and arrays stay as
     * JSON values, and a key that fails to read is logged and skipped.
     */
    public Map createMapFromJSONObject(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();

        while (keys.hasNext()) {
            try {
                String key = (String) keys.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return map;
    }

    /**
     * Removes the menu, builder toggle and tab bar together with its wrapper, leaving only the
     * page content.
     */
    public void hideTabBarAndMenu() {
        findViewById(R.id.btn_measurements_settings).setVisibility(View.GONE);
        findViewById(R.id.btn_dialog_toggle).setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        RelativeLayout tabLayoutWrapper = (RelativeLayout) findViewById(R.id.tabBarRelativeLayout);
        tabLayoutWrapper.setVisibility(View.GONE);
    }

    /**
     * Uses the static activity as context; unlike displayNoConnectedToolsAlert it does not check
     * it for null first.
     */
    public void displayNoLogsAlert(int stringID) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.showDialog(activity, "", this.getResources().getString(stringID), this.getString(R.string.lbl_btn_ok));
    }

    public void displayNoConnectedToolsAlert(int stringID) {
        ErrorDialog dialog = new ErrorDialog();
        if (activity != null) {
            dialog.showDialog(activity, "", this.getResources().getString(stringID), this.getString(R.string.lbl_btn_ok));
        }
    }

    /**
     * Save flow checks: the weight scale and evacuation tabs need unsaved logs and otherwise save
     * straight away; the clamp meter tab needs unsaved logs before the chooser; the side tab needs
     * a held container or a usable tool. Each failure releases the hold and shows an alert; the
     * rest go to the report type chooser.
     */
    public void onSaveMeasurementsTapped() {

        Boolean airHold = false;
        Boolean refrigerantHold = false;
        // Tabs 3 and 2 send their data directly without the report type chooser.
        if (tabLayout.getSelectedTabPosition() == 3) {
            if (weightScaleFragment.hasUnsavedLogs()) {
                sendToolValuestoWebview("");
            } else {
                displayNoLogsAlert(R.string.alert_no_saved_logs);
                holdMeasurements(false);
            }
            return;
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            if (evacuationModeFragment.hasUnsavedLogs()) {
                sendToolValuestoWebview("");
            } else {
                displayNoLogsAlert(R.string.alert_no_saved_logs);
                holdMeasurements(false);
            }
            return;
        } else if ((tabLayout.getSelectedTabPosition() == 0) && (!clampMeterFragment.hasUnsavedLogs())) {
            displayNoLogsAlert(R.string.alert_no_saved_logs);
            holdMeasurements(false);
            return;
        }

        MeasurementContainerAbstract mca;
        // Only the first air container and, below, the first refrigerant container decide the hold
        // state.
        for (int i = 0; i < measurementsSideTab2._arrContainers.size(); i++) {

            mca = measurementsSideTab2._arrContainers.get(i);

            if (mca instanceof MeasurementsAir) {
                MeasurementsAir m = (MeasurementsAir) mca;
                airHold = m.isContainerHold();
                break;
            }
        }

        for (int i = 0; i < measurementsSideTab2._arrContainers.size(); i++) {
            mca = measurementsSideTab2._arrContainers.get(i);

            if (mca instanceof MeasurementsRefrigerant) {
                MeasurementsRefrigerant m = (MeasurementsRefrigerant) mca;
                refrigerantHold = m.isContainerHold();
                break;
            }

        }

        // Same rule as hasNoConnectedTools, plus the hold check: with no legacy tools, and either
        // no SIK tools or none hearted, a save needs a held container.
        if (tabLayout.getSelectedTabPosition() == 1) {
            if ((airHold == false && refrigerantHold == false) && (this.toolsManager.getConnectedLegacyToolsCount() == 0)
                    && ((this.toolsManager.getConnectedToolsCount() == 0) || (this.toolsManager.getHeartedToolsCount() == 0))) {
                holdMeasurements(false);
                displayNoConnectedToolsAlert(R.string.alert_no_connected_tools);
                return;
            }
        }

        showReportTypeScreen();

    }

    /**
     * Decides how to leave: an active live-look-in session asks for confirmation, a live-look-in
     * viewer notifies the web side and leaves, unsaved logs on a live screen raise an alert, a
     * visible weight scale hold view raises the weight scale alert, and otherwise the screen is
     * left.
     */
    public void backButtonActions() {

                // OK closes the session before leaving; Cancel keeps the screen and the session.
                if (getLiveLookIn()) {
                    String title = getResources().getString(R.string.title_live_look_in);
                    String subtitle = getResources().getString(R.string.confirm_close_live_look_in_session);
                    String negativeButton = getResources().getString(R.string.cancel);
                    String positiveButton = getResources().getString(R.string.lbl_btn_ok);

                    AlertDialog alertDialogNoToSave = new AlertDialog.Builder(MeasurementsViewActivity.this).create();
                    alertDialogNoToSave.setTitle(title);
                    alertDialogNoToSave.setMessage(subtitle);
                    alertDialogNoToSave.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    closeLiveLookIn();
                                    dialog.dismiss();
                                    dismissView();
                                }
                            });

                    alertDialogNoToSave.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    // show alert dialog
                    alertDialogNoToSave.show();
                } else {
                    // The web side is told the viewer closed before the screen goes.
                    if (this.reportType != null && this.reportType.equals("live-look-in")) {
                        super.onBackPressed();
                        String script = "App.getApplication().getController('LiveLookIn').onLiveLookingClosedConnection('onLiveLookingClosedConnection')";
                        Intent intent = new Intent("HGEventWebCall");
                        intent.putExtra("script", script);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        dismissView();
                        return;
                    }

                    Boolean testElectricalHasManualValues = false;
                    Boolean testRefrigerantHasManualValues = false;

                    // Read up front so both fragments are checked whichever tab is selected.
                    Boolean clampMeterHasUnsavedLogs = clampMeterFragment.hasUnsavedLogs();
                    Boolean evacuationHasUnsavedLogs = evacuationModeFragment.hasUnsavedLogs();

                    // Reports never raise the unsaved-logs alert.
                    if ((isReport == false) && ((clampMeterHasUnsavedLogs == true) || (evacuationHasUnsavedLogs == true) || (weightScaleFragment.hasUnsavedLogs() == true))) {
                        displayUnsavedLogsAlert();
                    } else {

                        // For reports and typed sessions only the weight scale hold view can stop
                        // the exit.
                        if ((this.reportType != null) || (isReport == true)) {
                            if (weightScaleFragment.getHoldView().isShown() == true) {

                                displayUnsavedLogsWeightScaleAlert();

                            } else {
                                dismissView();
                            }

                        } else {
                            // Plain live measurement checks the hold view first, then the weight
                            // scale's unsaved logs.
                            if (weightScaleFragment.getHoldView().isShown() == true) {
                                displayUnsavedLogsWeightScaleAlert();
                            } else {
                                if (weightScaleFragment.hasUnsavedLogs()) {
                                    displayUnsavedLogsAlert();
                                } else {
                                    dismissView();
                                }
                            }
                        }

                    }
                }

    }

    /*
    End Back button

     */
    Boolean isLegacyToolSMAN4(Device legacyTool) {
        // Returns true for a non-null device whose serial does not end in Y, K or L, and false
        // otherwise; "12345L" gives false and "12345A" gives true.
        Boolean isSMAN4 = false;

        if (legacyTool != null) {
            String sn = legacyTool.getSerialNumber();
            // Takes the last character of the serial, as the legacy update receiver does.
            String suffix = sn.substring(sn.length() - Math.min(1, sn.length()));
            if (!suffix.equals("Y") && !suffix.equals("K") && !suffix.equals("L")) {
                return true;
            }
        }

        return isSMAN4;
    }

    public List<String> getConstantMeasurementsArray() {
        return constantMeasurementsArray;
    }

    public Boolean getLiveLookIn() {
        return liveLookIn;
    }

    public Boolean getReportliveLookIn() {
        return isReportliveLookIn;
    }

    public void setLiveLookIn(Boolean liveLookIn) {
        this.liveLookIn = liveLookIn;
    }


    /**
     * Whether a live-look-in session is running from this screen; set by liveLookInMessages and
     * the menu's Close entry.
     */
    private Boolean liveLookIn;
    /**
     * Whether this screen was opened as a live-look-in viewer; set once in onCreate from the
     * "type" extra.
     */
    private Boolean isReportliveLookIn;

    /**
     * Appends the thirteen constant names; it is called once from onCreate, and a second call
     * would add them again.
     */
    public void loadConstantsMeasurementsArray(){
        constantMeasurementsArray.add("tsh");
        constantMeasurementsArray.add("tsc");
        constantMeasurementsArray.add("airflow");
        constantMeasurementsArray.add("systemMode");
        constantMeasurementsArray.add("capacity");
        constantMeasurementsArray.add("oddb");
        constantMeasurementsArray.add("rt");
        constantMeasurementsArray.add("asc");
        constantMeasurementsArray.add("ash");
        constantMeasurementsArray.add("tshTable");
        constantMeasurementsArray.add("meteringDevice");
        constantMeasurementsArray.add("enteringTemperature");
        constantMeasurementsArray.add("exitingTemperature");
    }


    /**
     * Stores the user's unit choices in userUnits and the calculations, then adds manometer "inWC"
     * and vacuum "microns" when those keys are missing. If the string does not parse, the stack
     * trace is printed and no defaults are added.
     */
    public void setUserMeasurementsUnits(String json) {
        try {
            // parse string to json object
            json = json.replace("\\\"", "");
            json = json.replace("\"", "");
            JSONObject obj = new JSONObject(json);

            Iterator itr = obj.keys();

            while (itr.hasNext()) {
                String keyName = (String) itr.next();
                String value = obj.getString(keyName);
                userUnits.put(keyName, value);
                calculations.updateUserUnits(keyName, value);
            }

            if (!userUnits.containsKey("manometer")) {
                userUnits.put("manometer", "inWC");
                calculations.updateUserUnits("manometer", "inWC");
            }
            if (!userUnits.containsKey("vacuum")) {
                userUnits.put("vacuum", "microns");
                calculations.updateUserUnits("vacuum", "microns");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public HashMap<String, String> getUserUnits() {
        return userUnits;
    }

    /**
     * Unit choices keyed by quantity (for example "pressure", "weight", "vacuum"); read by the
     * pager and micron mode.
     */
    public HashMap<String, String> userUnits = new HashMap<String, String>();

    private boolean isLegacyODDBOverriden = false;

    public boolean isLegacyODDBOverriden() {
        return isLegacyODDBOverriden;
    }

    public void setLegacyODDBOverriden(boolean legacyODDBOverriden) {
        isLegacyODDBOverriden = legacyODDBOverriden;
    }

    /**
     * Only writes the defaults when nothing, or an empty value, is stored; an existing layout is
     * kept.
     */
    public void setDefaultContainerSettings() {
        if (getContainersSettings() == null || getContainersSettings().equals("")) {
            setContainersSettings(getDefaultContainerSettings());
        }
    }

    public List<String> getRefrigerantsList() {
        return refrigerantsList;
    }

    /**
     * Inserts at increasing positions, so the list keeps the order given by
     * MeasurementCalculations.
     */
    public void loadRefrigerantListValues() {
        String[] refrigerants = MeasurementCalculations.getRefrigerantTypes();
        for (int i = 0; i < refrigerants.length; i++) {
            refrigerantsList.add(i, refrigerants[i]);
        }
    }


    public String getReportType() {
        return reportType;
    }

    public Boolean getIsReport() {
        return isReport;
    }

    public MeasurementCalculations getCalculations() {
        return calculations;
    }

    public SIKToolsManager getToolsManager() {
        return toolsManager;
    }

    public void setToolsManager(SIKToolsManager toolsManager) {
        this.toolsManager = toolsManager;
    }

    /**
     * True when no legacy tool is connected and either no SIK tool is connected or none is
     * hearted.
     */
    public Boolean hasNoConnectedTools() {
        return this.toolsManager.getConnectedLegacyToolsCount() == 0
                && ((this.toolsManager.getConnectedToolsCount() == 0) || (this.toolsManager.getHeartedToolsCount() == 0));
    }


    public List<SIKTool> getDisconnectedTools() {
        return disconnectedTools;
    }

    /**
     * Container settings live in stored parameter 7. The first call creates that parameter with an
     * empty value and returns null; later calls return the stored value.
     */
    public String getContainersSettings() {
        ParameterData data = new ParameterData(context);
        Parameter p = data.getParameter(7);

        if (p == null) {
            p = new Parameter(7, "containers_settings", "");
            data.save(p);

            return null;
        } else {
            return p.getValue();
        }
    }
    /**
     * Assumes parameter 7 already exists; setDefaultContainerSettings calls getContainersSettings
     * first, which creates it.
     */
    public void setContainersSettings(String settings) {
        ParameterData data = new ParameterData(context);
        Parameter p = data.getParameter(7);
        p.setValue(settings);
        data.save(p);
    }

    /**
     * Each value has the form "count-or-flag|null": manometer, air and refrigerant hold a
     * container count, the others true or false.
     */
    public String getDefaultContainerSettings() {

        try {

        JSONObject containerSettings = new JSONObject();
        containerSettings.put("manometer", "1|null");
        containerSettings.put("measurements_air", "1|null");
        containerSettings.put("measurements_refrigerant", "1|null");
        containerSettings.put("pressure_differential", "false|null");
        containerSettings.put("capacity", "true|null");
        containerSettings.put("diagnostics_air", "true|null");
        containerSettings.put("diagnostics_refrigerant", "true|null");
        containerSettings.put("temperature_water", "false|null");

         return containerSettings.toString();

        }catch (JSONException e) {
         return null;
        }
    }

    /**
     * Expands the settings JSON into an ordered container list. Count keys are repeated their
     * count times, other keys are added when true, capacity is inserted right after the
     * manometers, and outdoor_dry_bulb always follows diagnostics_refrigerant. With the defaults
     * read in order this gives manometer, capacity, measurements_air, measurements_refrigerant,
     * diagnostics_air, diagnostics_refrigerant, outdoor_dry_bulb.
     */
    private List<String> getContainerListFromString(String jsonString) {
        try {
            List<String> arrContainers = new ArrayList<>();
            JSONObject obj = new JSONObject(jsonString);
            int manometerIndex;

            Iterator itr = obj.keys();
            manometerIndex = 0;
            while (itr.hasNext()) {

                String key = (String) itr.next();
                String val = obj.get(key).toString();
                // Splits on the literal pipe, so "1|null" gives ["1", "null"] and only the first
                // part is used.
                String[] containerInfo = val.split("\\|");
                Boolean isOn = Boolean.parseBoolean(containerInfo[0]);
                // For these three keys the part before the pipe must be a whole number; "2|null"
                // on measurements_air adds two air containers.
                if ((key.equals("measurements_air")) || (key.equals("measurements_refrigerant")) || (key.equals("manometer"))) {
                    Integer numberOfRepeats = Integer.valueOf(containerInfo[0]);
                    for (int x = 0; x < numberOfRepeats; x++) {
                        if ("manometer".equalsIgnoreCase(key)) {
                            manometerIndex++;
                        }
                        arrContainers.add(key);
                    }
                } else {
                    if (isOn) {
                        // Inserting at manometerIndex places capacity after every manometer seen
                        // so far, so the key order decides where it lands.
                        if (key.equals("capacity")) {
                            arrContainers.add(manometerIndex, key);
                        } else {
                            arrContainers.add(key);
                        }

                    }
                }

                // Added whether or not diagnostics_refrigerant itself is on.
                if (key.equals("diagnostics_refrigerant")) {
                    arrContainers.add("outdoor_dry_bulb");
                }
            }
            return arrContainers;
        } catch (JSONException err) {
            return null;
        }
    }

    /**
     * Splits the stored live-look-in list on commas, so "manometer,capacity" gives [manometer,
     * capacity]; it needs a list to have been received first.
     */
    public List<String> liveLookInContainerSettings() {
        List<String> arrContainers = new ArrayList<>();

        String[] array = containersLiveLookInData.split(",");

        for (String s : array) {
            arrContainers.add(s);
        }

        return arrContainers;
    }

    public MeasurementsSideTab2 getMeasurementsSideTab() {
       return measurementsSideTab2;
    }

    public HGDataController getMVDelegate() {
        return delegate;
    }

    /**
     * True when getAvailableUpdate finds newer firmware for the tool; that call also records the
     * available version on the tool.
     */
    public Boolean checkIfUpdateIsAvailable(SIKTool t) {

        return this.getAvailableUpdate(t) != null;
    }

    /**
     * Scans the firmware list for the first entry whose "tool_type" equals the tool's device type.
     * If the tool's version, rounded to three decimals, is below that entry's "fw_version", it
     * records the version on the tool and returns "fw_update_content"; otherwise, or with no list
     * or no match, it returns null.
     */
    public String getAvailableUpdate(SIKTool t) {

        if (firmwareUpdates == null) return null;

        try {
            for (int i = 0, l = firmwareUpdates.length(); i < l; i++) {
                JSONObject firmwareUpdate = firmwareUpdates.getJSONObject(i);
                String deviceType = firmwareUpdate.getString("tool_type");
                String fwVersion = firmwareUpdate.getString("fw_version");

                // Only the first entry for a device type is compared; later entries for the same
                // type are never reached.
                if (t != null && t.getDeviceType().equals(deviceType)) {

                    // A tool version of 1.2 becomes "1.200" and then 1.2; against fw_version "1.5"
                    // the update is offered.
                    String toolVersion = String.format(Locale.US, "%.3f", t.getFirmwareVersion());
                    float currentFirmwareVersion = Float.parseFloat(toolVersion);
                    float firmVersion = Float.parseFloat(fwVersion);

                    if (currentFirmwareVersion < firmVersion) {
                        t.setVersionAvailable(fwVersion);
                        return firmwareUpdate.getString("fw_update_content");
                    } else {
                        return null;
                    }
                }

            }

            return null;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Requests the firmware store's data from the web app, which returns it under the name
     * 'onFirmwareUpdatesReceived'.
     */
    public void loadFirmwareUpdatesFromSencha() {
        String script = "App.getApplication().getController('Sites').getResultFunction(Ext.encode(Ext.pluck(Ext.getStore('FirmwareUpdates').data.items, 'data')), 'onFirmwareUpdatesReceived');";
        Intent intent = new Intent("HGEventWebCall");
        intent.putExtra("script", script);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void beginFirmwareDownload(SIKTool tool) {
        String url = getAvailableUpdate(tool);
        // The file name joins serial and device type with no separator, for example serial "1234"
        // and type "T1" give "1234T1".
        String filename = tool.getSerialNumber() + tool.getDeviceType();

        new DownloadTask(MeasurementsViewActivity.activity, url, filename, getString(R.string.firmware_downloading_firmware_title), tool);
    }

    /**
     * Only the location request is handled: when the first permission is granted and scanning is
     * allowed, the dongle connection is restarted and the calculations are given to the update
     * manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_ENABLE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.delegate != null && (canScanDevice == true)) {
                        this.delegate.dongleConnectionIsEnded();
                        this.delegate.dongleConnectionIsBegun();
                        this.delegate.getUpdateManager().setCalculations(calculations);
                    }
                }
        }
    }

    /**
     * Bottom-anchored notice shown when a JL2 is connected as data logging is requested; OK only
     * opens the data logging screen when actionFromMenu is true.
     */
    public void createJL2AlertOnDataLoggingProcess(final boolean actionFromMenu) {
        final Dialog jl2DataLoggingDialog = new Dialog(this, R.style.jl2AlertDLDialogTheme);
        jl2DataLoggingDialog.setCancelable(false);
        jl2DataLoggingDialog.setContentView(R.layout.default_alert_pop_up_style);
        jl2DataLoggingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        jl2DataLoggingDialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView lblTitle = (TextView) jl2DataLoggingDialog.findViewById(R.id.txt_default_dialog_title);
        TextView lblSubTitle = (TextView) jl2DataLoggingDialog.findViewById(R.id.txt_default_dialog_subtitle);
        TextView lblMessage = (TextView) jl2DataLoggingDialog.findViewById(R.id.txt_default_dialog_msg);
        TextView btnOk = (TextView) jl2DataLoggingDialog.findViewById(R.id.btn_default_ok_dialog);

        lblTitle.setText(getResources().getString(R.string.lbl_dl_jl2_title));
        lblSubTitle.setText(getResources().getString(R.string.lbl_dl_jl2_subtitle));
        lblMessage.setText(getResources().getString(R.string.lbl_dl_jl2_message));
        lblMessage.setVisibility(View.VISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jl2DataLoggingDialog.dismiss();
                if (actionFromMenu) {
                    showDataLoggingScreen();
                }
            }
        });

        jl2DataLoggingDialog.show();
    }

    // Maps a product code to its tool index
    public Integer getIndexToolByProductCode(String productCode) {
        // productCode must not be null, since equals is called on it; codes that match none of the
        // groups return null, and index 6 is never produced.
        if (productCode.equals("BR") || productCode.equals("BQ") || productCode.equals("BT") || productCode.equals("BS") || productCode.equals("SMAN")) {
            return 0;
        } else if (productCode.equals("BF")) {
            return 1;
        } else if (productCode.equals("BG")) {
            return 2;
        } else if (productCode.equals("BH") || productCode.equals("SDP2")) {
            return 3;
        } else if (productCode.equals("BV") || productCode.equals("BU")) {
            return 4;
        } else if (productCode.equals("BO")) {
            return 5;
        } else if (productCode.equals("BX")) {
            return 7;
        } else if (productCode.equals("CA") || productCode.equals("CB")) {
            return 8;
        }
        return null;
    }

    /**
     * No measurement values are served from here; every request gets null.
     */
    @Override
    public String getValueForMeasurement(String measurement) {
        return null;
    }

    //VIEW FRAGMENT
    public class  SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Builds the four pages and records each fragment in the activity's fields so the rest of
         * the screen can reach them.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call derives the split-system flag from unit_type and, for reports, the tab to
         * select, then builds the requested page with those settings. A JSON error is logged and
         * the defaults are used.
         */
        @Override
        public Fragment getItem(int position) {
             String splitSystem = "";
            try {
                if(unitData != null){
                splitSystem = unitData.getString("unit_type");
            }

            // Same report-type rules as displayArchivedReport: "report_type" vacuum selects tab 2,
            // otherwise "name" selects 1, 0 or 3.
            if (isReport) {

                if ("vacuum".equals(reportData.getString("report_type"))) {
                    tabSelected = 2;
                } else if ("diagnostics".equals(reportData.getString("name"))) {
                    tabSelected = 1;
                } else if ("clampmetervalues".equals(reportData.getString("name"))) {
                    tabSelected = 0;
                } else if ("refrigerantscalevalues".equals(reportData.getString("name"))) {
                    tabSelected = 3;
                }

            }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }

           switch (position) {
                case 0:

                    clampMeterFragment = new ClampMeterFragment();


                    Bundle extras = new Bundle();
                    boolean isSplitSystem = false;
                    // A unit_type such as "ss_heatpump" marks a split system for the clamp meter;
                    // no unit means false.
                    if (splitSystem.startsWith("ss_")) {
                        isSplitSystem = true;
                    }
                    extras.putBoolean("isSplitSystem", isSplitSystem);
                    clampMeterFragment.setArguments(extras);

                    clampMeterFragment.isReport = isReport;
                    clampMeterFragment.tabSelected = tabSelected;
                    return clampMeterFragment;

                case 1:

                    // Page 1 receives the scanning flag as well, since it decides whether the side
                    // tab takes live tools.
                    measurementsSideTab2 = new MeasurementsSideTab2();
                    measurementsSideTab2.canScanDevice = canScanDevice;
                    measurementsSideTab2.isReport = isReport;
                    measurementsSideTab2.tabSelected = tabSelected;

                    return measurementsSideTab2;
                case 2:
                    evacuationModeFragment = new EvacuationModeFragment();
                    evacuationModeFragment.isReport = isReport;

                    evacuationModeFragment.tabSelected = tabSelected;
                    // The evacuation page gets the user's vacuum unit, which
                    // setUserMeasurementsUnits defaults to "microns".
                    evacuationModeFragment.setUnit(userUnits.get("vacuum"));
                    evacuationModeFragment.hasDifferentUnits = hasDifferentUnits;

                    return evacuationModeFragment;
                case 3:
                    weightScaleFragment = new WeightScaleFragment();
                    weightScaleFragment.isReport = isReport;

                    // Standard weight unless the user chose something other than "lb"; no unit,
                    // "lb" or an empty value give true and "kg" gives false.
                    weightScaleFragment.isStandardWeight = userUnits.get("weight") == null || userUnits.get("weight").equals("lb") || userUnits.get("weight").equals("") ? true : false;
                    weightScaleFragment.tabSelected = tabSelected;

                    return weightScaleFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Four pages, matching the four titles and the offscreen limit set in onCreate.
            return 4;
        }

        /**
         * Positions outside 0 to 3 have no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.lbl_electrical);
                case 1:
                    return getString(R.string.lbl_teet_tsh_sc);
                case 2:
                    return getString(R.string.lbl_evacuation);
                case 3:
                    return getString(R.string.lbl_weight_scale);

            }
            return null;
        }
    }

    /**
     * Last selected tab handle, reused by onCreate and displayArchivedReport.
     */
    TabLayout.Tab tab;
    /**
     * Tab positions are 0 clamp meter, 1 measurement side tab, 2 evacuation and 3 weight scale;
     * many methods branch on these numbers.
     */
    TabLayout tabLayout;

    /**
     * Checks internet availability off the main thread, then opens the email flow and dismisses
     * the dialog it was given.
     */
    private class checkInternetForEmail extends AsyncTask<Dialog, Void, Boolean> {

        Dialog alertDialogMoreMenu;

        @Override
        protected Boolean doInBackground(Dialog... params) {
            alertDialogMoreMenu = params[0];
            // Runs on a background thread, since the availability check may block.
            boolean canProccess = WebappAbstract.isInternetAvailable(context);

            return canProccess;
        }

        @Override
        protected void onPostExecute(Boolean auxStates) {
            // The email checks and the dialog dismissal happen on the main thread once the check
            // completes.
            showEmailScreen();
            alertDialogMoreMenu.dismiss();
        }
    }
}
