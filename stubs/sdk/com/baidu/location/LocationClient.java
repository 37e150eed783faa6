/*
 * Stand-in for the Baidu Location SDK: LocationClient. It asks no hardware and no server. On
 * start() (and on requestLocation() while started) it posts one fixed fix, central Beijing
 * (lat 39.915, lng 116.404, radius 40 m), to every registered listener on the main thread
 * through a Handler. stop() drops any fix not yet delivered. No periodic repeats, whatever
 * the scan span, so a test that drains the main looper terminates.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    /** The fixed position every fix reports. */
    public static final double FIXED_LATITUDE = 39.915;
    public static final double FIXED_LONGITUDE = 116.404;
    public static final float FIXED_RADIUS = 40.0f;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = new BDLocation(FIXED_LATITUDE, FIXED_LONGITUDE, FIXED_RADIUS);
            List<BDLocationListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<BDLocationListener>(listeners);
            }
            for (BDLocationListener l : copy) {
                l.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(deliver);
    }

    /** Asks for one more fix. Returns 0 when one is on its way, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        // When started, this posts a fix even with no listener registered, unlike the Baidu SDK,
        // which returns 2 in that case.
        mainHandler.post(deliver);
        return 0;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(deliver);
    }
}
