/*
 * Stand-in for the Tencent MTA statistics SDK: StatService. Page and event tracking do nothing
 * (no network, no storage); with StatConfig debug on, events are only logged.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {

    private static final String TAG = "MtaStandIn";

    private StatService() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        if (StatConfig.isDebugEnable()) {
            Log.d(TAG, "event " + eventId + " " + Arrays.toString(args));
        }
    }
}
