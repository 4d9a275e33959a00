// React Native 宿主程序的替身：建立交给 JS 的对象
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
