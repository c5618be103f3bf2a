/*
 * Activity that hosts the shared WebView, relays string-array arguments to native screens as local
 * broadcasts, and opens the measurement, PDF and report screens. One-shot scripts are handed over
 * through the "AppPrefs" preferences: "startingScript" runs once the landing view has loaded and
 * "resumeScript" runs on the next resume, and each is cleared after it runs. The WebView object
 * itself is passed to MeasurementsViewActivity in a binder wrapper and comes back through the
 * "RelocateWebView" broadcast, which reattaches it here. isBusy blocks a second measurement screen
 * until a close call or the screen-loaded event resets it. wasInBackground links onStop to the
 * next onStart, which triggers a server sync and a permission check.
 */
package com.dallevan.decom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.Report.JLReport;
import com.dallevan.decom.util.ObjectWrapperForBinder;

import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "deprecation"})
public class Webapp extends WebappAbstract {
	// isBusy is set when the measurement screen is launched and cleared by closeDongleConnection
	// or the MeasurementScreenFinishedLoading broadcast, so open requests in between are ignored.
	// wasInBackground is set only by onStop and consumed by the next onStart.
	private Boolean isBusy = false, wasInBackground = false;
	private Timer connectionTimer;
	
	@Override
	protected void onLandingViewLoaded() {
		// The flag is committed synchronously before the posted runnable runs, so
		// showOnBoardingScreen already sees the landing view as loaded.
		SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", 0).edit();
		editor.putBoolean("webViewLoaded", true);
		editor.commit();

		mHandler.post(new Runnable() {
			public void run() {
				SharedPreferences prefs = getSharedPreferences("AppPrefs", 0);
				String startingScript = prefs.getString("startingScript", "");
				if(!startingScript.isEmpty()) {
					_webview.loadUrl(startingScript);

					// The permission request applies only when the starting script mentions
					// getSignInButton, runs only on API 23 and later, and fires when either camera
					// or write-storage access is missing.
					if (startingScript.matches("(.*)getSignInButton(.*)")
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& (ContextCompat.checkSelfPermission(Webapp.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(Webapp.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
							ActivityCompat.requestPermissions(Webapp.this,
									new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}

					// Resetting webViewLoaded and clearing the script makes it run only once. If
					// no script was stored, webViewLoaded stays true.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("webViewLoaded", false);
					editor.putString("startingScript", "");
					editor.commit();
				}
			}
		});
	}
	
	@Override
	protected void showOnBoardingScreen(String[] args) {
		SharedPreferences prefs = getSharedPreferences("AppPrefs", 0);
		Boolean webViewLoaded = prefs.getBoolean("webViewLoaded", false);
		String startingScript = prefs.getString("startingScript", "");
		// Falls back to MainActivity when the landing view has not loaded and no starting script
		// is pending, or when the first argument is "onBackButton". With webViewLoaded true, only
		// the back-button case applies. A non-null args must have at least one element.
		if ((!webViewLoaded && startingScript.isEmpty()) 
				|| (args != null && args[0].equals("onBackButton"))) {
			mHandler.post(new Runnable() {
				public void run() {
					_webview.clearCache(true);
				}
			});
			// The new activity is started with FLAG_ACTIVITY_NEW_TASK after this one is told to
			// finish. The cache clear is posted and runs on the handler afterwards.
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs a pending resume script once, then clears it
		mHandler.post(new Runnable() {
			public void run() {
				SharedPreferences prefs = getSharedPreferences("AppPrefs", 0);
				String resumeScript = prefs.getString("resumeScript", "");
				if(!resumeScript.isEmpty()) {
					_webview.loadUrl(resumeScript);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("resumeScript", "");
					editor.commit();
				}
			}
		});
		
		// Unregistering first keeps repeated resumes from registering the same receiver twice.
		// RelocateWebView unregisters itself after one delivery, so this also re-arms it on each
		// resume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(RelocateWebView);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(handleOnMeasurementScreenLoaded);
		LocalBroadcastManager.getInstance(this).registerReceiver(RelocateWebView, new IntentFilter("RelocateWebView"));
		LocalBroadcastManager.getInstance(this).registerReceiver(handleOnPeripheralResponse, new IntentFilter("BasicBLEPeripheralDeviceNoReponse"));
		LocalBroadcastManager.getInstance(this).registerReceiver(handleOnMeasurementScreenLoaded, new IntentFilter(String.valueOf(Constants.Events.MeasurementScreenFinishedLoading)));
	}
	
	@Override
	protected void onStart() {
		// Runs before super.onStart and only after a prior onStop. On the very first start the
		// flag is false and nothing extra happens.
		if (wasInBackground) {
			wasInBackground = false;

			if (_webview != null) {
				// Asks the web app to push its data to the server after the activity returns from
				// the background.
				_webview.loadUrl("javascript: App.getApplication().getController('Sync').syncDataToServer(true);");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(Webapp.this,
						new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		wasInBackground = true;
	}
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(handleOnPeripheralResponse);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(RelocateWebView);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(handleOnMeasurementScreenLoaded);
		super.onDestroy();
	}
	
	protected void openDongleConnection(String[] args) {
		// Only one launch is allowed until isBusy is reset. args[1] must exist.
		if(!isBusy) {
			isBusy = true;
			Intent intent = new Intent(this, MeasurementsViewActivity.class);
			
			intent.putExtra("args", args);
			// When args[1] contains "live-look-in", it is parsed as JSON and its "type" is passed
			// as an extra. If parsing fails, the stack trace is printed and the screen still opens
			// without a type.
			if(args[1].contains("live-look-in")) {
				try {
					intent.putExtra("type", new JSONObject(args[1]).get("type").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Bundle extras = new Bundle();
			// Hands the live WebView object to the measurement screen, which can send it back
			// through the RelocateWebView broadcast.
			extras.putBinder("webview", new ObjectWrapperForBinder(_webview));
			intent.putExtras(extras);

			startActivity(intent);
		}
	}
	
	protected void closeDongleConnection() {
		Intent intent = new Intent("HGEventUserCloseConnection");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Clearing isBusy here lets openDongleConnection launch the measurement screen again.
		isBusy = false;
	}

	protected void openPDF(String[] args) {
		Intent newIntent = new Intent(this, PDFActivity.class);
		newIntent.putExtra(
				"com.dallevan.decom.fp.pdf_args", 
				args);
		this.startActivity(newIntent);
	}
	
	protected void jlReportDownloadCSV(String[] args) {
		JLReport jlReport = new JLReport(this);
		// args[1] holds the request and args[2] the report name, so args needs at least three
		// elements. A result with JLReport.CSV_REQUEST_CODE later cleans the report folder in
		// onActivityResult.
		jlReport.setRequest(args[1]);
		jlReport.setReportName(args[2]);
		jlReport.getCSVFile();
	}

	// This and the following relays copy fixed indices of args into string extras under a fixed
	// action. Listeners must match the action string exactly, and an array shorter than the
	// highest index read throws ArrayIndexOutOfBoundsException.
	protected void loadTools(String[] args) {
		Intent intent = new Intent("EventGetTools");
		intent.putExtra("tools", args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void loadCMTags(String[] args){

		Intent intent = new Intent("EventGetClampMeterTags");
		intent.putExtra("tags",args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void loadWSTags(String[] args){

		Intent intent = new Intent("EventGetClampMeterTagsWeightScale");
		intent.putExtra("tags",args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void loadingWSTags(String[] args){

		Intent intent = new Intent("LoadingTagsWeightScale");
		intent.putExtra("action_status",args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void loadingCMTags(String[] args){

		Intent intent = new Intent("LoadingTagsClampmeter");
		intent.putExtra("action_status",args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void onSaveFastMeasurements(){

		Intent intent = new Intent("onSaveFastMeasurements");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	protected void nativeProcessCallback(String[] args) {
		Intent intent = new Intent("EventNativeProcessCallback");
		intent.putExtra("args", args);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	protected void liveLookInMessages(String[] args) {
		Intent intent = new Intent("EventLiveLookInMessages");
		intent.putExtra("message", args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	// Reads indices 0 to 3, so args needs at least four elements.
	protected void liveLookData(String[] args) {
		Intent intent = new Intent("EventLiveLookInData");
		intent.putExtra("data", args[0]);
		intent.putExtra("deviceValue", args[1]);
		intent.putExtra("constants", args[2]);
		intent.putExtra("containers", args[3]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	protected void liveLookInContainers(String[] args) {
		Intent intent = new Intent("EventLiveLookInContainers");
		intent.putExtra("containers", args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	protected void liveLookInConstants(String[] args) {
		Intent intent = new Intent("EventLiveLookInConstants");
		intent.putExtra("measurement", args[0]);
		intent.putExtra("value", args[1]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void liveLookInValues(String[] args) {
		Intent intent = new Intent("EventLiveLookInValues");
		intent.putExtra("measurement", args[0]);
		intent.putExtra("value", args[1]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// Reads indices 0 to 3, so args needs at least four elements.
	protected void liveLookInChangeTool(String[] args) {
		Intent intent = new Intent("HGEvenChangeToolLiveLookIn");
		intent.putExtra("values", args[0]);
		intent.putExtra("device", args[1]);
		intent.putExtra("measurement", args[2]);
		intent.putExtra("containerIndex", args[3]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	protected void onFirmwareUpdatesReceived(String[] args) {
		Intent intent = new Intent("onFirmwareUpdatesReceived");
		intent.putExtra("firmwareUpdatesReceived", args[0]);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void getCurrencyFormat(String[] args) {
		// Uses the currency of the default locale's country. Currency.getInstance throws
		// IllegalArgumentException when the locale has no supported country.
		Currency currency = Currency.getInstance(Locale.getDefault());

		// The symbol is inserted between single quotes in a JavaScript call, which a receiver of
		// "HGEventWebCall" is expected to run.
		String script = "decom.utils.Global.setCurrency('" + currency.getSymbol() + "');";

		Intent intent = new Intent("HGEventWebCall");
		intent.putExtra("script", script);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void getDateFormat(String[] args) {
		// A no-argument SimpleDateFormat uses the default locale's date-and-time pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		String formatted = dateFormat.toLocalizedPattern();
		// The date part is the pattern text before the first space, and the time part is what
		// remains after the date part is removed, leading space included. For a pattern such as
		// "M/d/yy h:mm a", dateString is "M/d/yy" and timeString is " h:mm a".
		String dateString = dateFormat.toLocalizedPattern().split(" ")[0];
		String timeString = dateFormat.toLocalizedPattern().replace(dateString, "");

		String script = "decom.utils.Global.setDateFormats('" + dateString + "', '" + formatted + "', '" + timeString + "');";

		Intent intent = new Intent("HGEventWebCall");
		intent.putExtra("script", script);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	// Extras without a bundle are ignored. Otherwise the WebView is detached from any current
	// parent, because addView throws IllegalStateException for a view that already has a parent,
	// and then becomes this activity's _webview inside llWebView.
	private BroadcastReceiver RelocateWebView = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				WebView view = (WebView) ((ObjectWrapperForBinder) bundle.getBinder("webview")).getData();
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				_webview = view;
				llWebView.addView(_webview);
				// Self-unregistering means only the first relocation per registration is handled.
				// onResume registers the receiver again.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(RelocateWebView);
			}
		}
	};
	
	private BroadcastReceiver handleOnMeasurementScreenLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The measurement screen has finished loading, so a new openDongleConnection call is
			// accepted again.
			isBusy = false;
		}
	};
	
	private BroadcastReceiver handleOnPeripheralResponse = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for the CSV report request clean the report folder, and that happens
		// whatever the result code is.
		if (requestCode == JLReport.CSV_REQUEST_CODE) {
			JLReport.cleanCSVReportFolder(this);
		}
	}
}
