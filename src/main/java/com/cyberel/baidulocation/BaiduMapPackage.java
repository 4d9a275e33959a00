/*
 * Registers this library's native pieces with React Native: createNativeModules builds a
 * BaiduLocationModule and a BaiduMapModule on the same application context, and createViewManagers
 * supplies one BaiduMapViewManager, which backs the map component used from JavaScript.
 */
package com.cyberel.baidulocation;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * 百度地图REACT NATIVE包
 * 负责注册百度地图和百度定位模块
 */
public class BaiduMapPackage implements ReactPackage {
    
    /**
     * 创建Native模块
     * @param reactContext React Native应用上下文
     * @return Native模块列表
     */
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds new module instances, and Arrays.asList returns a fixed-size list, so
        // the two modules are the complete set this package contributes.
        return Arrays.asList(
            new BaiduLocationModule(reactContext),
            new BaiduMapModule(reactContext)
        );
    }
    
    /**
     * 创建视图管理器
     * @param reactContext React Native应用上下文
     * @return 视图管理器列表
     */
    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Arrays.asList(
            new BaiduMapViewManager()
        );
    }
}
