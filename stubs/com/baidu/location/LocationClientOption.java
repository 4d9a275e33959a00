// 百度定位 SDK 的替身：定位参数；设备替身只用到坐标系、间隔、单次与地址相关的参数
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public enum FirstLocType { ACCURACY_IN_FIRST_LOC }

    String mCoorType = "gcj02";
    int mScanSpan = 0;
    boolean mOnceLocation = false;
    boolean mIsNeedAddress = false;
    boolean mIsNeedLocationDescribe = false;

    public void setCoorType(String coorType) { mCoorType = coorType; }
    public void setScanSpan(int scanSpan) { mScanSpan = scanSpan; }
    public void setOnceLocation(boolean onceLocation) { mOnceLocation = onceLocation; }
    public void setIsNeedAddress(boolean isNeedAddress) { mIsNeedAddress = isNeedAddress; }
    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) { mIsNeedLocationDescribe = isNeedLocationDescribe; }

    /**
     * These setters keep nothing in this stub, so mode, GNSS, timeout and similar settings have no
     * effect; the Baidu SDK applies them.
     */
    public void setLocationMode(LocationMode mode) { }
    public void setFirstLocType(FirstLocType firstLocType) { }
    public void setNeedDeviceDirect(boolean needDeviceDirect) { }
    public void setOpenGnss(boolean openGnss) { }
    public void setLocationNotify(boolean locationNotify) { }
    public void setIgnoreKillProcess(boolean ignoreKillProcess) { }
    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) { }
    public void setIsNeedAltitude(boolean isNeedAltitude) { }
    public void SetIgnoreCacheException(boolean ignoreCacheException) { }
    public void setWifiCacheTimeOut(int wifiCacheTimeOut) { }
    public void setEnableSimulateGnss(boolean enableSimulateGnss) { }
    public void setTimeOut(int timeOut) { }
    public void setNeedNewVersionRgc(boolean needNewVersionRgc) { }
}
