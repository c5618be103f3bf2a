// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (React Native is the host and
// can't run here): the members this project calls, backed by JavaOnlyMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
