// 百度地图 SDK 的替身：对地图状态的一次更新
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final MapStatus mStatus;
    private final LatLng mTarget;
    private final Float mZoom;

    MapStatusUpdate(MapStatus status, LatLng target, Float zoom) {
        mStatus = status;
        mTarget = target;
        mZoom = zoom;
    }

    MapStatus applyTo(MapStatus current) {
        if (mStatus != null) return mStatus;
        MapStatus.Builder builder = new MapStatus.Builder(current);
        if (mTarget != null) builder.target(mTarget);
        if (mZoom != null) builder.zoom(mZoom);
        return builder.build();
    }
}
