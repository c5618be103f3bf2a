// Stand-in for React Native's com.facebook.react.bridge.Callback (React Native is the host and
// can't run here): a JS function that a module method answers through.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
