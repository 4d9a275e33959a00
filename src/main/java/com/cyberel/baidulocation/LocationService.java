/*
 * Wraps the Baidu LocationClient so callers can start continuous or single-shot location, receive
 * each BDLocation through LocationCallback, and stop or destroy it. Construction sets process-wide
 * privacy and key state once under a static lock, builds the client and registers a listener whose
 * handler dispatches results. Start methods apply a LocationClientOption and start the client, and
 * stopLocation stops it. For the listed location types the handler, once per process, re-sets the
 * key, rebuilds the client and restarts it in the previous mode. A notification with a fixed id is
 * posted while continuous location runs and cancelled on stop.
 */
package com.cyberel.baidulocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyberel.baidulocation.listener.MyLocationListener;

/**
 * LocationService定位服务封装类
 */
public class LocationService {
    /**
     * Null until initLocationClient builds it, and reset to null by destroy and by the self-heal
     * rebuild; start methods rebuild it when null.
     */
    private LocationClient mLocationClient = null;
    /**
     * Replaced on every initLocationClient call; destroy and the rebuild unregister the current
     * one before dropping the client.
     */
    private MyLocationListener mLocationListener;
    private Context mContext;
    private LocationCallback mLocationCallback;
    /**
     * True while a single-shot request is pending; stopLocation clears it, and the listener uses
     * it to stop the client after a result in that mode.
     */
    private boolean isSingleShotRequested = false;
    /**
     * Only "bd09ll" and "wgs84" are honoured by configLocationClient; any other string falls back
     * to gcj02.
     */
    private String mCoorType = "gcj02";
    /**
     * Set by the start methods and the rebuild, and cleared by stopLocation only when the client
     * reports started.
     */
    private boolean isLocationRunning = false;
    /**
     * Kept here so it can be handed to listeners created later, since each initLocationClient call
     * makes a new listener.
     */
    private DiagnosticCallback mDiagnosticCallback;
    // 全局一次性标志：确保全进程仅设置一次Key与是否同意标志
    private static boolean sGlobalSettingsInitialized = false;
    /**
     * Guards sGlobalSettingsInitialized on both the construction path and the self-heal path.
     */
    private static final Object sGlobalSettingsLock = new Object();
    // 自愈重试标志：仅对单次“重新鉴权+重建客户端”动作进行保护，防止死循环
    private static boolean sAkSelfHealRetried = false;

    // 定位回调接口
    public interface LocationCallback {
        /**
         * 定位结果回调
         * @param location 百度定位结果
         */
        void onLocationReceived(BDLocation location);
    }

    /**
     * Handed to each listener made by initLocationClient, and to the current listener when set
     * later.
     */
    public interface DiagnosticCallback {
        void onDiagnostic(int locType, int diagnosticType, String diagnosticMessage);
    }

    /**
     * 构造函数，初始化服务
     * @param context 应用上下文
     */
    public LocationService(Context context) {
        mContext = context;
        initLocationClient();
    }

    /**
     * A null coorType becomes gcj02, the same default as the one-argument constructor.
     */
    public LocationService(Context context, String coorType) {
        mContext = context;
        mCoorType = coorType == null ? "gcj02" : coorType;
        initLocationClient();
    }

