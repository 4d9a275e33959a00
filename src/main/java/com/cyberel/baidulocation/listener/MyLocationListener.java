/*
 * Receives location results and diagnostic messages from the Baidu location SDK, logs them, and
 * forwards them to callbacks supplied by the owner. Each non-null BDLocation is sorted by its
 * location type code and logged as a one-line success summary or a failure message. A multi-line
 * detail block is then logged, and finally the result is handed to the LocationUpdateCallback
 * given at construction. Diagnostic messages are passed to the optional
 * LocationService.DiagnosticCallback, which can be attached at any time through the setter. Both
 * callbacks may be null and are checked before each call.
 */
package com.cyberel.baidulocation.listener;

import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.cyberel.baidulocation.LocationService;

import java.util.List;

public class MyLocationListener extends BDAbstractLocationListener {

    private static final String TAG = "MyLocationListener";
    /**
     * Set once by the constructor; a null callback means results are only logged.
     */
    private LocationUpdateCallback mCallback;
    /**
     * Null until setDiagnosticCallback is called, so diagnostics arriving before that reach only
     * the superclass handler.
     */
    private LocationService.DiagnosticCallback mDiagCallback;

    public MyLocationListener(LocationUpdateCallback callback) {
        this.mCallback = callback;
    }

    public void setDiagnosticCallback(LocationService.DiagnosticCallback cb) {
        this.mDiagCallback = cb;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null result is logged and dropped, so the update callback is not called for it.
        if (location == null) {
            Log.e(TAG, "定位结果为空");
            return;
        }

        int locType = location.getLocType();
        // Codes 161, 61, 65 and 66 get a one-line coordinate summary, and 167, 62 and 63 log only
        // a fixed message. Any other code falls to default, where logErrorDetails adds a looked-up
        // description. For example, 505 maps to the invalid-key text, while an unlisted code such
        // as 999 yields the unknown-error text ending in 999.
        switch (locType) {
            case 161: // 网络定位成功
                Log.d(TAG, "网络定位成功");
                logLocationDetails(location, "网络定位");
                break;
            case 167: // 服务端网络定位失败
                Log.e(TAG, "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                break;
            case 62: // 无法获取有效定位依据导致定位失败
                Log.e(TAG, "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                break;
            case 61: // GPS定位成功
                Log.d(TAG, "GPS定位成功");
                logLocationDetails(location, "GPS定位");
                break;
            case 65: // 定位缓存
                Log.d(TAG, "缓存定位成功");
                logLocationDetails(location, "缓存定位");
                break;
            case 66: // 离线定位
                Log.d(TAG, "离线定位成功");
                logLocationDetails(location, "离线定位");
                break;
            case 63: // 网络异常
                Log.e(TAG, "网络不同导致定位失败，请检查网络是否通畅");
                break;
            default:
                Log.e(TAG, "定位失败，错误码: " + locType);
                logErrorDetails(location);
                break;
        }

        // 输出详细的定位信息
        logDetailedLocationInfo(location);

        // Reached for every non-null result, failures included, after all logging is done. The
        // callback therefore receives failed results as well, and should read getLocType before
        // using the coordinates.
        if (mCallback != null) {
            mCallback.onLocationUpdate(location);
        }
    }

    /**
     * 记录定位详情
     */
    private void logLocationDetails(BDLocation location, String locationType) {
        // Builds a single line prefixed with the bracketed label passed by the caller; speed is
        // appended only when hasSpeed reports one.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(locationType).append("] ");
        sb.append("纬度: ").append(location.getLatitude()).append(", ");
        sb.append("经度: ").append(location.getLongitude()).append(", ");
        sb.append("精度: ").append(location.getRadius()).append("米, ");
        sb.append("坐标系: ").append(location.getCoorType());
        if (location.hasSpeed()) {
            sb.append(", 速度: ").append(location.getSpeed()).append("km/h");
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * 记录错误详情
     */
    private void logErrorDetails(BDLocation location) {
        StringBuilder sb = new StringBuilder();
        sb.append("定位失败详情: ");
        // Called only from the default branch, so the code logged here is never one that the
        // switch above handles by name.
        sb.append("错误码: ").append(location.getLocType()).append(", ");
        sb.append("错误描述: ").append(getErrorDescription(location.getLocType()));
        Log.e(TAG, sb.toString());
    }

    /**
     * 获取错误描述
     */
    private String getErrorDescription(int errorCode) {
        // Falls back to a text carrying the raw code, so any code, known or not, yields a non-null
        // description.
        switch (errorCode) {
            case 61: return "GPS定位结果，GPS定位成功";
            case 62: return "无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位";
            case 63: return "网络异常，没有成功向服务器发起请求，请确认当前测试手机网络是否通畅，尝试重新请求定位";
            case 65: return "定位缓存的结果";
            case 66: return "离线定位结果。通过requestOfflineLocaiton调用时对应的返回结果";
            case 67: return "离线定位失败。通过requestOfflineLocaiton调用时对应的返回结果";
            case 68: return "网络连接失败时，查找本地离线定位时对应的返回结果";
            case 161: return "网络定位结果，网络定位定位成功";
            case 162: return "请求串密文解析失败";
            case 167: return "服务端定位失败，请您检查是否禁用获取位置信息权限，尝试重新请求定位";
            case 501: return "AK有误，请确认您的AK是否正确";
            case 502: return "key参数错误，请按照说明文档重新申请KEY";
            case 505: return "key不存在或者非法，请按照说明文档重新申请KEY";
            case 601: return "key服务被开发者自己禁用，请按照说明文档重新申请KEY";
            case 602: return "key mcode不匹配，您的ak配置有误，请确认您的ak是否与您应用的包名和sha1正确绑定";
            default: return "未知错误，错误码: " + errorCode;
        }
    }

    /**
     * 记录详细的定位信息
     */
    private void logDetailedLocationInfo(BDLocation location) {
        // Assembles one newline-separated block and logs it in a single debug call, so all fields
        // of one fix stay together in the log.
        StringBuilder sb = new StringBuilder();
        sb.append("=== 详细定位信息 ===\n");
        sb.append("定位时间: ").append(location.getTime()).append("\n");
        sb.append("定位类型: ").append(location.getLocType()).append("\n");
        sb.append("纬度: ").append(location.getLatitude()).append("\n");
        sb.append("经度: ").append(location.getLongitude()).append("\n");
        sb.append("精度半径: ").append(location.getRadius()).append("米\n");
        sb.append("坐标系: ").append(location.getCoorType()).append("\n");
        
        // 地址信息
        if (location.getAddrStr() != null) {
            sb.append("地址: ").append(location.getAddrStr()).append("\n");
        }
        if (location.getCountry() != null) {
            sb.append("国家: ").append(location.getCountry()).append("\n");
        }
        if (location.getProvince() != null) {
            sb.append("省份: ").append(location.getProvince()).append("\n");
        }
        if (location.getCity() != null) {
            sb.append("城市: ").append(location.getCity()).append("\n");
        }
        if (location.getDistrict() != null) {
            sb.append("区县: ").append(location.getDistrict()).append("\n");
        }
        if (location.getStreet() != null) {
            sb.append("街道: ").append(location.getStreet()).append("\n");
        }
        
        // 位置描述
        if (location.getLocationDescribe() != null) {
            sb.append("位置描述: ").append(location.getLocationDescribe()).append("\n");
        }
        
        // 速度和海拔
        if (location.hasSpeed()) {
            sb.append("速度: ").append(location.getSpeed()).append(" km/h\n");
        }
        if (location.hasAltitude()) {
            sb.append("海拔: ").append(location.getAltitude()).append("米\n");
        }
        
        // 移动方向
        if (location.getDirection() != 0) {
            sb.append("方向: ").append(location.getDirection()).append("度\n");
        }
        
        // POI信息
        List<Poi> poiList = location.getPoiList();
        // Lists at most the first five POIs, numbered from 1, so with eight POIs only entries 1 to
        // 5 appear. The value printed under the distance label comes from getRank.
        if (poiList != null && !poiList.isEmpty()) {
            sb.append("POI信息:\n");
            for (int i = 0; i < poiList.size() && i < 5; i++) { // 最多显示5个POI
                Poi poi = poiList.get(i);
                sb.append("  ").append(i + 1).append(". ");
                sb.append(poi.getName()).append(" (距离: ").append(poi.getRank()).append("米)\n");
            }
        }
        
        sb.append("==================\n");
        
        Log.d(TAG, sb.toString());
    }

    @Override
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
        // The superclass handler runs first, then the same three arguments are forwarded unchanged
        // if a diagnostic callback has been set.
        super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
        if (mDiagCallback != null) {
            mDiagCallback.onDiagnostic(locType, diagnosticType, diagnosticMessage);
        }
    }
    
    private String getLocTypeDescription(int locType) {
        switch (locType) {
            case 61: return "GPS定位";
            case 161: return "网络定位";
            case 65: return "缓存定位";
            case 66: return "离线定位";
            default: return "未知类型(" + locType + ")";
        }
    }
    
    private String getDiagnosticTypeDescription(int diagnosticType) {
        switch (diagnosticType) {
            case 1: return "网络诊断";
            case 2: return "权限诊断";
            case 3: return "GPS诊断";
            case 4: return "基站诊断";
            case 5: return "WiFi诊断";
            default: return "未知诊断类型(" + diagnosticType + ")";
        }
    }

    /**
     * Implemented by the owner to receive each non-null BDLocation after it has been logged,
     * whatever its type code.
     */
    public interface LocationUpdateCallback {
        void onLocationUpdate(BDLocation location);
    }
}
