// React Native 宿主程序的替身：JS 传来的只读数组
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    double getDouble(int index);
}
