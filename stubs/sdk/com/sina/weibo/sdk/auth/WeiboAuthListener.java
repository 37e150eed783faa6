/*
 * Stand-in for the Sina Weibo SDK: WeiboAuthListener, the outcome of a sign-in. onComplete gets
 * a Bundle with access_token, expires_in (seconds) and uid.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
