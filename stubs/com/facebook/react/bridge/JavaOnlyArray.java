// React Native 宿主程序的替身：以 Java 集合保存的 ReadableArray
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

/**
 * Only size and getDouble exist here, while the library's class reads every value type.
 */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> mBackingList;

    private JavaOnlyArray(Object... values) {
        mBackingList = Arrays.asList(values);
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    @Override public int size() { return mBackingList.size(); }
    @Override public double getDouble(int index) { return ((Number) mBackingList.get(index)).doubleValue(); }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
