/*
 * Bridges a Baidu map to React Native by owning one MapService, turning its map and location
 * callbacks into JavaScript device events, and exposing promise-based methods that forward to the
 * service. The constructor builds the service and registers the callback. createMapView then
 * places the map in the native container found by the React tag. onDestroy drops the service and
 * clears the callback flag, so the next createMapView rebuilds both. Until that happens, the
 * forwarding methods hit a null service, and their catch blocks reject the promise.
 */
package com.cyberel.baidulocation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 百度地图REACT NATIVE模块
 * 提供地图视图的创建和控制功能
 */
public class BaiduMapModule extends ReactContextBaseJavaModule {
    /**
     * getName returns this value, so it is the name JavaScript uses to reach the module.
     */
    private static final String NAME = "BaiduMap";
    
    // 事件名称常量
    private static final String EVENT_LOCATION_RECEIVED = "onLocationReceived";
    /**
     * JavaScript listeners must subscribe with exactly these strings, because sendEvent emits
     * under them unchanged.
     */
    private static final String EVENT_MAP_CLICK = "onMapClick";
    private static final String EVENT_MAP_LONG_CLICK = "onMapLongClick";
    private static final String EVENT_MAP_STATUS_CHANGE = "onMapStatusChange";
    
    private final ReactApplicationContext reactContext;
    /**
     * This is null between onDestroy and the next createMapView. The lifecycle methods check for
     * that, but the promise methods rely on their catch blocks.
     */
    private MapService mapService;
    /**
     * This flag stops a second registration on the same service. onDestroy resets it so a rebuilt
     * service gets its callback.
     */
    private boolean isMapCallbackSet = false;

