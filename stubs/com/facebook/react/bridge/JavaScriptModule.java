// React Native 宿主程序的替身：JS 模块标记接口
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
