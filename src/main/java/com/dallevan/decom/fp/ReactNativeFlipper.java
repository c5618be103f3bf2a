/*
 * Provides a Flipper initialization entry point whose empty body makes calls to it do nothing.
 */
package com.dallevan.decom.fp;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {


    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
