// React Native 宿主程序的替身：以 Java 集合保存的 ReadableMap / WritableMap
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    /** 按 键, 值, 键, 值 … 的顺序建立 */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // A trailing key with no value is silently dropped here, while React Native's JavaOnlyMap
        // throws IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.mBackingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override public boolean hasKey(String name) { return mBackingMap.containsKey(name); }
    @Override public boolean isNull(String name) { return mBackingMap.get(name) == null; }
    @Override public double getDouble(String name) { return ((Number) mBackingMap.get(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) mBackingMap.get(name); }
    @Override public String getString(String name) { return (String) mBackingMap.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) mBackingMap.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) mBackingMap.get(name); }

    @Override public void putDouble(String key, double value) { mBackingMap.put(key, value); }
    @Override public void putInt(String key, int value) { mBackingMap.put(key, value); }
    @Override public void putString(String key, String value) { mBackingMap.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { mBackingMap.put(key, value); }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
