/*
 * Stand-in for the QQ Open SDK: QQShare, a share to a QQ chat. The stand-in accepts every share
 * (listener.onComplete on the main thread). The key constants are Bundle keys of the stand-in's
 * own choosing; SHARE_TO_QQ_TYPE_DEFAULT (1) and SHARE_TO_QQ_TYPE_IMAGE (2) differ as the app
 * needs.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QQShare {

    public static final String SHARE_TO_QQ_TITLE = "qq_share_title";
    public static final String SHARE_TO_QQ_TARGET_URL = "qq_share_target_url";
    public static final String SHARE_TO_QQ_SUMMARY = "qq_share_summary";
    public static final String SHARE_TO_QQ_IMAGE_URL = "qq_share_image_url";
    public static final String SHARE_TO_QQ_APP_NAME = "qq_share_app_name";
    public static final String SHARE_TO_QQ_KEY_TYPE = "qq_share_type";
    public static final String SHARE_TO_QQ_EXT_INT = "qq_share_ext_flags";

    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 2;

    public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 2;

    private final QQToken token;

    public QQShare(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * The real SDK opens QQ so the user can pick a chat or cancel, but here nothing is shown and
     * the share succeeds unless the activity is null.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        StandInShare.accept(activity, params, listener);
    }
}
