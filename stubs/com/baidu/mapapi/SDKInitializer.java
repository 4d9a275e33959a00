// 百度地图 SDK 的替身：SDK 初始化
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean sInitialized = false;

    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
        sInitialized = true;
    }

    /**
     * Ignored here, while the SDK sets the map's coordinate type from it.
     */
    public static void setCoordType(CoordType coordType) {
    }

    /** MapView 在 initialize 之前不能创建 */
    public static boolean isInitialized() {
        return sInitialized;
    }
}
