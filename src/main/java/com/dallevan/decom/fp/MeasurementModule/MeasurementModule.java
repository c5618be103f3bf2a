/*
 * Exposes native calls to React Native JavaScript under the name "NativeMeasurementsModule". Most
 * methods copy their arguments into extras on an intent with a fixed action and send it through
 * LocalBroadcastManager, so native screens registered for that action receive it. showMeasurements
 * and openPDF start activities instead, and a few methods read or write shared preferences. The
 * constructor stores the application context and the React context in static fields that the
 * static getters and every broadcast use, so these calls need a constructed module.
 */
package com.dallevan.decom.fp.MeasurementModule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.PDFActivity;
import com.dallevan.decom.fp.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.InetAddress;
import java.util.Objects;

import javax.annotation.Nullable;

public class MeasurementModule extends ReactContextBaseJavaModule {
    /**
     * Static so getAppContext works without a module instance. Each construction overwrites it, so
     * the latest module's context is the one used.
     */
    private static Context context;
    private static ReactContext reactContext;
    public static final String APP_PREFERENCES = "AppPrefs";

    MeasurementModule(ReactApplicationContext reactContext) {
        super(reactContext);
        MeasurementModule.context = reactContext.getApplicationContext();
        MeasurementModule.reactContext = reactContext;
    }

    /**
     * Passes the JS array to MeasurementsViewActivity as an ArrayList extra named "args", and
     * starts it from the current activity.
     */
    @ReactMethod
    public void showMeasurements(ReadableArray args) {
        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(MeasurementModule.getAppContext(), MeasurementsViewActivity.class);
        intent.putExtra("args", args.toArrayList());
        currentActivity.startActivity(intent);
    }

    /**
     * Calls back with a map holding only sessionId and userId. It uses the saved "cookies"
     * preference when it contains both names, otherwise the WebView cookies for baseUrl, and an
     * empty map when there are none. For example, "sessionId=abc; userId=42; theme=dark" yields
     * {sessionId: abc, userId: 42}.
     */
    @ReactMethod
    protected void getSessionAndUserId(String baseUrl, Callback successCallback) {
        // Read session & user cookies from shared preferences first
        SharedPreferences preferences = getAppContext().getSharedPreferences(MeasurementModule.APP_PREFERENCES, Context.MODE_PRIVATE);
        String cookiesString = preferences.getString("cookies", "");

        if (!cookiesString.contains("sessionId") || !cookiesString.contains("userId")) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookiesString = cookieManager.getCookie(baseUrl);

            // If cookies were not defined use empty object
            if (cookiesString == null) {
                successCallback.invoke(Arguments.createMap());
                return;
            }
        }

        String[] cookies = cookiesString.split("; ");
        WritableMap cookieMap = Arguments.createMap();

        for (int i = 0; i <= (cookies.length - 1); i++) {
            // Only entries that split into exactly two parts are kept. So "sessionId=a=b" (three
            // parts) and "userId=" (split drops the trailing empty part, leaving one) are skipped.
            String[] keyValue = cookies[i].trim().split("=");
            if (keyValue.length == 2 && (keyValue[0].equals("sessionId") || keyValue[0].equals("userId"))) {
                cookieMap.putString(keyValue[0], keyValue[1]);
            }
        }

