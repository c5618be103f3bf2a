// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (React
// Native is the host and can't run here): the emitter of events to JS, which JSBridge plays.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
