/*
 * Stand-in for the Baidu Map SDK: OverlayOptions, the description of something to put on the
 * map with BaiduMap.addOverlay. The only kind the stand-in has is MarkerOptions.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay createOverlay(BaiduMap map);
}
