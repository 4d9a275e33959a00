/*
 * Wraps one LocationService in a lazily created, process-wide instance and fans each location and
 * diagnostic result out to listener lists that callers add to and remove from. The start, stop and
 * request methods do nothing until initialize has created the service. Starting or stopping
 * continuous location saves that intent in shared preferences. ensureContinuousRunningIfDesired
 * reads the intent back after the process is recreated, then initializes and restarts tracking.
 * destroy releases the service and listeners but keeps the saved intent.
 */
package com.cyberel.baidulocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.baidu.location.BDLocation;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 单例管理器，统一管理百度定位服务
 */
public class LocationServiceManager {
    private static LocationServiceManager sInstance;
    /**
     * One static monitor guards instance creation and also serializes initialize, startLocation,
     * stopLocation, ensureContinuousRunningIfDesired and destroy. Java locks are reentrant, so
     * ensureContinuousRunningIfDesired can call initialize and startLocation while holding it.
     */
    private static final Object sLock = new Object();
    private LocationService mLocationService;
    private Context mContext;
    /**
     * Copy-on-write lists let the dispatch loops iterate a snapshot while other threads register
     * or unregister, without ConcurrentModificationException.
     */
    private List<LocationService.LocationCallback> mCallbacks;
    private List<LocationService.DiagnosticCallback> mDiagCallbacks;
    private boolean isInitialized = false;
    private static final String PREFS_NAME = "baidu_location_prefs";
    private static final String KEY_DESIRED_CONTINUOUS = "desired_continuous";
    
    // 私有构造函数，防止外部直接实例化
    private LocationServiceManager() {
        mCallbacks = new CopyOnWriteArrayList<>();
        mDiagCallbacks = new CopyOnWriteArrayList<>();
    }
    
    /**
     * 获取单例实例
     */
    public static LocationServiceManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new LocationServiceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化定位服务
     */
    public void initialize(Context context, String coorType) {
        synchronized (sLock) {
            // After the first call, later calls ignore their context and coorType until destroy
            // clears the flag.
            if (!isInitialized) {
                // Keeps the application context, which lives as long as the process, rather than
                // whatever context the caller passed.
                mContext = context.getApplicationContext();
                mLocationService = new LocationService(mContext, coorType);
                // 注册一个通用回调，将结果分发给所有注册的回调
                mLocationService.setLocationCallback(new LocationService.LocationCallback() {
                    @Override
                    public void onLocationReceived(BDLocation location) {
                        for (LocationService.LocationCallback callback : mCallbacks) {
                            if (callback != null) {
                                callback.onLocationReceived(location);
                            }
                        }
                    }
                });
                // 诊断回调转发
                mLocationService.setDiagnosticCallback(new LocationService.DiagnosticCallback() {
                    @Override
                    public void onDiagnostic(int locType, int diagnosticType, String msg) {
                        for (LocationService.DiagnosticCallback cb : mDiagCallbacks) {
                            if (cb != null) {
                                cb.onDiagnostic(locType, diagnosticType, msg);
                            }
                        }
                    }
                });
                isInitialized = true;
            }
        }
    }
    
