/*
 * Exposes a native map view to React Native under the name BaiduMapView. The manager turns props
 * and the moveToLocation command into calls on an inner FrameLayout container, which owns a
 * MapService and a location button and forwards MapService callbacks to JavaScript as direct
 * events. The center, zoom and myLocation props can arrive before the container's posted ready
 * step runs, so they are held in pending fields and applied when that step runs. The ready step
 * then sends onMapReady and starts auto-location. Attaching and detaching the view resume and
 * pause the service, and dropping the view destroys it.
 */
package com.cyberel.baidulocation;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

/**
 * 百度地图VIEW管理器
 * 负责创建和管理百度地图视图组件
 */
public class BaiduMapViewManager extends SimpleViewManager<FrameLayout> {
    
    /** React Native组件名称 */
    private static final String REACT_CLASS = "BaiduMapView";
    
    /** 事件名称常量 */
    private static final String EVENT_ON_MAP_READY = "onMapReady";
    /**
     * Each event name is used both as the key and as the registrationName in
     * getExportedCustomDirectEventTypeConstants, so the JavaScript handler prop has the same name,
     * for example onMapClick.
     */
    private static final String EVENT_ON_LOCATION_RECEIVED = "onLocationReceived";
    private static final String EVENT_ON_MAP_CLICK = "onMapClick";
    private static final String EVENT_ON_MAP_LONG_CLICK = "onMapLongClick";

