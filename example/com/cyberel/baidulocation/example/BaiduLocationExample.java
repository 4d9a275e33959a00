/*
 * Runs the location and map modules end to end as a Robolectric JUnit test that plays the part of
 * a React Native app. It sets up the device side first (fine location permission, a simulated GPS
 * fix and an address), then a ReactApplicationContext whose JS modules are printing proxies. It
 * then takes the two native modules and the map view manager from BaiduMapPackage. The JS-side
 * calls follow in order, each with a Promise that only prints its outcome, and the main looper is
 * idled between groups of calls so that work posted to it runs. Nothing is asserted; the printed
 * output is the result.
 */
package com.cyberel.baidulocation.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;

import com.cyberel.baidulocation.BaiduLocationModule;
import com.cyberel.baidulocation.BaiduMapModule;
import com.cyberel.baidulocation.BaiduMapPackage;
import com.cyberel.baidulocation.SharedGeocoderShadow;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * 示例：扮演 React Native 应用，在 Robolectric（Android 宿主）上启动本模块。
 * 运行：mvn -q test -Dtest=BaiduLocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduLocationExample {

    // JS 一侧的 Promise：打印 resolve / reject
    private static Promise js(String call) {
        // Every outcome is only printed, so the test passes whether a call resolves or rejects.
        return new Promise() {
            @Override public void resolve(Object value) { System.out.println(call + " -> resolve " + value); }
            @Override public void reject(String code, String message) { System.out.println(call + " -> reject " + code + " " + message); }
            @Override public void reject(String code, Throwable t) { System.out.println(call + " -> reject " + code + " " + t); }
        };
    }

    private static void runLooper(Duration duration) {
        // Robolectric does not run tasks posted to the main looper by itself; idleFor moves the
        // clock forward by the duration and runs each task that comes due, including delayed posts
        // such as LocationClient's repeated scans.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void run() {
        // 应用的界面与设备：授予定位权限，给出 GPS 定位和它的地址
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LocationClient accepts either fine or coarse permission; with neither, its deliver
        // reports loc type 167 with a permission diagnostic instead of a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // This makes the fix the GPS provider's last known location, which LocationClient.deliver
        // reads before the network one, so results come back as TypeGpsLocation with radius 12.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区人民大道200号");
        address.setCountryName("中国");
        address.setLocality("上海市");
        SharedGeocoderShadow.addresses.add(address);

        // React Native：应用上下文与 JS 一侧（打印到达 JS 的每个事件）
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // The instance must be set before any JS module is used, because ReactContext.getJSModule
        // throws IllegalStateException while it has none.
        reactContext.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Any method on any JS module only prints its arguments and returns null, so a
                // view event appears as "JS event RCTEventEmitter [tag, name, map]".
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> {
                            System.out.println("JS event " + jsInterface.getSimpleName() + " " + Arrays.toString(args));
                            return null;
                        }));
            }
        });
        // ReactContext does not replay this resume to lifecycle listeners added later, so a module
        // that registers while being created below does not get onHostResume.
        reactContext.onHostResume(activity);
        BaiduMapPackage pkg = new BaiduMapPackage();
        List<NativeModule> modules = pkg.createNativeModules(reactContext);
        // The casts rely on the order of the list from createNativeModules; another order throws
        // ClassCastException here.
        BaiduLocationModule location = (BaiduLocationModule) modules.get(0);
        BaiduMapModule map = (BaiduMapModule) modules.get(1);
        @SuppressWarnings("unchecked")
        ViewManager<View> mapViewManager = pkg.createViewManagers(reactContext).get(0);

        // JS 调用：定位
        location.getCurrentPosition(js("BaiduLocation.getCurrentPosition"));
        runLooper(Duration.ofSeconds(1));
        location.setCoorType("bd09ll");
        location.getCurrentPosition(js("BaiduLocation.getCurrentPosition (bd09ll)"));
        runLooper(Duration.ofSeconds(1));
        location.start(js("BaiduLocation.start"));
        // When the scan span is at least 1000 ms and one-shot mode is off, LocationClient reposts
        // its scan after each delivery, so these 11 seconds can cover several deliveries.
        runLooper(Duration.ofSeconds(11));
        location.stop(js("BaiduLocation.stop"));
        location.getLocationSettingState(js("BaiduLocation.getLocationSettingState"));

        // JS 渲染 <BaiduMapView>
        View mapView = mapViewManager.createView(101, new ThemedReactContext(reactContext, activity));
        activity.setContentView(mapView);
        // Numbers are passed as doubles because JavaOnlyMap.getDouble casts to Number and
        // updateProperties narrows for int or float setters, so 2.0 reaches an int setter as 2;
        // keys that match no @ReactProp name are skipped.
        mapViewManager.updateProperties(mapView, JavaOnlyMap.of(
                "center", JavaOnlyArray.of(31.2304, 121.4737), "zoom", 14.0, "mapType", 2.0, "autoLocation", true));
        runLooper(Duration.ofSeconds(1));

        // JS 调用：地图模块放进 tag 为 202 的视图
        FrameLayout holder = new FrameLayout(activity);
        // The id 202 is the tag passed to createMapView below, and the holder is added to the
        // activity's content so that it is in the view hierarchy.
        holder.setId(202);
        activity.addContentView(holder, new FrameLayout.LayoutParams(100, 100));
        map.createMapView(202, js("BaiduMap.createMapView"));
        map.setMapCenter(JavaOnlyMap.of("latitude", 39.9087, "longitude", 116.3975), js("BaiduMap.setMapCenter"));
        map.isMapReady(js("BaiduMap.isMapReady"));
        runLooper(Duration.ofSeconds(1));
    }
}
