// Stand-in for React Native's com.facebook.react.bridge.NativeModule (React Native is the host and
// can't run here).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
