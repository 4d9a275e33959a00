// 百度定位 SDK 的替身：以本机 LocationManager 与 Geocoder 代替定位设备和百度定位服务端
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static boolean sAgreePrivacy = false;
    private static String sKey = null;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    // 按扫描间隔连续给出结果
    private final Runnable mScanTask = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (mStarted && !mOption.mOnceLocation && mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    private final Runnable mRequestTask = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    public static void setAgreePrivacy(boolean agree) {
        sAgreePrivacy = agree;
    }

    public static void setKey(String key) {
        sKey = key;
    }

    public LocationClient(Context context) throws Exception {
        if (!sAgreePrivacy) {
            throw new Exception("请先调用 LocationClient.setAgreePrivacy(true)");
        }
        mContext = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (mStarted) return;
        mStarted = true;
        mHandler.post(mScanTask);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mScanTask);
        mHandler.removeCallbacks(mRequestTask);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void requestLocation() {
        if (mStarted) {
            mHandler.post(mRequestTask);
        }
    }

    private void deliver() {
        BDLocation location = new BDLocation();
        // Only the coordinate type label is copied: latitude and longitude stay as Android reports
        // them, while the Baidu SDK returns coordinates converted into the requested system, such
        // as gcj02 or bd09ll.
        location.mCoorType = mOption.mCoorType;
        location.mTime = formatTime(System.currentTimeMillis());
        int diagnosticType = 0;
        String diagnosticMessage = null;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (sKey == null || sKey.trim().isEmpty()) {
            // 服务端拒绝：key 不存在或者非法
            location.mLocType = 505;
        } else if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location.mLocType = 167;
            diagnosticType = 2;
            diagnosticMessage = "定位权限被禁用，请授予应用定位权限";
        } else {
            Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            location.mLocType = BDLocation.TypeGpsLocation;
            if (fix == null) {
                fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                location.mLocType = BDLocation.TypeNetWorkLocation;
            }
            if (fix == null) {
                location.mLocType = 62;
                boolean anyEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                diagnosticType = anyEnabled ? 1 : 3;
                diagnosticMessage = anyEnabled ? "网络不可用，无法获取有效定位依据" : "定位服务未开启，请打开GPS或网络定位";
            } else {
                fill(location, fix);
            }
        }
        for (BDAbstractLocationListener listener : mListeners) {
            if (diagnosticMessage != null) {
                listener.onLocDiagnosticMessage(location.mLocType, diagnosticType, diagnosticMessage);
            }
            listener.onReceiveLocation(location);
        }
    }

    private void fill(BDLocation location, Location fix) {
        location.mLatitude = fix.getLatitude();
        location.mLongitude = fix.getLongitude();
        location.mRadius = fix.getAccuracy();
        location.mHasSpeed = fix.hasSpeed();
        location.mSpeed = fix.getSpeed() * 3.6f;
        location.mHasAltitude = fix.hasAltitude();
        location.mAltitude = fix.getAltitude();
        location.mDirection = fix.getBearing();
        location.mTime = formatTime(fix.getTime());
        if (fix.getExtras() != null) {
            location.mSatelliteNumber = fix.getExtras().getInt("satellites");
        }
        if (!mOption.mIsNeedAddress && !mOption.mIsNeedLocationDescribe) return;
        Address address = null;
        try {
            List<Address> list = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (list != null && !list.isEmpty()) address = list.get(0);
        } catch (Exception ignored) {
        }
        if (address == null) return;
        if (mOption.mIsNeedAddress) {
            location.mAddrStr = address.getAddressLine(0);
            location.mCountry = address.getCountryName();
            location.mProvince = address.getAdminArea();
            location.mCity = address.getLocality();
            location.mDistrict = address.getSubLocality();
            location.mStreet = address.getThoroughfare();
            location.mStreetNumber = address.getSubThoroughfare();
        }
        if (mOption.mIsNeedLocationDescribe) {
            location.mLocationDescribe = address.getFeatureName();
        }
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
