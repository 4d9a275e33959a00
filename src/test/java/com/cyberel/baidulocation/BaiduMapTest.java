/*
 * Exercises both ways the map reaches JS. One is the BaiduMap module, which puts a MapView into an
 * existing view found by its id. The other is the BaiduMapView component, which is created and
 * given props through its view manager the way React Native does it. Assertions read state
 * straight from the map objects (status, type, location data) and from the events recorded on the
 * JS side. Props given before the view is attached must wait for map readiness, so component tests
 * attach the view and idle before checking.
 */
package com.cyberel.baidulocation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapTest extends ReactHostTestBase {

    /**
     * Searches only direct children and returns the first one of the type, failing the test when
     * there is none.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void assertTarget(MapStatus status, double latitude, double longitude) {
        assertEquals(latitude, status.target.latitude, 1e-9);
        assertEquals(longitude, status.target.longitude, 1e-9);
    }

    @SuppressWarnings("unchecked")
    private ViewManager<View> mapViewManager() {
        // The package registers one view manager, the map view's, at index 0, which is why this
        // unchecked cast is used.
        return viewManagers.get(0);
    }

    /** 像 React Native 那样建 BaiduMapView 并给属性 */
    private FrameLayout mapView(Object... props) {
        // 101 is the view tag, and view events reach JS under it, as the onMapReady check later
        // shows.
        FrameLayout view = (FrameLayout) mapViewManager().createView(101, new ThemedReactContext(reactContext, activity));
        // props alternate key and value, as JavaOnlyMap.of takes them.
        mapViewManager().updateProperties(view, JavaOnlyMap.of(props));
        return view;
    }

    // ===== BaiduMap 模块 =====

    @Test
    public void createMapViewPutsTheMapInTheTaggedViewAndTheControlsActOnIt() {
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(202);
        activity.setContentView(holder);
        TestPromise ready = new TestPromise();
        map().isMapReady(ready);
        // No map has been created yet, so the module reports that it is not ready.
        assertFalse(ready.value.getBoolean("isReady"));

        TestPromise created = new TestPromise();
        // 202 is the holder's id. The promise echoes it as tag, and the MapView is added as the
        // holder's child.
        map().createMapView(202, created);
        assertEquals(202, (int) created.value.getDouble("tag"));
        MapView mapView = child(holder, MapView.class);
        BaiduMap baiduMap = mapView.getMap();

        // Each control call acts on the map made by the latest createMapView.
        map().setMapCenter(JavaOnlyMap.of("latitude", 30.0, "longitude", 120.0), new TestPromise());
        assertTarget(baiduMap.getMapStatus(), 30.0, 120.0);
        map().setMapZoom(18f, new TestPromise());
        assertEquals(18f, baiduMap.getMapStatus().zoom, 0f);
        map().setMapType(BaiduMap.MAP_TYPE_SATELLITE, new TestPromise());
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baiduMap.getMapType());
        map().moveToLocation(JavaOnlyMap.of("latitude", 22.5, "longitude", 114.0, "zoom", 11.0), new TestPromise());
        assertTarget(baiduMap.getMapStatus(), 22.5, 114.0);
        assertEquals(11f, baiduMap.getMapStatus().zoom, 0f);
        map().isMapReady(ready);
        assertTrue(ready.value.getBoolean("isReady"));

        List<ReadableMap> statuses = events("onMapStatusChange", null);
        // Three status changes are expected, from the center, zoom and move calls. The third
        // carries zoom 11, so the type change adds none.
        assertEquals(3, statuses.size());
        assertEquals(11.0, statuses.get(2).getDouble("zoom"), 0);
        mapView.performClick();
        // A click must report the current center latitude, which is 22.5 after the move.
        assertEquals(22.5, events("onMapClick", null).get(0).getDouble("latitude"), 1e-9);

        // 销毁后可再建地图并控制它
        map().onDestroy();
        // The old MapView is removed by hand because child returns the first match and would
        // otherwise find it.
        holder.removeAllViews();
        map().createMapView(202, created);
        map().setMapZoom(9f, new TestPromise());
        assertEquals(9f, child(holder, MapView.class).getMap().getMapStatus().zoom, 0f);
    }

    @Test
    public void createMapViewRejectsATagThatNamesNoViewGroup() {
        View plain = new View(activity);
        plain.setId(303);
        activity.setContentView(plain);
        // 303 names a plain View and 404 names no view at all. Both must be rejected with
        // E_CREATE_MAP.
        for (int tag : new int[]{303, 404}) {
            TestPromise promise = new TestPromise();
            map().createMapView(tag, promise);
            assertEquals("E_CREATE_MAP", promise.code);
        }
    }

    // ===== BaiduMapView 组件 =====

    @Test
    public void mapViewAppliesPropsOnceReadyAndLocatesItself() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        // center is a latitude-longitude array, and autoLocation false keeps the view from
        // locating on its own. myLocation fills the location layer directly.
        FrameLayout view = mapView("center", JavaOnlyArray.of(30.0, 120.0), "zoom", 12.0, "mapType", 2.0,
                "autoLocation", false, "myLocation", JavaOnlyMap.of("latitude", 30.1, "longitude", 120.1));
        BaiduMap baiduMap = child(view, MapView.class).getMap();
        // 就绪前给的属性先挂起
        assertNotEquals(30.0, baiduMap.getMapStatus().target.latitude, 1e-9);

        // Attaching the view and idling is what makes the map ready and applies the held props.
        activity.setContentView(view);
        idle(1000);
        // View events carry three arguments with the tag first, so the latest one must belong to
        // view 101.
        assertEquals(101, (int) jsEvents.get(jsEvents.size() - 1)[0]);
        assertTrue(events("onMapReady", null).get(0).getBoolean("ready"));
        assertTarget(baiduMap.getMapStatus(), 30.0, 120.0);
        assertEquals(12f, baiduMap.getMapStatus().zoom, 0f);
        assertEquals(2, baiduMap.getMapType());
        assertEquals(30.1, baiduMap.getLocationData().latitude, 1e-9);

        child(view, MapView.class).performClick();
        assertEquals(30.0, events("onMapClick", null).get(0).getDouble("latitude"), 1e-9);

        // Turning autoLocation on later must locate once, send onLocationReceived, fill the
        // location layer and center the map there.
        mapViewManager().updateProperties(view, JavaOnlyMap.of("autoLocation", true));
        idle(1000);
        assertEquals(31.2304, events("onLocationReceived", "locType").get(0).getDouble("latitude"), 1e-9);
        assertEquals(31.2304, baiduMap.getLocationData().latitude, 1e-9);
        assertTarget(baiduMap.getMapStatus(), 31.2304, 121.4737);
    }

    @Test
    public void locationButtonAndMoveToLocationCommand() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        FrameLayout view = mapView("autoLocation", false);
        activity.setContentView(view);
        idle(1000);
        BaiduMap baiduMap = child(view, MapView.class).getMap();
        ImageButton button = child(view, ImageButton.class);
        // The location button is visible by default.
        assertEquals(View.VISIBLE, button.getVisibility());

        // The command's arguments are latitude, longitude and zoom.
        mapViewManager().receiveCommand(view, "moveToLocation", JavaOnlyArray.of(40.0, 116.0, 10.0));
        assertTarget(baiduMap.getMapStatus(), 40.0, 116.0);
        assertEquals(10f, baiduMap.getMapStatus().zoom, 0f);

        // 尚无位置：点按钮先定位，再移到该位置
        button.performClick();
        idle(1000);
        assertTarget(baiduMap.getMapStatus(), 31.2304, 121.4737);
        // When the button moves the map to the position, it uses zoom 16.
        assertEquals(16f, baiduMap.getMapStatus().zoom, 0f);
        // 已有位置：直接移回
        mapViewManager().receiveCommand(view, "moveToLocation", JavaOnlyArray.of(40.0, 116.0, 10.0));
        // No idle follows because, with a position already known, the move happens at once.
        button.performClick();
        assertTarget(baiduMap.getMapStatus(), 31.2304, 121.4737);

        mapViewManager().updateProperties(view, JavaOnlyMap.of("showLocationButton", false));
        assertEquals(View.GONE, button.getVisibility());
        // A null prop goes back to the default, which is visible.
        mapViewManager().updateProperties(view, JavaOnlyMap.of("showLocationButton", null));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void autoLocationModeIsSingleUnlessContinuous() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        // Any mode other than continuous, such as walking, locates once, so nothing stays running.
        FrameLayout view = mapView("autoLocationMode", "walking");
        activity.setContentView(view);
        idle(1000);
        assertFalse(LocationServiceManager.getInstance().isLocationRunning());

        // The mode is matched after trimming spaces and ignoring case, so " Continuous " still
        // turns continuous location on.
        mapViewManager().updateProperties(view, JavaOnlyMap.of("autoLocationMode", " Continuous "));
        idle(1000);
        assertTrue(LocationServiceManager.getInstance().isLocationRunning());

        // 关掉自动定位即停止连续定位，回到前台也不再恢复
        mapViewManager().updateProperties(view, JavaOnlyMap.of("autoLocation", false));
        assertFalse(LocationServiceManager.getInstance().isLocationRunning());
        // Resuming must not restart it, because switching autoLocation off cleared the wish to
        // run.
        reactContext.onHostResume(activity);
        assertFalse(LocationServiceManager.getInstance().isLocationRunning());
    }
}
