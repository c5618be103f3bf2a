// Stand-in for React Native's com.facebook.react.bridge.JavaOnlyArray (React Native is the host
// and can't run here): a ReadableArray kept in a list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    /** Nested maps and arrays become HashMaps and ArrayLists, as in React Native. */
    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : values) {
            out.add(Arguments.toJava(value));
        }
        return out;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