    // 初始化定位客户端和参数
    private void initLocationClient() {
        // Any Exception from client creation or listener registration is printed and swallowed, so
        // mLocationClient may stay null for a later start call to rebuild.
        try {
            // 全局只设置一次同意标志和鉴权Key
            synchronized (sGlobalSettingsLock) {
                // If setKey throws, the flag stays false, so the next instance repeats both calls.
                if (!sGlobalSettingsInitialized) {
                    LocationClient.setAgreePrivacy(true);
                    // 直接设置Key；任何异常都吞掉，不抛出
                    boolean akOk = false;
                    try { LocationClient.setKey("YOUR_BAIDU_AK"); akOk = true; } catch (Throwable ignored) {}
                    // 成功后标记完成
                    if (akOk) {
                        sGlobalSettingsInitialized = true;
                    }
                }
            }
            // 创建定位客户端
            if (mLocationClient == null) {
                // Reused when already present; after destroy or the rebuild it is null and a fresh
                // client is made.
                mLocationClient = new LocationClient(mContext.getApplicationContext());
            }

            // 注册定位监听器
            mLocationListener = new MyLocationListener(new MyLocationListener.LocationUpdateCallback() {
                @Override
                public void onLocationUpdate(BDLocation location) {
                    // A null location maps to 0, which matches no retry type, so it goes to normal
                    // dispatch and the single-shot check skips it.
                    int tBase = location != null ? location.getLocType() : 0;
                    // AK/鉴权失败自愈：仅尝试一次，避免死循环
                    if (!sAkSelfHealRetried && (tBase == 501 || tBase == 502 || tBase == 505 || tBase == 601 || tBase == 602)) {
                        // Set before any work so a failure inside the rebuild, or a later matching
                        // result, cannot start a second attempt.
                        sAkSelfHealRetried = true;
                        // 停掉当前实例
                        final boolean wasSingleShot = isSingleShotRequested;
                        try { stopLocation(); } catch (Throwable ignored) {}
                        // 重置全局标志
                        synchronized (sGlobalSettingsLock) {
                            // Cleared so the initLocationClient call below repeats setAgreePrivacy
                            // and setKey under the lock and marks success again.
                            sGlobalSettingsInitialized = false;
                        }
                        // 重新设置同意标志与Key（直接调用，异常吞掉）
                        try { LocationClient.setAgreePrivacy(true); } catch (Throwable ignored) {}
                        try { LocationClient.setKey("YOUR_BAIDU_AK"); } catch (Throwable ignored) {}
                        // 重建客户端并应用配置，然后重新启动
                        try {
                            if (mLocationClient != null && mLocationListener != null) {
                                try { mLocationClient.unRegisterLocationListener(mLocationListener); } catch (Throwable ignored) {}
                            }
                            // Nulling forces initLocationClient to construct a new client instead
                            // of reusing the stopped one.
                            mLocationClient = null;
                            initLocationClient();
                            // Restores the mode that stopLocation cleared; initLocationClient does
                            // not touch this flag.
                            isSingleShotRequested = wasSingleShot;
                            configLocationClient(isSingleShotRequested);
                            // Any failure here is swallowed, and because the retry flag is already
                            // set, later matching results go to the callback like any other.
                            mLocationClient.start();
                            isLocationRunning = true;
                            if (!isSingleShotRequested) enableForegroundNotification(); // 连续定位重启后恢复运行中通知
                        } catch (Throwable ignored) {}
                        // The matching result is not passed to mLocationCallback.
                        return; // 本次结果不回调，等待后续结果
                    }
                    // 正常分发结果
                    if (mLocationCallback != null) {
                        // Every other result, failures included, reaches the callback before the
                        // single-shot stop.
                        mLocationCallback.onLocationReceived(location);
                    }
                    // Both branches stop the client and clear the flag, so a single-shot request
                    // ends on its first non-null result that is not a retry type.
                    if (isSingleShotRequested && location != null) {
                        int locType = location.getLocType();
                        // 161(网络)、61(GPS)、65(缓存)、66(离线)视为有效定位；单次模式下无论结果如何都停止
                        if (locType == BDLocation.TypeGpsLocation ||
                            locType == BDLocation.TypeNetWorkLocation ||
                            locType == 66 || locType == 65) {
                            stopLocation();
                            isSingleShotRequested = false;
                        }
                        else {
                            isSingleShotRequested = false;
                            stopLocation();
                        }
                    }
                }
            });
            
            // 如果已设置诊断回调，将其传递给监听器
            if (mDiagnosticCallback != null) {
                // Forwards a callback set before this listener existed, for example when the
                // rebuild creates a new listener.
                try { mLocationListener.setDiagnosticCallback(mDiagnosticCallback); } catch (Throwable ignored) {}
            }
            
            // 注册监听器
            mLocationClient.registerLocationListener(mLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置诊断回调
     * @param callback 诊断回调
     */
    public void setDiagnosticCallback(DiagnosticCallback callback) {
        // Stored so listeners created later by initLocationClient receive it too.
        this.mDiagnosticCallback = callback;
        
        // 如果监听器已初始化，直接设置回调
        if (mLocationListener != null) {
            try { mLocationListener.setDiagnosticCallback(callback); } catch (Throwable ignored) {}
        }
    }
    
    // 配置定位参数
    private void configLocationClient(boolean singleShot) {
        // A fresh option is built on each call; the mode decides scan span and once-location, and
        // every other setting is fixed.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        if ("bd09ll".equals(mCoorType)) {
            option.setCoorType("bd09ll");
        } else if ("wgs84".equals(mCoorType)) {
            option.setCoorType("wgs84");
        } else {
            option.setCoorType("gcj02");
        }
        option.setFirstLocType(LocationClientOption.FirstLocType.ACCURACY_IN_FIRST_LOC);
        option.setNeedDeviceDirect(true);
        if (singleShot) {
            // Scan span 0 with once-location asks for one fix; continuous mode uses 5000 ms
            // between fixes.
            option.setScanSpan(0);
            option.setOnceLocation(true);
        }
        else {
            option.setScanSpan(5000);
            option.setOnceLocation(false);
        }
        option.setOpenGnss(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIsNeedAltitude(false);
        option.SetIgnoreCacheException(false);
        // 2*60*1000 = 120000 ms, that is two minutes.
        option.setWifiCacheTimeOut(2*60*1000);
        option.setEnableSimulateGnss(false);
        // 定位超时30秒
        option.setTimeOut(30000);
        option.setNeedNewVersionRgc(true);
        mLocationClient.setLocOption(option);
    }
    
    /**
     * 开始连续定位
     * @param callback 定位结果回调
     */
    public void startLocation(LocationCallback callback) {
        mLocationCallback = callback;
        isSingleShotRequested = false;
        // Stops a running session first, so a second call replaces the previous mode and callback
        // instead of starting twice.
        if (isLocationRunning) {
            stopLocation();
        }
        if (mLocationClient == null) {
            initLocationClient();
        }
        configLocationClient(false);
        mLocationClient.start();
        isLocationRunning = true;
        // 连续定位运行期间显示通知，stopLocation() 时取消
        enableForegroundNotification();
    }
    
    /**
     * 开始单次定位
     * @param callback 定位结果回调
     */
    public void startSingleLocation(LocationCallback callback) {
        mLocationCallback = callback;
        isSingleShotRequested = true;
        if (isLocationRunning) {
            stopLocation();
        }
        if (mLocationClient == null) {
            initLocationClient();
        }
        configLocationClient(true);
        mLocationClient.start();
        // No notification is posted in single-shot mode; stopLocation still cancels id 1001 when
        // it stops a started client.
        isLocationRunning = true;
    }
    
    /**
     * 停止定位
     */
    public void stopLocation() {
        // Only a started client is stopped and its notification cancelled; the single-shot flag is
        // cleared either way.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            isLocationRunning = false;
            disableForegroundNotification();
        }
        isSingleShotRequested = false;
    }
    
    /**
     * 手动请求一次定位
     */
    public void requestLocation() {
        // Ignored unless a start method has run since the last stop; exceptions from the client
        // are printed, not thrown.
        if (mLocationClient != null && isLocationRunning) {
            try {
                mLocationClient.requestLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 设置定位结果回调
     * @param callback 定位结果回调
     */
    public void setLocationCallback(LocationCallback callback) {
        // Takes effect on the next result, because the listener reads this field at dispatch time.
        mLocationCallback = callback;
    }

    /**
     * 设置坐标系类型
     * 可选值："gcj02"(国测局坐标), "bd09ll"(百度经纬度), "wgs84"(国际标准)
     */
    public void setCoorType(String coorType) {
        // Reapplies the option with the current single-shot flag, so scan settings stay as they
        // were and only the coordinate type changes.
        mCoorType = coorType == null ? "gcj02" : coorType;
        if (mLocationClient != null) {
            try {
                // 动态调整坐标系：通过重新配置生效
                configLocationClient(isSingleShotRequested);
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * 检查定位是否正在运行
     * @return 是否正在运行
     */
    public boolean isLocationRunning() {
        // Combines the flag with the client's own isStarted, so a client that stopped without
        // stopLocation reports false.
        return isLocationRunning && mLocationClient != null && mLocationClient.isStarted();
    }
    
    /**
     * 释放资源
     */
    public void destroy() {
        try {
            // Stops first so the notification is cancelled while the client still exists.
            stopLocation();
            if (mLocationClient != null) {
                if (mLocationListener != null) {
                    mLocationClient.unRegisterLocationListener(mLocationListener);
                }
                // After this, a start call builds a new client and registers a new listener.
                mLocationClient = null;
            }
            mLocationListener = null;
            mLocationCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 显示定位运行中通知（Android 8.0+ 需先创建通知渠道）。
    private void enableForegroundNotification() {
        try {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "location_service_channel";
            // Creating a channel with an existing id is allowed on Android, so repeated calls
            // reuse the same channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(channelId, "定位服务", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
            Intent i = new Intent();
            // FLAG_IMMUTABLE is required for PendingIntents on apps targeting Android 12 and
            // later.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, i,
                    PendingIntent.FLAG_IMMUTABLE);
            Notification n = new NotificationCompat.Builder(mContext, channelId)
                    .setContentTitle("定位服务运行中")
                    .setContentText("正在获取位置信息")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentIntent(pi)
                    .build();
            // Same id as in disableForegroundNotification, so each call replaces the single
            // notification and cancel removes it.
            final int NOTIF_ID = 1001;
            nm.notify(NOTIF_ID, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取消定位运行中通知。
    private void disableForegroundNotification() {
        try {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            final int NOTIF_ID = 1001;
            // Cancelling an id with nothing posted does nothing, so this also runs without effect
            // after a single-shot session.
            nm.cancel(NOTIF_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
