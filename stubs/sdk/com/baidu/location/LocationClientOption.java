/*
 * Stand-in for the Baidu Location SDK: LocationClientOption, the request settings. The values
 * are kept, but the stand-in client delivers the same fixed fix whatever they are.
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean openGps;
    private int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    /** Interval between fixes in milliseconds; the stand-in gives one fix per start/request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
