package com.dallevan.decom.fp;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * The name of the main component registered from JavaScript, used to schedule rendering of
     * the component.
     */
    @Override
    protected String getMainComponentName() {
        return "HVACMeasurements";
    }
}
