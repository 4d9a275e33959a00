// React Native 宿主程序的替身：JS 传来的只读对象
package com.facebook.react.bridge;

/**
 * Declares only some of React Native's ReadableMap getters.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);
}
