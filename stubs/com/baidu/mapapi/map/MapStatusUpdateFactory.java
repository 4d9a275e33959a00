// 百度地图 SDK 的替身：生成地图状态更新
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Only three factories exist here, while the SDK also offers zoomIn, zoomOut and newLatLngZoom.
 */
public final class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status, null, null);
    }

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(null, latLng, null);
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, null, zoom);
    }
}
