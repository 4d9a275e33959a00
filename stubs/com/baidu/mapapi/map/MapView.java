// 百度地图 SDK 的替身：地图视图，不绘制；点击即在地图当前中心处的地图点击，长按同理
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends FrameLayout {
    private final BaiduMap mBaiduMap = new BaiduMap();

    public MapView(Context context) {
        super(context);
        if (!SDKInitializer.isInitialized()) {
            throw new IllegalStateException("请先调用 SDKInitializer.initialize(Context) 再创建 MapView");
        }
        setOnClickListener(v -> mBaiduMap.click(false));
        setOnLongClickListener(v -> mBaiduMap.click(true));
    }

    public BaiduMap getMap() {
        return mBaiduMap;
    }

    /**
     * Empty here; in the Baidu SDK this shows or hides the zoom buttons.
     */
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