    /**
     * 注册定位回调
     */
    public void registerCallback(LocationService.LocationCallback callback) {
        // The contains check keeps a callback registered at most once, so it is never called twice
        // per result.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }
    
    /**
     * 注销定位回调
     */
    public void unregisterCallback(LocationService.LocationCallback callback) {
        if (callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * 注册诊断回调
     */
    public void registerDiagnosticCallback(LocationService.DiagnosticCallback callback) {
        if (callback != null && !mDiagCallbacks.contains(callback)) {
            mDiagCallbacks.add(callback);
        }
    }

    /**
     * 注销诊断回调
     */
    public void unregisterDiagnosticCallback(LocationService.DiagnosticCallback callback) {
        if (callback != null) {
            mDiagCallbacks.remove(callback);
        }
    }
    
    /**
     * 开始定位
     */
    public void startLocation() {
        synchronized (sLock) {
            if (mLocationService != null) {
                // When tracking is already running, only the intent is recorded, and no second
                // fan-out callback is handed to the service.
                if (mLocationService.isLocationRunning()) {
                    setDesiredContinuous(true);
                    return;
                }
                mLocationService.startLocation(new LocationService.LocationCallback() {
                    @Override
                    public void onLocationReceived(BDLocation location) {
                        for (LocationService.LocationCallback callback : mCallbacks) {
                            if (callback != null) {
                                callback.onLocationReceived(location);
                            }
                        }
                    }
                });
                setDesiredContinuous(true);
            }
        }
    }
    
    /**
     * 开始单次定位
     */
    public void startSingleLocation() {
        // Takes no lock and records no intent, so a single fix is never resumed after a restart.
        if (mLocationService != null) {
            mLocationService.startSingleLocation(new LocationService.LocationCallback() {
                @Override
                public void onLocationReceived(BDLocation location) {
                    for (LocationService.LocationCallback callback : mCallbacks) {
                        if (callback != null) {
                            callback.onLocationReceived(location);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * 停止定位
     */
    public void stopLocation() {
        synchronized (sLock) {
            if (mLocationService != null) {
                mLocationService.stopLocation();
                // Clearing the intent stops ensureContinuousRunningIfDesired from restarting
                // tracking that the user stopped.
                setDesiredContinuous(false);
            }
        }
    }
    
    /**
     * 请求一次定位（用于连续定位模式下手动触发）
     */
    public void requestLocation() {
        if (mLocationService != null) {
            mLocationService.requestLocation();
        }
    }
    
    /**
     * 检查定位是否正在运行
     */
    public boolean isLocationRunning() {
        return mLocationService != null && mLocationService.isLocationRunning();
    }

    public void setCoorType(String coorType) {
        if (mLocationService != null) {
            mLocationService.setCoorType(coorType);
        }
    }

    /**
     * 在进程重启或应用恢复时，如上次意图为连续定位且当前未运行，则自动恢复
     */
    public void ensureContinuousRunningIfDesired(Context context) {
        synchronized (sLock) {
            // The coordinate type used earlier is not persisted, so recovery re-derives it from
            // the device's country.
            if (!isInitialized && context != null) {
                initialize(context.getApplicationContext(), resolveDefaultCoorType(context));
            }
            // Restarts only when the saved intent is true and the service exists but is idle, so
            // repeated calls are harmless.
            if (isDesiredContinuous() && mLocationService != null && !mLocationService.isLocationRunning()) {
                startLocation();
            }
        }
    }

    private void setDesiredContinuous(boolean desired) {
        // Before initialize, mContext is null and the intent is silently not saved.
        // isDesiredContinuous likewise reports false.
        if (mContext == null) return;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply queues the write asynchronously, and any exception is swallowed so that
            // location control never fails because of storage.
            sp.edit().putBoolean(KEY_DESIRED_CONTINUOUS, desired).apply();
        } catch (Throwable ignored) {}
    }

    private boolean isDesiredContinuous() {
        if (mContext == null) return false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_DESIRED_CONTINUOUS, false);
        } catch (Throwable ignore) { return false; }
    }
    
    /**
     * 释放资源
     */
    public void destroy() {
        synchronized (sLock) {
            if (mLocationService != null) {
                mLocationService.destroy();
                mLocationService = null;
            }
            mCallbacks.clear();
            mDiagCallbacks.clear();
            // Resetting the flag lets the next initialize build a fresh service with new dispatch
            // callbacks.
            isInitialized = false;
            // 不清除 desired 标记，以便进程重建后能自动恢复
        }
    }
    
    // 获取底层LocationService实例
    LocationService getLocationService() {
        return mLocationService;
    }

    /**
     * Tries the network country, then the SIM country, then the default locale, each in its own
     * try so a failure falls through to the next source. For example, network "CN" becomes "cn"
     * and returns gcj02. With empty network and SIM values and a US locale, it gets "us" and
     * returns wgs84.
     */
    public static String resolveDefaultCoorType(Context context) {
        String iso = null;
        TelephonyManager tm = null;
        try { tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); } catch (Throwable ignored) {}
        try { iso = tm != null ? tm.getNetworkCountryIso() : null; } catch (Throwable ignored) {}
        if (iso == null || iso.length() == 0) {
            try {
                String simIso = tm != null ? tm.getSimCountryIso() : null;
                if (simIso != null && simIso.length() > 0) iso = simIso;
            } catch (Throwable ignored) {}
        }
        if (iso == null || iso.length() == 0) {
            try {
                iso = Locale.getDefault().getCountry();
            } catch (Throwable ignored) {}
        }
        // The sources can differ in letter case. Lowercasing with Locale.ROOT avoids
        // locale-specific case rules, so the comparisons below match.
        if (iso != null) iso = iso.toLowerCase(Locale.ROOT);
        // Only these four country codes select gcj02. Every other code, or no code at all, falls
        // through to wgs84.
        if ("cn".equals(iso) || "hk".equals(iso) || "mo".equals(iso) || "tw".equals(iso)) {
            return "gcj02";
        }
        return "wgs84";
    }
}
