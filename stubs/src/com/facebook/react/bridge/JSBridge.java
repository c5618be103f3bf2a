// Stand-in for React Native's bridge and its JS side (React Native is the host and can't run
// here). It plays the JS: calls a native module's @ReactMethod by name with JSON arguments, as the
// bridge does (protected methods too), and keeps and prints each event and callback that the
// native side sends to JS.
package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSBridge {
    /** An event or callback that reached JS: its name and its payload. */
    public static class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this::receive;

    Object getJSModule(Class<?> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) return emitter;
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    public void register(NativeModule module) {
        modules.put(module.getName(), module);
    }

    /** Everything JS has received so far, in order. */
    public List<Event> getEvents() {
        return events;
    }

    private void receive(String name, Object data) {
        Event event = new Event(name, data);
        events.add(event);
        System.out.println("JS <- " + event);
    }

    /**
     * Calls moduleName.methodName with the arguments of a JSON array, converted to the method's
     * parameter types: strings, booleans, numbers, ReadableArray and ReadableMap from JSON, and a
     * Callback whose invocation JS receives as the event "callback:" + methodName.
     */
    public void call(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
        Method method = null;
        for (Class<?> c = module.getClass(); c != null && method == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) method = m;
            }
        }
        if (method == null) throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length()) {
            throw new IllegalArgumentException(methodName + " takes " + types.length + " arguments, got " + args.length());
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(types[i], args.isNull(i) ? null : args.get(i), methodName);
        }
        method.setAccessible(true);
        method.invoke(module, values);
    }

    private Object convert(Class<?> type, Object json, String methodName) {
        if (type == Callback.class) {
            return (Callback) results -> receive("callback:" + methodName, Arrays.asList(results));
        }
        if (type == boolean.class || type == Boolean.class) return json;
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
        if (type == String.class) return json == null ? null : json.toString();
        return fromJson(json);
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JavaOnlyArray array = new JavaOnlyArray();
            JSONArray list = (JSONArray) json;
            for (int i = 0; i < list.length(); i++) array.add(fromJson(list.opt(i)));
            return array;
        }
        if (json == JSONObject.NULL) return null;
        // React Native hands every JS number over as a double
        if (json instanceof Number) return ((Number) json).doubleValue();
        return json;
    }
}
