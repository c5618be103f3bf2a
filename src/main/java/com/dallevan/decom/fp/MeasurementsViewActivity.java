/*
 * Runs the live measurement screen: an activity with six tabs of measurement fragments in a
 * ViewPager2 with swiping turned off, fed by tool readings that arrive as LocalBroadcastManager
 * broadcasts. Receivers registered in onStart and removed in onStop decode each broadcast and
 * route the readings to the tab fragments. Those fragments are found by the "f" plus position tag
 * that ViewPager2 gives them, so callers always reach the attached instance. Settings live in
 * ParameterData rows, and report saving, firmware lists and live look-in sessions go through React
 * Native events sent with MeasurementModule.sendEvent. The same screen runs either as a local
 * measurement session or as a live look-in receiver that only shows remote data, chosen once in
 * onCreate from the launch arguments.
 */
package com.dallevan.decom.fp;

import android.Manifest;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.dallevan.decom.fp.ClampMeter.ClampMeterFragment;
import com.dallevan.decom.fp.Combustion.CombustionFragment;
import com.dallevan.decom.fp.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.fp.DataLogging.DLInitialDialogFragment;
import com.dallevan.decom.fp.EvacuationMode.EvacuationModeFragment;
import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.FlamewalkerCalculations;
import com.dallevan.decom.fp.FPD.LiveMeasurementController;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.FirmwareUpdate.DownloadTask;
import com.dallevan.decom.fp.FirmwareUpdate.FirmwareDialogFragment;
import com.dallevan.decom.fp.MeasurementBuilder.MeasurementBuilderActivity;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.Measurements.DiagnosticsAir;
import com.dallevan.decom.fp.Measurements.DiagnosticsRefrigerant;
import com.dallevan.decom.fp.Measurements.Manometer;
import com.dallevan.decom.fp.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.fp.Measurements.MeasurementsAir;
import com.dallevan.decom.fp.Measurements.MeasurementsRefrigerant;
import com.dallevan.decom.fp.Measurements.PressureDifferential;
import com.dallevan.decom.fp.SaveMeasurement.EmailDialogFragment;
import com.dallevan.decom.fp.SaveMeasurement.ReportTypeDialogFragment;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.fp.Trending.TrendingFragment;
import com.dallevan.decom.fp.WeightScale.WeightScaleFragment;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.dallevan.decom.fp.util.Util;
import com.dallevan.decom.fp.widgets.fab.ExpandableFab;
import com.dallevan.decom.fp.widgets.fab.ExpandableFabLayout;
import com.dallevan.decom.fp.widgets.fab.FabOption;
import com.dallevan.decom.fp.widgets.fab.Label;
import com.dallevan.decom.fp.widgets.fab.LabelPosition;
import com.dallevan.decom.fp.widgets.fab.Orientation;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the tabs, the activity acts as the LiveMeasurementController, so calculation
 * code calls back here to push calculated values, ask whether a port has a tool, and switch
 * refrigerant channels in and out of micron mode.
 */
public class MeasurementsViewActivity extends AppCompatActivity implements LiveMeasurementController {
  /**
   * Stays true for local sessions; onCreate sets it false in live look-in receiver mode. The
   * restart receiver, the permission callbacks and onResume all check it before starting the
   * dongle scan, and the side tab gets a copy when it is created.
   */
  public Boolean canScanDevice = true;
  /**
   * Holds the last comma-separated container list received in live look-in. A new list that equals
   * this one is ignored, so the side tab is repopulated only when the remote layout really
   * changes.
   */
  public String containersLiveLookInData = null;
  /**
   * Tab positions must match both the adapter switch in SectionsPagerAdapter and the mediator
   * labels in setupTabLayout. The fragment getters build their lookup tag from these numbers, so
   * changing one without the others makes the lookups return detached fragments.
   */
  public static final int COMBUSTION_TAB_INDEX = 4;
  public static final int ELECTRICAL_TAB_INDEX = 0;
  public static final int EVACUATION_TAB_INDEX = 2;
  /**
   * Also used as the offscreen page limit and the adapter item count, which keeps all six
   * fragments created at once so any tab can be found by tag while another tab is showing.
   */
  public static final int NUMBER_OF_TABS = 6;
  /**
   * Request code for the location permission prompt raised in onCreate and matched in
   * onRequestPermissionsResult.
   */
  static final int REQUEST_ENABLE_LOCATION = 2;
  public static final int TEET_TAB_INDEX = 1;
  /**
   * Number of trending presets. The default trending settings build this many preset entries, and
   * a stored tools object with a different key count is replaced by the default.
   */
  static final int TRENDING_PRESET_SLOTS_NUMBER = 10;

