/*
 * Shows a non-cancelable dialog listing the tools known to the host activity's tools manager, plus
 * the connected JL2's serial number and boot version. onCreateDialog binds the views and registers
 * four local broadcast receivers for JL2, SIK tool and legacy tool events. It also sizes both
 * lists and may ask the user to turn Bluetooth on. Each receiver refreshes the visibility state
 * and refills the matching row list with null placeholders, so only the row count reaches the
 * adapters. The receivers are unregistered by the close button, by any pause other than the one
 * the Bluetooth prompt causes, and on destroy.
 */
package com.dallevan.decom;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.DEV.JL2Data;
import com.dallevan.decom.FPD.SIKTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ToolManagerDialogFragment extends DialogFragment {
	String LOG_TAG = "ToolManagerActivity LOG -- ";
	/**
	 * Request code sent with the Bluetooth enable prompt.
	 */
	public static int REQUEST_ENABLE_BT = 1;
	MeasurementsViewActivity activity;
	LegacyToolManagerCellAdapter legacyToolManagerCellAdapter;
	SikToolManagerCellAdapter sikToolManagerCellAdapter;
	List<ToolManagerCell> sikToolCells;
	List<LegacyToolCell> legacyToolCells;
	/**
	 * Replaced on each refresh by the manager's list. Its size is added to both the SIK row count
	 * and the empty-screen check.
	 */
	List<SIKTool> disconnectedTools = new ArrayList<>();
	/**
	 * Shared instance handed out by getInstance; onDestroy clears it only if it still points at
	 * the fragment being destroyed.
	 */
	private static ToolManagerDialogFragment toolManagerDialogFragment;

	/**
	 * True from the Bluetooth enable prompt's start until the pause of the host that it causes.
	 */
	private boolean requestingBluetooth = false;
	private Context context;
	ListView lvLegacyTool;
	ListView lvSikTool;
	TextView toolManagerButton;
	TextView jl2SN;
	TextView jl2FW;
	TextView lblEmptyToolManagerPopUp;
	SimpleDraweeView jl2Image;
	RelativeLayout toolView;
	LinearLayout legacyToolContainerView;
	/**
	 * Lazily creates one shared instance, so every caller gets the same fragment until it is
	 * destroyed.
	 */
	public static synchronized ToolManagerDialogFragment getInstance() {
		if (toolManagerDialogFragment == null) {
			toolManagerDialogFragment = new ToolManagerDialogFragment();
		}
		return toolManagerDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
		LayoutInflater i = getActivity().getLayoutInflater();
		// The view is inflated without a root because the builder attaches it through setView
		// below.
		View dialogView = i.inflate(R.layout.tool_manager_pop_up, null, false);
		builder.setCancelable(false);
		// Both the builder and the fragment are non-cancelable, so back presses and outside taps
		// do nothing. Only the close button or a pause dismisses it.
		setCancelable(false);
		// The host must be a MeasurementsViewActivity; any other host makes this cast throw
		// ClassCastException.
		activity = (MeasurementsViewActivity) getActivity();
		context = getActivity();
		toolManagerButton = (TextView) dialogView.findViewById(R.id.tool_manager_btn_dialog);
		lvSikTool = (ListView) dialogView.findViewById(R.id.lv_sik_tool_container);
		lvLegacyTool = (ListView) dialogView.findViewById(R.id.lv_legacy_tool_container);
		jl2SN = (TextView) dialogView.findViewById(R.id.jl2_SN);
		jl2FW = (TextView) dialogView.findViewById(R.id.jl2_FW);
		jl2Image = (SimpleDraweeView) dialogView.findViewById(R.id.jl2_image);
		toolView = (RelativeLayout) dialogView.findViewById(R.id.tables_container);
		lblEmptyToolManagerPopUp = (TextView) dialogView.findViewById(R.id.lbl_empty_tool_manager);
		legacyToolContainerView = (LinearLayout) dialogView.findViewById(R.id.tool_manager_legacy_tool_container);

		//intent to receive when a JL2 is connected
		LocalBroadcastManager.getInstance(context).registerReceiver(checkConnectedTools, new IntentFilter("HGEventJL2Connected"));
		//intent to receive when JL2 is disconnected
		LocalBroadcastManager.getInstance(context).registerReceiver(checkConnectedTools, new IntentFilter("HGEventJL2Disconnected"));
		// intent to receive when a tool is connected
		LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveToolSIKToolDeviceFound, new IntentFilter("SIKToolDeviceFound"));
		// intent to receive when a tool is disconnected
		LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveToolSIKToolLostConnection, new IntentFilter("SIKToolLostConnection"));
		//intent to receive when a Legacy tool is connected
		LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveLegacyTool, new IntentFilter("HGEventLegacyToolConnected"));
		//intent to receive when a Legacy tool is disconnected
		LocalBroadcastManager.getInstance(context).registerReceiver(addRemoveLegacyTool, new IntentFilter("HGEventLegacyToolDisconnected"));
		// This is fetched before checkConnectedToolsView, whose total reads
		// disconnectedTools.size().
		disconnectedTools  = activity.toolsManager.getDisconnectedHeartedToolsWithIndex(-1);
		checkConnectedToolsView();
		//Setting adapter containing all connected tools
		legacyToolCells = new ArrayList<>();
		// The list must exist before it is filled, and it is filled before the adapter is built
		// from it.
		numberOfRowsInLegacyToolAdapter();
		legacyToolManagerCellAdapter = new LegacyToolManagerCellAdapter(context, legacyToolCells);
		lvLegacyTool.setAdapter(legacyToolManagerCellAdapter);
		lvLegacyTool.setDivider(null);
		lvLegacyTool.setDividerHeight(0);
		sikToolCells = new ArrayList<>();
		// SIK rows are counted from connected tools plus disconnectedTools, so the fetch above
		// must come first.
		numberOfRowsInSikToolAdapter();
		sikToolManagerCellAdapter = new SikToolManagerCellAdapter(context, sikToolCells, this);
		lvSikTool.setAdapter(sikToolManagerCellAdapter);
		lvSikTool.setDivider(null);
		lvSikTool.setDividerHeight(0);
		// A null adapter means the device has no Bluetooth; the tool dialog is still built after
		// the error alert.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			String errorTitle = getString(R.string.ble_not_supported);
			String errorMsg = getString(R.string.error_bluetooth_not_supported);
			android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
			alertDialog.setTitle(errorTitle);
			alertDialog.setMessage(errorMsg);
			alertDialog.setNeutralButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			android.app.AlertDialog alert = alertDialog.create();
			alert.show();
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The flag is set before the prompt starts, so the onPause that the prompt triggers
			// skips the teardown.
			requestingBluetooth = true;
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// A view that already has a parent cannot be added to another; setView would throw
		// IllegalStateException.
		if (dialogView.getParent() != null) {
			ViewGroup parent = (ViewGroup) dialogView.getParent();
			parent.removeView(dialogView);
		}
		builder.setView(dialogView);
		toolManagerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Receivers are removed before dismissing, so no broadcast updates views of a
				// closed dialog.
				unregisterReceiversInToolManagerScreen();
				getDialog().dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Refetches disconnectedTools first, because both the visibility check and the SIK row count
	 * read its size.
	 */
	public void addRemoveTool(){
		disconnectedTools  = activity.toolsManager.getDisconnectedHeartedToolsWithIndex(-1);
		checkConnectedToolsView();
		numberOfRowsInSikToolAdapter();
		sikToolManagerCellAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The pause that the Bluetooth enable prompt causes keeps the dialog and its receivers,
		// so it is there when the prompt returns.
		if (requestingBluetooth) {
			requestingBluetooth = false;
			return;
		}
		// Any other pause also closes the dialog. onDestroy unregisters again;
		// LocalBroadcastManager ignores receivers that are not registered, so the repeat is
		// harmless.
		unregisterReceiversInToolManagerScreen();
		// getDialog() can be null if the dialog was never created, hence the null check.
		if(getDialog()!=null && getDialog().isShowing())
			getDialog().dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiversInToolManagerScreen();
		// Uses the same class lock as the static synchronized getInstance. The identity check
		// keeps a newer shared instance from being cleared by an older one.
		synchronized (ToolManagerDialogFragment.class) {
			if (toolManagerDialogFragment == this) {
				toolManagerDialogFragment = null;
			}
		}
	}

	public void checkConnectedToolsView() {
		// View changes are posted through runOnUiThread, so they run on the UI thread whatever
		// thread calls this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.toolsManager.isJL2Connected()) {
					legacyToolContainerView.setVisibility(View.VISIBLE);
				} else {
					legacyToolContainerView.setVisibility(View.GONE);
				}
				setJL2Values();
				// For example, 2 connected tools plus 1 disconnected tool gives 3, so the table is
				// shown.
				Integer totalTools = activity.toolsManager.getConnectedToolsCount() + disconnectedTools.size();
				// The empty label appears only with zero tools and no JL2. Otherwise it is made
				// INVISIBLE, which keeps its layout space.
				if (totalTools == 0 && !activity.toolsManager.isJL2Connected()) {
					toolView.setVisibility(View.GONE);
					lblEmptyToolManagerPopUp.setVisibility(View.VISIBLE);
				} else {
					toolView.setVisibility(View.VISIBLE);
					lblEmptyToolManagerPopUp.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void setJL2Values() {
		// Empty defaults are what the labels show for any value not read.
		String serialNumber = "";
		String swRevision = "";
		JL2Data jl2obj = activity.toolsManager.getJL2Data();
		try {
			// A null jl2obj throws here and is caught, so both labels show only their prefixes.
			String json = jl2obj.getJSONData();
			JSONObject jsonObject = new JSONObject(json);
			serialNumber = jsonObject.getString("serialNumber");
			// If serialNumber parses but bootVersion is missing, the serial number is kept and the
			// firmware label stays blank.
			swRevision = jsonObject.getString("bootVersion");
		} catch (Exception e) {
			// Missing or malformed JL2 data: show whatever was read so far
		} finally {
			// Because this runs in finally, the labels are set whether or not the parse succeeded.
			jl2SN.setText(getString(R.string.tool_sn) + " " + serialNumber);
			jl2FW.setText(getString(R.string.tool_fw) + " " + swRevision);
		}
	}

	/**
	 * Called by the close button, onPause and onDestroy. It can run more than once.
	 */
	public void unregisterReceiversInToolManagerScreen() {
		// Unregistering when a SIK tool is detected
		LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveToolSIKToolDeviceFound);
		// Unregistering when a tool is disconnected
		LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveToolSIKToolLostConnection);
		// Unregistering when a Legacy tool is detected
		LocalBroadcastManager.getInstance(context).unregisterReceiver(addRemoveLegacyTool);
		// Unregistering when a JL2 is connected or disconnected
		LocalBroadcastManager.getInstance(context).unregisterReceiver(checkConnectedTools);
	}

	/**
	 * JL2 connect and disconnect events only refresh visibility and the JL2 labels, not either row
	 * list.
	 */
	private BroadcastReceiver checkConnectedTools = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkConnectedToolsView();
		}
	};

	/**
	 * Handles both legacy connect and legacy disconnect events. It recounts the legacy rows and
	 * then notifies that adapter.
	 */
	private BroadcastReceiver addRemoveLegacyTool = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkConnectedToolsView();
			numberOfRowsInLegacyToolAdapter();
			legacyToolManagerCellAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Found and lost SIK events share one refresh path through addRemoveTool.
	 */
	private BroadcastReceiver addRemoveToolSIKToolDeviceFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addRemoveTool();
		}
	};

	private BroadcastReceiver addRemoveToolSIKToolLostConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addRemoveTool();
		}
	};

	/**
	 * For example, 2 connected tools plus 1 disconnected tool gives three null rows. The list is
	 * cleared first, so repeated calls do not add rows.
	 */
	public void numberOfRowsInSikToolAdapter() {
		sikToolCells.clear();
		int totalTools = activity.toolsManager.getConnectedToolsCount() + disconnectedTools.size();
		for(int i= 0; i < totalTools; i++) {
			sikToolCells.add(null);
		}
	}
   /**
    * The same placeholder scheme is used, with the count taken from getLegacyToolsCount().
    */
   public void numberOfRowsInLegacyToolAdapter(){
 		legacyToolCells.clear();
   		int totalLegacyTools = activity.toolsManager.getLegacyToolsCount();
   		for(int i= 0; i < totalLegacyTools; i++) {
	    	legacyToolCells.add(null);
		}
	}
}
