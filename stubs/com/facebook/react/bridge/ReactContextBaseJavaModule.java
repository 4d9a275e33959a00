// React Native 宿主程序的替身：Java 原生模块基类
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Keeps no context, unlike React Native's base class.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
