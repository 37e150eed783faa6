/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): WXAPIFactory, which makes the
 * IWXAPI handle. setAnswerPaid(boolean) is the stand-in's own switch (for tests only): whether
 * the stand-in "WeChat app" answers payment requests with paid (errCode 0) or with the default,
 * cancelled by the user (errCode -2).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private static volatile boolean answerPaid;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored; the SDK verifies WeChat's signature when it is true.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXApi(context, appId);
    }

    /** Tests only: true makes every later payment succeed, false (the default) cancels it. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    static boolean isAnswerPaid() {
        return answerPaid;
    }
}
