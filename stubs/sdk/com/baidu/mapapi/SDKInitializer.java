/*
 * Stand-in for the Baidu Map SDK: SDKInitializer. Needs no key and loads nothing; it only
 * records that initialize() was called, so map screens can run.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static volatile boolean initialized;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /** The form that takes a directory for the map cache; the stand-in writes nothing there. */
    public static void initialize(String sdcardPath, Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