    public BaiduMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The service exists as soon as the module is constructed, before any view has been
        // attached.
        initMapService();
    }

    /**
     * 初始化地图服务
     */
    private void initMapService() {
        mapService = new MapService(reactContext);
        // The callback is registered right after the service is created. This works only because
        // the flag is false on a new module and again after onDestroy.
        setupMapCallback();
    }

    /**
     * 设置地图回调
     */
    private void setupMapCallback() {
        // If the flag were left true after a rebuild, this early return would leave the new
        // service without any callback, and no events would reach JavaScript.
        if (isMapCallbackSet) {
            return;
        }
        
        mapService.setMapCallback(new MapService.MapCallback() {
            @Override
            public void onLocationReceived(BDLocation location) {
                // The location may be null. convertLocationToMap then sends success false with a
                // message instead of coordinates.
                WritableMap locationData = convertLocationToMap(location);
                sendEvent(EVENT_LOCATION_RECEIVED, locationData);
            }

            @Override
            public void onMapClick(LatLng latLng) {
                WritableMap clickData = Arguments.createMap();
                // Click and long-click events carry the same latitude/longitude shape and differ
                // only in the event name.
                clickData.putDouble("latitude", latLng.latitude);
                clickData.putDouble("longitude", latLng.longitude);
                sendEvent(EVENT_MAP_CLICK, clickData);
            }

            @Override
            public void onMapLongClick(LatLng latLng) {
                WritableMap clickData = Arguments.createMap();
                clickData.putDouble("latitude", latLng.latitude);
                clickData.putDouble("longitude", latLng.longitude);
                sendEvent(EVENT_MAP_LONG_CLICK, clickData);
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                WritableMap statusData = Arguments.createMap();
                // mapStatus.target is the map centre. Its coordinates are sent together with the
                // zoom, rotate and overlook values.
                statusData.putDouble("latitude", mapStatus.target.latitude);
                statusData.putDouble("longitude", mapStatus.target.longitude);
                statusData.putDouble("zoom", mapStatus.zoom);
                statusData.putDouble("rotate", mapStatus.rotate);
                statusData.putDouble("overlook", mapStatus.overlook);
                sendEvent(EVENT_MAP_STATUS_CHANGE, statusData);
            }
        });
        
        // The flag is set only after setMapCallback returns, so an exception there leaves it false
        // and a later call can retry.
        isMapCallbackSet = true;
    }

    /**
     * 获取模块名称
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 创建地图视图
     * @param tag ReactNative视图标签
     * @param promise Promise回调
     */
    @ReactMethod
    public void createMapView(int tag, Promise promise) {
        try {
            // React Native 以 tag 作为视图 id：在当前 Activity 中找到该视图容器，放入本模块的地图
            Activity activity = reactContext.getCurrentActivity();
            // With no current activity the view stays null and is rejected by the next check.
            View view = activity != null ? activity.findViewById(tag) : null;
            // instanceof is false for null, so this single test covers a missing activity, an
            // unknown tag, and a view that cannot hold children.
            if (!(view instanceof ViewGroup)) {
                promise.reject("E_CREATE_MAP", "找不到 tag 为 " + tag + " 的视图容器");
                return;
            }
            if (mapService == null) initMapService(); // onDestroy 之后重新建立地图服务
            // The container comes from the current activity, so this must run after the React view
            // with that tag has been mounted.
            mapService.createMapView((ViewGroup) view);
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            // The tag is echoed back so the caller can match the result to the view it asked for.
            result.putInt("tag", tag);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_CREATE_MAP", e);
        }
    }

    /**
     * 设置地图中心
     * @param center 中心坐标
     * @param promise Promise回调
     */
    @ReactMethod
    public void setMapCenter(ReadableMap center, Promise promise) {
        try {
            // ReadableMap.getDouble throws when the key is missing. The catch turns that into an
            // E_SET_CENTER rejection.
            double latitude = center.getDouble("latitude");
            double longitude = center.getDouble("longitude");
            
            LatLng latLng = new LatLng(latitude, longitude);
            mapService.setMapCenter(latLng);
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_SET_CENTER", e);
        }
    }

    /**
     * 设置地图缩放级别
     * @param zoom 缩放级别
     * @param promise Promise回调
     */
    @ReactMethod
    public void setMapZoom(float zoom, Promise promise) {
        try {
            // The zoom value is passed through unchanged, without any range check here.
            mapService.setMapZoom(zoom);
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_SET_ZOOM", e);
        }
    }

    /**
     * 设置地图类型
     * @param mapType 地图类型常量
     * @param promise Promise回调
     */
    @ReactMethod
    public void setMapType(int mapType, Promise promise) {
        try {
            // The map type integer goes straight to MapService. Any mapping to Baidu constants
            // happens there.
            mapService.setMapType(mapType);
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_SET_MAP_TYPE", e);
        }
    }

    /**
     * 移动到指定位置
     * @param location 位置坐标
     * @param promise Promise回调
     */
    @ReactMethod
    public void moveToLocation(ReadableMap location, Promise promise) {
        try {
            double latitude = location.getDouble("latitude");
            double longitude = location.getDouble("longitude");
            // Zoom is optional and defaults to 16. For example, {latitude: 39.9, longitude: 116.4}
            // moves at zoom 16f, while adding zoom: 18.5 gives 18.5f.
            float zoom = location.hasKey("zoom") ? 
                (float) location.getDouble("zoom") : 16f;
            
            LatLng latLng = new LatLng(latitude, longitude);
            mapService.moveToLocation(latLng, zoom);
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("message", "移动到指定位置");
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_MOVE_TO_LOCATION", e);
        }
    }

    /**
     * 检查地图状态
     * @param promise Promise回调
     */
    @ReactMethod
    public void isMapReady(Promise promise) {
        try {
            // Success is true whenever the call itself completes, so a map that is not ready still
            // resolves, with isReady false.
            boolean isReady = mapService.isMapReady();
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putBoolean("isReady", isReady);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_CHECK_MAP_STATUS", e);
        }
    }

    /**
     * 生命周期管理 - 前台
     */
    @ReactMethod
    public void onResume() {
        // Unlike the promise methods, the lifecycle calls do nothing when the service is absent,
        // instead of failing.
        if (mapService != null) {
            mapService.onResume();
        }
    }

    /**
     * 生命周期管理 - 后台
     */
    @ReactMethod
    public void onPause() {
        if (mapService != null) {
            mapService.onPause();
        }
    }

    /**
     * 生命周期管理 - 销毁
     */
    @ReactMethod
    public void onDestroy() {
        if (mapService != null) {
            mapService.onDestroy();
            // Clearing the reference is what makes createMapView build a fresh service next time.
            mapService = null;
        }
        // This reset runs even if there was no service, so the next initMapService always
        // registers the callback.
        isMapCallbackSet = false;
    }

    /**
     * 将百度定位信息转换为WritableMap
     */
    private WritableMap convertLocationToMap(BDLocation location) {
        // Every location event carries a success flag, so JavaScript can tell an empty fix apart
        // from real data.
        WritableMap locationData = Arguments.createMap();
        
        if (location != null) {
            locationData.putBoolean("success", true);
            locationData.putDouble("latitude", location.getLatitude());
            locationData.putDouble("longitude", location.getLongitude());
            // The accuracy field takes its value from BDLocation.getRadius.
            locationData.putDouble("accuracy", location.getRadius());
            locationData.putDouble("direction", location.getDirection());
            locationData.putDouble("speed", location.getSpeed());
            locationData.putDouble("altitude", location.getAltitude());
            
            // 地址信息
            locationData.putString("address", location.getAddrStr());
            locationData.putString("country", location.getCountry());
            locationData.putString("province", location.getProvince());
            locationData.putString("city", location.getCity());
            locationData.putString("district", location.getDistrict());
            locationData.putString("street", location.getStreet());
            locationData.putString("streetNumber", location.getStreetNumber());
            locationData.putString("locationDescribe", location.getLocationDescribe());
            
            // 时间与定位类型信息
            locationData.putString("time", location.getTime());
            // The raw Baidu locType code is passed on as-is, without any interpretation here.
            locationData.putInt("locType", location.getLocType());
            locationData.putString("coordType", location.getCoorType());
        } else {
            locationData.putBoolean("success", false);
            locationData.putString("message", "定位信息为空");
        }
        
        return locationData;
    }

    /**
     * 发送事件到React Native
     */
    private void sendEvent(String eventName, WritableMap params) {
        // The event goes through React Native's RCTDeviceEventEmitter, which delivers it to every
        // JavaScript listener registered under eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
