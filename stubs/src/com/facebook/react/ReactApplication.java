// Stand-in for React Native's com.facebook.react.ReactApplication (React Native is the host and
// can't run here).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
