// React Native 宿主程序的替身：JS 一侧，由宿主传入
package com.facebook.react.bridge;

public interface CatalystInstance {
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
