/*
 * Connects a location service to React Native JS in three ways. One-shot requests settle a
 * Promise. Continuous mode pushes "locationChange" events. A system broadcast receiver pushes
 * "locationSettingChange" events when the provider switches or the location permission change. A
 * sequence number and the inProgress flag allow one one-shot request at a time and drop late
 * results, while the observing flag keeps one-shot and continuous modes apart. In continuous mode
 * a watchdog on the main-looper Handler asks for a fresh fix or restarts the service when fixes
 * stop arriving. Lifecycle hooks re-check the settings on resume and release the timers and the
 * receiver on destroy.
 */
package com.cyberel.baidulocation;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Registers itself as a lifecycle listener, so onHostResume and onHostDestroy reach it for as long
 * as the React context lives.
 */
public class BaiduLocationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String NAME = "BaiduLocation";
    private final ReactApplicationContext reactContext;
    /**
     * The manager comes from getInstance, so its running state is not owned by this module; every
     * callback registered here must be unregistered here, or it keeps receiving fixes.
     */
    private final LocationServiceManager manager;
    /**
     * The timeout, debounce, watchdog and event emits are all posted to this main-looper Handler;
     * removeCallbacks only cancels them when it is given the same Runnable reference that was
     * posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the start of a one-shot request until its result, its timeout or a failed start;
     * while it is set, both getCurrentPosition and start refuse with E_BUSY.
     */
    private boolean inProgress = false;
    /**
     * Incremented once per one-shot request; the callback and the timeout of each request capture
     * their own value and act only while it still matches.
     */
    private long requestSeq = 0L;
    private static final long TIMEOUT_MS = 60_000L; // 单次定位超时 60s
    /**
     * Holds only the newest one-shot timeout; clearTimeout cancels and drops it.
     */
    private Runnable timeoutTask;

    public BaiduLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        this.manager = LocationServiceManager.getInstance();
        // 初始化定位服务并设置默认坐标系
        this.manager.initialize(reactContext.getApplicationContext(), LocationServiceManager.resolveDefaultCoorType(reactContext));
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setCoorType(String coorType) {
        // Any exception from the manager is swallowed, so JS gets no error back for a value the
        // manager rejects.
        try {
            // 由 JS 显式设置坐标系
            manager.setCoorType(coorType);
        } catch (Throwable ignore) { }
    }

    /**
     * 单次获取当前位置
     */
    @ReactMethod
    public void getCurrentPosition(final Promise promise) {
        // 若正在后台监听，禁止进入单次请求
        if (observing) {
            promise.reject("E_BUSY", "Continuous location already running");
            return;
        }
        // 单次定位请求互斥
        if (inProgress) {
            promise.reject("E_BUSY", "Location request already in progress");
            return;
        }
        // Incremented before the callback and the timeout are built, so both capture this
        // request's number. For example, request 1 times out and request 2 starts with seq 2; a
        // late result for request 1 sees 1 != 2 and returns without touching inProgress or the new
        // timeout.
        final long seq = ++requestSeq;
        inProgress = true;
        final LocationService.LocationCallback onceCallback = new LocationService.LocationCallback() {
            @Override
            public void onLocationReceived(BDLocation location) {
                // 过期回调直接忽略（并且不应影响当前请求互斥）
                if (seq != requestSeq) return;
                // Cancels the pending 60 s timeout, so a promise that is already settled is not
                // rejected a second time.
                clearTimeout();
                // 无论成功或失败，均重置互斥标志并注销一次性回调
                inProgress = false;
                try {
                    // Removes the one-shot callback from inside itself, so later fixes from a
                    // service that keeps running do not reach this promise again.
                    manager.unregisterCallback(this);
                } catch (Throwable ignore) { }

                int type = location.getLocType();

                // 这些类型均视为成功：GPS(61) 网络(161) 缓存(65) 本地离线(66)
                if (type == 61 || type == 161 || type == 66 || type == 65) {
                    WritableMap map = Arguments.createMap();
                    map.putDouble("latitude", location.getLatitude());
                    map.putDouble("longitude", location.getLongitude());
                    // The fix radius is reported to JS under the name accuracy.
                    map.putDouble("accuracy", location.getRadius());
                    map.putString("coorType", location.getCoorType());
                    if (location.getAddrStr() != null) {
                        map.putString("address", location.getAddrStr());
                    }
                    if (location.getLocationDescribe() != null) {
                        map.putString("locationDescribe", location.getLocationDescribe());
                    }
                    map.putInt("satelliteNumber", location.getSatelliteNumber());
                    map.putInt("locType", type);
                    map.putString("time", location.getTime());
                    // 标注 Native 发送时间与事件序号
                    map.putDouble("nativeTimestamp", System.currentTimeMillis());
                    // eventSeq is shared with the continuous-mode events, so one-shot results and
                    // events count up in a single sequence.
                    map.putDouble("eventSeq", ++eventSeq);
                    if (location.hasSpeed()) {
                        map.putDouble("speed", location.getSpeed());
                    }
                    if (location.hasAltitude()) {
                        map.putDouble("altitude", location.getAltitude());
                    }
                    // A direction of exactly 0 is treated as absent, so a heading of 0 is left out
                    // of the map.
                    if (location.getDirection() != 0) {
                        map.putDouble("direction", location.getDirection());
                    }

                    promise.resolve(map);
                } else {
                    // 其它类型（如 62 定位失败/网络异常等）统一视为失败
                    String errorMsg = getErrorDescription(type);
                    // The message joins the getErrorDescription text with the raw code. Type 62,
                    // for example, gives the code-62 description followed by "(错误码: 62)".
                    promise.reject("E_LOC_FAIL", "定位失败: " + errorMsg + " (错误码: " + type + ")");
                }
            }
        };

        try {
            // 如果服务已在后台运行，先注册一次性回调，仅调用 requestLocation（不停止服务）
            manager.registerCallback(onceCallback);
            // When the service is already running, for example in continuous mode, requestLocation
            // asks for an extra fix without restarting it; otherwise startSingleLocation starts a
            // single fix.
            if (manager.isLocationRunning()) {
                manager.requestLocation();
            } else {
                manager.startSingleLocation();
            }
        } catch (Throwable t) {
            // On a failed start the state is reset, so the next call is not blocked with E_BUSY,
            // and the callback is removed before the promise is rejected.
            clearTimeout();
            inProgress = false;
            try { manager.unregisterCallback(onceCallback); } catch (Throwable ignore) { }
            promise.reject("E_START_FAIL", t);
            return;
        }

        // Timeout 保护，防止永不回调
        timeoutTask = new Runnable() {
            @Override public void run() {
                if (seq != requestSeq) return; // 过期任务不影响互斥标志
                inProgress = false;
                try { manager.unregisterCallback(onceCallback); } catch (Throwable ignore) { }
                // After TIMEOUT_MS (60 s) with no result, this frees the slot, detaches the
                // callback and rejects with E_TIMEOUT.
                promise.reject("E_TIMEOUT", "Location request timeout");
            }
        };
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    /**
     * Safe to call repeatedly; after the first call timeoutTask is null, so later calls do
     * nothing.
     */
    private void clearTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    // 发送事件到 JS（locationChange）
    private void sendEvent(final String eventName, final WritableMap params) {
        // Events are dropped without any error while no Catalyst instance is active. Every caller
        // passes a freshly built map, which the posted Runnable emits later.
        try {
            if (!reactContext.hasActiveCatalystInstance()) {
                // 无活动 Catalyst 实例（如上下文已释放），忽略发送
                return;
            }
            // Emits are queued on the main looper, so JS receives them in the order they were
            // posted.
            handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        reactContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(eventName, params);
                    } catch (Throwable ignore) {
                        // 安全忽略，避免抛出异常影响主回调流程
                    }
                }
            });
        } catch (Throwable ignore) {
            // 安全忽略
        }
    }

    // 连续定位事件监听状态
    private boolean observing = false;
    /**
     * One counter for every map in locationChange events (fixes, failures, diagnostics, the env
     * precheck and watchdog actions) and for one-shot results; settings events carry none. It is
     * put as a double.
     */
    private long eventSeq = 0L;
    /**
     * Not null only while observing: set in start, cleared in stop or when start fails.
     */
    private LocationService.LocationCallback eventCallback;

    @ReactMethod
    public void start(Promise promise) {
        // Calling start again while observing resolves true and registers nothing a second time.
        if (observing) {
            if (promise != null) promise.resolve(true);
            return;
        }
        // 在连续模式下启动时，若当前有单次请求在进行，禁止进入连续模式以避免冲突
        if (inProgress) {
            if (promise != null) promise.reject("E_BUSY", "Single-shot request in progress");
            return;
        }
        try {
            // A new callback is built for each start, so stop can unregister exactly the instance
            // that was added.
            eventCallback = new LocationService.LocationCallback() {
                @Override
                public void onLocationReceived(BDLocation location) {
                    // Failure events carry locType, error and time but no coordinates, so JS can
                    // tell them apart by which keys are present.
                    int type = location.getLocType();
                    // 成功类型判断（GPS/网络/缓存/本地离线）
                    boolean success = (type == 61 || type == 161 || type == 66 || type == 65);
                    if (!success) {
                        // 失败也需继续监听，作为事件抛给 JS，便于上层感知与恢复
                        WritableMap errMap = Arguments.createMap();
                        errMap.putInt("locType", type);
                        errMap.putString("error", getErrorDescription(type));
                        errMap.putString("time", location.getTime());
                        errMap.putDouble("nativeTimestamp", System.currentTimeMillis());
                        errMap.putDouble("eventSeq", ++eventSeq);
                        sendEvent("locationChange", errMap);
                        return; // 不更新 lastSuccessTs，交给 Watchdog 处理
                    }

                    // 成功：记录最后成功时间，并透传详细数据
                    lastSuccessTs = System.currentTimeMillis();

                    WritableMap map = Arguments.createMap();
                    map.putDouble("latitude", location.getLatitude());
                    map.putDouble("longitude", location.getLongitude());
                    map.putDouble("accuracy", location.getRadius());
                    map.putString("coorType", location.getCoorType());
                    if (location.getAddrStr() != null) {
                        map.putString("address", location.getAddrStr());
                    }
                    if (location.getLocationDescribe() != null) {
                        map.putString("locationDescribe", location.getLocationDescribe());
                    }
                    map.putInt("satelliteNumber", location.getSatelliteNumber());
                    map.putInt("locType", type);
                    map.putString("time", location.getTime());
                    map.putDouble("nativeTimestamp", System.currentTimeMillis());
                    map.putDouble("eventSeq", ++eventSeq);
                    if (location.hasSpeed()) {
                        map.putDouble("speed", location.getSpeed());
                    }
                    if (location.hasAltitude()) {
                        map.putDouble("altitude", location.getAltitude());
                    }
                    if (location.getDirection() != 0) {
                        map.putDouble("direction", location.getDirection());
                    }
                    sendEvent("locationChange", map);
                }
            };
            // Initialize diagCallback once
            if (diagCallback == null) {
                // Built once and then reused, so each start/stop cycle registers and unregisters
                // the same diagnostic instance.
                diagCallback = new LocationService.DiagnosticCallback() {
                    @Override public void onDiagnostic(int locType, int diagnosticType, String diagnosticMessage) {
                        WritableMap map = Arguments.createMap();
                        map.putBoolean("diagnostic", true);
                        map.putInt("diagnosticType", diagnosticType);
                        map.putString("diagnosticMessage", diagnosticMessage);
                        map.putInt("diagLocType", locType);
                        map.putDouble("nativeTimestamp", System.currentTimeMillis());
                        map.putDouble("eventSeq", ++eventSeq);
                        sendEvent("locationChange", map);
                    }
                };
            }
            // Both callbacks are registered before startLocation, so the first fix and any early
            // diagnostic are delivered.
            manager.registerCallback(eventCallback);
            manager.registerDiagnosticCallback(diagCallback);
            // Pre-check environment (GPS on/off) and notify at start only
            boolean gpsOn = false, netOn = false;
            try {
                LocationManager m = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
                if (m != null) {
                    try { gpsOn = m.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Throwable ig) {}
                    try { netOn = m.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Throwable ig) {}
                }
            } catch (Throwable ignore) {}
            // Only the combination GPS on with network off sends an envPrecheck event; all other
            // combinations send nothing at start.
            if (gpsOn && !netOn) {
                WritableMap envMap = Arguments.createMap();
                envMap.putBoolean("envPrecheck", true);
                envMap.putString("envIssue", "GPS_ONLY_NO_NETWORK");
                envMap.putBoolean("gpsEnabled", true);
                envMap.putBoolean("networkEnabled", false);
                envMap.putDouble("nativeTimestamp", System.currentTimeMillis());
                envMap.putDouble("eventSeq", ++eventSeq);
                sendEvent("locationChange", envMap);
            }
            manager.startLocation();
            // observing becomes true only after startLocation returned; if it throws, the catch
            // block removes both callbacks and leaves the flag false.
            observing = true;
            // 初始化成功时间戳为当前时间，避免刚开始就误判超时进行重启/请求
            lastSuccessTs = System.currentTimeMillis();
            startWatchdog();
            if (promise != null) promise.resolve(true);
        } catch (Throwable t) {
            // Rolls back a failed start: both callbacks are unregistered, eventCallback is cleared
            // and the watchdog is stopped.
            if (eventCallback != null) {
                try { manager.unregisterCallback(eventCallback); } catch (Throwable ignore) {}
            }
            if (diagCallback != null) {
                try { manager.unregisterDiagnosticCallback(diagCallback); } catch (Throwable ignore) {}
            }
            eventCallback = null;
            observing = false;
            stopWatchdog();
            if (promise != null) promise.reject("E_START_CONTINUOUS_FAIL", t);
            
        }
    }

    @ReactMethod
    public void stop(Promise promise) {
        try {
            if (!observing) {
                if (promise != null) promise.resolve(true);
                return;
            }
            // Cleared first, so a watchdog tick that is already queued exits at its observing
            // check instead of requesting a fix.
            observing = false;
            if (eventCallback != null) {
                try { manager.unregisterCallback(eventCallback); } catch (Throwable ignore) {}
                eventCallback = null;
            }
            if (diagCallback != null) {
                try { manager.unregisterDiagnosticCallback(diagCallback); } catch (Throwable ignore) {}
            }
            // Stops the service even if it was running before start was called; a one-shot request
            // then has to start it again.
            manager.stopLocation();
            stopWatchdog();
            if (promise != null) promise.resolve(true);
        } catch (Throwable t) {
            if (promise != null) promise.reject("E_STOP_CONTINUOUS_FAIL", t);
        }
    }

    // 系统定位服务开关状态（GPS/Network）
    private boolean isLocationServiceEnabled(Context ctx) {
        // True if either the GPS or the network provider is enabled; a missing service or any
        // exception counts as disabled.
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            boolean gpsOn = false, netOn = false;
            try { gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Throwable ig) {}
            try { netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Throwable ig) {}
            return gpsOn || netOn;
        } catch (Throwable ignore) { return false; }
    }

    // 是否持有任一定位权限（Fine 或 Coarse）
    private boolean hasAnyLocationPermission(Context ctx) {
        try {
            // Either fine or coarse permission counts; no other location permission is checked.
            boolean fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return fine || coarse;
        } catch (Throwable ignore) { return false; }
    }

    // 设置变更广播接收器：当 GPS/Network Provider 状态变化时触发
    private BroadcastReceiver locationSettingReceiver;
    /**
     * True between a successful startLocationSettingObserve and stopLocationSettingObserve or
     * onHostDestroy; it guards registering and unregistering the receiver.
     */
    private boolean settingObserving = false;
    // 设置变化去抖：避免过于频繁事件
    private static final long SETTING_DEBOUNCE_MS = 250L;
    // 缓存最近一次状态，避免无变化重复广播
    private Boolean lastIsLocationEnabled = null;
    /**
     * null means nothing has been emitted yet, which forces the first check to emit. The cache is
     * kept when observing stops.
     */
    private Boolean lastHasPermission = null;
    private Runnable settingDebounceTask = null;

    private void emitSettingStateIfChanged() {
        boolean enabled = isLocationServiceEnabled(reactContext);
        boolean permission = hasAnyLocationPermission(reactContext);
        // Comparing a Boolean with a boolean unboxes it, so values are compared, not references.
        // For example, cached (true, true) and now (true, false) emits once and updates the cache;
        // the same reading again emits nothing.
        if (lastIsLocationEnabled == null || lastHasPermission == null || lastIsLocationEnabled != enabled || lastHasPermission != permission) {
            lastIsLocationEnabled = enabled;
            lastHasPermission = permission;
            emitSettingState();
        }
    }

    /**
     * Debounce: each call cancels the pending task and posts a new one. A burst of broadcasts less
     * than 250 ms apart produces one check, 250 ms after the last broadcast.
     */
    private void scheduleEmitSettingState() {
        if (settingDebounceTask != null) {
            handler.removeCallbacks(settingDebounceTask);
        }
        settingDebounceTask = new Runnable() {
            @Override public void run() { emitSettingStateIfChanged(); }
        };
        handler.postDelayed(settingDebounceTask, SETTING_DEBOUNCE_MS);
    }

    /**
     * Reads both states again at send time; settings events carry no eventSeq.
     */
    private void emitSettingState() {
        WritableMap map = Arguments.createMap();
        boolean enabled = isLocationServiceEnabled(reactContext);
        boolean permission = hasAnyLocationPermission(reactContext);
        map.putBoolean("isLocationEnabled", enabled);
        map.putBoolean("hasPermission", permission);
        map.putDouble("nativeTimestamp", System.currentTimeMillis());
        sendEvent("locationSettingChange", map);
    }

    @ReactMethod
    public void startLocationSettingObserve(Promise promise) {
        // Calling it again while observing resolves true without registering the receiver a second
        // time.
        if (settingObserving) {
            if (promise != null) promise.resolve(true);
            return;
        }
        try {
            if (locationSettingReceiver == null) {
                locationSettingReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        // 收到系统广播后，统一去抖调用 emitSettingStateIfChanged()
                        scheduleEmitSettingState();
                    }
                };
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            // From Android 13 on, a runtime-registered receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED hides it from other apps, and system broadcasts such as
            // PROVIDERS_CHANGED still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.registerReceiver(locationSettingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                reactContext.registerReceiver(locationSettingReceiver, filter);
            }
            settingObserving = true;
            // 首次推送：仅在状态相较缓存发生变化时才广播一次（通常此时尚无缓存，故会广播）
            emitSettingStateIfChanged();
            if (promise != null) promise.resolve(true);
        } catch (Throwable t) {
            // Undoes a failed start by unregistering and dropping the receiver and cancelling any
            // pending debounce task.
            settingObserving = false;
            if (locationSettingReceiver != null) {
                try { reactContext.unregisterReceiver(locationSettingReceiver); } catch (Throwable ignore) {}
                locationSettingReceiver = null;
            }
            if (settingDebounceTask != null) {
                handler.removeCallbacks(settingDebounceTask);
                settingDebounceTask = null;
            }
            if (promise != null) promise.reject("E_START_OBSERVE_FAIL", t);
        }
    }

    @ReactMethod
    public void stopLocationSettingObserve(Promise promise) {
        try {
            if (!settingObserving) {
                if (promise != null) promise.resolve(true);
                return;
            }
            // The receiver is dropped and rebuilt on the next start; the cached state is kept.
            settingObserving = false;
            if (locationSettingReceiver != null) {
                try { reactContext.unregisterReceiver(locationSettingReceiver); } catch (Throwable ignore) {}
                locationSettingReceiver = null;
            }
            // 取消尚未执行的去抖任务
            if (settingDebounceTask != null) {
                handler.removeCallbacks(settingDebounceTask);
                settingDebounceTask = null;
            }
            if (promise != null) promise.resolve(true);
        } catch (Throwable t) {
            if (promise != null) promise.reject("E_STOP_OBSERVE_FAIL", t);
        }
    }

    @ReactMethod
    public void getLocationSettingState(Promise promise) {
        // Reads the state fresh on each call; it neither uses nor updates the change cache and
        // sends no event.
        try {
            WritableMap map = Arguments.createMap();
            boolean enabled = isLocationServiceEnabled(reactContext);
            boolean permission = hasAnyLocationPermission(reactContext);
            map.putBoolean("isLocationEnabled", enabled);
            map.putBoolean("hasPermission", permission);
            map.putDouble("nativeTimestamp", System.currentTimeMillis());
            if (promise != null) promise.resolve(map);
        } catch (Throwable t) {
            if (promise != null) promise.reject("E_QUERY_SETTING_STATE_FAIL", t);
        }
    }

    /**
     * 错误码描述
     */
    private String getErrorDescription(int errorCode) {
        // Covers the success codes as well as the failure codes; any other code falls to the
        // default text with the number appended.
        switch (errorCode) {
            case 61: return "GPS定位结果，GPS定位成功";
            case 161: return "网络定位结果，网络定位定位成功";
            case 65: return "定位缓存的结果";
            case 66: return "离线定位结果。通过requestOfflineLocaiton调用时对应的返回结果";
            case 67: return "离线定位失败。通过requestOfflineLocaiton调用时对应的返回结果";
            case 68: return "网络连接失败时，查找本地离线定位时对应的返回结果";
            case 162: return "请求串密文解析失败";
            case 63: return "网络异常，没有成功向服务器发起请求，请确认当前测试手机网络是否通畅，尝试重新请求定位";
            case 62: return "无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位";
            case 167: return "服务端定位失败，请您检查是否禁用获取位置信息权限，尝试重新请求定位";
            case 501: return "AK有误，请确认您的AK是否正确";
            case 502: return "key参数错误，请按照说明文档重新申请KEY";
            case 505: return "key不存在或者非法，请按照说明文档重新申请KEY";
            case 601: return "key服务被开发者自己禁用，请按照说明文档重新申请KEY";
            case 602: return "key mcode不匹配，您的ak配置有误，请确认您的ak是否与您应用的包名和sha1正确绑定";
            default: return "未知错误，错误码: " + errorCode;
        }
    }

    // LifecycleEventListener
    @Override
    public void onHostResume() {
        // 按偏好确保连续定位在后台保持运行
        try { manager.ensureContinuousRunningIfDesired(reactContext.getApplicationContext()); } catch (Throwable ignore) {}
        // 恢复时仅在状态变化时推送定位设置状态
        emitSettingStateIfChanged();
    }

    @Override
    public void onHostPause() {
        // 不释放持续定位，保持运行以满足后台保持定位需求
    }

    @Override
    public void onHostDestroy() {
        // Only the one-shot timeout, the settings receiver, the debounce task and the watchdog are
        // released here; continuous location and its callbacks are not stopped.
        clearTimeout();
        // 确保资源清理
        try {
            // Unregistering is attempted only while observing, since unregistering a receiver that
            // is not registered throws IllegalArgumentException; any other failure is swallowed
            // too.
            if (settingObserving && locationSettingReceiver != null) {
                reactContext.unregisterReceiver(locationSettingReceiver);
            }
        } catch (Throwable ignore) {}
        locationSettingReceiver = null;
        if (settingDebounceTask != null) { handler.removeCallbacks(settingDebounceTask); settingDebounceTask = null; }
        settingObserving = false;
        stopWatchdog();
    }

    /**
     * Left empty: JS event emitters call addListener and removeListeners on the native module, and
     * this module keeps no per-listener bookkeeping.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}

    // ===== Watchdog =====
    private long lastSuccessTs = 0L;
    private Runnable watchdogTask = null;
    /**
     * With a 5 s tick, the 15 s and 45 s thresholds are checked to within about one tick.
     */
    private static final long WATCHDOG_TICK_MS = 5000L;        // 每5秒检查一次
    private static final long WATCHDOG_REQUEST_MS = 15000L;    // >=15s 无定位：尝试主动请求一次
    private static final long WATCHDOG_RESTART_MS = 45000L;    // >=45s 无定位：重启服务
    /**
     * Cancels any earlier watchdog before posting a new one, so only one tick chain runs at a
     * time.
     */
    private void startWatchdog() {
        if (watchdogTask != null) {
            handler.removeCallbacks(watchdogTask);
        }
        watchdogTask = new Runnable() {
            @Override public void run() {
                // Once observing is false the chain ends here, because the task does not post
                // itself again.
                if (!observing) return;
                long now = System.currentTimeMillis();
                // With lastSuccessTs at 0, since equals the epoch time and is far above 45000, so
                // the first tick would restart; start sets lastSuccessTs before it calls
                // startWatchdog.
                long since = (lastSuccessTs > 0) ? (now - lastSuccessTs) : now;
                // For example, if the last success was at t, a tick at t+20 s falls in the request
                // branch (20000 ≥ 15000) and a tick at t+45 s restarts.
                if (since >= WATCHDOG_RESTART_MS) {
                    try {
                        manager.stopLocation();
                        manager.startLocation();
                        WritableMap wd = Arguments.createMap();
                        wd.putString("watchdogAction", "restartLocation");
                        wd.putDouble("watchdogSinceMs", since);
                        wd.putDouble("watchdogThresholdMs", WATCHDOG_RESTART_MS);
                        wd.putDouble("nativeTimestamp", System.currentTimeMillis());
                        wd.putDouble("eventSeq", ++eventSeq);
                        sendEvent("locationChange", wd);
                        // Resets the timer after a restart, so the next restart waits a full 45 s
                        // and the request branch does not fire again for 15 s.
                        lastSuccessTs = System.currentTimeMillis();
                    } catch (Throwable ignore) {}
                } else if (since >= WATCHDOG_REQUEST_MS) {
                    try {
                        manager.requestLocation();
                        WritableMap wd = Arguments.createMap();
                        wd.putString("watchdogAction", "requestLocation");
                        wd.putDouble("watchdogSinceMs", since);
                        wd.putDouble("watchdogThresholdMs", WATCHDOG_REQUEST_MS);
                        wd.putDouble("nativeTimestamp", System.currentTimeMillis());
                        wd.putDouble("eventSeq", ++eventSeq);
                        sendEvent("locationChange", wd);
                    } catch (Throwable ignore) {}
                }
                // Posts itself again after every tick, whichever branch ran and even if that
                // branch threw.
                handler.postDelayed(this, WATCHDOG_TICK_MS);
            }
        };
        handler.postDelayed(watchdogTask, WATCHDOG_TICK_MS);
    }
    /**
     * Safe to call when no watchdog is running; it cancels the next tick and drops the task.
     */
    private void stopWatchdog() {
        if (watchdogTask != null) {
            try { handler.removeCallbacks(watchdogTask); } catch (Throwable ignore) {}
            watchdogTask = null;
        }
    }

    /**
     * Created the first time start runs and kept afterwards; stop only unregisters it.
     */
    private LocationService.DiagnosticCallback diagCallback;
}
