// React Native 宿主程序的替身：交给 JS 的对象
package com.facebook.react.bridge;

/**
 * Lacks the real putNull, putMap and putArray.
 */
public interface WritableMap extends ReadableMap {
    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
