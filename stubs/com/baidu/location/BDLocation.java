// 百度定位 SDK 的替身：一次定位结果
package com.baidu.location;

import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    int mLocType;
    double mLatitude;
    double mLongitude;
    float mRadius;
    String mCoorType;
    boolean mHasSpeed;
    float mSpeed;
    boolean mHasAltitude;
    double mAltitude;
    float mDirection;
    int mSatelliteNumber;
    String mTime;
    String mAddrStr;
    String mCountry;
    String mProvince;
    String mCity;
    String mDistrict;
    String mStreet;
    String mStreetNumber;
    String mLocationDescribe;

    public int getLocType() { return mLocType; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    public float getRadius() { return mRadius; }
    public String getCoorType() { return mCoorType; }
    public boolean hasSpeed() { return mHasSpeed; }
    public float getSpeed() { return mSpeed; }
    public boolean hasAltitude() { return mHasAltitude; }
    public double getAltitude() { return mAltitude; }
    public float getDirection() { return mDirection; }
    public int getSatelliteNumber() { return mSatelliteNumber; }
    public String getTime() { return mTime; }
    public String getAddrStr() { return mAddrStr; }
    public String getCountry() { return mCountry; }
    public String getProvince() { return mProvince; }
    public String getCity() { return mCity; }
    public String getDistrict() { return mDistrict; }
    public String getStreet() { return mStreet; }
    public String getStreetNumber() { return mStreetNumber; }
    public String getLocationDescribe() { return mLocationDescribe; }

    /** 设备上的 Geocoder 不给 POI */
    public List<Poi> getPoiList() { return null; }
}
