/*
 * Checks what BaiduMapPackage registers: the location module and then the map module, in that
 * order, plus the map view manager. ReactHostTestBase fetches modules by these indexes.
 */
package com.cyberel.baidulocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapPackageTest extends ReactHostTestBase {

    @Test
    public void registersLocationAndMapModulesAndMapView() {
        assertEquals(2, modules.size());
        assertEquals("BaiduLocation", modules.get(0).getName());
        assertEquals("BaiduMap", modules.get(1).getName());
        assertEquals(1, viewManagers.size());
        assertEquals("BaiduMapView", viewManagers.get(0).getName());
    }
}
