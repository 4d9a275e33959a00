// 百度地图 SDK 的替身：地图坐标系
package com.baidu.mapapi;

public enum CoordType { BD09LL, GCJ02 }
