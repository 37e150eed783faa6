/*
 * Stand-in for the Baidu Location SDK: BDLocation, one position fix as handed to a
 * BDLocationListener. Only the getters the app reads (latitude, longitude, radius) plus the
 * constructor LocationClient uses to build the fixed fix.
 */
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final float radius;

    public BDLocation(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy of the fix, in metres. */
    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "BDLocation[lat=" + latitude + ", lng=" + longitude + ", radius=" + radius + "]";
    }
}
