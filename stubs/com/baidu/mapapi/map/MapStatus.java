// 百度地图 SDK 的替身：地图状态
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;

    MapStatus(LatLng target, float zoom, float rotate, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
    }

    /**
     * This Builder sets only target and zoom, while the SDK's builder also sets rotate and
     * overlook.
     */
    public static final class Builder {
        private LatLng mTarget;
        private float mZoom = 12f;
        private float mRotate;
        private float mOverlook;

        public Builder() {
        }

        Builder(MapStatus status) {
            mTarget = status.target;
            mZoom = status.zoom;
            mRotate = status.rotate;
            mOverlook = status.overlook;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(mTarget, mZoom, mRotate, mOverlook);
        }
    }
}
