/*
 * Wraps a Baidu MapView and a shared LocationServiceManager so callers can show the device
 * position and forward map gestures. The constructor initialises the SDK once per process,
 * initialises the manager with the application context and registers mInternalCallback. Each fix
 * then flows through that callback into mCurrentLocation, updateLocationOnMap and finally the
 * optional MapCallback. createMapView or setMapView must run first: until setupMap sets
 * isMapReady, the camera methods do nothing. The host forwards onResume, onPause and onDestroy to
 * keep the MapView's lifecycle in step.
 */
package com.cyberel.baidulocation;

import android.content.Context;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

public class MapService {

    public interface MapCallback {
        void onMapClick(LatLng latLng);
        void onMapLongClick(LatLng latLng);
        void onMapStatusChange(MapStatus mapStatus);
        void onLocationReceived(BDLocation location);
    }

    private Context mContext;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationServiceManager mManager;
    private MapCallback mMapCallback;
    /**
     * Set to true only at the end of setupMap; moveToLocation, setMapCenter, setMapZoom and
     * setMyLocation check it.
     */
    private boolean isMapReady = false;
    /**
     * When true, the next fix recentres the camera. The request methods set it back to true only
     * while no fix is cached.
     */
    private boolean isFirstLocation = true;
    private BDLocation mCurrentLocation;
    private static boolean sSdkInitialized = false;

    /**
     * Registered in the constructor and again in each autoLocate call, and removed in stopLocation
     * and onDestroy.
     */
    private final LocationService.LocationCallback mInternalCallback = new LocationService.LocationCallback() {
        @Override
        public void onLocationReceived(BDLocation location) {
            mCurrentLocation = location;
            updateLocationOnMap(location);
            if (mMapCallback != null) {
                mMapCallback.onLocationReceived(location);
            }
        }
    };

    public MapService(Context context) {
        this.mContext = context;
        ensureSdkInitialized(context);
        this.mManager = LocationServiceManager.getInstance();
        this.mManager.initialize(context.getApplicationContext(), LocationServiceManager.resolveDefaultCoorType(context));
        this.mManager.registerCallback(mInternalCallback);
    }

    public MapView createMapView(ViewGroup parent) {
        // Only the first call builds the view. Later calls reuse it, so a view already attached to
        // a parent must be detached before a new parent is passed, because ViewGroup.addView
        // rejects a child that has a parent.
        if (mMapView == null) {
            mMapView = new MapView(mContext);
            mBaiduMap = mMapView.getMap();
            // 尝试隐藏缩放控制条，忽略异常
            try { mMapView.showZoomControls(false); } catch (Throwable ignore) { }
            setupMap();
        }

        if (parent != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mMapView.setLayoutParams(lp);
            parent.addView(mMapView);
        }

        return mMapView;
    }

    /**
     * Adopts a MapView made elsewhere and ignores null. setupMap runs again, which resets the
     * camera and replaces the listeners.
     */
    public void setMapView(MapView mapView) {
        if (mapView != null) {
            this.mMapView = mapView;
            this.mBaiduMap = mMapView.getMap();
            setupMap();
        }
    }

    private void setupMap() {
        if (mBaiduMap == null) return;

        MapStatus.Builder statusBuilder = new MapStatus.Builder();
        // Fixed start view at zoom 15, shown until the first fix moves the camera to zoom 16.
        statusBuilder.target(new LatLng(39.945, 116.404)).zoom(15f);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(statusBuilder.build());
        mBaiduMap.setMapStatus(update);

        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMyLocationEnabled(true);

        // NORMAL mode does not move the camera with the fix, so updateLocationOnMap recentres by
        // hand. The flag turns on the direction arrow, null keeps the default marker, and the two
        // ints are the fill and stroke colours of the accuracy circle.
        MyLocationConfiguration config = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,
                true,
                null,
                0xAAFFFF88,
                0xAA00FF00);
        mBaiduMap.setMyLocationConfiguration(config);