        successCallback.invoke(cookieMap);
    }

    /**
     * Resolves the host name from the internet_test_url string resource, which is a blocking DNS
     * lookup on the calling thread. Any exception, such as an unknown host, returns false.
     */
    public static boolean isInternetAvailable(Context context) {
        try {
            InetAddress ipAddr = InetAddress.getByName(context.getString(R.string.internet_test_url));
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Emits eventName with params, which may be null, to JavaScript listeners through the device
     * event emitter of the given context.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void saveFastMeasurements() {
        // Carries no extras and only signals receivers registered for "onSaveFastMeasurements".
        Intent intent = new Intent("onSaveFastMeasurements");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void nativeProcessCallback(ReadableArray args) {
        Intent intent = new Intent("EventNativeProcessCallback");
        intent.putExtra("args", args.toArrayList());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Forwards only the status string from the response map.
     */
    @ReactMethod
    protected void nativeUnitProcessCallback(ReadableMap response) {
        Intent intent = new Intent("EventNativeUnitProcessCallback");
        intent.putExtra("status", response.getString("status"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * message_title is added only when status is not "success", including when status is null, so
     * receivers must expect it to be absent on success. message is sent in both cases.
     */
    @ReactMethod
    protected void nativeMessageCallback(ReadableMap response) {
        Intent intent = new Intent("EventNativeMessageCallback");
        intent.putExtra("status", response.getString("status"));

        if (!Objects.equals(response.getString("status"), "success")) {
            intent.putExtra("message_title", response.getString("message_title"));
            intent.putExtra("message", response.getString("message"));
        } else {
            intent.putExtra("message", response.getString("message"));
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void liveMeasurementsMessages (String args) {
        Intent intent = new Intent("EventLiveLookInMessages");
        intent.putExtra("message", args);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * tool must be present, or requireNonNull throws. For the "combustion" report, containers is
     * sent as a HashMap extra, and for any other report as a String, so receivers must read it by
     * type according to reportName.
     */
    @ReactMethod
    protected void liveLookData(ReadableMap response) {
        Intent intent = new Intent("EventLiveLookInData");
        intent.putExtra("reportName", response.getString("reportName"));
        intent.putExtra("data", response.getString("measurements"));
        intent.putExtra("tool", Objects.requireNonNull(response.getMap("tool")).toHashMap());

        if (Objects.equals(response.getString("reportName"), "combustion")){
            intent.putExtra("containers", Objects.requireNonNull(response.getMap("containers")).toHashMap());
        } else {
            intent.putExtra("containers", response.getString("containers"));
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only the first array element is forwarded. The array-based methods below likewise read fixed
     * positions; for example, liveLookInChangeTool maps indices 0..3 to values, device,
     * measurement and containerIndex.
     */
    @ReactMethod
    protected void liveLookInContainers(ReadableArray response) {
        Intent intent = new Intent("EventLiveLookInContainers");
        intent.putExtra("containers", response.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void shareLiveLookInConstantValues() {
        Intent intent = new Intent("EventShareLiveLookInConstantValues");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void liveLookInValues(ReadableArray response) {
        Intent intent = new Intent("EventLiveLookInValues");
        intent.putExtra("measurement", response.getString(0));
        intent.putExtra("value", response.getString(1));

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void disconnectLLITool(ReadableArray response) {
        Intent intent = new Intent("EventCleanLLIDisconnectedTool");
        intent.putExtra("name", response.getString(0));
        // containerIndex is read and sent as a string, not a number.
        intent.putExtra("containerIndex", response.getString(1));

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void updateLiveLookInConstantValue(ReadableArray response) {
        Intent intent = new Intent("EventUpdateLiveLookInConstantValue");
        intent.putExtra("name", response.getString(0));
        intent.putExtra("value", response.getString(1));

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void liveLookInChangeTool(ReadableArray response) {
        Intent intent = new Intent("HGEvenChangeToolLiveLookIn");
        intent.putExtra("values", response.getString(0));
        intent.putExtra("device", response.getString(1));
        intent.putExtra("measurement", response.getString(2));
        intent.putExtra("containerIndex", response.getString(3));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void openPDF(ReadableArray args) {
        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(MeasurementModule.getAppContext(), PDFActivity.class);
        // Uses a package-qualified extra key, unlike the plain "args" key used by
        // showMeasurements.
        intent.putExtra("com.dallevan.decom.fp.pdf_args", args.toArrayList());
        currentActivity.startActivity(intent);
    }

    /**
     * Removes the key from AppPrefs only if it is present. commit writes synchronously, unlike the
     * apply used in setMockDongleEnabled.
     */
    @ReactMethod
    protected void removeObjectFromNativePreferences(String key) {
        SharedPreferences preferences = getAppContext().getSharedPreferences(MeasurementModule.APP_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            preferences.edit().remove(key).commit();
        }
    }

    @ReactMethod
    protected void loadingCMTags(ReadableArray response) {
        // Forwards the first element as action_status. loadingWSTags differs only in its action
        // name.
        Intent intent = new Intent("LoadingTagsClampmeter");
        intent.putExtra("action_status", response.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void loadingWSTags(ReadableArray response) {
        Intent intent = new Intent("LoadingTagsWeightScale");
        intent.putExtra("action_status", response.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void loadCMTags(ReadableArray args) {
        Intent intent = new Intent("EventGetClampMeterTags");
        intent.putExtra("tags", args.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void loadWSTags(ReadableArray args) {
        // Has its own action name, distinct from loadCMTags, so the two tag lists reach different
        // receivers.
        Intent intent = new Intent("EventGetClampMeterTagsWeightScale");
        intent.putExtra("tags", args.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void loadTools(ReadableArray args) {
        Intent intent = new Intent("EventGetTools");
        intent.putExtra("tools", args.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    protected void loadFirmwareUpdates(ReadableArray args) {
        Intent intent = new Intent("onFirmwareUpdatesReceived");
        intent.putExtra("firmwareUpdatesReceived", args.getString(0));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @ReactMethod
    public void isMockDongleEnabled(Callback callback) {
        // Reads the default preferences file, not AppPrefs, and returns false when the flag was
        // never set.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("mock_dongle", false);
        callback.invoke(enabled);
    }

    @ReactMethod
    public void setMockDongleEnabled(boolean enabled) {
        // apply updates the in-memory preferences at once, so isMockDongleEnabled sees the new
        // value right away while the disk write finishes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("mock_dongle", enabled)
                .apply();
    }

    @Override
    public String getName() {
        return "NativeMeasurementsModule";
    }

    public static Context getAppContext() {
        // Null until a module instance has been constructed.
        return MeasurementModule.context;
    }

    public static ReactContext getReactContext() {
        return MeasurementModule.reactContext;
    }

}
