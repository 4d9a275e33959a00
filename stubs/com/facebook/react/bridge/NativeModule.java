// React Native 宿主程序的替身：NativeModule 接口
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
