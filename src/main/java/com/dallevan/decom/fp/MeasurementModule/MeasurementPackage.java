/*
 * Registers one native module with the React Native host, a MeasurementModule built on the host's
 * React context, and no view managers, so the module adds no native UI components.
 */
package com.dallevan.decom.fp.MeasurementModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the host the bridge module; it lives beside MeasurementModule, whose constructor is
 * package-private.
 */
public class MeasurementPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new MeasurementModule is made each time the host asks for its modules.
        return Collections.singletonList(new MeasurementModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
