/*
 * Stand-in for the Baidu Map SDK: MapStatusUpdateFactory, which wraps a MapStatus as a
 * MapStatusUpdate.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
