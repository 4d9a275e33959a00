/*
 * Drives the location native module through the React host that ReactHostTestBase builds, and
 * checks what reaches JS: promise outcomes and the locationChange and locationSettingChange
 * events. Each test first sets device state through Robolectric shadows (permission, a GPS
 * position, provider switches, a geocoder address). It then calls module methods and runs the main
 * looper with idle, so that posted work and timers execute. Timed rules, such as the 60 s
 * single-request timeout, the 15 s and 45 s watchdog steps and the settings debounce, are checked
 * by idling to just before and just after each limit. LocationServiceManager is a singleton, so a
 * running continuous session persists across calls within a test, and the base class destroys it
 * after every test.
 */
package com.cyberel.baidulocation;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocationModuleTest extends ReactHostTestBase {

    /**
     * Counts the notifications currently posted. While continuous location runs the tests expect
     * exactly one, and after stop they expect none.
     */
    private int notificationCount() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    /**
     * Makes one single-position request, then runs the looper for one second, which the tests
     * expect to be enough for an answer. The returned promise holds either the resolved map or the
     * rejection code and message.
     */
    private TestPromise currentPosition() {
        TestPromise promise = new TestPromise();
        location().getCurrentPosition(promise);
        idle(1000);
        return promise;
    }

    // ===== 各项功能 =====

    @Test
    public void getCurrentPositionResolvesWithTheFixAndItsAddress() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区人民大道200号");
        // The shadow's list is static, so every Geocoder instance returns this address for any
        // coordinates.
        SharedGeocoderShadow.addresses.add(address);

        ReadableMap result = currentPosition().value;

        assertEquals(31.2304, result.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, result.getDouble("longitude"), 1e-9);
        // 12 is the accuracy that giveFix sets on the GPS position, so it must pass through
        // unchanged.
        assertEquals(12.0, result.getDouble("accuracy"), 1e-6);
        // Compared with resolveDefaultCoorType instead of a literal, so the check holds for
        // whatever default the emulated network country yields.
        assertEquals(LocationServiceManager.resolveDefaultCoorType(app), result.getString("coorType"));
        assertEquals("上海市黄浦区人民大道200号", result.getString("address"));
        // 61 equals BDLocation.TypeGpsLocation, the type expected for a GPS-sourced result.
        assertEquals(61, (int) result.getDouble("locType"));
    }

    @Test
    public void setCoorTypeChangesTheNextResultAndTheDefaultFollowsTheCountry() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        // Before any country is set in this test the default is wgs84. setCoorType then overrides
        // it for the requests that follow.
        assertEquals("wgs84", currentPosition().value.getString("coorType"));
        location().setCoorType("bd09ll");
        assertEquals("bd09ll", currentPosition().value.getString("coorType"));

        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Country codes match regardless of case: "CN" and lower-case "hk", "mo" and "tw" all give
        // gcj02, while "jp" stays wgs84.
        for (String iso : new String[]{"CN", "hk", "mo", "tw"}) {
            shadowOf(tm).setNetworkCountryIso(iso);
            assertEquals(iso, "gcj02", LocationServiceManager.resolveDefaultCoorType(app));
        }
        shadowOf(tm).setNetworkCountryIso("jp");
        assertEquals("wgs84", LocationServiceManager.resolveDefaultCoorType(app));
    }

    @Test
    public void startSendsLocationChangeEachScanWithNotificationUntilStop() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        TestPromise started = new TestPromise();
        location().start(started);
        // After 10.5 s of looper time, the start promise must be resolved and exactly three
        // position events must have arrived.
        idle(10_500);
        assertEquals("resolved", started.code);
        // Filtering on the latitude key counts only position payloads, not the envIssue,
        // diagnostic or watchdog payloads sent under the same event name.
        List<ReadableMap> fixes = events("locationChange", "latitude");
        assertEquals(3, fixes.size());
        assertEquals(31.2304, fixes.get(2).getDouble("latitude"), 1e-9);
        assertEquals(1, notificationCount());

        location().stop(new TestPromise());
        // Another 20 s after stop must add no events, showing that the repeating scan was
        // cancelled along with its notification.
        idle(20_000);
        assertEquals(3, events("locationChange", "latitude").size());
        assertEquals(0, notificationCount());
        assertFalse(LocationServiceManager.getInstance().isLocationRunning());
    }

    @Test
    public void locationSettingStateAndItsObservation() {
        TestPromise state = new TestPromise();
        location().getLocationSettingState(state);
        // No permission is granted in this test, so hasPermission is false even though location
        // itself reads as enabled.
        assertTrue(state.value.getBoolean("isLocationEnabled"));
        assertFalse(state.value.getBoolean("hasPermission"));

        location().startLocationSettingObserve(new TestPromise());
        // Turning GPS off must produce a change event within a second. Only the latest event is
        // checked for the disabled state.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(1000);
        List<ReadableMap> changes = events("locationSettingChange", null);
        assertFalse(changes.get(changes.size() - 1).getBoolean("isLocationEnabled"));

        location().stopLocationSettingObserve(new TestPromise());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(1000);
        // Once observation has stopped, switching GPS back on must add no event.
        assertEquals(changes.size(), events("locationSettingChange", null).size());
    }

    // ===== 单次定位的规则与错误 =====

    @Test
    public void getCurrentPositionRejectsFailuresWithTheCodeDescription() {
        // Without permission the rejection must carry code 167 and its description. With
        // permission but no position given, it must carry code 62.
        TestPromise noPermission = currentPosition();
        assertEquals("E_LOC_FAIL", noPermission.code);
        assertTrue(noPermission.message, noPermission.message.contains("服务端定位失败") && noPermission.message.contains("167"));

        grantLocation();
        TestPromise noFix = currentPosition();
        assertEquals("E_LOC_FAIL", noFix.code);
        assertTrue(noFix.message, noFix.message.contains("无法获取有效定位依据") && noFix.message.contains("62"));
    }

    @Test
    public void getCurrentPositionIsBusyDuringAnotherRequestAndContinuousLocation() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        location().getCurrentPosition(new TestPromise());
        TestPromise second = new TestPromise();
        // The looper has not run, so the first request is still pending and the second is refused
        // at once.
        location().getCurrentPosition(second);
        assertEquals("E_BUSY", second.code);
        // Lets the first request finish before continuous location starts.
        idle(1000);

        location().start(new TestPromise());
        TestPromise during = new TestPromise();
        // While continuous location runs, single requests are refused too.
        location().getCurrentPosition(during);
        assertEquals("E_BUSY", during.code);
    }

    @Test
    public void getCurrentPositionTimesOutAfterSixtySecondsWithoutAnswer() {
        // 定位服务已释放：没有任何结果回来
        LocationServiceManager.getInstance().destroy();
        TestPromise promise = new TestPromise();
        location().getCurrentPosition(promise);
        // Still unanswered at 59 s, then rejected with E_TIMEOUT once the 60th second has passed.
        idle(59_000);
        assertEquals(null, promise.code);
        idle(1_000);
        assertEquals("E_TIMEOUT", promise.code);
    }

    @Test
    public void akSelfHealRestartsContinuousLocationWithItsNotification() {
        grantLocation();
        giveFix(31.2304, 121.4737);
        // setKey is static, so the changed key is restored in finally to keep it out of later
        // tests.
        LocationClient.setKey("");
        try {
            location().start(new TestPromise());
            idle(1000);
            // Despite the changed key, the test expects a position within a second, and the
            // notification must appear on start and go on stop.
            assertEquals(31.2304, events("locationChange", "latitude").get(0).getDouble("latitude"), 1e-9);
            assertEquals(1, notificationCount());
            location().stop(new TestPromise());
            assertEquals(0, notificationCount());
        } finally {
            LocationClient.setKey("YOUR_BAIDU_AK");
        }
    }

    // ===== 连续定位的规则 =====

    @Test
    public void startReportsFailuresDiagnosticsAndGpsOnlyPrecheck() {
        // GPS on with network off is the condition expected to produce GPS_ONLY_NO_NETWORK. No
        // permission is granted, so the result also fails with 167 and brings a diagnostic of type
        // 2 for that code.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location().start(new TestPromise());
        idle(1000);

        assertEquals("GPS_ONLY_NO_NETWORK", events("locationChange", "envIssue").get(0).getString("envIssue"));
        ReadableMap failure = events("locationChange", "locType").get(0);
        assertEquals(167, (int) failure.getDouble("locType"));
        assertTrue(failure.getString("error").contains("服务端定位失败"));
        ReadableMap diagnostic = events("locationChange", "diagnostic").get(0);
        assertEquals(2, (int) diagnostic.getDouble("diagnosticType"));
        assertEquals(167, (int) diagnostic.getDouble("diagLocType"));
    }

    @Test
    public void noGpsOnlyPrecheckWhenNetworkIsOn() {
        // With the network provider on, no envIssue may be sent.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location().start(new TestPromise());
        idle(1000);
        assertTrue(events("locationChange", "envIssue").isEmpty());
    }

    @Test
    public void watchdogRequestsAfterFifteenSecondsAndRestartsAfterFortyFive() {
        grantLocation();
        location().start(new TestPromise());
        // No GPS position is given, so only the watchdog's own actions appear. There is none by 14
        // s, requestLocation comes by 15.5 s, and restartLocation comes by 45.5 s, after which
        // location must still be running.
        idle(14_000);
        assertTrue(events("locationChange", "watchdogAction").isEmpty());
        idle(1_500);
        List<ReadableMap> actions = events("locationChange", "watchdogAction");
        assertEquals("requestLocation", actions.get(0).getString("watchdogAction"));
        idle(30_000);
        actions = events("locationChange", "watchdogAction");
        assertEquals("restartLocation", actions.get(actions.size() - 1).getString("watchdogAction"));
        assertTrue(LocationServiceManager.getInstance().isLocationRunning());
    }

    @Test
    public void continuousLocationWantedBeforeProcessEndStartsAgainOnResumeButNotAfterStop() {
        grantLocation();
        location().start(new TestPromise());
        // destroy imitates the process ending. The wish to run continuous location must survive
        // it, so the next host resume starts it again.
        LocationServiceManager.getInstance().destroy();
        reactContext.onHostResume(activity);
        assertTrue(LocationServiceManager.getInstance().isLocationRunning());

        location().stop(new TestPromise());
        // After an explicit stop, the same destroy-and-resume sequence must leave location
        // stopped.
        LocationServiceManager.getInstance().destroy();
        reactContext.onHostResume(activity);
        assertFalse(LocationServiceManager.getInstance().isLocationRunning());
    }

    // ===== 定位设置变化的规则 =====

    @Test
    public void settingChangeIsSentOnlyOnChangeAndOncePerBurst() {
        location().startLocationSettingObserve(new TestPromise());
        idle(1000);
        // Baseline taken once the observer's startup event, if any, has been sent.
        int before = events("locationSettingChange", null).size();
        // Three broadcasts with no real change in the providers must send nothing.
        for (int i = 0; i < 3; i++) app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(1000);
        assertEquals(before, events("locationSettingChange", null).size());

        // 一阵广播中关了又开：去抖后状态未变，不发
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(50);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(1000);
        assertEquals(before, events("locationSettingChange", null).size());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(50);
        // A real change (GPS off) followed 50 ms later by a broadcast is one burst, so exactly one
        // event must result.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(1000);
        assertEquals(before + 1, events("locationSettingChange", null).size());
    }
}