    /**
     * 获取组件名称（必须与React Native端的requireNativeComponent中的name一致）
     */
    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * 创建视图实例
     */
    @NonNull
    @Override
    protected FrameLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        // The container creates its own MapService and location button in its constructor, so each
        // mounted component gets a separate map.
        return new BaiduMapViewContainer(reactContext);
    }

    /**
     * 视图销毁时的清理
     */
    @Override
    public void onDropViewInstance(@NonNull FrameLayout view) {
        // After onDestroy the container's mapService is null, so any prop call that still arrives
        // for this view reaches only the null checks and does nothing to the map.
        super.onDropViewInstance(view);
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).onDestroy();
        }
    }

    /**
     * 设置地图中心点
     * @param view 地图视图容器
     * @param center 中心点坐标 [latitude, longitude]
     */
    @ReactProp(name = "center")
    public void setCenter(FrameLayout view, @Nullable ReadableArray center) {
        // A null array or one with fewer than two entries is ignored and the current center stays;
        // extra entries are not read, so [30.0, 120.0, 5] centers on latitude 30.0, longitude
        // 120.0.
        if (view instanceof BaiduMapViewContainer && center != null && center.size() >= 2) {
            double latitude = center.getDouble(0);
            double longitude = center.getDouble(1);
            ((BaiduMapViewContainer) view).setMapCenter(new LatLng(latitude, longitude));
        }
    }

    /**
     * 设置地图缩放级别
     * @param view 地图视图容器
     * @param zoom 缩放级别
     */
    @ReactProp(name = "zoom", defaultFloat = 15f)
    public void setZoom(FrameLayout view, float zoom) {
        // When JavaScript removes the prop, React passes the default of 15, so the zoom goes back
        // to 15 rather than staying where it was.
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setMapZoom(zoom);
        }
    }

    /**
     * 设置地图类型
     * @param view 地图视图容器
     * @param mapType 地图类型
     */
    @ReactProp(name = "mapType", defaultInt = 1)
    public void setMapType(FrameLayout view, int mapType) {
        // Unlike center and zoom, the map type is not held for later; the container applies it at
        // once.
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setMapType(mapType);
        }
    }

    /**
     * 设置是否自动定位
     * @param view 地图视图容器
     * @param autoLocation 是否自动定位
     */
    @ReactProp(name = "autoLocation", defaultBoolean = true)
    public void setAutoLocation(FrameLayout view, boolean autoLocation) {
        // Defaults to true, so auto-location runs unless JavaScript passes false.
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setAutoLocation(autoLocation);
        }
    }

    /**
     * 设置自动定位模式
     * @param view 地图视图容器
     * @param autoLocationMode single | continuous
     */
    @ReactProp(name = "autoLocationMode")
    public void setAutoLocationMode(FrameLayout view, @Nullable String autoLocationMode) {
        // When the prop is removed this receives null, which the container turns into single mode.
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setAutoLocationMode(autoLocationMode);
        }
    }

    /**
     * 设置是否显示定位按钮
     * @param view 地图视图容器
     * @param showLocationButton 是否显示定位按钮
     */
    @ReactProp(name = "showLocationButton", defaultBoolean = true)
    public void setShowLocationButton(FrameLayout view, boolean showLocationButton) {
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setShowLocationButton(showLocationButton);
        }
    }

    /**
     * 设置“我的位置”标记
     */
    @ReactProp(name = "myLocation")
    public void setMyLocation(FrameLayout view, @Nullable ReadableMap myLocation) {
        // A null map is ignored by the container, so removing the prop leaves the last marker in
        // place.
        if (view instanceof BaiduMapViewContainer) {
            ((BaiduMapViewContainer) view).setMyLocation(myLocation);
        }
    }

    /**
     * 处理视图命令：moveToLocation [latitude, longitude, zoom]
     */
    @Override
    public void receiveCommand(@NonNull FrameLayout view, String commandId, @Nullable ReadableArray args) {
        // Any other command id, or fewer than three arguments, is ignored without error; the third
        // argument is narrowed to float, so [30.0, 120.0, 16] moves to that point at zoom 16.
        if ("moveToLocation".equals(commandId) && view instanceof BaiduMapViewContainer && args != null && args.size() >= 3) {
            ((BaiduMapViewContainer) view).moveToLocation(args.getDouble(0), args.getDouble(1), (float) args.getDouble(2));
        }
    }

    /**
     * 获取支持的事件类型
     */
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // These are direct events: sendEvent dispatches to a single view tag, and the
        // registrationName selects the handler prop that receives the payload.
        return MapBuilder.<String, Object>builder()
                .put(EVENT_ON_MAP_READY, MapBuilder.of("registrationName", EVENT_ON_MAP_READY))
                .put(EVENT_ON_LOCATION_RECEIVED, MapBuilder.of("registrationName", EVENT_ON_LOCATION_RECEIVED))
                .put(EVENT_ON_MAP_CLICK, MapBuilder.of("registrationName", EVENT_ON_MAP_CLICK))
                .put(EVENT_ON_MAP_LONG_CLICK, MapBuilder.of("registrationName", EVENT_ON_MAP_LONG_CLICK))
                .build();
    }

    /**
     * 百度地图视图容器
     * 包装百度地图的MapView并提供与React Native的交互
     */
    private static class BaiduMapViewContainer extends FrameLayout {
        /**
         * Becomes null after onDestroy; every method that uses it checks for null first.
         */
        private MapService mapService;
        private ReactContext reactContext;
        private boolean autoLocation = true;
        private String autoLocationMode = "single";
        private boolean showLocationButton = true;
        /**
         * Stays false until the posted ready step runs; until then setMapCenter, setMapZoom and
         * setMyLocation store their values instead of applying them.
         */
        private boolean isMapReady = false;
        private LatLng pendingCenter = null;
        /**
         * Boxed types let null mean nothing pending; a second call before ready replaces the first
         * value, so only the latest one is applied.
         */
        private Float pendingZoom = null;
        /**
         * These four pending fields are written and cleared together; direction and accuracy may
         * stay null even when a position is pending.
         */
        private Double pendingMyLat = null;
        private Double pendingMyLng = null;
        private Float pendingMyDirection = null;
        private Float pendingMyAccuracy = null;
        private ImageButton locationButton;

        public BaiduMapViewContainer(ReactContext context) {
            super(context);
            // Kept for sendEvent, which needs the JS module from this context to deliver events.
            this.reactContext = context;
            initMapService();
        }

        /**
         * 初始化地图服务
         */
        private void initMapService() {
            mapService = new MapService(getContext());
            mapService.createMapView(this);
            // 定位按钮：点击移动到当前位置
            locationButton = new ImageButton(getContext());
            locationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
            // Checks mapService because the button is still clickable after onDestroy has cleared
            // it.
            locationButton.setOnClickListener(v -> {
                if (mapService != null) mapService.moveToCurrentLocation();
            });
            // Wraps the button to its own size and places it in the bottom-end corner of the
            // container.
            addView(locationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            mapService.setMapCallback(new MapService.MapCallback() {
                @Override
                public void onLocationReceived(BDLocation location) {
                    // The location may be null, in which case convertLocationToMap builds a
                    // payload with success set to false.
                    WritableMap locationData = convertLocationToMap(location);
                    sendEvent(EVENT_ON_LOCATION_RECEIVED, locationData);
                }

                @Override
                public void onMapClick(LatLng latLng) {
                    // Each click builds a new map with only latitude and longitude, the same shape
                    // that the long-click handler sends.
                    WritableMap clickData = Arguments.createMap();
                    clickData.putDouble("latitude", latLng.latitude);
                    clickData.putDouble("longitude", latLng.longitude);
                    sendEvent(EVENT_ON_MAP_CLICK, clickData);
                }

                @Override
                public void onMapLongClick(LatLng latLng) {
                    WritableMap clickData = Arguments.createMap();
                    clickData.putDouble("latitude", latLng.latitude);
                    clickData.putDouble("longitude", latLng.longitude);
                    sendEvent(EVENT_ON_MAP_LONG_CLICK, clickData);
                }

                // Map status changes are not forwarded to JavaScript; this handler has no body.
                @Override
                public void onMapStatusChange(MapStatus mapStatus) {
                }
            });

            // 地图初始化完成，延迟触发MapReady事件
            post(() -> {
                isMapReady = true;
                
                // 应用待处理的配置
                if (pendingZoom != null) {
                    mapService.setMapZoom(pendingZoom);
                    pendingZoom = null;
                }
                if (pendingCenter != null) {
                    mapService.setMapCenter(pendingCenter);
                    pendingCenter = null;
                }
                // A position is applied only when both coordinates are present; direction and
                // accuracy are passed through even if they are null.
                if (pendingMyLat != null && pendingMyLng != null) {
                    mapService.setMyLocation(pendingMyLat, pendingMyLng, pendingMyDirection, pendingMyAccuracy);
                    pendingMyLat = null;
                    pendingMyLng = null;
                    pendingMyDirection = null;
                    pendingMyAccuracy = null;
                }
                
                WritableMap readyData = Arguments.createMap();
                readyData.putBoolean("ready", true);
                // Sent after the pending values are applied, so JavaScript gets onMapReady with
                // the initial props already on the map.
                sendEvent(EVENT_ON_MAP_READY, readyData);
                
                // 如果启用自动定位，开始定位
                if (autoLocation) {
                    if (isSingleMode()) {
                        mapService.autoLocateSingle();
                    } else {
                        mapService.autoLocateContinuous();
                    }
                }
            });
        }

        /**
         * 设置地图中心
         */
        public void setMapCenter(LatLng latLng) {
            // Before ready only the latest center is kept; after ready each call goes straight to
            // the service.
            if (mapService != null && isMapReady) {
                mapService.setMapCenter(latLng);
            } else {
                pendingCenter = latLng;
            }
        }

        /**
         * 设置地图缩放
         */
        public void setMapZoom(float zoom) {
            if (mapService != null && isMapReady) {
                mapService.setMapZoom(zoom);
            } else {
                pendingZoom = zoom;
            }
        }

        /**
         * 设置地图类型
         */
        public void setMapType(int mapType) {
            // Applied whenever the service exists, even before the ready step runs.
            if (mapService != null) {
                mapService.setMapType(mapType);
            }
        }

        /**
         * 设置自动定位
         */
        public void setAutoLocation(boolean autoLocation) {
            // Stored before the readiness check so that the ready step picks up the value if it is
            // set before the map is ready.
            this.autoLocation = autoLocation;
            
            // After ready, true starts locating again in the current mode and false calls
            // stopLocation; before ready only the stored flag changes.
            if (mapService != null && isMapReady) {
                if (autoLocation) {
                    if (isSingleMode()) {
                        mapService.autoLocateSingle();
                    } else {
                        mapService.autoLocateContinuous();
                    }
                } else {
                    mapService.stopLocation();
                }
            }
        }

        public void setAutoLocationMode(@Nullable String autoLocationMode) {
            // Trims and lowercases the value, so " Continuous " becomes continuous, while null or
            // any other value such as "foo" becomes single.
            String normalized = autoLocationMode == null ? "single" : autoLocationMode.trim().toLowerCase();
            if (!"continuous".equals(normalized)) {
                normalized = "single";
            }
            this.autoLocationMode = normalized;

            // When already ready with auto-location on, changing the mode calls the locate method
            // for the new mode right away.
            if (mapService != null && isMapReady && autoLocation) {
                if (isSingleMode()) {
                    mapService.autoLocateSingle();
                } else {
                    mapService.autoLocateContinuous();
                }
            }
        }

        private boolean isSingleMode() {
            // Any stored value other than continuous counts as single mode.
            return !"continuous".equals(autoLocationMode);
        }

        /**
         * 设置是否显示定位按钮
         */
        public void setShowLocationButton(boolean showLocationButton) {
            this.showLocationButton = showLocationButton;
            // locationButton is created in the constructor, so it is set here; GONE also removes
            // the button from the layout, not just from view.
            locationButton.setVisibility(showLocationButton ? VISIBLE : GONE);
        }

        /**
         * 设置“我的位置”标记
         */
        public void setMyLocation(@Nullable ReadableMap myLocation) {
            // A null prop leaves the current marker and any pending values unchanged.
            if (myLocation == null) return;
            Double lat = null;
            Double lng = null;
            Float direction = null;
            Float accuracy = null;

            // Any failure while reading, such as a key holding a non-number, is swallowed; values
            // read before the failing key are kept and the rest stay null.
            try {
                if (myLocation.hasKey("latitude") && !myLocation.isNull("latitude")) {
                    lat = myLocation.getDouble("latitude");
                }
                if (myLocation.hasKey("longitude") && !myLocation.isNull("longitude")) {
                    lng = myLocation.getDouble("longitude");
                }
                if (myLocation.hasKey("direction") && !myLocation.isNull("direction")) {
                    direction = (float) myLocation.getDouble("direction");
                }
                if (myLocation.hasKey("accuracy") && !myLocation.isNull("accuracy")) {
                    accuracy = (float) myLocation.getDouble("accuracy");
                }
            } catch (Throwable ignored) {
                // ignore invalid props
            }

            // Without both coordinates nothing is applied or stored, so a map with only latitude
            // has no effect.
            if (lat == null || lng == null) return;

            if (mapService != null && isMapReady) {
                mapService.setMyLocation(lat, lng, direction, accuracy);
            } else {
                // Replaces the whole pending set, so a later call without direction clears a
                // direction that was pending before.
                pendingMyLat = lat;
                pendingMyLng = lng;
                pendingMyDirection = direction;
                pendingMyAccuracy = accuracy;
            }
        }

        /**
         * 移动到指定位置
         */
        public void moveToLocation(double latitude, double longitude, float zoom) {
            // Not gated on isMapReady and not stored, so a call made before ready goes straight to
            // the service.
            if (mapService != null) {
                LatLng latLng = new LatLng(latitude, longitude);
                mapService.moveToLocation(latLng, zoom);
            }
        }

        /**
         * 生命周期管理
         */
        @Override
        protected void onAttachedToWindow() {
            // Attach resumes and detach pauses the service; once onDestroy has run, both checks
            // skip.
            super.onAttachedToWindow();
            if (mapService != null) {
                mapService.onResume();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (mapService != null) {
                mapService.onPause();
            }
        }

        /**
         * 销毁资源
         */
        public void onDestroy() {
            if (mapService != null) {
                // Cleared after destroy so that repeated onDestroy calls and later prop updates
                // skip the service.
                mapService.onDestroy();
                mapService = null;
            }
        }

        /**
         * 转换定位信息为Map
         */
        private WritableMap convertLocationToMap(BDLocation location) {
            WritableMap locationData = Arguments.createMap();
            
            // For a null location the payload has only success false and a message, with no
            // coordinate fields.
            if (location != null) {
                locationData.putBoolean("success", true);
                locationData.putDouble("latitude", location.getLatitude());
                locationData.putDouble("longitude", location.getLongitude());
                // accuracy comes from the location's radius, and direction, speed and altitude are
                // copied as they are.
                locationData.putDouble("accuracy", location.getRadius());
                locationData.putDouble("direction", location.getDirection());
                locationData.putDouble("speed", location.getSpeed());
                locationData.putDouble("altitude", location.getAltitude());
                
                locationData.putString("address", location.getAddrStr());
                locationData.putString("country", location.getCountry());
                locationData.putString("province", location.getProvince());
                locationData.putString("city", location.getCity());
                locationData.putString("district", location.getDistrict());
                locationData.putString("street", location.getStreet());
                locationData.putString("streetNumber", location.getStreetNumber());
                locationData.putString("locationDescribe", location.getLocationDescribe());
                
                locationData.putString("time", location.getTime());
                // locType and coordType are passed through raw for JavaScript to interpret.
                locationData.putInt("locType", location.getLocType());
                locationData.putString("coordType", location.getCoorType());
            } else {
                locationData.putBoolean("success", false);
                locationData.putString("message", "定位信息为空");
            }
            
            return locationData;
        }

        /**
         * 发送事件
         */
        private void sendEvent(String eventName, WritableMap params) {
            // getId() is the React tag of this view, which routes the event to the component
            // instance that owns it.
            if (reactContext != null) {
                reactContext.getJSModule(RCTEventEmitter.class)
                        .receiveEvent(getId(), eventName, params);
            }
        }
    }
}
