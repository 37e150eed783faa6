/*
 * Stand-in for the QQ Open SDK: shared by QQShare and QzoneShare. It accepts the share and calls
 * the listener's onComplete, with a JSONObject {"ret":0}, on the main thread through a Handler
 * (the app starts shares from a worker thread). A share without an Activity gets onError.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

final class StandInShare {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInShare() {
    }

    static void accept(Activity activity, Bundle params, final IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (activity == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-1, "no activity", null));
                }
            });
            return;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            // cannot happen for an int value
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
