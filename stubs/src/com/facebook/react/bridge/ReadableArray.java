// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (React Native is the host
// and can't run here): the members this project calls, backed by JavaOnlyArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    String getString(int index);

    ArrayList<Object> toArrayList();
}
