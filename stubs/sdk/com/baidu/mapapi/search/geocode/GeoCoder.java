/*
 * Stand-in for the Baidu Map SDK: GeoCoder (search.geocode). The app only declares a field of
 * this type and never searches, so the stand-in has no search members.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCoder {

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    /**
     * Does nothing here, while the real GeoCoder frees its search resources.
     */
    public void destroy() {
    }
}
