/*
 * A Robolectric shadow for Geocoder that returns one static address list for every instance and
 * any coordinates. This lets a test set the address before the code under test creates its own
 * geocoder.
 */
package com.cyberel.baidulocation;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** 设备的 Geocoder：所有实例共用 addresses（Robolectric 自带的影子按实例保存，定位替身每次新建实例） */
@Implements(Geocoder.class)
public class SharedGeocoderShadow {
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Coordinates and maxResults are ignored, and the shared list object itself is returned.
        return addresses;
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
