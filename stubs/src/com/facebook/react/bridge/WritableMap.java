// Stand-in for React Native's com.facebook.react.bridge.WritableMap (React Native is the host and
// can't run here): the members this project calls, backed by JavaOnlyMap.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);
}
