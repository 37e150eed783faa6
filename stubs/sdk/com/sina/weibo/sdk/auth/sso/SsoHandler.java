/*
 * Stand-in for the Sina Weibo SDK: SsoHandler, the sign-in through the Weibo app. authorize
 * grants a token at once (WeiboAuth.grant: onComplete on the main thread with access_token,
 * expires_in, uid); there is no Weibo app to return a result, so authorizeCallBack does nothing.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    private final Activity activity;
    private final WeiboAuth weiboAuth;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        // Opens neither the Weibo app nor a web page, unlike the real handler.
        WeiboAuth.grant(listener);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