  /**
   * ParameterData row ids for trending settings and stored trending tools; container settings use
   * row 7 in getContainersSettings.
   */
  static final int TRENDING_SETTINGS_PARAMETER = 11;
  public static final int TRENDING_TAB_INDEX = 5;
  static final int TRENDING_TOOLS_PARAMETER = 12;
  public static final int WEIGHT_SCALE_TAB_INDEX = 3;
  /**
   * Static reference set in onCreate and cleared in dismissView and onDestroy. Several handlers
   * test it for null to know whether the screen is still live, and the error dialogs use it as
   * their context.
   */
  public static Activity activity;
  /**
   * Set in onCreate and read by getmInstanceActivity, which returns null once the activity has
   * been collected.
   */
  public static WeakReference<MeasurementsViewActivity> weakActivity;
  /**
   * Spinner shown when the save flow reports "preSave"; the next native callback or onDestroy
   * dismisses it.
   */
  Dialog alertLoaderDialog;
  float altitude;
  MeasurementCalculations calculations;
  private HGDataController delegate;
  DiagnosticsAir diagnosticsAirContainer;
  DiagnosticsRefrigerant diagnosticsRefrigerantContainer;
  /**
   * Set to false in onCreate only when scanning is allowed; onSIKPackagedFound checks it before
   * refreshing the firmware list.
   */
  Boolean didDismissUpdateView;
  ExpandableFab fabButton;
  private ExpandableFabLayout fabLayout;
  FirmwareDialogFragment firmwareDF;
  /**
   * Firmware list from the onFirmwareUpdatesReceived broadcast. getAvailableUpdate reads
   * tool_type, fw_version and fw_update_content from each entry; while it is null no update is
   * ever reported.
   */
  JSONArray firmwareUpdates;
  FlamewalkerCalculations flamewalkerCalculations;
  public Boolean hasDifferentUnits;
  TextView headerTitle;
  private String liveLookInBroadcastReport;
  FabOption liveLookInFabButton;
  Label liveLookInLabel;
  RelativeLayout liveLookInTitleContainer;
  /**
   * Earlier logged values from the "logsInfo" intent extra. The keys clampMeter, evacuation and
   * weightScale hold JSON array text that the adapter hands to the matching fragments as previous
   * logs.
   */
  HashMap<String, String> logsValues;
  TabLayout tabLayout;
  ImageView toolBarImage;
  ToolManagerDialogFragment toolManagerDialogFragment;
  ToolSelectionDialogFragment toolSelectionDialogFragment;
  SIKToolsManager toolsManager;
  /**
   * Each default trending preset is the pair [minutes, behaviour], here ["5", "0"];
   * setDefaultTrendingSettings treats any preset_0 that is not a two-entry array as outdated.
   */
  final String DEFAULT_TRENDING_MINUTES = "5";
  final String DEFAULT_TRENDING_TW_BEHAVIOR = "0";
  List<SIKTool> disconnectedTools = new ArrayList<>();
  /**
   * Taken from the "type" argument. Null means a new live measurement; "fast-measurement" and
   * "live-look-in" change the floating button options, the unsaved-logs texts and the back button
   * flow.
   */
  String reportType = null;
  /**
   * Unit record from the "unit" argument. When present, the unsaved-logs alert uses the unit
   * wording instead of the fast-measurement wording, and its unit_type decides the split system
   * flag given to the clamp meter tab.
   */
  JSONObject unitData = null;
  /**
   * Read by the archived diagnostics population methods, for its "messages" object and for its
   * full JSON text.
   */
  JSONObject reportData = null;
  /**
   * Handed unchanged to every tab fragment when the adapter creates it.
   */
  Integer tabSelected = null;
  String LOG_TAG = "MeasurementsView";
  /**
   * Filled once in onCreate from MeasurementCalculations.getRefrigerantTypes, keeping the same
   * order.
   */
  List<String> refrigerantsList = new ArrayList<>();
  /**
   * True when the launch type is "live-look-in". The screen then shows remote data only: no
   * scanning, no floating button, no tab bar, and tool serial taps are ignored.
   */
  private Boolean isLiveLookInReceiverMode = false;
  /**
   * Names of the constant measurements, appended by loadConstantsMeasurementsArray; calling that
   * method twice would add duplicates.
   */
  List<String> constantMeasurementsArray = new ArrayList<>();
  public String strNotesEmail = "";
  /**
   * Maps a measurement kind such as "pressure" or "vacuum" to the unit the user chose.
   * setUserMeasurementsUnits fills it and adds defaults for manometer, vacuum and airflow, and the
   * adapter reads it for the vacuum and weight tabs.
   */
  public HashMap<String, String> userUnits = new HashMap<>();
  /**
   * Registered as a field initializer because the Activity Result API requires registration before
   * the activity starts. The result is ignored; the next onResume tries the dongle connection
   * again.
   */
  private final ActivityResultLauncher<Intent> enableBluetoothActivityResultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {

      });
  private ViewPager2 mViewPager;
  /**
   * Tab remembered before the measurement builder opens, or restored from the "selectedTab" extra
   * when coming back from the units screen.
   */
  private int previousSelectedTab;
  private LocationListener locationListener;
  /**
   * Pulsing title animation that repeats forever; it must be cancelled before a new one replaces
   * it and in onDestroy, or it keeps running.
   */
  private ValueAnimator liveLookInAlphaAnimation;

  /**
   * Both weight scale back events, save and do-not-save, simply close the screen; the difference
   * between them is handled wherever they are sent.
   */
  private final BroadcastReceiver onEventSaveMeasurementOnBackFromWeightScale = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      dismissView();
    }
  };

  private final BroadcastReceiver onEventDoNotSaveMeasurementOnBackFromWeightScale = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      dismissView();
    }
  };

  /**
   * The stored JL2 data is always cleared first, so an intent without a "jl2Data" extra leaves no
   * stale data behind. An intent with no extras at all changes nothing.
   */
  private final BroadcastReceiver onJL2Connected = new BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.getSerializable("jl2Data") != null) {
          JL2Data jl2Data = (JL2Data) extras.getSerializable("jl2Data");
          MeasurementsViewActivity.this.toolsManager.setJL2DataEmpty();
          MeasurementsViewActivity.this.toolsManager.setJL2Data(jl2Data);
        } else {
          MeasurementsViewActivity.this.toolsManager.setJL2DataEmpty();
        }
      }
    }
  };

  /**
   * Restarts the scan by ending and then beginning the dongle connection; it does nothing without
   * a delegate or in receiver mode, where scanning is off.
   */
  private final BroadcastReceiver handleOnRestartDongle = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ((MeasurementsViewActivity.this.delegate == null) || !MeasurementsViewActivity.this.canScanDevice) return;

      MeasurementsViewActivity.this.delegate.dongleConnectionIsEnded();
      MeasurementsViewActivity.this.delegate.dongleConnectionIsBegun();
    }
  };

  /**
   * After the JL2 is dropped, it sends HGEventRestartDongle, which handleOnRestartDongle on this
   * same screen picks up to restart the scan. This happens only while the static activity is still
   * set.
   */
  private final BroadcastReceiver onJL2Disconnected = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      MeasurementsViewActivity.this.toolsManager.disconnectJL2();
      if ((MeasurementsViewActivity.activity != null)) {
        Intent intentRestart = new Intent("HGEventRestartDongle");
        LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intentRestart);
      }
    }
  };

  /**
   * Registered for both the legacy connected and the legacy updated actions. It builds
   * parameterMap, which maps a container kind ("refrigerant" or "air") to a map from tool field
   * name to measurement name. SC clamp meter readings go to the clamp meter and trending paths
   * instead.
   */
  private final BroadcastReceiver onLegacyToolUpdate = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      Device device = (Device) extras.getSerializable("device");

      Map<String, Map> parameterMap = null;
      MeasurementsViewActivity.this.toolsManager.updateLegacyTool(device);
      parameterMap = new HashMap<>();
      Boolean sman4 = null;

      if ((device.getDeviceType().equals("SMAN"))) {
        String serialNumber = device.getSerialNumber();
        // Takes the last character of the serial; Math.min keeps an empty serial from throwing,
        // because substring(0) returns "". For example, "1234Y" gives "Y".
        String lastDigit = serialNumber.substring(serialNumber.length() - Math.min(1, serialNumber.length()));

        // Starts as SMAN4 with the base field map. A serial ending in Y, K or L switches to false
        // and adds the saturation and subcool/superheat fields, the same rule isLegacyToolSMAN4
        // uses.
        sman4 = true;
        Map<String, String> sman4Map = new HashMap<>();
        sman4Map.put("slt", "slt");
        sman4Map.put("llt", "llt");
        sman4Map.put("slp", "slp");
        sman4Map.put("llp", "llp");
        sman4Map.put("rti", "rt");
        sman4Map.put("odb", "oddb");

        parameterMap.put("refrigerant", sman4Map);

        if ((lastDigit.equals("Y") || lastDigit.equals("K") || lastDigit.equals("L"))) {
          sman4 = false;
          // This is the same map object stored just above, so the added keys land in it directly
          // and the second put only stores it again.
          Map<String, String> sman5Map = parameterMap.get("refrigerant");
          sman5Map.put("vsat", "slv");
          sman5Map.put("lsat", "llv");
          sman5Map.put("asc", "asc");
          sman5Map.put("ash", "ash");

          parameterMap.put("refrigerant", sman5Map);
        }

        // validateMicronMode is called once, with its result unused, when the evacuation tab has
        // no tool yet. Readings are then forwarded only when this device is the tab's selected
        // tool: vacuum readings in micron mode, otherwise the tab is reset to its no-vacuum state.
        // Tightness data is updated from every SMAN reading.
        EvacuationModeFragment evacuationModeFragment = MeasurementsViewActivity.this.getEvacuationModeFragment();

        if (evacuationModeFragment.getTool() == null) {
          evacuationModeFragment.validateMicronMode(device);
        }

        if (evacuationModeFragment.isSelectedToolEqualToTool(device)) {
          if (evacuationModeFragment.validateMicronMode(device)) {
            evacuationModeFragment.onSMANMeasurementsReceived(device.getJSONData(), device.getDeviceType());
          } else {
            evacuationModeFragment.defaultNoVacuumMode();
          }
        }
        evacuationModeFragment.updateTightnessMeasurementsFromTool(device);
      } else if ((device.getDeviceType().equals("SDP2"))) {
        Map<String, String> sdp2Map = new HashMap<>();
        sdp2Map.put("rdb", "rdb");
        sdp2Map.put("sdb", "sdb");
        sdp2Map.put("rwb", "rwb");
        sdp2Map.put("swb", "swb");
        sdp2Map.put("rrh", "rrh");
        sdp2Map.put("srh", "srh");
        sdp2Map.put("rEnthalpy", "rEnthalpy");
        sdp2Map.put("sEnthalpy", "sEnthalpy");
        sdp2Map.put("rdp", "rdp");
        sdp2Map.put("sdp", "sdp");

        parameterMap.put("air", sdp2Map);
      } else if ((device.getDeviceType().equals("SC"))) {
        // Clamp meter readings go to the clamp meter tab and its calculations only while the
        // electrical tab is selected. Trending is updated whatever tab is showing.
        if (MeasurementsViewActivity.this.tabLayout.getSelectedTabPosition() == ELECTRICAL_TAB_INDEX) {
          Intent intentUpdateClampMeter = new Intent("HGEventUpdateMeasurementsFromTool");
          intentUpdateClampMeter.putExtra("device", device);
          LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intentUpdateClampMeter);
          MeasurementsViewActivity.this.calculations.calculateClampMeterValues(device.getJSONData());
        }
        // Trending gets clamp meter data whatever tab is showing, so its chart keeps running while
        // the electrical tab is hidden.
        String dataToUpdateTrending = MeasurementsViewActivity.this.calculations.getCalculatedClampMeterData(device.getJSONData());
        MeasurementsViewActivity.this.getTrendingFragment().updateElectricalFormattedValues(dataToUpdateTrending, device);
      }
      // SC readings and unknown device types leave the map empty, so the side tab is updated only
      // for SMAN and SDP2 devices. The live look-in container list goes along when the intent
      // carries one.
      if ((parameterMap.size() > 0)) {
        String containersLLIinUse = null;
        if (extras.containsKey("containersLLIinUse")) {
          containersLLIinUse = extras.getString("containersLLIinUse");
        }
        MeasurementsViewActivity.this.updateMeasurementsFromLegacyJson(device, parameterMap, sman4, containersLLIinUse);
      }
    }
  };

  /**
   * A disconnected SC device is reported to the clamp meter tab with an empty "device" extra,
   * which resets its values; any other legacy device is reported to the evacuation tab.
   */
  private final BroadcastReceiver onLegacyToolDisconnected = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      Device disconnectedDevice = (Device) extras.getSerializable("device");
      MeasurementsViewActivity.this.toolsManager.disconnectLegacyTool(disconnectedDevice);

      // Reset Clamp Meter values
      if (disconnectedDevice.getDeviceType().equals("SC")) {
        Intent intentClampMeterDisconnect = new Intent("HGEventUpdateMeasurementsFromTool");
        intentClampMeterDisconnect.putExtra("device", "");
        LocalBroadcastManager.getInstance(MeasurementsViewActivity.this.context).sendBroadcast(intentClampMeterDisconnect);
      } else {
        EvacuationModeFragment evacuationModeFragment = MeasurementsViewActivity.this.getEvacuationModeFragment();
        evacuationModeFragment.toolDisconnected(disconnectedDevice, null);
      }
    }
  };

  /**
   * Adds or updates the SIK tool, then checks for firmware using the listed instance, which is the
   * one the screens show. The firmware dialog list is refreshed only when an update exists, the
   * user has not dismissed the update view, no data logging dialog is open, and a firmware dialog
   * already exists; nothing here opens one.
   */
  private final BroadcastReceiver onSIKPackagedFound = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        SIKTool tool = (SIKTool) extras.getSerializable("tool");
        SIKResponse sikResponse = (SIKResponse) extras.getSerializable("response");

        MeasurementsViewActivity.this.toolsManager.addOrUpdateTool(tool, sikResponse);
        // Check to see if tool has new updates: the listed tool, which the screens show
        if (MeasurementsViewActivity.this.checkIfUpdateIsAvailable(MeasurementsViewActivity.this.toolsManager.toolInList(tool)) && (!MeasurementsViewActivity.this.didDismissUpdateView)) {
          Fragment fragmentDataLoggingWelcome = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("dataLoggingWelcome");
          if (fragmentDataLoggingWelcome != null) return;

          Fragment fragmentNewSessionScreen = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("dataNewSessionScreen");
          if (fragmentNewSessionScreen != null) return;

          Fragment fragmentSessionSetup = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("dataSessionSetUpScreenDownload");
          if (fragmentSessionSetup != null) return;

          Fragment fragmentDownloadListCSV = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("dlCSVDialog");
          if (fragmentDownloadListCSV != null) return;

          Fragment fragmentDataLoggingproccess = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("DLprogressDialog");
          if (fragmentDataLoggingproccess != null) return;

          if ((MeasurementsViewActivity.this.firmwareDF != null)) {
            MeasurementsViewActivity.this.firmwareDF.refreshList(tool);
          }
        }
      }
    }
  };

  /**
   * In receiver mode the remote side owns tool selection, so taps on a serial number are ignored.
   */
  private final BroadcastReceiver onToolSerialNumberTapped = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (MeasurementsViewActivity.this.isLiveLookInReceiverMode) return;

      Bundle extras = intent.getExtras();
      MeasurementsViewActivity.this.showSelectionDialogFragment(extras);
    }
  };

  /**
   * The args list carries the stage at index 0, the result type at index 1 and an error message at
   * index 2. "preSave" only shows the spinner. Any later callback dismisses it and then either
   * clears the unsaved flags, shows the connection pop-up for "error_internet_connection", or
   * shows a snackbar with the message.
   */
  private final BroadcastReceiver onEventNativeProcessCallback = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      List<String> callbackArray = extras.getStringArrayList("args");

      if ((callbackArray.get(0)).equals("preSave")) {

        try {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MeasurementsViewActivity.this, R.style.liveMeasurementsDialogTheme);
          //ProgressBar spinner
          final ProgressBar progressBar = new ProgressBar(MeasurementsViewActivity.this.context);
          progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          // MULTIPLY with white keeps the spinner drawable's own colours so it shows against the
          // dialog theme.
          progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(
              MeasurementsViewActivity.this.context,
              android.R.color.white
          ), PorterDuff.Mode.MULTIPLY);
          dialogBuilder.setView(progressBar);
          MeasurementsViewActivity.this.alertLoaderDialog = dialogBuilder.create();
          // Touching outside closes the spinner, so a save that never answers does not block the
          // screen.
          MeasurementsViewActivity.this.alertLoaderDialog.setCanceledOnTouchOutside(true);
          Window window = MeasurementsViewActivity.this.alertLoaderDialog.getWindow();
          window.setGravity(Gravity.CENTER);
          MeasurementsViewActivity.this.alertLoaderDialog.show();
        } catch (Exception error) {
          Log.e(MeasurementsViewActivity.this.LOG_TAG, error.getMessage());
        }
        return;
      }
      if ((MeasurementsViewActivity.this.alertLoaderDialog != null)) {
        MeasurementsViewActivity.this.alertLoaderDialog.dismiss();
      }
      // Every stage other than "preSave" must carry at least three entries, or these reads throw.
      Object resType = callbackArray.get(1);
      String errorMessage = callbackArray.get(2);

      // A fast measurement success needs no message; only the unsaved flags of the current tab are
      // cleared.
      if ((resType.equals("successFastMeasurement"))) {
        MeasurementsViewActivity.this.updateUnsavedLogsState();
        return;
      } else if ((callbackArray.get(2) != null) && callbackArray.get(2).equals("error_internet_connection")) {
        MeasurementsViewActivity.this.showFeatureDisabledPopUp(R.string.feature_email_report);
        MeasurementsViewActivity.this.updateUnsavedLogsState();
        return;
      }
      try {
        // The snackbar is built inside try because a missing asset font or view lookup would
        // otherwise crash; on any failure the error is logged and the unsaved flags are still
        // cleared below.
        Snackbar sb = Snackbar.make(MeasurementsViewActivity.this.findViewById(R.id.main_content), errorMessage, Snackbar.LENGTH_LONG).setBackgroundTint(MeasurementsViewActivity.this.getResources().getColor(R.color.black)).setTextColor(MeasurementsViewActivity.this.getResources().getColor(R.color.white));
        // Formatting snackbar container and content
        TextView snackbarText = sb.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackbarText.setTypeface(Typeface.createFromAsset(MeasurementsViewActivity.this.getAssets(), "fonts/OpenSans-BoldItalic.ttf"));
        snackbarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sb.getView().setBackground(ContextCompat.getDrawable(MeasurementsViewActivity.this.context, R.drawable.container_snackbar));
        sb.show();
      } catch (Exception error) {
        Log.e(MeasurementsViewActivity.this.LOG_TAG, error.getMessage());
      }
      MeasurementsViewActivity.this.updateUnsavedLogsState();
    }
  };

  /**
   * Any denied permission counts as failure. With every permission granted, the dongle connection
   * starts, unless there is no delegate or scanning is off.
   */
  private final ActivityResultLauncher<String[]> requestPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
        boolean permissionSuccess = true;
        for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
          Boolean permissionGrated = entry.getValue();
          if (!permissionGrated) {
            permissionSuccess = false;
            break;
          }
        }

        if (permissionSuccess) {
          if (delegate == null || !canScanDevice) {
            return;
          }
          startDongleConnection();
        } else {
          // After a denial, shouldShowRequestPermissionRationale returns false when the user chose
          // not to be asked again; only then does the full-screen explanation modal appear.
          if (!shouldShowRequestPermissionRationale("android.permission.BLUETOOTH_SCAN")) {
            final Dialog dialog = new Dialog(MeasurementsViewActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.permissions_modal);
            String lblBluetooth = getString(R.string.permissions_bluetooth);
            // Lowercases only the first letter so the label reads mid-sentence, for example
            // "Bluetooth" becomes "bluetooth".
            String alternativeLbl = lblBluetooth.substring(0, 1).toLowerCase() + lblBluetooth.substring(1);

            Button okBtn = dialog.findViewById(R.id.okBtn);
            TextView permissionNeeded = dialog.findViewById(R.id.permissionNeededTxt);
            TextView descriptionTxt = dialog.findViewById(R.id.descriptionTxt);

            permissionNeeded.setText(getString(R.string.permissions_permission_needed, "Bluetooth"));
            descriptionTxt.setText(getString(R.string.permissions_required, alternativeLbl));
            okBtn.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
          }
        }
      });
  /**
   * Passes live look-in session messages (success, failure, maintenance, closed) to
   * liveLookInMessages.
   */
  private final BroadcastReceiver liveLookInMessagesBroadcast           = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String message = extras.getString("message");

      MeasurementsViewActivity.this.liveLookInMessages(message);
    }
  };
  /**
   * Handles remote data in receiver mode. Combustion reports copy the sender's hold,
   * report-selected and report-hold states, then update values for the sender's dataset number.
   * Diagnostics reports rebuild a tool from the raw data and route it like a local reading.
   */
  private final BroadcastReceiver onLiveLookInDataReceived    = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      HashMap tool = (HashMap) extras.getSerializable("tool");
      String data = extras.getString("data");
      String containers = null;
      String reportName = extras.getString("reportName");

      switch (reportName) {
      case "combustion":
        CombustionFragment combustionFragment = MeasurementsViewActivity.this.getCombustionFragment();
        String savedLogs = (String) tool.get("datasetNumber");
        String tab = (String) tool.get("productCode");
        Boolean isHold = false;
        Boolean isReportHold = false;
        // A container missing from the map leaves its flags false; Boolean.TRUE.equals below also
        // turns a null flag into false.
        Boolean isReportSelected = false;

        HashMap<String, Object> containersMap = (HashMap<String, Object>) extras.getSerializable("containers");

        HashMap<String, Object> combustionContainer = (HashMap<String, Object>) containersMap.get("combustion");
        HashMap<String, Object> reportContainer = (HashMap<String, Object>) containersMap.get("report");

        if (combustionContainer != null) {
          isHold = (Boolean) combustionContainer.get("isHold");
          isReportSelected = (Boolean) combustionContainer.get("isReportSelected");
        }

        if (reportContainer != null) {
          isReportHold = (Boolean) reportContainer.get("isHold");
        }

        if (tab != null) {
          // The product code sets a combustion fragment flag; only the code "BI" turns it on.
          combustionFragment.setIsCat45Tool(tab.equals("BI"));
        }

        combustionFragment.pauseCombustionContainer(Boolean.TRUE.equals(isHold));
        combustionFragment.holdCombustionReportBtn(Boolean.TRUE.equals(isReportSelected));
        combustionFragment.pauseReportContainer(Boolean.TRUE.equals(isReportHold));
        if (savedLogs != null) {
          // Values are applied only when the sender included a dataset number, and that number
          // must be an integer string or parseInt throws.
          combustionFragment.updateCombustionValues(Integer.parseInt(savedLogs), data);
        }
        break;
      case "diagnostics":
        String type = (String) tool.get("value");
        containers = extras.getString("containers");
        // The tool's "value" entry is passed as the serial number, which the legacy path uses when
        // no product code is present.
        MeasurementsViewActivity.this.createToolAndUpdateValues(type, data, containers);
        break;
      }
    }
  };
  /**
   * Asks the side tab to send its current constant values, so a remote viewer can sync them.
   */
  private final BroadcastReceiver EventShareLiveLookInConstantsBroadcast = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      MeasurementsViewActivity.this.getMeasurementsSideTab().sendLiveLookInConstantsFromContainers();
    }
  };
  /**
   * Applies one constant change received from the other side to the matching side tab cell.
   */
  private final BroadcastReceiver EventUpdateLiveLookInConstantBroadcast = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String key = extras.getString("name");
      String value = extras.getString("value");

      MeasurementsViewActivity.this.getMeasurementsSideTab().changeMeasurementConstantCellReceived(key, value);
    }
  };
  /**
   * Applies one remote measurement value to the matching side tab cell.
   */
  private final BroadcastReceiver EventLiveLookInValuesBroadcast         = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String measurement = extras.getString("measurement");
      String value = extras.getString("value");

      MeasurementsViewActivity.this.getMeasurementsSideTab().getMeasurementChangeCell(measurement, value);
    }
  };
  /**
   * containerIndex arrives as text and must parse as an integer, or the receiver throws.
   */
  private final BroadcastReceiver EventCleanLLIDisconnectedToolBroadcast = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String name = extras.getString("name");
      int containerIndex = Integer.parseInt(extras.getString("containerIndex"));

      // On tabs other than TEET and combustion the cleanup is skipped.
      if (MeasurementsViewActivity.this.tabLayout.getSelectedTabPosition() == TEET_TAB_INDEX) {
        MeasurementsViewActivity.this.getMeasurementsSideTab().cleanCellFromContainer(name, containerIndex);
      } else if (MeasurementsViewActivity.this.tabLayout.getSelectedTabPosition() == COMBUSTION_TAB_INDEX) {
        MeasurementsViewActivity.this.getCombustionFragment().cleanCellsFromContainer(name);
      }
    }
  };
  /**
   * Only a changed container list repopulates the side tab. Right after that, React Native is
   * asked for the constant values, so the new containers are filled in.
   */
  private final BroadcastReceiver EventLiveLookInContainersBroadcast     = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String containers = extras.getString("containers");

      if (containers == null) return;

      if ((MeasurementsViewActivity.this.containersLiveLookInData == null) || !MeasurementsViewActivity.this.containersLiveLookInData.equals(containers)) {
        MeasurementsViewActivity.this.containersLiveLookInData = containers;
        MeasurementsViewActivity.this.getMeasurementsSideTab().populateContainers();

        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "askForLiveLookInConstantsValues", null);
      }
    }
  };
  /**
   * Forwards a tool read to React Native, tagged with the current screen: the report type, or
   * "live-measurement" when none is set.
   */
  private final BroadcastReceiver onHGGAToolConnection                   = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String serialNumber = extras.getString("serialNumber");
      String toolType = extras.getString("toolType");
      String archivedReport = MeasurementsViewActivity.this.getReportType() == null ? "live-measurement" : MeasurementsViewActivity.this.getReportType();

      WritableMap map = Arguments.createMap();
      map.putString("screen", archivedReport);
      map.putString("serialNumber", serialNumber);
      map.putString("toolType", toolType);

      MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onReadTool", map);
    }
  };
  /**
   * Any open firmware dialog is dismissed and replaced by a fresh one, so only one is shown at a
   * time.
   */
  private final BroadcastReceiver onUpdateAvailableTapped                = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ((MeasurementsViewActivity.this.firmwareDF != null)) {
        MeasurementsViewActivity.this.firmwareDF.dismiss();
        MeasurementsViewActivity.this.firmwareDF = null;
      }
      MeasurementsViewActivity.this.firmwareDF = new FirmwareDialogFragment();
      MeasurementsViewActivity.this.firmwareDF.show((MeasurementsViewActivity.this.getSupportFragmentManager()), "FirmwareDialogFragment");
    }
  };
  /**
   * Text that is not a JSON array is logged and the previous list is kept.
   */
  private final BroadcastReceiver onFirmwareUpdatesReceived              = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extras = intent.getExtras();
      String strUpdateStatus = extras.getString("firmwareUpdatesReceived");
      try {
        JSONArray firmwareList = new JSONArray(strUpdateStatus);
        MeasurementsViewActivity.this.firmwareUpdates = firmwareList;
      } catch (JSONException e) {
        Log.e(MeasurementsViewActivity.this.LOG_TAG, e.getMessage());
      }
    }
  };
  private final BroadcastReceiver DisplayDLInitialDialogFragment         = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      MeasurementsViewActivity.this.showDataLoggingScreen();
    }
  };
  /**
   * The fragment is always new, so isAdded is false; show can still throw, for example after state
   * is saved, and that error is only logged.
   */
  private final BroadcastReceiver DisplayCSVListDialogFragment           = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      DLCSVListDialogFragment downloadListFragment = new DLCSVListDialogFragment();
      if (!downloadListFragment.isAdded()) {
        try {
          downloadListFragment.show(MeasurementsViewActivity.this.getSupportFragmentManager(), "dlCSVDialog");
        } catch (Exception e) {
          Log.e("", e.getMessage());
        }
      }
    }
  };
  /**
   * Application context from MeasurementModule. Every register and unregister call goes through
   * LocalBroadcastManager.getInstance on it, and that manager is a single instance per process, so
   * both sides reach the same registry.
   */
  private Context context = MeasurementModule.getAppContext();

  public static MeasurementsViewActivity getmInstanceActivity() {
    return weakActivity.get();
  }

  public boolean getIsLiveLookInReceiverMode() {
    return this.isLiveLookInReceiverMode;
  }

  /**
   * ViewPager2 tags each created fragment "f" plus its item id. When no attached fragment has that
   * tag, a new unattached instance is returned, so callers never get null, but anything done to
   * that instance never reaches the screen. The other tab getters follow the same rule.
   */
  public ClampMeterFragment getClampMeterFragment() {
    ClampMeterFragment fragment = (ClampMeterFragment) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(ELECTRICAL_TAB_INDEX));
    if (fragment != null) {
      return fragment;
    }
    return new ClampMeterFragment();
  }

  public WeightScaleFragment getWeightScaleFragment() {
    WeightScaleFragment fragment = (WeightScaleFragment) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(WEIGHT_SCALE_TAB_INDEX));
    if (fragment != null) {
      return fragment;
    }
    return new WeightScaleFragment();
  }

  public CombustionFragment getCombustionFragment() {
    CombustionFragment fragment = (CombustionFragment) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(COMBUSTION_TAB_INDEX));
    if (fragment != null) {
      return fragment;
    }
    // Receiver mode is passed in, so even an unattached instance is built the same way the adapter
    // would build it.
    return CombustionFragment.newInstance(this.isLiveLookInReceiverMode);

  }

  /**
   * Reads the stored container settings JSON and turns it into the ordered container list; it
   * returns null when the stored text is not valid JSON.
   */
  public List<String> generateContainerList() {
    return this.getContainerListFromString(this.getContainersSettings());
  }

  public EvacuationModeFragment getEvacuationModeFragment() {
    EvacuationModeFragment fragment = (EvacuationModeFragment) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(EVACUATION_TAB_INDEX));
    if (fragment != null) {
      return fragment;
    }
    return new EvacuationModeFragment();
  }

  /**
   * Each value may carry extra text after a "|", and only the part before it counts. Air,
   * refrigerant and manometer containers are repeated as many times as their count says. Other
   * containers are added once when the value is "true" or 1, while capacity is inserted right
   * after the manometers counted so far. outdoor_dry_bulb with a numeric mode is handled
   * separately.
   */
  private List<String> getContainerListFromString(String _containerList) {
    try {
      List<String> list = new ArrayList<>();
      JSONObject object = new JSONObject(_containerList);

      Boolean isOddbContainerSet = false;
      int manometerCount = 0;
      Iterator<String> containerKeyList = object.keys();
      while (containerKeyList.hasNext()) {
        String key = containerKeyList.next();
        String containerQuantity = object.get(key).toString().split("\\|")[0];

        if (key.equals("measurements_air") || key.equals("measurements_refrigerant") || key.equals("manometer")) {
          for (int i = 0; i < Integer.parseInt(containerQuantity); i++) {
            if ("manometer".equalsIgnoreCase(key)) {
              manometerCount += 1;
            }
            list.add(key);
          }
        } else if (containerQuantity.equals("true") || (!containerQuantity.equals("false") && (Integer.parseInt(containerQuantity) == 1))) {
          if ((key.equals("capacity"))) {
            // Keys are read in the order the parser gives them. With {"manometer":2,"capacity":1},
            // capacity goes in at index 2, after both manometers.
            list.add(manometerCount, key);
          } else {
            list.add(key);
          }
        } else if ((key.equals("outdoor_dry_bulb") && Util.isNumeric(containerQuantity))) {
          isOddbContainerSet = true;
          int oddbIndex = Integer.parseInt(containerQuantity);
          // Modes 4 and 5 show the outdoor dry bulb container, and modes 3 and 5 mark it as live.
          // For example, mode 5 does both, while mode 3 is live but not listed.
          if ((oddbIndex == 4) || (oddbIndex == 5)) {
            list.add("outdoor_dry_bulb");
          }
          MeasurementsSideTab2 measurementsSideTab = MeasurementsViewActivity.this.getMeasurementsSideTab();
          Boolean isLLINeedeed = ((oddbIndex == 3) || (oddbIndex == 5));
          measurementsSideTab.setOddbLive(isLLINeedeed);
        }
      }
      // With no numeric outdoor_dry_bulb entry, the container is still appended last and set not
      // live.
      if (!isOddbContainerSet) {
        list.add("outdoor_dry_bulb");
        MeasurementsViewActivity.this.getMeasurementsSideTab().setOddbLive(false);
      }

      return list;
    } catch (JSONException ignored) {
    }
    return null;
  }

  /**
   * getContainersSettings creates an empty row when none exists, so setContainersSettings, which
   * needs the row, finds it afterwards.
   */
  public void setDefaultContainerSettings() {
    if (this.getContainersSettings() == null || this.getContainersSettings().equals("")) {
      this.setContainersSettings(this.getDefaultContainerSettings());
    }
  }

  /**
   * Empty or missing settings get the defaults. Stored settings whose preset_0 is not a two-entry
   * array, such as ["5"], are replaced as a whole. JSON errors are reported to Sentry and leave
   * the stored text unchanged.
   */
  public void setDefaultTrendingSettings() {
    if (this.getTrendingSettings() == null || this.getTrendingSettings().equals("")) {
      this.setTrendingSettings(this.getDefaultTrendingSettings());
      return;
    }
    try {
      JSONObject settings = new JSONObject(this.getTrendingSettings());
      Iterator<String> keys = settings.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if ((key.equals("preset_0"))) {
          JSONArray array = settings.getJSONArray(key);
          if ((array.length() != 2)) {
            this.setTrendingSettings(this.getDefaultTrendingSettings());
          }
          break;
        }
      }
    } catch (JSONException e) {
      Sentry.captureException(e);
    }
  }

  /**
   * Replaced by the default when empty or when the object does not hold exactly
   * TRENDING_PRESET_SLOTS_NUMBER keys; parse errors go to Sentry.
   */
  public void setDefaultTrendingToolsStored() {
    if (this.getTrendingToolsStored() == null || this.getTrendingToolsStored().equals("")) {
      this.setTrendingToolsStored(this.getDefaultTrendingToolsStored());
      return;
    }
    try {
      JSONObject trendingToolsStored = new JSONObject(this.getTrendingToolsStored());
      if ((trendingToolsStored.length() != TRENDING_PRESET_SLOTS_NUMBER)) {
        this.setTrendingToolsStored(this.getDefaultTrendingToolsStored());
      }
    } catch (JSONException e) {
      Sentry.captureException(e);
    }
  }

  /**
   * Produces {"0":{},"1":{},…,"9":{}}, one empty tools object per preset slot.
   */
  public String getDefaultTrendingToolsStored() {
    try {
      JSONObject trendingToolsStored = new JSONObject();
      for (int presetIndex = 0; presetIndex < TRENDING_PRESET_SLOTS_NUMBER; presetIndex++) {
        trendingToolsStored.put(String.valueOf(presetIndex), new JSONObject());
      }
      return trendingToolsStored.toString();
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Produces preset_index "0", preset_list ["Preset 1" … "Preset 10"], and preset_0 to preset_9
   * each set to ["5","0"].
   */
  public String getDefaultTrendingSettings() {
    try {
      JSONObject defaultContainer = new JSONObject();
      List<String> presetList = new ArrayList<>();
      for (int i = 1; i <= TRENDING_PRESET_SLOTS_NUMBER; i++) {
        presetList.add("Preset " + String.valueOf(i));
      }
      List<String> defaultPreset = new ArrayList<>();
      defaultPreset.add(this.DEFAULT_TRENDING_MINUTES);
      defaultPreset.add(this.DEFAULT_TRENDING_TW_BEHAVIOR);
      defaultContainer.put("preset_index", "0");
      defaultContainer.put("preset_list", new JSONArray(presetList));
      for (int presetIndex = 0; presetIndex < TRENDING_PRESET_SLOTS_NUMBER; presetIndex++) {
        defaultContainer.put("preset_" + String.valueOf(presetIndex), new JSONArray(defaultPreset));
      }
      return defaultContainer.toString();
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Read through getContainerListFromString in insertion order, these defaults give manometer,
   * capacity, measurements_air, measurements_refrigerant, diagnostics_air,
   * diagnostics_refrigerant, then outdoor_dry_bulb appended and not live. The 0 entries are
   * skipped.
   */
  public String getDefaultContainerSettings() {
    try {
      JSONObject defaultContainer = new JSONObject();
      defaultContainer.put("manometer", 1);
      defaultContainer.put("measurements_air", 1);
      defaultContainer.put("measurements_refrigerant", 1);
      defaultContainer.put("pressure_differential", 0);
      defaultContainer.put("capacity", 1);
      defaultContainer.put("diagnostics_air", 1);
      defaultContainer.put("diagnostics_refrigerant", 1);
      defaultContainer.put("temperature_water", 0);
      return defaultContainer.toString();
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Needs containersLiveLookInData to be set by the containers broadcast first; each
   * comma-separated label becomes one entry, for example "a,b" gives [a, b].
   */
  public List<String> liveLookInContainerSettings() {
    List<String> list = new ArrayList<>();
    String[] containers = this.containersLiveLookInData.split(",");
    for (String containerLabel : containers) {
      list.add(containerLabel);
    }
    return list;
  }

  /**
   * Side tab lookup by tag; a missing tab yields an unattached instance built with the current
   * receiver flag.
   */
  public MeasurementsSideTab2 getMeasurementsSideTab() {
    MeasurementsSideTab2 tabMeasurements = (MeasurementsSideTab2) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(TEET_TAB_INDEX));
    if (tabMeasurements != null) {
      return tabMeasurements;
    }
    return MeasurementsSideTab2.newInstance(this.isLiveLookInReceiverMode);
  }

  public TrendingFragment getTrendingFragment() {
    TrendingFragment fragment = (TrendingFragment) this.getSupportFragmentManager().findFragmentByTag(this.getFragmentTag(TRENDING_TAB_INDEX));
    if (fragment != null) {
      return fragment;
    }
    return new TrendingFragment();
  }

  /**
   * ViewPager2's default tag for an item, for example 1 gives "f1".
   */
  private String getFragmentTag(int viewPagerId) {
    return "f" + viewPagerId;
  }

  public void loadConstantsMeasurementsArray() {
    this.constantMeasurementsArray.add("tsh");
    this.constantMeasurementsArray.add("tsc");
    this.constantMeasurementsArray.add("airflow");
    this.constantMeasurementsArray.add("systemMode");
    this.constantMeasurementsArray.add("capacity");
    this.constantMeasurementsArray.add("oddb");
    this.constantMeasurementsArray.add("rt");
    this.constantMeasurementsArray.add("asc");
    this.constantMeasurementsArray.add("ash");
    this.constantMeasurementsArray.add("tshTable");
    this.constantMeasurementsArray.add("meteringDevice");
    this.constantMeasurementsArray.add("enteringTemperature");
    this.constantMeasurementsArray.add("exitingTemperature");
  }

  public void loadRefrigerantListValues() {
    String[] refrigerantTypeList = MeasurementCalculations.getRefrigerantTypes();
    for (int i = 0; i < refrigerantTypeList.length; i++) {
      this.refrigerantsList.add(i, refrigerantTypeList[i]);
    }
  }

  /**
   * True when any legacy tool is connected, or when SIK tools are connected and at least one is
   * hearted; connected SIK tools that are not hearted alone give false.
   */
  public Boolean isToolConnected() {
    return this.toolsManager.getConnectedLegacyToolsCount() != 0 || (this.toolsManager.getConnectedToolsCount() != 0 && this.toolsManager.getHeartedToolsCount() != 0);
  }

  /**
   * Order matters: managers and calculations are created before the launch arguments are parsed,
   * because parsing sets altitude and units on them, and the layout is inflated only after the
   * arguments decide the mode.
   */
  @SuppressLint("MissingPermission")
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // weakRef is this activity; fields are assigned through it or through this with the same
    // effect.
    weakActivity  = new WeakReference<>(this);
    MeasurementsViewActivity weakRef = weakActivity.get();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    weakRef.toolsManager = new SIKToolsManager(weakRef);
    weakRef.toolsManager.setDLModeRunning(false);
    weakRef.calculations = new MeasurementCalculations(this);
    // Sets the calculation defaults for system mode, metering device and table, using localized
    // labels.
    weakRef.calculations.setConstantsMode(this.getString(R.string.system_mode_cool), this.getString(R.string.system_mode_heat), this.getString(R.string.metering_device_FIXED), this.getString(R.string.tsh_table_standard));
    weakRef.flamewalkerCalculations = new FlamewalkerCalculations(this);
    activity = this;
    hasDifferentUnits = false;
    loadRefrigerantListValues();
    weakRef.delegate = new HGDataController();
    weakRef.context = MeasurementModule.getAppContext();

    Intent intent = getIntent();
    // Index 0 holds the JSON options; index 1 holds the broadcast report name and is read only for
    // live look-in launches.
    ArrayList<String> args = intent.getStringArrayListExtra("args");
    Boolean fromUnitsBack = intent.getBooleanExtra("comesFromUnits", false);
    this.logsValues = (HashMap<String, String>) intent.getSerializableExtra("logsInfo");
    // Coming back from the units screen slides in from the right and restores the saved tab, with
    // TEET as the fallback.
    if (fromUnitsBack) {
      overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
      this.previousSelectedTab = intent.getIntExtra("selectedTab", 1);

    } else {
      overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    // The broadcaster flag is set false here so getLiveLookIn returns a value before the floating
    // button or back button first read it.
    this.isLiveLookInReceiverMode = false;
    setLiveLookInBroadcasterMode(false);
    try {
      JSONObject arguments = new JSONObject(args.get(0));

      if (arguments.has("type")) {
        weakRef.reportType = arguments.getString("type");
        if (getReportType().equals("live-look-in")) {
          this.isLiveLookInReceiverMode = true;
          weakRef.canScanDevice = false;
          this.liveLookInBroadcastReport = args.get(1);
        }
      }

      if (arguments.has("unitsConversion")) {
        this.setUserMeasurementsUnits(arguments.getString("unitsConversion"));
      }

      if (arguments.has("availableUnits")) {

        String strUnitsAvailable = arguments.getString("availableUnits");
        // Unescapes the JSON text before parsing: "\/" becomes "/" and escaped quotes are dropped,
        // so "a\/b" becomes "a/b".
        strUnitsAvailable = strUnitsAvailable.replace("\\/", "/").replace("\\\"", "");
        weakRef.unitsAvailable = new JSONObject(strUnitsAvailable);
      }

      if (arguments.has("altitude")) {
        // Altitude is read as an integer and stored as a float; without it the calculations use 0.
        float altitude = arguments.getInt("altitude");
        weakRef.calculations.setAltitude(altitude);
        weakRef.altitude = altitude;
      } else {
        altitude = 0;
        weakRef.calculations.setAltitude(0.0F);
      }
      if (arguments.has("unit")) {
        weakRef.unitData = new JSONObject(arguments.getString("unit"));
      }

    } catch (JSONException e) {
      Log.e(this.LOG_TAG, e.getMessage());
    }
    this.loadConstantsMeasurementsArray();
    this.setContentView(R.layout.activity_measurements_view);
    SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this);

    // Set up the ViewPager with the sections adapter.
    ViewPager2 toViewPager = this.findViewById(R.id.container);
    weakRef.mViewPager = toViewPager;
    weakRef.mViewPager.setAdapter(sectionsPagerAdapter);
    // Keeping every tab in memory lets the tag lookups reach any fragment; user swiping is turned
    // off, so only tab taps change the page.
    weakRef.mViewPager.setOffscreenPageLimit(NUMBER_OF_TABS);

    weakRef.mViewPager.setUserInputEnabled(false);
    Toolbar toolBar = this.findViewById(R.id.toolbar);
    toolBar.setNavigationOnClickListener((view) -> {
      this.onBackPressed(view);
    });
    weakRef.tabLayout = this.findViewById(R.id.tabs);
    // Runs after the pager has its adapter and after the mode flags are known, because the
    // mediator attaches to the pager and the first page depends on those flags.
    this.setupTabLayout(fromUnitsBack);
    weakRef.toolBarImage = this.findViewById(R.id.toolbar_image);
    weakRef.toolBarImage.setVisibility(View.VISIBLE);
    ImageView menuButton = this.findViewById(R.id.btn_dialog_toggle);
    menuButton.setVisibility(View.GONE);

    // Local sessions only: fill in default settings, show the builder button, request firmware
    // data and start location handling. Receiver mode skips all of it.
    if (weakRef.canScanDevice) {
      setDefaultContainerSettings();
      setDefaultTrendingSettings();
      setDefaultTrendingToolsStored();

      menuButton.setVisibility(View.VISIBLE);
      menuButton.setOnClickListener((view) -> {
        this.showMeasurementBuilder();
      });

      this.loadFirmwareUpdatesFromRN();
      weakRef.didDismissUpdateView = false;
      // On Android R and later only fine location is requested; earlier versions also ask for
      // background location. A grant restarts the dongle in onRequestPermissionsResult.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(
            MeasurementsViewActivity.this,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                },
            REQUEST_ENABLE_LOCATION
        );
      } else {
        // The listener methods are empty: the registration only keeps network location updates
        // running, and onDestroy removes it.
        this.locationListener = new LocationListener() {
          @Override public void onLocationChanged(@NonNull Location location) {
          }

          @Override public void onProviderEnabled(@NonNull String provider) {
          }

          @Override public void onProviderDisabled(@NonNull String provider) {
          }

          @Override public void onStatusChanged(String provider, int status, Bundle extras) {
          }
        };
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
      }
    }

    // From Android S the Bluetooth runtime permissions are needed first; their result goes to
    // requestPermissionLauncher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (!BasicBLEManager.checkBluetoothPermissions(this)) {
        requestPermissionLauncher.launch(BasicBLEManager.BLUETOOTH_PERMISSIONS);
      }
    }

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // The enable-Bluetooth prompt is shown only when the Bluetooth permissions are already held.
    if (!bluetoothAdapter.isEnabled()) {
      if (BasicBLEManager.checkBluetoothPermissions(this)) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBluetoothActivityResultLauncher.launch(enableIntent);
      }
    }
    // Notify that the measurement screen finished loading
    Intent intentOnMStart = new Intent(String.valueOf(Constants.Events.MeasurementScreenFinishedLoading));
    LocalBroadcastManager.getInstance(weakRef.context).sendBroadcast(intentOnMStart);

    // fab button events + styling
    this.fabLayout = this.findViewById(R.id.efab_layout);
    this.fabButton = this.findViewById(R.id.efab_button);
    // setupFAB reads reportType, which the argument parsing above has already set.
    setupFAB();
    // live look in title styles
    this.liveLookInTitleContainer = this.findViewById(R.id.live_look_in_container);
    this.headerTitle = this.findViewById(R.id.measurements_header_title);

    // Receiver styling runs after the views exist, because it hides the tab bar and the floating
    // button layout.
    if (this.isLiveLookInReceiverMode) {
      this.setLiveLookInReceiverStyles();
    }
  }

  /**
   * Moving one page back and then forward again, both without animation, makes the current page
   * lay itself out for the new orientation. On page 0 both calls target page 0.
   */
  @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
    MeasurementsViewActivity.super.onConfigurationChanged(newConfig);
    if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {

      int pos = mViewPager.getCurrentItem();

      mViewPager.setCurrentItem(Math.max(pos - 1, 0), false);
      mViewPager.setCurrentItem(pos, false);
    }
  }

  /**
   * Builds the floating menu. A null reportType gets save, data logging and live look-in;
   * "fast-measurement" gets PDF and data logging; any other type gets no options.
   */
  private void setupFAB() {
    FabOption buttonSave;
    FabOption buttonGeneratePdf;
    FabOption buttonLogging;

    int sizeFAB = Util.convertDpToPx(this, 90);
    int textSizeFAB = Util.convertDpToPx(this, 9);
    Typeface fontOpenSansSemiBold = Typeface.createFromAsset(this.context.getAssets(), "fonts/OpenSans-SemiBold.ttf");

    buttonSave = new FabOption(this, Orientation.PORTRAIT);
    buttonSave.setFabOptionIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
    buttonSave.setCustomSize(sizeFAB);
    buttonSave.setFabOptionColor(context.getResources().getColor(R.color.yellow_button));

    Label labelSave = new Label(this);
    labelSave.setLabelText(getString(R.string.fab_save));
    labelSave.setLabelTextSize((float) textSizeFAB);
    labelSave.setLabelFont(fontOpenSansSemiBold);
    labelSave.setPosition(LabelPosition.BOTTOM);
    labelSave.setFabOptionCustomSize((float) sizeFAB);
    labelSave.setLabelTextColor(Color.BLACK);
    buttonSave.setLabel(labelSave);
    buttonSave.setOnClickListener((view) -> {
      this.onSaveMeasurementsTapped();
    });

    buttonGeneratePdf = new FabOption(this, Orientation.PORTRAIT);
    buttonGeneratePdf.setFabOptionIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_file_pdf, null));
    buttonGeneratePdf.setCustomSize(sizeFAB);
    buttonGeneratePdf.setFabOptionColor(context.getResources().getColor(R.color.yellow_button));
    Label labelPdf = new Label(this);
    labelPdf.setLabelText(getString(R.string.fab_create_pdf));
    labelPdf.setLabelTextSize((float) textSizeFAB);
    labelPdf.setLabelFont(fontOpenSansSemiBold);
    labelPdf.setPosition(LabelPosition.BOTTOM);
    labelPdf.setFabOptionCustomSize((float) sizeFAB);
    labelPdf.setLabelTextColor(Color.BLACK);
    buttonGeneratePdf.setLabel(labelPdf);
    buttonGeneratePdf.setOnClickListener((view) -> {
      this.showEmailScreen();
    });

    buttonLogging = new FabOption(this, Orientation.PORTRAIT);
    buttonLogging.setFabOptionIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clock, null));
    buttonLogging.setCustomSize(sizeFAB);
    Label labelLogging = new Label(this);
    labelLogging.setLabelText(getString(R.string.fab_log_data));
    labelLogging.setLabelTextSize((float) textSizeFAB);
    labelLogging.setLabelFont(fontOpenSansSemiBold);
    labelLogging.setPosition(LabelPosition.BOTTOM);
    labelLogging.setFabOptionCustomSize((float) sizeFAB);
    buttonLogging.setLabel(labelLogging);
    buttonLogging.setOnClickListener((view) -> {
      // With a JL2 connected, the alert is shown with isFromMenu false, so closing it does not
      // open data logging.
      if (this.toolsManager.isJL2Connected()) {
        this.createJL2AlertOnDataLoggingProcess(false);
      } else {
        this.showDataLoggingScreen();
      }
    });

    this.liveLookInFabButton = new FabOption(this, Orientation.PORTRAIT);
    liveLookInFabButton.setFabOptionIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tv, null));
    liveLookInFabButton.setCustomSize(sizeFAB);
    this.liveLookInLabel = new Label(this);
    liveLookInLabel.setLabelText(getString(R.string.fab_live_look_in));
    liveLookInLabel.setLabelTextSize((float) textSizeFAB);
    liveLookInLabel.setLabelFont(fontOpenSansSemiBold);
    liveLookInLabel.setPosition(LabelPosition.BOTTOM);
    liveLookInLabel.setFabOptionCustomSize((float) sizeFAB);
    liveLookInFabButton.setLabel(liveLookInLabel);
    // Toggles on the broadcaster flag: an active session is closed, otherwise React Native is
    // asked to start one for the current tab.
    liveLookInFabButton.setOnClickListener((view) -> {
      if (getLiveLookIn()) {
        this.closeLiveLookIn();
      } else {
        this.showLiveLookIn();
      }
    });

    // Opening the floating menu hides the soft keyboard if it is taking text.
    ExpandableFab expFab = fabLayout.getCurrentConfiguration().getEfab();
    if (expFab != null) {
      expFab.setOnClickListener((btn) -> {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
          imm.hideSoftInputFromWindow(btn.getWindowToken(), 0);
        }
      });
    }

    List<View> options = new ArrayList<>();

    if ((this.reportType == null)) {
      options.add(buttonSave);
      options.add(buttonLogging);
      options.add(liveLookInFabButton);
    } else {
      if ((this.reportType.equals("fast-measurement"))) {
        options.add(buttonGeneratePdf);
        options.add(buttonLogging);
      }
    }
    fabLayout.addViews(options.toArray(new FabOption[0]));
  }

  private void setupTabLayout(Boolean fromUnitsBack) {
    // setup layout
    this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
    this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

    // The mediator labels each tab from its position and must attach after the pager has its
    // adapter.
    new TabLayoutMediator(this.tabLayout, this.mViewPager, (tab, tabPosition) -> {
      switch (tabPosition) {
      case ELECTRICAL_TAB_INDEX:
        tab.setText(R.string.electrical_icon);
        break;
      case TEET_TAB_INDEX:
        tab.setText(R.string.teet_icon);
        break;
      case EVACUATION_TAB_INDEX:
        tab.setIcon(R.drawable.ic_evacuation);
        break;
      case WEIGHT_SCALE_TAB_INDEX:
        tab.setText(R.string.weight_icon);
        break;
      case COMBUSTION_TAB_INDEX:
        tab.setText(R.string.combustion_icon);
        break;
      case TRENDING_TAB_INDEX:
        tab.setIcon(R.drawable.chart_line_up);
        break;
      default:
        break;
      }
    }).attach();
    // default select an option
    int mViewPagerPosition = TEET_TAB_INDEX;

    if (this.isLiveLookInReceiverMode) {
      switch (this.liveLookInBroadcastReport) {
      case "combustion":
        mViewPagerPosition = COMBUSTION_TAB_INDEX;
        break;
      case "diagnostics":
        mViewPagerPosition = TEET_TAB_INDEX;
        break;
      default:
        mViewPagerPosition = ELECTRICAL_TAB_INDEX;
        break;
      }
    } else {
      if (fromUnitsBack) {
        mViewPagerPosition = previousSelectedTab;
      }
    }
    this.mViewPager.setCurrentItem(mViewPagerPosition, false);
    // Listener
    this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      // Tab changes close the keyboard and clear focus, so half-typed inputs are not carried to
      // another tab; the floating button is hidden on the trending tab.
      @Override public void onTabSelected(@NonNull TabLayout.Tab tab) {
        // clear focus
        InputMethodManager imm = (InputMethodManager) MeasurementsViewActivity.this.context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
          imm.hideSoftInputFromWindow(MeasurementsViewActivity.this.mViewPager.getWindowToken(), 0);
          if (MeasurementsViewActivity.this.getCurrentFocus() != null) {
            MeasurementsViewActivity.this.getCurrentFocus().clearFocus();
          }
        }
        // hide the fab on the trending tab
        if ((tab.getPosition() == TRENDING_TAB_INDEX)) {
          MeasurementsViewActivity.this.fabButton.setVisibility(View.GONE);
        } else {
          MeasurementsViewActivity.this.fabButton.setVisibility(View.VISIBLE);
        }
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override public void onTabReselected(TabLayout.Tab tab) {
      }
    });
  }

  /**
   * Tools are stored and the tab remembered before leaving, so the screen can restore both on
   * return.
   */
  public void showMeasurementBuilder() {
    this.getMeasurementsSideTab().storeTools();
    this.previousSelectedTab = this.tabLayout.getSelectedTabPosition();
    Intent measurementsBuilderIntent = new Intent(this, MeasurementBuilderActivity.class);
    this.startActivity(measurementsBuilderIntent);
  }

  /**
   * Local sessions save the side tab's inputs and tools while it is attached; the matching reload
   * is in onResume.
   */
  @Override protected void onPause() {
    super.onPause();
    if (!this.isLiveLookInReceiverMode && this.getMeasurementsSideTab().isAdded()) {
      this.getMeasurementsSideTab().storeMeasurementInputsAndTools();
    }
  }

  /**
   * Starts the dongle and, when an update manager exists, hands it the calculations object.
   */
  private void startDongleConnection() {
    this.delegate.dongleConnectionIsBegun();
    if (this.delegate.getUpdateManager() != null) {
      this.delegate.getUpdateManager().setCalculations(this.calculations);
    }
  }

  /**
   * Each resume restarts the dongle when allowed and rechecks whether user units differ, since
   * another screen may have changed them, then reloads side tab state saved in onPause.
   */
  @Override protected void onResume() {
    super.onResume();
    if (this.delegate != null && this.canScanDevice && BasicBLEManager.checkBluetoothPermissions(this)) {
      this.startDongleConnection();
    }
    this.hasDifferentUnits = this.calculations.checkUserUnits();

    if (!this.isLiveLookInReceiverMode && this.getMeasurementsSideTab().isAdded()) {
      this.getMeasurementsSideTab().getStoreTools();
      this.getMeasurementsSideTab().getStoredMeasurementValues();
    }
  }

  /**
   * Receivers exist only between onStart and onStop, so broadcasts sent while the screen is hidden
   * are missed.
   */
  @Override protected void onStart() {
    super.onStart();
    this.registerReceiversInMeasurementScreen();
    this.registerLiveLookInEvents();
  }

  @Override protected void onStop() {
    this.unregisterReceiversInMeasurementScreen();
    this.unregisterLiveLookInEvents();
    super.onStop();
  }

  /**
   * Tab fragments are told to drop their listeners by broadcasts sent after super.onDestroy. The
   * side tab charts are cleared only if it is still attached, and the connection close is
   * broadcast last.
   */
  @Override protected void onDestroy() {
    // Each tab fragment is told by broadcast to drop its listeners. The live look-in listener on
    // the side tab is removed directly, before super.onDestroy removes the tab fragments.
    this.getMeasurementsSideTab().onUnregisterListenerLiveLookIn();
    super.onDestroy();
    // Stops the tools manager's disconnected-tool scan timer.
    this.toolsManager.destroyTimerScanDisconnectedTool();
    if (this.locationListener != null) {
      ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this.locationListener);
    }
    if (this.liveLookInAlphaAnimation != null) {
      this.liveLookInAlphaAnimation.cancel();
    }

    Intent unregisterEvacuationAll = new Intent("UnregisterListenerEvacuationModeFragment");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterEvacuationAll);
    Intent unregisterCMall = new Intent("UnregisterListenerClampMeterFragment");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterCMall);
    Intent unregisterMSidetabAll = new Intent("UnregisterListenerMeasurementsSideTab2");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterMSidetabAll);
    Intent unregisterWindAll = new Intent("UnregisterListenerWeightScaleFragment");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterWindAll);
    Intent unregisterFirmwareAll = new Intent("unregisterReceiversInFDUpdateManager");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterFirmwareAll);
    Intent unregisterCombustion = new Intent("UnregisterListenerCombustionFragment");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterCombustion);
    Intent unregisterTrendingAll = new Intent("UnregisterListenerTrendingFragment");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterTrendingAll);
    Intent unregisterDiagnosticAir = new Intent("onUnregisterListenerDiagnosticAir");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterDiagnosticAir);
    Intent unregisterDiagnosticRefrigerant = new Intent("onUnregisterListenerDiagnosticRefrigerant");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(unregisterDiagnosticRefrigerant);
    if ((this.alertLoaderDialog != null)) {
      this.alertLoaderDialog.dismiss();
    }

    if (this.getMeasurementsSideTab().isAdded()) {
      this.getMeasurementsSideTab().clearCharts();
    }

    // LocalBroadcastManager.getInstance(this) reaches the same process-wide manager as the
    // application context.
    Intent intentCloseConnection2 = new Intent("HGEventUserCloseConnection");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentCloseConnection2);
    MeasurementsViewActivity.activity = null;
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Toolbar navigation uses the same flow as the hardware back key.
   */
  public void onBackPressed(View v) {
    this.backButtonActions();
  }

  /**
   * Leaves the screen: clears the static activity, asks for mock tool timers and the connection to
   * stop, tells React Native the module closed, then finishes.
   */
  public void dismissView() {
    super.onBackPressed();
    MeasurementsViewActivity.activity = null;
    Intent intentMockSik = new Intent("StopAndRemoveMockSikToolsTimers");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentMockSik);
    Intent intentCloseConnection = new Intent("HGEventUserCloseConnection");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentCloseConnection);

    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onCloseNativeModule", null);

    this.finish();
  }

  /**
   * Fast measurement wording is the default; a unit-based session (unitData set) switches to the
   * unit wording. Confirming closes the screen, and cancelling only dismisses.
   */
  public void displayUnsavedLogsAlert() {
    int title = R.string.lbl_confirm_unsaved_logged_values_dialog_message_fm;
    int button = R.string.lbl_confirm_unsaved_logged_values_dialog_fm;
    if ((this.unitData != null)) {
      title = R.string.lbl_confirm_unsaved_logged_values_dialog_message;
      button = R.string.lbl_confirm_unsaved_logged_values_dialog;
    }

    ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
    confirmDialog.showConfirmDialog(this, this.getString(R.string.warning_pop_up_title), this.getString(title), this.getString(button), "", "");
    confirmDialog.getYesButton().setOnClickListener((view) -> {
      confirmDialog.dismiss();
      this.dismissView();
    });
    confirmDialog.getNoButton().setOnClickListener((view) -> {
      confirmDialog.dismiss();
    });
  }

  /**
   * Confirming leaves the screen even though the weight scale is on hold; cancelling stays.
   */
  public void displayUnsavedLogsWeightScaleAlert() {
    final ViewConfirmDialog alertDialog = new ViewConfirmDialog();
    alertDialog.showConfirmDialog(this, this.getString(R.string.lbl_no_log_weight_scale_title), this.getString(R.string.lbl_no_log_weight_scale_message), this.getString(R.string.lbl_no_log_weight_scale_subtitle), "", "");

    // event yes alert
    alertDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
      public void onClick(View e) {
        alertDialog.dismiss();
        MeasurementsViewActivity.this.leaveMeasurementScreenAfterZero();
      }
    });

    // event no alert
    alertDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
      public void onClick(View e) {
        alertDialog.dismiss();
      }
    });
  }

  public void leaveMeasurementScreenAfterZero() {
    this.dismissView();
  }

  // Events Managers
  // Receivers in Measurement View
  public void unregisterReceiversInMeasurementScreen() {
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.handleOnRestartDongle);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onSIKPackagedFound);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onJL2Connected);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onJL2Disconnected);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onLegacyToolUpdate);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onLegacyToolDisconnected);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onToolSerialNumberTapped);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onEventNativeProcessCallback);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onEventSaveMeasurementOnBackFromWeightScale);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onEventDoNotSaveMeasurementOnBackFromWeightScale);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onHGGAToolConnection);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onFirmwareUpdatesReceived);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onUpdateAvailableTapped);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.DisplayDLInitialDialogFragment);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.DisplayCSVListDialogFragment);

    this.toolsManager.unregisterEvents();
  }

  // Receivers in Live Look In
  public void unregisterLiveLookInEvents() {
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.onLiveLookInDataReceived);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.liveLookInMessagesBroadcast);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.EventUpdateLiveLookInConstantBroadcast);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.EventShareLiveLookInConstantsBroadcast);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.EventLiveLookInValuesBroadcast);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.EventLiveLookInContainersBroadcast);
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.EventCleanLLIDisconnectedToolBroadcast);
  }

  /**
   * onLegacyToolUpdate is registered under two filters; LocalBroadcastManager.unregisterReceiver
   * removes every filter of a receiver, so one unregister covers both.
   */
  private void registerReceiversInMeasurementScreen() {
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.handleOnRestartDongle, new IntentFilter("HGEventRestartDongle"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onJL2Connected, new IntentFilter("HGEventJL2Connected"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onJL2Disconnected, new IntentFilter("HGEventJL2Disconnected"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onLegacyToolUpdate, new IntentFilter("HGEventLegacyToolConnected"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onLegacyToolUpdate, new IntentFilter("HGEventLegacyToolUpdated"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onLegacyToolDisconnected, new IntentFilter("HGEventLegacyToolDisconnected"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onSIKPackagedFound, new IntentFilter("SIKResponseFound"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onToolSerialNumberTapped, new IntentFilter("HGEventToolSerialTapped"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onEventNativeProcessCallback, new IntentFilter("EventNativeProcessCallback"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onEventSaveMeasurementOnBackFromWeightScale, new IntentFilter("EventSaveMeasurementOnBackFromWeightScale"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onEventDoNotSaveMeasurementOnBackFromWeightScale, new IntentFilter("EventDoNotSaveMeasurementOnBackFromWeightScale"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onHGGAToolConnection, new IntentFilter("HGGAToolConnection"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onFirmwareUpdatesReceived, new IntentFilter("onFirmwareUpdatesReceived"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onUpdateAvailableTapped, new IntentFilter("onUpdateAvailableTapped"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.DisplayDLInitialDialogFragment, new IntentFilter("DisplayDLInitialDialogFragment"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.DisplayCSVListDialogFragment, new IntentFilter("DisplayCSVListDialogFragment"));

  }

  // Receivers in Live Look In
  private void registerLiveLookInEvents() {
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.onLiveLookInDataReceived, new IntentFilter("EventLiveLookInData"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.EventLiveLookInContainersBroadcast, new IntentFilter("EventLiveLookInContainers"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.liveLookInMessagesBroadcast, new IntentFilter("EventLiveLookInMessages"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.EventUpdateLiveLookInConstantBroadcast, new IntentFilter("EventUpdateLiveLookInConstantValue"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.EventShareLiveLookInConstantsBroadcast, new IntentFilter("EventShareLiveLookInConstantValues"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.EventLiveLookInValuesBroadcast, new IntentFilter("EventLiveLookInValues"));
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.EventCleanLLIDisconnectedToolBroadcast, new IntentFilter("EventCleanLLIDisconnectedTool"));
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    this.getMenuInflater().inflate(R.menu.menu_measurements_view, menu);
    return true;
  }

  /**
   * action_settings is consumed without doing anything; other items go to the default handling.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if ((id == R.id.action_settings)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  // Shows the data logging welcome dialog
  public void showDataLoggingScreen() {
    this.runOnUiThread(() -> {
      Fragment fragmentCustomizeGauges = MeasurementsViewActivity.this.getSupportFragmentManager().findFragmentByTag("toolManagerPopUpFragment");
      if (fragmentCustomizeGauges != null) {
        ToolManagerDialogFragment fragmentToolManager = (ToolManagerDialogFragment) fragmentCustomizeGauges;
        fragmentToolManager.dismiss();
      }

      DialogFragment newFragment = new DLInitialDialogFragment();
      if (!newFragment.isAdded()) {
        newFragment.show(MeasurementsViewActivity.this.getSupportFragmentManager(), "dataLoggingWelcome");
      }
    });
  }

  /**
   * Both pop-ups are shown with an empty tag and receive the current tab position.
   */
  public void showReportTypeScreen(int tabSelected) {
    ReportTypeDialogFragment fragmentReportType = new ReportTypeDialogFragment();
    fragmentReportType.setSelectedTab(tabSelected);
    fragmentReportType.show(this.getSupportFragmentManager(), "");
  }

  public void emailPopUpView(int tabSelected) {
    EmailDialogFragment fragmentEmail = new EmailDialogFragment();
    fragmentEmail.setSelectedTab(tabSelected);
    fragmentEmail.show(this.getSupportFragmentManager(), "");
  }

  /**
   * Containers are held first so values stop changing, and every early return releases the hold.
   * Electrical, evacuation, weight and combustion tabs need saved logs. TEET needs at least one
   * manometer, air, refrigerant or pressure differential container with a tool, where air and
   * refrigerant also count when held. Any other tab opens the e-mail pop-up directly.
   */
  public void showEmailScreen() {
    this.holdMeasurements(true);
    if ((this.tabLayout.getSelectedTabPosition() == COMBUSTION_TAB_INDEX)) {
      if (!this.getCombustionFragment().hasSavedValues()) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
        this.holdMeasurements(false);
        return;
      }
    } else if ((this.tabLayout.getSelectedTabPosition() == WEIGHT_SCALE_TAB_INDEX)) {
      if (!this.getWeightScaleFragment().hasLogs()) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
        this.holdMeasurements(false);
        return;
      }
    } else if ((this.tabLayout.getSelectedTabPosition() == EVACUATION_TAB_INDEX)) {
      if (!this.getEvacuationModeFragment().hasLogs()) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
        this.holdMeasurements(false);
        return;
      }
    } else if ((this.tabLayout.getSelectedTabPosition() == ELECTRICAL_TAB_INDEX)) {
      if (!this.getClampMeterFragment().hasLogs()) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs_fm);
        this.holdMeasurements(false);
        return;
      }
    } else {
      Boolean hasManometerValues = false;
      Boolean hasRefrigerantValues = false;
      Boolean hasAirValues = false;
      Boolean hasPressureDifferential = false;

      for (int i = 0; i < this.getMeasurementsSideTab()._arrContainers.size(); i++) {
        MeasurementContainerAbstract container = this.getMeasurementsSideTab()._arrContainers.get(i);
        if (container instanceof Manometer) {
          Manometer manometerContainer = (Manometer) container;
          // Manometer values count only with a SIK tool, while the air and refrigerant checks also
          // accept a legacy tool or a held container.
          for (MeasurementValue measurementValue : manometerContainer.getMeasurementValues()) {
            if (measurementValue.tool != null) {
              hasManometerValues = true;
              break;
            }
          }
        }
        if (container instanceof MeasurementsAir) {
          MeasurementsAir airContainer = (MeasurementsAir) container;
          for (MeasurementValue measurementValue : airContainer.getMeasurementValues()) {
            if ((measurementValue.tool != null || measurementValue.legacyTool != null) || airContainer.isContainerHold()) {
              hasAirValues = true;
              break;
            }
          }
        }
        if (container instanceof MeasurementsRefrigerant) {
          MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) container;
          for (MeasurementValue measurementValue : refrigerantContainer.getMeasurementValues()) {
            if ((measurementValue.tool != null || measurementValue.legacyTool != null) || refrigerantContainer.isContainerHold()) {
              hasRefrigerantValues = true;
              break;
            }
          }
        }
        if (container instanceof PressureDifferential) {
          PressureDifferential pressureDifferential = (PressureDifferential) container;
          for (MeasurementValue measurementValue : pressureDifferential.getMeasurementValues()) {
            if ((measurementValue.tool != null || measurementValue.legacyTool != null)) {
              hasPressureDifferential = true;
              break;
            }
          }
        }
      }

      if ((this.tabLayout.getSelectedTabPosition() == TEET_TAB_INDEX)) {
        if (!hasManometerValues && !hasAirValues && !hasRefrigerantValues && !hasPressureDifferential) {
          this.displayNoConnectedToolsAlert(R.string.alert_no_connected_tools_fm);
          this.holdMeasurements(false);
          return;
        }
      }
    }
    this.emailPopUpView(this.tabLayout.getSelectedTabPosition());
  }

  /**
   * Runs on the UI thread so it can be called from background callbacks; nothing is shown once the
   * activity is finishing.
   */
  public void showFeatureDisabledPopUp(int featureUnavailableMessage) {
    this.runOnUiThread(new Runnable() {
      public void run() {
        if (!MeasurementsViewActivity.this.isFinishing()) {
          String alertMessage = String.format(MeasurementsViewActivity.this.getString(R.string.error_feature_requires_connection), MeasurementsViewActivity.this.getString(featureUnavailableMessage));
          final Dialog dialog = new Dialog(MeasurementsViewActivity.activity, R.style.optClampMeterDialogTheme);
          dialog.requestWindowFeature(1);
          dialog.setCancelable(false);
          dialog.setContentView(R.layout.default_alert_pop_up_style);
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
          // Elements
          TextView strError = dialog.findViewById(R.id.txt_default_dialog_title);
          TextView strConnectionError = dialog.findViewById(R.id.txt_default_dialog_subtitle);
          final TextView strError2 = dialog.findViewById(R.id.txt_default_dialog_msg);
          TextView btnAccept = dialog.findViewById(R.id.btn_default_ok_dialog);
          // Events
          btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          strError.setText(MeasurementsViewActivity.this.context.getString(R.string.no_connection_popup_title));
          strConnectionError.setText(MeasurementsViewActivity.this.context.getResources().getString(R.string.no_connection_title));
          strError2.setText(MeasurementsViewActivity.this.context.getResources().getString(R.string.no_connection_subtitle));
          strError2.setVisibility(View.VISIBLE);
          // Display
          dialog.show();
        }
      }
    });
  }

  /**
   * Legacy readings go to both the side tab containers and the trending chart.
   */
  public void updateMeasurementsFromLegacyJson(Device tool, Map<String, Map> parameterMap, Boolean isFMSMAN4, String containersLLIinUse) {
    this.getMeasurementsSideTab().onUpdateMeasurementValueLegacy(tool, parameterMap, isFMSMAN4, containersLLIinUse);
    this.getTrendingFragment().updateMeasurementValueLegacyTool(tool);
  }

  /**
   * The measurement's containerIndex picks the side tab container whose name the selection dialog
   * shows; the index must be inside the container list.
   */
  void showSelectionDialogFragment(Bundle extras) {
    MeasurementValue measurement = (MeasurementValue) extras.getSerializable("measurement");
    MeasurementContainerAbstract container = this.getMeasurementsSideTab()._arrContainers.get(measurement.containerIndex);

    this.toolSelectionDialogFragment = ToolSelectionDialogFragment.newInstance(measurement);
    this.toolSelectionDialogFragment.setContainerName(container.getName());
    this.toolSelectionDialogFragment.show(this.getSupportFragmentManager(), ToolSelectionDialogFragment.TAG);
  }

  /**
   * Dispatches a SIK reading by tool index, the numbers getIndexToolByProductCode returns. Indices
   * 0, 1, 2, 3 and 7 build a field map for the side tab. Index 8 updates the clamp meter and
   * trending, 4 feeds evacuation, 5 feeds the weight scale, and 9 updates combustion and returns
   * before the shared steps below.
   */
  public void updateMeasurementsFromTool(SIKTool tool, String containersLLIInUse) {
    Map<String, Map> parameterMap = new HashMap<String, Map>();
    Boolean includeAdditionalPressure = false;
    EvacuationModeFragment evacuationModeFragment = MeasurementsViewActivity.this.getEvacuationModeFragment();

    switch (tool.getIndex()) {
    case 0:
      parameterMap = new HashMap<String, Map>();
      String[] rt = new String[]{"rt"};
      String[] oddb = new String[]{"oddb"};
      String[] slp = new String[]{"slp"};
      String[] llp = new String[]{"llp"};
      String[] slt = new String[]{"slt"};
      String[] llt = new String[]{"llt"};
      Map<String, String[]> refrigerantDataSmanScone = new HashMap<String, String[]>();

      refrigerantDataSmanScone.put("slt", slt);
      refrigerantDataSmanScone.put("llt", llt);
      refrigerantDataSmanScone.put("slp", slp);
      refrigerantDataSmanScone.put("llp", llp);
      refrigerantDataSmanScone.put("oddb", oddb);
      refrigerantDataSmanScone.put("refrigerant", rt);

      parameterMap.put("refrigerant", refrigerantDataSmanScone);
      // Only index 0 asks the side tab to include the extra pressure handling.
      includeAdditionalPressure = true;

      if (evacuationModeFragment.getTool() == null) {
        evacuationModeFragment.validateMicronMode((Tool) tool);
      }

      if (evacuationModeFragment.isSelectedToolEqualToTool(tool)) {
        if (evacuationModeFragment.validateMicronMode((Tool) tool)) {
          evacuationModeFragment.onVacuumMeasurementsReceived(tool.getJSONData());
        } else {
          evacuationModeFragment.defaultNoVacuumMode();
        }
      }
      break;
    case 1:
      parameterMap = new HashMap<String, Map>();
      Map<String, String[]> refrigerantData = new HashMap<String, String[]>();
      // Paired arrays list the targets for each tool field, for example "temp" fills slt and llt.
      String[] temp = new String[]{"slt", "llt"};

      refrigerantData.put("temp", temp);
      parameterMap.put("refrigerant", refrigerantData);

      break;
    case 2:
      parameterMap = new HashMap<String, Map>();
      Map<String, String[]> refrigerantData2 = new HashMap<String, String[]>();
      String[] pressure = new String[]{"slp", "llp"};
      // Discharge pressure uses the same name twice, so both positions feed the one dis_pre value.
      String[] discharge = new String[]{"dis_pre", "dis_pre"};

      refrigerantData2.put("compensatedPsig", pressure);
      refrigerantData2.put("dischargePressure", discharge);
      parameterMap.put("refrigerant", refrigerantData2);
      break;
    case 3:
      parameterMap = new HashMap<String, Map>();
      Map<String, String[]> airData = new HashMap<String, String[]>();
      String[] db = new String[]{"rdb", "sdb"};
      String[] wb = new String[]{"rwb", "swb"};
      String[] humidity = new String[]{"rrh", "srh"};
      String[] enthalpy = new String[]{"rEnthalpy", "sEnthalpy"};
      String[] dp = new String[]{"rdp", "sdp"};
      String[] ddb_oddb = new String[]{"oddb", "oddb"};

      airData.put("db", db);
      airData.put("wb", wb);
      airData.put("humidity", humidity);
      airData.put("enthalpy", enthalpy);
      airData.put("dp", dp);
      airData.put("db_oddb", ddb_oddb);

      parameterMap.put("air", airData);
      break;
    case 8:
      // As with legacy SC readings, the clamp meter tab updates only while it is selected, and
      // trending always updates.
      if (this.tabLayout.getSelectedTabPosition() == ELECTRICAL_TAB_INDEX) {
        Intent intentUpdateClampMeter = new Intent("HGEventUpdateMeasurementsFromTool");
        intentUpdateClampMeter.putExtra("device", tool);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentUpdateClampMeter);
        this.calculations.calculateClampMeterValues(tool.getJSONData());
      }
      String dataToUpdateTrending = MeasurementsViewActivity.this.calculations.getCalculatedClampMeterData(tool.getJSONData());
      MeasurementsViewActivity.this.getTrendingFragment().updateElectricalFormattedValues(dataToUpdateTrending, tool);
      break;
    case 7:
      parameterMap = new HashMap<String, Map>();
      Map<String, String[]> tempMap = new HashMap<String, String[]>();
      String[] pressureValues = new String[]{"p1", "p2"};
      tempMap.put("pressure", pressureValues);
      parameterMap.put("refrigerant", tempMap);
      break;
    case 4:
      // Index 4 assigns itself to an evacuation tab that has no tool, and vacuum readings then
      // flow only from the selected tool.
      if (evacuationModeFragment.getTool() == null) {
        evacuationModeFragment.assignTool(tool);
      }
      if (evacuationModeFragment.isSelectedToolEqualToTool(tool)) {
        evacuationModeFragment.onVacuumMeasurementsReceived(tool.getJSONData());
      }
      break;
    case 5:
      this.getWeightScaleFragment().updateWeightScaleValue(tool);
      break;
    case 9:
      CombustionFragment combustionFragment = MeasurementsViewActivity.this.getCombustionFragment();
      if (combustionFragment.getTool() == null) {
        combustionFragment.assignTool(tool);
      }

      if (combustionFragment.isSelectedToolEqualToTool(tool)) {
        // Only FLAMEWALKER tools are calculated, using their own dataset number, and only when
        // they are the combustion tab's selected tool.
        if ((tool instanceof FLAMEWALKER)) {
          int flamewalkerDataset = ((FLAMEWALKER) tool).getDataSetNumber();
          this.flamewalkerCalculations.calculateCombustionValues(tool.getDeviceType(), flamewalkerDataset, tool.getJSONData());
        }
      }
      return;
    }

    // capture evac data
    evacuationModeFragment.updateTightnessMeasurementsFromTool(tool);

    this.getTrendingFragment().updateMeasurementValueSikTool(tool);

    this.updateMeasurementsFromJson(tool, parameterMap, includeAdditionalPressure, containersLLIInUse);
  }

  /**
   * Index 8 is left out because clamp meter readings never feed side tab containers.
   */
  public void updateMeasurementsFromJson(SIKTool tool, Map<String, Map> parameterMap, Boolean includeAdditionalPressure, String containersLLIInUse) {
    if ((tool.getIndex() == 8)) {
      return;
    }
    this.getMeasurementsSideTab().updateMeasurementValueSikTool(tool, includeAdditionalPressure, parameterMap, containersLLIInUse);
  }

  /**
   * Calculation callback; values go to the side tab cell named by measurement and container.
   */
  @Override public void updateCalculatedValue(String measurementName, String measurementValue, String displayValue, Integer containerIndex) {
    this.getMeasurementsSideTab().onUpdateCalculatedValue(measurementName, measurementValue, displayValue, containerIndex);
  }

  /**
   * With no container index and index 3, the first air container is used. The answer comes from
   * tools on that container's values: any SIKSMAN counts, other SIK tools must match the port side
   * through "returnSupply" and the tool index, and any legacy device counts. With no resolved
   * index the answer is false.
   */
  @Override public boolean isToolConnected(int toolIndex, boolean isLowerPort, Integer containerIndex) {
    if (!((toolIndex >= 0) || (toolIndex <= 4))) {
      return false;
    }
    if ((containerIndex == null)) {
      if ((toolIndex == 3)) {

        List<MeasurementContainerAbstract> containers = this.getMeasurementsSideTab()._arrContainers;
        for (int ii = 0; ii < containers.size(); ii++) {
          MeasurementContainerAbstract container = containers.get(ii);
          if (container instanceof MeasurementsAir) {
            containerIndex = ii;
            break;
          }
        }
      }
    }
    List<MeasurementContainerValues> containerValuesArray = this.getMeasurementsSideTab().getValues();

    for (int i = 0; i < containerValuesArray.size(); i++) {
      if ((containerIndex != null) && (containerIndex == i)) {
        MeasurementContainerValues containerValues = containerValuesArray.get(i);
        Collection<MeasurementValue> values = containerValues.getValues().values();

        for (MeasurementValue measurement : values) {

          Tool tool = measurement.getConnectedTool();
          if ((tool == null)) {
            continue;
          }

          if ((tool != null) && (tool instanceof SIKTool)) {
            try {
              JSONObject data = new JSONObject(tool.getJSONData());

              boolean returnSupply = data.getBoolean("returnSupply");

              if ((tool instanceof SIKSMAN)) {
                return true;
              } else if ((returnSupply == isLowerPort) && (toolIndex == measurement.tool.getIndex())) {
                return true;
              }
            } catch (Exception ignored) {
            }
          } else if ((tool != null) && (tool instanceof Device)) {
            // For index 2, a legacy device also updates the refrigerant container's SMAN4 flag
            // from its serial before answering.
            if ((toolIndex == 2)) {
              ((MeasurementsRefrigerant) this.getMeasurementsSideTab()._arrContainers.get(measurement.containerIndex)).setIsSMAN4(this.isLegacyToolSMAN4((Device) tool));
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Broadcasts the calculated clamp meter values; their receivers are outside this activity.
   */
  @Override public void updateClampMeterValue(String dataToUpdate) {
    Intent intentUpdateTrendingFragment = new Intent("HGEventUpdateClampMeterValue");
    intentUpdateTrendingFragment.putExtra("deviceJsonData", dataToUpdate);
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentUpdateTrendingFragment);
  }

  @Override public void updateCombustionValues(int dataSetNumber, String jsonData) {
    this.getCombustionFragment().updateCombustionValues(dataSetNumber, jsonData);
  }

  /**
   * Back key is consumed and routed to backButtonActions instead of the default finish.
   */
  @Override public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      this.backButtonActions();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  // Send final measurement values to be saved
  public void sendToolValuestoWebview(String emailParams) {
    String cmd = "";
    switch (this.tabLayout.getSelectedTabPosition()) {
    case EVACUATION_TAB_INDEX:
      this.sendJL2Data();
      this.prepareMicronsMeasurements();
      cmd = "vacuum";
      break;
    case WEIGHT_SCALE_TAB_INDEX:
      this.sendJL2Data();
      WeightScaleFragment weightFragment = this.getWeightScaleFragment();
      emailParams = weightFragment.logRecordValue;
      cmd = "refrigerantscalevalues";
      this.prepareWeightScaleMeasurements(weightFragment.tool);
      break;
    case COMBUSTION_TAB_INDEX:
      CombustionFragment combustionFragment = this.getCombustionFragment();
      combustionFragment.prepareCombustionMeasurements();

      combustionFragment.sendReportToReactNative("combustion", emailParams);
      return;
    case ELECTRICAL_TAB_INDEX:
      this.sendJL2Data();
      this.prepareSCMeasurements();
      cmd = "clampmetervalues";
      break;
    case TEET_TAB_INDEX:
      this.getMeasurementsSideTab().prepareMeasurements();
      cmd = "diagnostics";
      break;
    default:
      break;
    }
    this.getMeasurementsSideTab().onReportSaveTapSencha(cmd, emailParams);
  }

  /**
   * Only when JL2 data exists: it is announced to the JS shim as a connected "JL2" device keyed by
   * serial, then its measurement values are sent under the same id.
   */
  public void sendJL2Data() {
    JL2Data jl2Data = this.toolsManager.getJL2Data();
    if ((jl2Data != null)) {
      // Handed to the JS's device shim, by the single-tab save and the e-mail path alike.
      WritableMap jl2Device = Arguments.createMap();
      jl2Device.putString("id", jl2Data.serialNumber);
      jl2Device.putString("type", "JL2");
      jl2Device.putString("meta", "{}");
      MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimDeviceConnected", jl2Device);

      WritableMap jl2Measurements = Arguments.createMap();
      jl2Measurements.putString("deviceId", jl2Data.serialNumber);
      jl2Measurements.putString("measurementValues", jl2Data.getJSONData());
      MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimMeasurementsReceived", jl2Measurements);
    }
  }

  /**
   * E-mail path: every tab is prepared, not only the current one, before the side tab sends the
   * e-mail request.
   */
  public void sendToolValuesAndEmailstoWebview(String emailParams) {
    this.sendJL2Data();

    WeightScaleFragment weightFragment = this.getWeightScaleFragment();

    this.prepareMicronsMeasurements();
    this.prepareSCMeasurements();
    this.getMeasurementsSideTab().prepareMeasurements();
    this.prepareWeightScaleMeasurements(weightFragment.tool);
    this.getCombustionFragment().prepareCombustionMeasurements();
    this.getMeasurementsSideTab().onEmailTapRN(emailParams);
  }

  // helper for preparing measurements
  public void holdMeasurements(Boolean shouldHold) {
    for (int i = 0; i < this.getMeasurementsSideTab()._arrContainers.size(); i++) {
      MeasurementContainerAbstract container = this.getMeasurementsSideTab()._arrContainers.get(i);
      if (container instanceof MeasurementsAir) {
        ((MeasurementsAir) container).holdContainer(shouldHold);
      } else if (container instanceof MeasurementsRefrigerant) {
        ((MeasurementsRefrigerant) container).holdContainer(shouldHold);
      }
    }
  }

  public void prepareSCMeasurements() {
    this.getClampMeterFragment().prepareSCMeasurements();
  }

  /**
   * A legacy evacuation tool is prepared only when it has a time channel, and a SIK tool only when
   * micron logs exist; tightness data is prepared in every case.
   */
  public void prepareMicronsMeasurements() {
    EvacuationModeFragment evacuationModeFragment = this.getEvacuationModeFragment();
    Device evacuationModeLegacyTool = null;
    SIKTool evacuationModeSIKTool = null;
    Object toolFromEvacMode = evacuationModeFragment.getTool();
    if ((toolFromEvacMode instanceof Device)) {
      evacuationModeLegacyTool = (Device) evacuationModeFragment.getTool();
    } else if ((toolFromEvacMode instanceof SIKTool)) {
      evacuationModeSIKTool = (SIKTool) evacuationModeFragment.getTool();
    }

    if ((evacuationModeLegacyTool != null) && ((evacuationModeLegacyTool).getTimeChannel() != null)) {
      evacuationModeFragment.prepareMicronsMeasurements(evacuationModeLegacyTool);
    }
    if ((evacuationModeSIKTool != null) && evacuationModeFragment.hasMicronsLogs()) {
      evacuationModeFragment.prepareMicronsMeasurements(evacuationModeSIKTool);
    }
    evacuationModeFragment.prepareTightnessMeasurements();
  }

  /**
   * Resolves the tool to its listed instance first; a tool that is null or no longer listed is
   * skipped.
   */
  public void prepareWeightScaleMeasurements(SIKTool tool) {
    if ((tool == null)) {
      return;
    }
    tool = this.toolsManager.toolInList(tool);
    if ((tool != null)) {
      this.getWeightScaleFragment().prepareWeightScaleMeasurements(tool);
    }

  }

  // Micron Mode callbacks
  @Override public void enterMicronMode(Float slpInHg, Float llpInHg, Integer containerIndex) {
    // slpInHg goes into the slp channel and llpInHg into the llp channel. Values are shown
    // in inHG with one decimal. Locale.US keeps the dot separator, so 29.92 shows as "29.9".
    if ((containerIndex == null)) {
      return;
    }
    // The index must point at a refrigerant container or the cast fails; a null pressure value
    // leaves that channel untouched.
    MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) this.getMeasurementsSideTab()._arrContainers.get(containerIndex);
    MeasurementValue slpChannel = refrigerantContainer.getMeasurementValueSlp();
    MeasurementValue llpChannel = refrigerantContainer.getMeasurementValueLlp();

    if ((slpInHg != null)) {
      slpChannel.value = String.format(Locale.US, "%.1f", slpInHg);
      slpChannel.unit = "inHG";
      slpChannel.setDecimalFormat("0.0");
      slpChannel.updateCell();
    }

    if ((llpInHg != null)) {
      llpChannel.value = String.format(Locale.US, "%.1f", llpInHg);
      llpChannel.unit = "inHG";
      llpChannel.setDecimalFormat("0.0");
      llpChannel.updateCell();
    }
  }

  /**
   * Restores only the unit label from the user's pressure unit; the inHG value set by
   * enterMicronMode stays until the next reading.
   */
  @Override public void leaveMicronMode(Integer containerIndex) {
    if ((containerIndex == null)) {
      return;
    }
    MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) this.getMeasurementsSideTab()._arrContainers.get(containerIndex);
    MeasurementValue slpChannel = refrigerantContainer.getMeasurementValueSlp();
    MeasurementValue llpChannel = refrigerantContainer.getMeasurementValueLlp();

    slpChannel.setUnit(this.getCalculations().getUnitLabel(this.userUnits.get("pressure")));
    llpChannel.setUnit(this.getCalculations().getUnitLabel(this.userUnits.get("pressure")));
  }

  @Override public void errorMessageHandler(boolean hasError, String containerType, int containerIndex) {
    this.getMeasurementsSideTab().onEventErrorMessageHandler(hasError, containerType, containerIndex);
  }

  // Live Look In Listener
  public void liveLookInMessages(String message) {
    if ((MeasurementsViewActivity.activity == null)) {
      return;
    }
    switch (message) {
    case "success":
      this.setLiveLookInBroadcasterMode(true);
      this.setLiveLookInBroadcasterStyles();
      this.getMeasurementsSideTab().startContainerLLIListener();
      break;
    case "failure":
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.live_look_in_title).setMessage(R.string.live_look_in_session_creation_error).setCancelable(true).setPositiveButton(R.string.ok, null);
      AlertDialog errorAlert = builder.create();
      errorAlert.show();
      break;
    case "apiMaintenance":
      AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
      builder2.setTitle(R.string.live_look_in_title).setMessage(R.string.live_look_in_api_maintenance_msg).setCancelable(true).setPositiveButton(R.string.ok, null);
      AlertDialog errorAlert2 = builder2.create();
      errorAlert2.show();
      break;
    case "onLiveLookInClosedConnection":
      this.dismissView();
      Intent intentCloseConnection = new Intent("HGEventUserCloseConnection");
      LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentCloseConnection);
      this.getMeasurementsSideTab().onUnregisterListenerLiveLookIn();
      break;
    default:
      this.setLiveLookInBroadcasterMode(false);
      this.clearLiveLookInBroadcasterStyles();
      this.getMeasurementsSideTab().onUnregisterListenerLiveLookIn();
      break;
    }
  }

  /**
   * Only the electrical and evacuation tabs' flags are cleared, and only for the tab currently
   * selected.
   */
  public void updateUnsavedLogsState() {
    if ((this.tabLayout.getSelectedTabPosition() == ELECTRICAL_TAB_INDEX)) {
      ClampMeterFragment cm = this.getClampMeterFragment();
      cm.unsavedLogs = false;
    }
    if ((this.tabLayout.getSelectedTabPosition() == EVACUATION_TAB_INDEX)) {
      EvacuationModeFragment cm = this.getEvacuationModeFragment();
      cm.setUnsavedLogs(false);
    }
  }

  /**
   * Only TEET ("diagnostics") and combustion have report names; other tabs send a null reportName
   * to React Native.
   */
  public void showLiveLookIn() {
    String reportName = null;
    switch (this.tabLayout.getSelectedTabPosition()) {
    case ELECTRICAL_TAB_INDEX:
      break;
    case TEET_TAB_INDEX:
      reportName = "diagnostics";
      break;
    case EVACUATION_TAB_INDEX:
      break;
    case WEIGHT_SCALE_TAB_INDEX:
      break;
    case COMBUSTION_TAB_INDEX:
      reportName = "combustion";
      break;
    }
    WritableMap reportNameToSendToRN = Arguments.createMap();
    reportNameToSendToRN.putString("reportName", reportName);
    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onLiveLookInTap", reportNameToSendToRN);
  }

  public void closeLiveLookIn() {
    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "closeLiveLookInSession", null);
  }

  /**
   * Raw data with a non-empty productCode becomes a SIK tool and goes to the tools manager along
   * with the container list. Otherwise a legacy device is built, using serialNumber as its serial,
   * and rebroadcast as connected so onLegacyToolUpdate handles it. Invalid JSON is dropped.
   */
  public void createToolAndUpdateValues(String serialNumber, String rawData, String containers) {
    try {
      JSONObject data = new JSONObject(rawData);
      Map<String, Object> map = this.createMapFromJSONObject(data);
      String productCode = "";
      if ((map.get("productCode") != null)) {
        productCode = map.get("productCode").toString();
      }

      if (productCode != null && !productCode.equals("")) {
        Tool tool = (Tool) calculations.createSIKTool(map);
        this.toolsManager.addOrUpdateToolLLI((SIKTool) tool, containers);
      } else {
        Device tool = calculations.createLegacyTool(serialNumber, map);
        Intent intentMeasLegacyUpdate = new Intent("HGEventLegacyToolConnected");
        intentMeasLegacyUpdate.putExtra("device", tool);
        intentMeasLegacyUpdate.putExtra("containersLLIinUse", containers);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentMeasLegacyUpdate);
      }
    } catch (JSONException ignored) {
    }
  }

  public void checkIfConstantsChangedLiveLookIn(String measurement) {
    this.getMeasurementsSideTab().onHGEventCheckIfConstantsChangedLiveLookIn(measurement);
  }

  /**
   * Each entry's raw_data becomes a SIK tool or, without a product code, a legacy device whose
   * serial comes from "type". A failing entry is logged and skipped. reportData must be set before
   * this runs, because its full text is passed on at the end.
   */
  private void populateDiagnosticsReport(JSONArray data) {
    int dataLenght = data.length();

    for (int i = 0; i < dataLenght; i++) {
      try {
        JSONObject deviceData = data.getJSONObject(i);
        JSONObject array = deviceData.getJSONObject("raw_data");
        Map map = this.createMapFromJSONObject(array);
        Object productCodeObject = map.get("productCode");
        String productCode = (productCodeObject != null) ? (String) productCodeObject : "";

        if (productCode != null && !productCode.equals("")) {
          Tool tool = (Tool) calculations.createSIKTool(map);

          if ((tool != null)) {
            this.toolsManager.addOrUpdateTool((SIKTool) tool, null);
          }
        } else {
          String serialNumber = deviceData.getString("type");
          Device tool = calculations.createLegacyTool(serialNumber, map);

          if ((tool != null)) {
            Intent intentMeasLegacyUpdate = new Intent("HGEventLegacyToolConnected");
            intentMeasLegacyUpdate.putExtra("device", tool);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentMeasLegacyUpdate);
          }
        }
      } catch (JSONException ex) {
        Log.e(this.LOG_TAG, ex.getMessage());
      }
    }
    this.getMeasurementsSideTab().archivedDiagnosticReportUpdateValues(this.reportData.toString());
  }

  /**
   * Container names "measurements" and "diagnostics" get the entry's type appended, so type "X"
   * gives "measurements_X". The side tab is then repopulated and filled. Diagnostics messages come
   * from reportData's "dcu" and "dah" keys and go to any diagnostics containers already set.
   */
  private void populateDiagnosticsContainerReport(JSONArray data) {
    int dataLength = data.length();

    List<String> unitContainersList = new ArrayList<>();

    for (int i = 0; i < dataLength; i++) {
      try {

        JSONObject deviceData = data.getJSONObject(i);
        String containerName = (String) deviceData.get("name");
        String productCode = (String) deviceData.get("type");

        switch (containerName) {
        case "measurements":
        case "diagnostics":
          containerName = String.format("%s_%s", containerName, productCode);
          break;
        default:
          break;
        }
        unitContainersList.add(containerName);
      } catch (JSONException ex) {
        Log.e(this.LOG_TAG, ex.getMessage());
      }
    }
    this.getMeasurementsSideTab().unitContainersList = unitContainersList;
    this.getMeasurementsSideTab().populateContainers();
    this.getMeasurementsSideTab().updateContainerData(data);

    // inject messages
    try {
      JSONObject messags = this.reportData.getJSONObject("messages");
      if (this.diagnosticsRefrigerantContainer != null) {
        this.diagnosticsRefrigerantContainer.loadDiagnosticsRefrigerant(false, messags.getString("dcu"));
      }
      if (this.diagnosticsAirContainer != null) {
        this.diagnosticsAirContainer.loadDiagnosticsAir(false, messags.getString("dah"));
      }
    } catch (JSONException e) {
      Log.e(this.LOG_TAG, e.getMessage());
    }
  }

  /**
   * These three wrappers differ only in the broadcast action the logs are sent under.
   */
  private void populateClampMeterLogs(JSONArray data) {
    this.populateReportLogs(data, "HGEventArchivedReportLogsUpdate");
  }

  private void populateVacuumLogs(JSONArray data) {
    this.populateReportLogs(data, "HGEventArchivedVacuumLogsUpdate");
  }

  public void populateRefrigerantScaleLogs(JSONArray data) {
    this.populateReportLogs(data, "HGEventArchivedRefrigerantScaleLogsUpdate");
  }

  /**
   * Sends one broadcast per entry with a non-empty "logs" array, with the logs reversed and the
   * product code, or "" when absent. Bad entries are logged and skipped.
   */
  private void populateReportLogs(JSONArray data, String sender) {
    int dataLength = data.length();
    for (int i = 0; i < dataLength; i++) {
      try {
        JSONObject deviceData = data.getJSONObject(i);

        if (!deviceData.has("logs")) {
          continue;
        }

        JSONArray logs = deviceData.getJSONArray("logs");
        if ((logs == null) || logs.length() <= 0) {
          continue;
        }

        Intent intentToSendLogs = new Intent(sender);

        // reverse the order of the logs
        logs = this.sortCollection(logs);
        intentToSendLogs.putExtra("logs", logs.toString());
        intentToSendLogs.putExtra("productCode", deviceData.has("productCode") ? deviceData.getString("productCode") : "");

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentToSendLogs);
      } catch (JSONException ex) {
        Log.e(this.LOG_TAG, ex.getMessage());
      }
    }
  }

  /**
   * Reverses the array rather than sorting it, for example [a, b, c] gives [c, b, a].
   */
  public JSONArray sortCollection(JSONArray jsonArray) throws JSONException {
    JSONArray sortedJsonArray = new JSONArray();
    for (int i = jsonArray.length() - 1; i >= 0; i--) {
      sortedJsonArray.put(jsonArray.get(i));
    }
    return sortedJsonArray;
  }

  /**
   * Copies only the top-level keys; nested objects and arrays stay JSON values in the map.
   */
  public Map<String, Object> createMapFromJSONObject(JSONObject object) {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keysIterator = object.keys();
    while (keysIterator.hasNext()) {
      try {
        String key = keysIterator.next();
        map.put(key, object.get(key));
      } catch (JSONException ex) {
        Log.e(this.LOG_TAG, ex.getMessage());
      }
    }
    return map;
  }

  /**
   * Receiver mode hides the builder button, the tab bar and the floating menu, and pads the header
   * on the right.
   */
  public void setLiveLookInReceiverStyles() {
    // hide buttons
    this.findViewById(R.id.btn_dialog_toggle).setVisibility(View.GONE);
    LinearLayout iconTitle = this.findViewById(R.id.header_icon_title);
    iconTitle.setPadding(0, 0, 76, 0);
    RelativeLayout tabBar = this.findViewById(R.id.tabBarRelativeLayout);
    tabBar.setVisibility(View.GONE);
    this.fabLayout.setVisibility(View.GONE);
  }

  /**
   * Swaps the header for the live title, tints the buttons and pulses the title alpha between 1.0
   * and 0.6, 1000 ms each way, so one cycle takes two seconds.
   */
  public void setLiveLookInBroadcasterStyles() {
    this.headerTitle.setVisibility(View.GONE);
    this.liveLookInTitleContainer.setVisibility(View.VISIBLE);
    this.fabButton.setColorFilter(this.getResources().getColor(R.color.live_looking_selected), PorterDuff.Mode.SRC_IN);
    this.liveLookInLabel.setLabelText(this.getString(R.string.fab_stop));
    this.liveLookInFabButton.setColorFilter(this.getResources().getColor(R.color.live_looking_selected), PorterDuff.Mode.SRC_IN);
    // create alpha animation for the text

    if (this.liveLookInAlphaAnimation != null) {
      this.liveLookInAlphaAnimation.cancel();
    }
    ValueAnimator alphaAnimation = ValueAnimator.ofObject(new FloatEvaluator(), 1.0f, 0.6f);
    alphaAnimation.setDuration(1000);
    alphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
    alphaAnimation.setRepeatMode(ValueAnimator.REVERSE);
    TextView liveLookInTitle = this.findViewById(R.id.live_look_in_title);
    alphaAnimation.addUpdateListener((animation) -> {
      liveLookInTitle.setAlpha((float) animation.getAnimatedValue());
    });
    alphaAnimation.start();
    this.liveLookInAlphaAnimation = alphaAnimation;
  }

  /**
   * Restores the header and the button colours and label, but does not stop the pulsing animation.
   */
  public void clearLiveLookInBroadcasterStyles() {
    this.headerTitle.setVisibility(View.VISIBLE);
    this.liveLookInTitleContainer.setVisibility(View.GONE);
    this.fabButton.setColorFilter(this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
    this.liveLookInLabel.setLabelText(this.getString(R.string.fab_live_look_in));
    this.liveLookInFabButton.setColorFilter(this.getResources().getColor(R.color.rich_white), PorterDuff.Mode.SRC_IN);
  }

  /**
   * Uses the static activity as the dialog context.
   */
  public void displayNoLogsAlert(int messageErrorId) {
    ErrorDialog dialog = new ErrorDialog();
    dialog.showDialog(activity, this.getResources().getString(R.string.error_title), this.getResources().getString(messageErrorId), this.getString(R.string.lbl_btn_ok));
  }

  /**
   * Shown only while the static activity is set.
   */
  public void displayNoConnectedToolsAlert(int messageErrorId) {
    ErrorDialog dialog = new ErrorDialog();
    if ((activity != null)) {
      dialog.showDialog(activity, this.getResources().getString(R.string.error_title), this.getResources().getString(messageErrorId), this.getString(R.string.lbl_btn_ok));
    }
  }

  /**
   * Holds containers first and releases the hold on every refusal. Weight scale and evacuation
   * need unsaved logs and then save directly. Electrical needs unsaved logs, then goes through the
   * shared checks. Only the first air and first refrigerant containers decide the hold state.
   */
  public void onSaveMeasurementsTapped() {
    this.holdMeasurements(true);

    if ((this.tabLayout.getSelectedTabPosition() == WEIGHT_SCALE_TAB_INDEX)) {
      if (this.getWeightScaleFragment().hasUnsavedLogs()) {
        this.sendToolValuestoWebview("");
      } else {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs);
        this.holdMeasurements(false);
      }
      return;
    } else if ((this.tabLayout.getSelectedTabPosition() == EVACUATION_TAB_INDEX)) {
      if (this.getEvacuationModeFragment().hasUnsavedLogs()) {
        this.sendToolValuestoWebview("");
      } else {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs);
        this.holdMeasurements(false);
      }
      return;
    } else if ((this.tabLayout.getSelectedTabPosition() == ELECTRICAL_TAB_INDEX)) {
      ClampMeterFragment clampMeterFragment = this.getClampMeterFragment();
      if (!clampMeterFragment.hasUnsavedLogs()) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs);
        this.holdMeasurements(false);
        return;
      }
    }

    Boolean isAirHold = false;
    Boolean isRefrigerantHold = false;

    for (int i = 0; i < this.getMeasurementsSideTab()._arrContainers.size(); i++) {
      MeasurementContainerAbstract container = this.getMeasurementsSideTab()._arrContainers.get(i);
      if (container instanceof MeasurementsAir) {
        MeasurementsAir airContainer = (MeasurementsAir) container;
        isAirHold = airContainer.isContainerHold();
        break;
      }
    }

    for (int i = 0; i < this.getMeasurementsSideTab()._arrContainers.size(); i++) {
      MeasurementContainerAbstract container = this.getMeasurementsSideTab()._arrContainers.get(i);
      if (container instanceof MeasurementsRefrigerant) {
        MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) container;
        isRefrigerantHold = refrigerantContainer.isContainerHold();
        break;
      }
    }

    if ((this.tabLayout.getSelectedTabPosition() == TEET_TAB_INDEX)) {
      // TEET refuses when neither container is held, no legacy tool is connected, and either no
      // SIK tool is connected or none is hearted.
      if (!isAirHold && !isRefrigerantHold && (this.toolsManager.getConnectedLegacyToolsCount() == 0) && (!(this.toolsManager.getConnectedToolsCount() != 0) || !(this.toolsManager.getHeartedToolsCount() != 0))) {
        this.holdMeasurements(false);
        this.displayNoConnectedToolsAlert(R.string.alert_no_connected_tools);
        return;
      }
    } else if ((this.tabLayout.getSelectedTabPosition() == COMBUSTION_TAB_INDEX)) {

      Tool connectedTool = this.getCombustionFragment().getTool();
      if ((connectedTool == null)) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs);
        this.holdMeasurements(false);
        return;
      }

      // Combustion needs a tool and a hidden "no saved tests" label before the report type choice
      // opens.
      TextView txtNoSavedLogMessage = this.getCombustionFragment().getReport().txtNoSavedTests;
      if ((txtNoSavedLogMessage.getVisibility() == View.VISIBLE)) {
        this.displayNoLogsAlert(R.string.alert_no_saved_logs);
        this.holdMeasurements(false);
        return;
      }
    }

    this.showReportTypeScreen(this.tabLayout.getSelectedTabPosition());
  }

  // Manage behavior on back button
  public void backButtonActions() {
    if (this.getLiveLookIn()) {
      String title = this.getResources().getString(R.string.title_live_look_in);
      String message = this.getResources().getString(R.string.confirm_close_live_look_in_session);
      String buttonAccept = this.getResources().getString(R.string.lbl_btn_ok);
      String buttonCancel = this.getResources().getString(R.string.cancel);

      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(title);
      alertDialog.setMessage(message);
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonAccept, (dialog, which) -> {
        this.closeLiveLookIn();
        dialog.dismiss();
        this.dismissView();
      });
      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonCancel, (dialog, which) -> {
        dialog.dismiss();
      });

      alertDialog.show();
    } else if ((this.reportType != null) && this.reportType.equals("live-look-in")) {
      super.onBackPressed();
      WritableMap emptyMap = Arguments.createMap();
      emptyMap.putString("message", "onLiveLookInClosedConnection");
      MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onLiveLookInClosedConnection", emptyMap);
      this.dismissView();
    } else {
      WeightScaleFragment fragment = this.getWeightScaleFragment();
      boolean hasUnsavedLogsClampMeter = this.getClampMeterFragment().hasUnsavedLogs();
      boolean hasUnsavedLogsEvacMode = this.getEvacuationModeFragment().hasUnsavedLogs();
      boolean hasUnsavedLogsWeightScale = fragment.hasUnsavedLogs();

      if (hasUnsavedLogsClampMeter || hasUnsavedLogsEvacMode || hasUnsavedLogsWeightScale) {
        this.displayUnsavedLogsAlert();
      } else {
        if ((this.reportType != null)) {
          if (fragment.getHold()) {
            this.displayUnsavedLogsWeightScaleAlert();
          } else {
            this.dismissView();
          }
        } else {
          if (fragment.getHold()) {
            this.displayUnsavedLogsWeightScaleAlert();
          } else {
            if (fragment.hasUnsavedLogs()) {
              this.displayUnsavedLogsAlert();
            } else {
              this.dismissView();
            }
          }
        }
      }
    }

    // The slide-out transition is applied on every path, even when a dialog keeps the screen open.
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }

  /**
   * Null gives false; otherwise a serial whose last character is not Y, K or L counts as SMAN4.
   * For example "12K" gives false, while "" gives true.
   */
  Boolean isLegacyToolSMAN4(Device tool) {
    if (!(tool != null)) {
      return false;
    }
    String serialNumber = tool.getSerialNumber();
    String lastDigit = serialNumber.substring(serialNumber.length() - Math.min(1, serialNumber.length()));

    return !(lastDigit.equals("Y") || lastDigit.equals("K") || lastDigit.equals("L"));
  }

  /**
   * Entries whose value is the text "null" are skipped. Manometer, vacuum and airflow default to
   * inWC, microns and CFM, and the resulting units are shared with the flamewalker calculations.
   * Both calculation objects must already exist.
   */
  public void setUserMeasurementsUnits(String unitsConversion) {
    JSONObject rawData = null;
    try {
      rawData = new JSONObject(unitsConversion);

      for (Iterator<String> it = rawData.keys(); it.hasNext(); ) {
        String key = it.next();
        String value = rawData.getString(key);

        if (!value.equals("null")) {
          this.userUnits.put(key, value);
          this.calculations.updateUserUnits(key, value);
        }
      }

      if (!this.userUnits.containsKey("manometer")) {
        this.userUnits.put("manometer", "inWC");
        this.calculations.updateUserUnits("manometer", "inWC");
      }

      if (!this.userUnits.containsKey("vacuum")) {
        this.userUnits.put("vacuum", "microns");
        this.calculations.updateUserUnits("vacuum", "microns");
      }

      if (!this.userUnits.containsKey("airflow")) {
        this.userUnits.put("airflow", "CFM");
        this.calculations.updateUserUnits("airflow", "CFM");
      }

      this.flamewalkerCalculations.setUserUnits(this.calculations.userUnits);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public Boolean checkIfUpdateIsAvailable(SIKTool reconnecttedTool) {
    return this.getAvailableUpdate(reconnecttedTool) != null;
  }

  /**
   * The first entry whose tool_type matches decides the answer. The tool version is rounded to
   * three decimals and compared as a float: 1.2 becomes "1.200", below "1.25", so the version is
   * recorded on the tool and the update content is returned. An equal or newer version returns
   * null without checking later entries.
   */
  public String getAvailableUpdate(SIKTool reconnectedTool) {
    if ((this.firmwareUpdates == null)) {
      return null;
    } else {
      try {
        JSONObject updateData;
        int arraySize = this.firmwareUpdates.length();

        for (int i = 0; i < arraySize; i++) {
          updateData = this.firmwareUpdates.getJSONObject(i);
          String availableUpdateType = updateData.getString("tool_type");
          String availableUpdateVersion = updateData.getString("fw_version");
          if ((reconnectedTool != null) && (reconnectedTool.getDeviceType().equals(availableUpdateType))) {
            String toolFirmwareVersion = String.format(Locale.US, "%.3f", reconnectedTool.getFirmwareVersion());
            if (Float.parseFloat(toolFirmwareVersion) < Float.parseFloat(availableUpdateVersion)) {
              reconnectedTool.setVersionAvailable(availableUpdateVersion);
              return updateData.getString("fw_update_content");
            } else {
              //Tool is up to date
              return null;
            }
          }
        }

        return null;
      } catch (JSONException e) {
        Log.e(this.LOG_TAG, e.getMessage());
        return null;
      }
    }
  }

  // function to get all update information for all tools
  public void loadFirmwareUpdatesFromRN() {
    WritableMap runFunction = Arguments.createMap();
    runFunction.putString("callback", "loadFirmwareUpdates");
    MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "loadFirmwareUpdates", runFunction);
  }

  /**
   * The URL comes from getAvailableUpdate and is null when no update applies; the tool id is the
   * serial number followed by the device type.
   */
  public void beginFirmwareDownload(SIKTool foundTool) {
    String firmwareURL = this.getAvailableUpdate(foundTool);
    String toolID = foundTool.getSerialNumber() + foundTool.getDeviceType();

    new DownloadTask(MeasurementsViewActivity.activity, firmwareURL, toolID, this.getString(R.string.firmware_downloading_firmware_title), foundTool);
  }

  /**
   * Only the first location result is checked; a grant restarts the dongle scan when scanning is
   * allowed.
   */
  @SuppressLint("MissingPermission")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if ((requestCode == REQUEST_ENABLE_LOCATION)) {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (this.delegate != null && this.canScanDevice)) {
        this.delegate.dongleConnectionIsEnded();
        this.delegate.dongleConnectionIsBegun();
      }
    }
  }

  // Data Logging
  public void createJL2AlertOnDataLoggingProcess(boolean isFromMenu) {
    final Dialog jl2DataLoggingAlert = new Dialog(this, R.style.jl2AlertDLDialogTheme);
    jl2DataLoggingAlert.setCancelable(false);
    jl2DataLoggingAlert.setContentView(R.layout.default_alert_pop_up_style);
    jl2DataLoggingAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    jl2DataLoggingAlert.getWindow().setGravity(Gravity.BOTTOM);
    // Elements
    TextView strError = jl2DataLoggingAlert.findViewById(R.id.txt_default_dialog_title);
    TextView strConnectionError = jl2DataLoggingAlert.findViewById(R.id.txt_default_dialog_subtitle);
    final TextView strError2 = jl2DataLoggingAlert.findViewById(R.id.txt_default_dialog_msg);
    TextView btnAccept = jl2DataLoggingAlert.findViewById(R.id.btn_default_ok_dialog);
    // Events
    btnAccept.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        jl2DataLoggingAlert.dismiss();
        if ((isFromMenu)) {
          MeasurementsViewActivity.this.showDataLoggingScreen();
        }
      }
    });
    strError.setText(getResources().getString(R.string.lbl_dl_jl2_title));
    strConnectionError.setText(getResources().getString(R.string.lbl_dl_jl2_subtitle));
    strError2.setText(getResources().getString(R.string.lbl_dl_jl2_message));
    strError2.setVisibility(View.VISIBLE);
    // Display
    jl2DataLoggingAlert.show();
  }

  // Handle container settings
  public String getContainersSettings() {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(7);
    if (((parameter != null))) {
      return (parameter.getValue());
    } else {
      parameterData.save(new Parameter(7, "containers_settings", ""));
      return null;
    }
  }

  /**
   * Needs the row to exist, which a prior getContainersSettings call ensures.
   */
  public void setContainersSettings(String containerList) {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(7);
    parameter.setValue(containerList);
    parameterData.save(parameter);
  }

  // Handle trending settings
  public String getTrendingSettings() {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(TRENDING_SETTINGS_PARAMETER);
    if (((parameter != null))) {
      return (parameter.getValue());
    } else {
      parameterData.save(new Parameter(TRENDING_SETTINGS_PARAMETER, "trending_settings", ""));
      return null;
    }
  }

  public void setTrendingSettings(String trendingSettings) {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(TRENDING_SETTINGS_PARAMETER);
    parameter.setValue(trendingSettings);
    parameterData.save(parameter);
  }

  // Handle trending tool settings
  public String getTrendingToolsStored() {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(TRENDING_TOOLS_PARAMETER);
    if (((parameter != null))) {
      return (parameter.getValue());
    } else {
      parameterData.save(new Parameter(TRENDING_TOOLS_PARAMETER, "tools_in_trending", ""));
      return null;
    }
  }

  public void setTrendingToolsStored(String trendingToolsStored) {
    ParameterData parameterData = new ParameterData(this.context);
    Parameter parameter = parameterData.getParameter(TRENDING_TOOLS_PARAMETER);
    parameter.setValue(trendingToolsStored);
    parameterData.save(parameter);
  }

  /**
   * Groups product codes into the tool indices used by updateMeasurementsFromTool; unknown codes
   * give null, and no code maps to 6.
   */
  public Integer getIndexToolByProductCode(String productCode) {
    if (productCode.equals("BR") || productCode.equals("BQ") || productCode.equals("BT") || productCode.equals("BS") || productCode.equals("CO") || productCode.equals("CP") || productCode.equals("SMAN")) {
      return 0;
    }
    if (productCode.equals("BF")) {
      return 1;
    }
    if (productCode.equals("BG")) {
      return 2;
    }
    if (productCode.equals("BH") || productCode.equals("SDP2")) {
      return 3;
    }
    if (productCode.equals("BV") || productCode.equals("BU")) {
      return 4;
    }
    if (productCode.equals("BO") || productCode.equals("CK") || productCode.equals("CL")) {
      return 5;
    }
    if (productCode.equals("BX")) {
      return 7;
    }
    if (productCode.equals("CA") || productCode.equals("CB")) {
      return 8;
    }
    if ((productCode.equals("BK")) || productCode.equals("BI")) {
      return 9;
    }

    return null;
  }

  /**
   * True when any of the weight scale, evacuation or clamp meter tabs holds logs.
   */
  public boolean fragmentsHaveLogs() {
    return this.getWeightScaleFragment().hasLogs() || this.getEvacuationModeFragment().hasLogs() || this.getClampMeterFragment().hasLogs();
  }

  /**
   * Tightness logs are tied to their tool before the evacuation logs are read, so the returned
   * text includes them.
   */
  public HashMap<String, String> getLoggedValuesFromFragments() {
    this.getEvacuationModeFragment().setTightnessLogsWithTool();
    HashMap<String, String> loggedValues = new HashMap<>();
    loggedValues.put("clampMeter", this.getClampMeterFragment().getLoggedValuesWithAdditionalData());
    loggedValues.put("evacuation", this.getEvacuationModeFragment().getLoggedValues());
    loggedValues.put("weightScale", this.getWeightScaleFragment().getLoggedValues());
    return loggedValues;
  }

  public float getAltitude() {
    return this.altitude;
  }

  public MeasurementCalculations getCalculations() {
    return this.calculations;
  }

  public List<String> getConstantMeasurementsArray() {
    return this.constantMeasurementsArray;
  }

  public List<SIKTool> getDisconnectedTools() {
    return this.disconnectedTools;
  }

  public FlamewalkerCalculations getFlamewalkerCalculations() {
    return this.flamewalkerCalculations;
  }

  /**
   * Broadcaster flag, set false in onCreate and changed only through setLiveLookInBroadcasterMode.
   */
  public Boolean getLiveLookIn() {
    return this.liveLookIn;
  }

  private Boolean liveLookIn;

  public HGDataController getMVDelegate() {
    return this.delegate;
  }

  public int getPreviousSelectedTab() {
    return this.previousSelectedTab;
  }

  public List<String> getRefrigerantsList() {
    return this.refrigerantsList;
  }

  /**
   * Always returns null.
   */
  @Override public String getValueForMeasurement(String measurement) {
    return null;
  }

  public String getReportType() {
    return this.reportType;
  }

  public SIKToolsManager getToolsManager() {
    return this.toolsManager;
  }

  public JSONObject getUnitsAvailable() {
    return this.unitsAvailable;
  }

  public HashMap<String, String> getUserUnits() {
    return this.userUnits;
  }

  public void setLiveLookInBroadcasterMode(Boolean bool) {
    this.liveLookIn = bool;
  }

  public void setToolSelectionDialogFragment(ToolSelectionDialogFragment toolSelectionDialogFragment) {
    this.toolSelectionDialogFragment = toolSelectionDialogFragment;
  }

  public void setToolsManager(SIKToolsManager toolsManager) {
    this.toolsManager = toolsManager;
  }

  private JSONObject unitsAvailable;

  /**
   * doInBackground keeps the dialog and returns true; onPostExecute opens the e-mail flow or an
   * offline alert, then dismisses the dialog.
   */
  private class checkInternetForEmail extends AsyncTask<Dialog, Void, Boolean> {
    Dialog alertDialogMoreMenu = null;

    @Override protected Boolean doInBackground(Dialog... dialogs) {
      this.alertDialogMoreMenu = dialogs[0];
      return true;
    }

    @Override protected void onPostExecute(Boolean hasInternetConnection) {
      if (hasInternetConnection) {
        MeasurementsViewActivity.this.showEmailScreen();
      } else {
        ErrorDialog offlineAlertDialog = new ErrorDialog();
        offlineAlertDialog.showDialog(MeasurementsViewActivity.activity, MeasurementsViewActivity.this.getResources().getString(R.string.offline_title), MeasurementsViewActivity.this.getResources().getString(R.string.offline_pdf_message), (MeasurementsViewActivity.this.getString(R.string.lbl_btn_ok)));
      }
      this.alertDialogMoreMenu.dismiss();
    }
  }

  /**
   * Creates each tab's fragment once, passing in the state known at that moment: the split system
   * flag (unit_type starting "ss_"), units, receiver mode and earlier logs. Previous log text that
   * is not a valid JSON array throws a RuntimeException.
   */
  public class SectionsPagerAdapter extends FragmentStateAdapter {
    public SectionsPagerAdapter(FragmentActivity fa) {
      super(fa);
    }

    @Override public Fragment createFragment(int position) {
      String isSplitSystem = "";
      try {
        if (MeasurementsViewActivity.this.unitData != null) isSplitSystem = MeasurementsViewActivity.this.unitData.getString("unit_type");
      } catch (JSONException ex) {
        Sentry.captureException(ex);
      }

      switch (position) {
      case ELECTRICAL_TAB_INDEX:
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSplitSystem", isSplitSystem.startsWith("ss_"));
        ClampMeterFragment fragment0 = new ClampMeterFragment();
        fragment0.setArguments(bundle);
        fragment0.tabSelected = MeasurementsViewActivity.this.tabSelected;

        if (MeasurementsViewActivity.this.logsValues != null && MeasurementsViewActivity.this.logsValues.containsKey("clampMeter")) {
          fragment0.setHasPreviousLogs(true);
          try {
            fragment0.setPreviousLoggedValues(new JSONArray(MeasurementsViewActivity.this.logsValues.get("clampMeter")));
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }
        }

        return fragment0;
      case TEET_TAB_INDEX:
        MeasurementsSideTab2 tab = MeasurementsSideTab2.newInstance(MeasurementsViewActivity.this.isLiveLookInReceiverMode);
        tab.canScanDevice = MeasurementsViewActivity.this.canScanDevice;
        tab.tabSelected = MeasurementsViewActivity.this.tabSelected;
        return tab;
      case EVACUATION_TAB_INDEX:
        EvacuationModeFragment fragment1 = new EvacuationModeFragment();
        fragment1.tabSelected = MeasurementsViewActivity.this.tabSelected;
        fragment1.setUnit(MeasurementsViewActivity.this.userUnits.get("vacuum"));
        fragment1.hasDifferentUnits = MeasurementsViewActivity.this.hasDifferentUnits;

        if (MeasurementsViewActivity.this.logsValues != null && MeasurementsViewActivity.this.logsValues.containsKey("evacuation")) {
          fragment1.setHasPreviousLogs(true);
          try {
            fragment1.setPreviousLoggedValues(new JSONArray(MeasurementsViewActivity.this.logsValues.get("evacuation")));
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }
        }
        return fragment1;
      case WEIGHT_SCALE_TAB_INDEX:
        WeightScaleFragment weightScaleFragment = new WeightScaleFragment();
        weightScaleFragment.populateUnitArr();
        weightScaleFragment.isStandardWeight = Objects.equals(MeasurementsViewActivity.this.userUnits.get("weight"), "lb");
        weightScaleFragment.tabSelected = MeasurementsViewActivity.this.tabSelected;

        if (MeasurementsViewActivity.this.logsValues != null && MeasurementsViewActivity.this.logsValues.containsKey("weightScale")) {
          weightScaleFragment.setHasPreviousLogs(true);
          try {
            weightScaleFragment.setLoggedValues(new JSONArray(MeasurementsViewActivity.this.logsValues.get("weightScale")));
          } catch (JSONException e) {
            throw new RuntimeException(e);
          }
        }

        return weightScaleFragment;
      case COMBUSTION_TAB_INDEX:
        CombustionFragment fragment3 = CombustionFragment.newInstance(MeasurementsViewActivity.this.isLiveLookInReceiverMode);
        fragment3.tabSelected = MeasurementsViewActivity.this.tabSelected;
        return fragment3;
      case TRENDING_TAB_INDEX:
        return new TrendingFragment();
      }
      // Positions with no matching case get a NotImplementedFragment.
      return new NotImplementedFragment();
    }

    @Override public int getItemCount() {
      return NUMBER_OF_TABS;
    }
  }
}
