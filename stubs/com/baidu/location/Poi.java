// 百度定位 SDK 的替身：定位结果附近的 POI
package com.baidu.location;

public class Poi {
    private String mName;
    private double mRank;

    public String getName() { return mName; }
    public double getRank() { return mRank; }
}
