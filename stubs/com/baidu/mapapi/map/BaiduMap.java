// 百度地图 SDK 的替身：地图控制器，保存地图状态、类型与我的位置数据并通知监听者
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        void onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus mapStatus);

        void onMapStatusChangeStart(MapStatus mapStatus, int reason);

        void onMapStatusChange(MapStatus mapStatus);

        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    private MapStatus mMapStatus = new MapStatus.Builder().build();
    private int mMapType = MAP_TYPE_NORMAL;
    private MyLocationData mLocationData;
    private OnMapClickListener mClickListener;
    private OnMapLongClickListener mLongClickListener;
    private OnMapStatusChangeListener mStatusChangeListener;

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (mStatusChangeListener != null) mStatusChangeListener.onMapStatusChangeStart(mMapStatus);
        mMapStatus = update.applyTo(mMapStatus);
        if (mStatusChangeListener != null) {
            mStatusChangeListener.onMapStatusChange(mMapStatus);
            mStatusChangeListener.onMapStatusChangeFinish(mMapStatus);
        }
    }

    public MapStatus getMapStatus() { return mMapStatus; }

    public void setMapType(int mapType) { mMapType = mapType; }

    public int getMapType() { return mMapType; }

    /**
     * This and setMyLocationConfiguration keep nothing here, so no location layer is shown or
     * styled; the Baidu SDK uses them to turn on and style the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    public void setMyLocationData(MyLocationData data) { mLocationData = data; }

    public MyLocationData getLocationData() { return mLocationData; }

    public void setOnMapClickListener(OnMapClickListener listener) { mClickListener = listener; }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mLongClickListener = listener; }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { mStatusChangeListener = listener; }

    // MapView 的点击与长按落在地图当前中心
    boolean click(boolean longClick) {
        if (longClick && mLongClickListener != null) {
            mLongClickListener.onMapLongClick(mMapStatus.target);
        } else if (!longClick && mClickListener != null) {
            mClickListener.onMapClick(mMapStatus.target);
        }
        return true;
    }
}
