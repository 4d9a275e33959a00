package com.cyberel.baidulocation;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** 扮演 React Native：以 BaiduMapPackage 接入模块，JS 一侧记录收到的每个事件 */
public abstract class ReactHostTestBase {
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
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> jsEvents.add(args)));
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduMapPackage pkg = new BaiduMapPackage();
        modules = pkg.createNativeModules(reactContext);
        viewManagers = pkg.createViewManagers(reactContext);
        reactContext.onHostResume(activity);
    }

    @After
    public void tearDownHost() {
        LocationServiceManager.getInstance().destroy();
    }
}
