/*
 * Stand-in for the Baidu Map SDK: MapStatusUpdate, a change of map status handed to
 * BaiduMap.setMapStatus. Made by MapStatusUpdateFactory.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
