// React Native 宿主程序的替身：视图事件发往 JS 的通道
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter extends JavaScriptModule {
    /**
     * Lacks receiveTouches, which React Native's interface declares.
     */
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
