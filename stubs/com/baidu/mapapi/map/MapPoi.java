// 百度地图 SDK 的替身：被点击的地图 POI
package com.baidu.mapapi.map;

public class MapPoi {
}