        setupMapListeners();
        isMapReady = true;
    }

    private void setupMapListeners() {
        if (mBaiduMap == null) return;

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mMapCallback != null) mMapCallback.onMapClick(latLng);
            }

            // POI taps are consumed here and not passed to MapCallback.
            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
            }
        });

        mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if (mMapCallback != null) mMapCallback.onMapLongClick(latLng);
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
            }

            // Only in-progress changes are forwarded, and these may fire many times during one
            // gesture. Start and finish events are dropped.
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                if (mMapCallback != null) mMapCallback.onMapStatusChange(mapStatus);
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }
        });
    }

    /**
     * Example: after autoLocateContinuous with nothing cached, the first fix pans to that point at
     * zoom 16. Later fixes only move the dot, so the user's own panning is kept. Unlike
     * setMyLocation, this does not check isMapReady.
     */
    public void updateLocationOnMap(BDLocation location) {
        if (mBaiduMap == null || location == null) return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(location.getDirection())
                .latitude(latLng.latitude)
                .longitude(latLng.longitude)
                .build();
        mBaiduMap.setMyLocationData(data);

        if (isFirstLocation) {
            moveToLocation(latLng, 16f);
            isFirstLocation = false;
        }
    }

    /**
     * 设置当前位置（调用自身原生API即可，不做定位操作）
     */
    public void setMyLocation(double latitude, double longitude, Float direction, Float accuracy) {
        if (mBaiduMap == null || !isMapReady) return;
        // A null direction or accuracy becomes 0. The camera, mCurrentLocation and isFirstLocation
        // are left untouched.
        float dir = direction != null ? direction : 0f;
        float acc = accuracy != null ? accuracy : 0f;
        LatLng latLng = new LatLng(latitude, longitude);
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(acc)
                .direction(dir)
                .latitude(latLng.latitude)
                .longitude(latLng.longitude)
                .build();
        mBaiduMap.setMyLocationData(data);
    }

    public void autoLocateSingle() {
        if (mManager == null) return;
        // Once a fix is cached, later requests do not recentre. moveToCurrentLocation covers that
        // case.
        if (mCurrentLocation == null) {
            isFirstLocation = true;
        }

        mManager.registerCallback(mInternalCallback);
        // If updates are already running, one extra fix is asked for instead of starting a new
        // single-shot session.
        if (mManager.isLocationRunning()) {
            mManager.requestLocation();
        } else {
            mManager.startSingleLocation();
        }
    }

    public void autoLocateContinuous() {
        if (mManager == null) return;
        if (mCurrentLocation == null) {
            isFirstLocation = true;
        }

        mManager.registerCallback(mInternalCallback);
        // Registers before starting so that, after stopLocation has unregistered it, updates reach
        // this map again.
        mManager.startLocation();
    }

    public void startLocation() {
        autoLocateContinuous();
    }

    public void stopLocation() {
        if (mManager != null) {
            mManager.unregisterCallback(mInternalCallback);
            mManager.stopLocation();
        }
    }

    /**
     * Same branching as autoLocateSingle but without registering mInternalCallback. It depends on
     * a registration made earlier by the constructor or an autoLocate call.
     */
    public void requestLocation() {
        if (mManager == null) return;
        if (mCurrentLocation == null) {
            isFirstLocation = true;
        }
        if (mManager.isLocationRunning()) {
            mManager.requestLocation();
        } else {
            mManager.startSingleLocation();
        }
    }

    public void moveToCurrentLocation() {
        // With a cached fix the camera moves at once. Otherwise a fix is requested, and because
        // isFirstLocation is then true, its arrival recentres at zoom 16.
        if (mCurrentLocation != null) {
            LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            moveToLocation(latLng, 16f);
        } else {
            requestLocation();
        }
    }

    public void moveToLocation(LatLng latLng, float zoomLevel) {
        if (mBaiduMap != null && isMapReady) {
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(latLng).zoom(zoomLevel);
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(builder.build());
            mBaiduMap.setMapStatus(update);
        }
    }

    public void setMapCenter(LatLng latLng) {
        if (mBaiduMap != null && isMapReady) {
            // Keeps the current zoom and changes only the centre. setMapZoom keeps the centre.
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(latLng);
            mBaiduMap.setMapStatus(update);
        }
    }

    public void setMapZoom(float zoomLevel) {
        if (mBaiduMap != null && isMapReady) {
            MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(zoomLevel);
            mBaiduMap.setMapStatus(update);
        }
    }

    public void setMapType(int mapType) {
        // Unlike the camera methods, this only needs mBaiduMap, not isMapReady.
        if (mBaiduMap != null) {
            mBaiduMap.setMapType(mapType);
        }
    }

    public MapView getMapView() { return mMapView; }
    public BaiduMap getBaiduMap() { return mBaiduMap; }
    public boolean isMapReady() { return isMapReady; }
    public boolean isLocationRunning() { return mManager != null && mManager.isLocationRunning(); }
    public BDLocation getCurrentLocation() { return mCurrentLocation; }
    public void setMapCallback(MapCallback callback) { this.mMapCallback = callback; }

    public void onResume() { if (mMapView != null) mMapView.onResume(); }
    public void onPause() { if (mMapView != null) mMapView.onPause(); }

    public void onDestroy() {
        if (mManager != null) {
            // Only this instance's callback is removed; the manager's location session is not
            // stopped.
            mManager.unregisterCallback(mInternalCallback);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
            // isMapReady stays true, but the null checks on mBaiduMap stop any later map calls.
            mMapView = null;
        }
        mBaiduMap = null;
        mMapCallback = null;
        mCurrentLocation = null;
    }

    /**
     * Synchronized on the class so that concurrent constructors initialise only once. The flag is
     * set only after every call succeeds, so a failure is printed and retried by the next
     * constructor. Privacy consent is given before initialize, and map coordinates are set to
     * GCJ02.
     */
    private static synchronized void ensureSdkInitialized(Context context) {
        if (sSdkInitialized) return;
        try {
            Context appCtx = context.getApplicationContext();
            SDKInitializer.setAgreePrivacy(appCtx, true);
            SDKInitializer.initialize(appCtx);
            SDKInitializer.setCoordType(CoordType.GCJ02);
            sSdkInitialized = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
