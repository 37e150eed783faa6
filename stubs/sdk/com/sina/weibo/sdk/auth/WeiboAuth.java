/*
 * Stand-in for the Sina Weibo SDK: WeiboAuth, the app's key, redirect URL and scope. Its
 * authorize (the web sign-in) grants a token at once, like SsoHandler.authorize: the listener's
 * onComplete runs on the main thread with access_token, expires_in and uid.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class WeiboAuth {

    /** What every stand-in sign-in grants. */
    public static final String GRANTED_TOKEN = "standin-weibo-access-token";
    public static final String GRANTED_EXPIRES_IN = "2592000";
    public static final String GRANTED_UID = "1000000001";

    private final Context context;
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }

    public void authorize(WeiboAuthListener listener) {
        // The real authorize shows a web sign-in the user may cancel or fail, but here no UI
        // appears and the fixed token is always granted, so onCancel and onWeiboException never
        // run.
        grant(listener);
    }

    /** Posts onComplete with the granted-token Bundle to the main thread. */
    public static void grant(final WeiboAuthListener listener) {
        if (listener == null) {
            return;
        }
        final Bundle values = new Bundle();
        values.putString("access_token", GRANTED_TOKEN);
        values.putString("expires_in", GRANTED_EXPIRES_IN);
        values.putString("uid", GRANTED_UID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }
}
