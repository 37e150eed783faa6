/*
 * Stand-in for the QQ Open SDK: Tencent, the entry object made by createInstance(appId,
 * context). It only hands out the QQToken the share classes take; nothing is signed in.
 */
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    /**
     * context is not used here, unlike the QQ SDK, which keeps it.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }
}
