// 百度地图 SDK 的替身：地图上用的图标
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
