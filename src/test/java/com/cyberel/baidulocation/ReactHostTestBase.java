/*
 * Builds a small React Native host for each test. Its ReactApplicationContext has a JS side that
 * is a dynamic proxy, and that proxy records the arguments of every JS module call in jsEvents.
 * The host also holds a resumed Robolectric activity and the modules and view managers created by
 * BaiduMapPackage. Helpers set device state through Robolectric shadows and advance the main
 * looper, and events reads the recorded payloads back by name.
 */
package com.cyberel.baidulocation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** 扮演 React Native：以 BaiduMapPackage 接入模块，JS 一侧记录收到的每个事件 */
public abstract class ReactHostTestBase {
    /**
     * Holds one entry per call from native code to JS, each entry being that call's raw argument
     * array.
     */
    protected final List<Object[]> jsEvents = new ArrayList<>();
    protected Application app;
    protected ReactApplicationContext reactContext;
    protected Activity activity;
    protected List<NativeModule> modules;
    protected List<ViewManager> viewManagers;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        reactContext = new ReactApplicationContext(app);
        reactContext.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Each JS interface resolves to a proxy whose every method call just appends its
                // argument array to jsEvents.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> jsEvents.add(args)));
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduMapPackage pkg = new BaiduMapPackage();
        modules = pkg.createNativeModules(reactContext);
        viewManagers = pkg.createViewManagers(reactContext);
        // Resumes the host after the modules exist, as happens when the activity comes to the
        // foreground.
        reactContext.onHostResume(activity);
    }

    @After
    public void tearDownHost() {
        // The location manager is a singleton, so it is destroyed to keep a running session or its
        // timers from leaking into the next test.
        LocationServiceManager.getInstance().destroy();
    }

    /**
     * Indexes 0 and 1 follow the order the package returns, which BaiduMapPackageTest checks.
     */
    protected BaiduLocationModule location() {
        return (BaiduLocationModule) modules.get(0);
    }

    protected BaiduMapModule map() {
        return (BaiduMapModule) modules.get(1);
    }

    protected LocationManager locationManager() {
        return app.getSystemService(LocationManager.class);
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** 给设备一个 GPS 定位 */
    protected void giveFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    protected void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** 到达 JS 的名为 name 的事件数据，设备事件与视图事件都算；key 非空时只取含该键的 */
    protected List<ReadableMap> events(String name, String key) {
        List<ReadableMap> out = new ArrayList<>();
        for (Object[] args : jsEvents) {
            // Device events arrive as (name, data) and view events as (tag, name, data), so the
            // name sits at index 0 or 1 with the data right after it.
            int i = args.length == 2 ? 0 : 1;
            ReadableMap data = (ReadableMap) args[i + 1];
            // A null key keeps every event with that name.
            if (name.equals(args[i]) && (key == null || data.hasKey(key))) out.add(data);
        }
        return out;
    }

    /** JS 一侧的 Promise，记下结果 */
    protected static class TestPromise implements Promise {
        ReadableMap value;
        String code;
        String message;

        /**
         * A value that is not a ReadableMap is recorded as null. Code "resolved" still separates
         * success from a rejection or from no answer, which leaves code null.
         */
        @Override public void resolve(Object value) { this.value = value instanceof ReadableMap ? (ReadableMap) value : null; this.code = "resolved"; }
        @Override public void reject(String code, String message) { this.code = code; this.message = message; }
        /**
         * Only the throwable's string form is kept as the message.
         */
        @Override public void reject(String code, Throwable throwable) { this.code = code; this.message = String.valueOf(throwable); }
    }
}
