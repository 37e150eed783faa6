/*
 * Stand-in for the Baidu Map SDK: Marker, a pin on the map made from MarkerOptions. MapView
 * draws it as a red dot with its title, and a tap on it goes to the map's
 * OnMarkerClickListener.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

    private LatLng position;
    private String title;

    Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (map != null) {
            map.changed();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (map != null) {
            map.changed();
        }
    }
}
