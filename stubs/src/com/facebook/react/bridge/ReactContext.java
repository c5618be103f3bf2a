// Stand-in for React Native's com.facebook.react.bridge.ReactContext (React Native is the host and
// can't run here): the context modules run in, with the current activity and the JS modules that
// JSBridge plays.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private Activity currentActivity;
    private final JSBridge bridge = new JSBridge();

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public JSBridge getBridge() {
        return bridge;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(bridge.getJSModule(jsInterface));
    }
}
