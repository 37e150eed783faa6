/*
 * Stand-in for the QQ Open SDK: QzoneShare, a share to Qzone. The stand-in accepts every share
 * (listener.onComplete on the main thread). SHARE_TO_QQ_IMAGE_URL is the Bundle key of the
 * image URL list (an ArrayList<String>).
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QzoneShare {

    public static final String SHARE_TO_QQ_IMAGE_URL = "qzone_share_image_urls";

    private final QQToken token;

    public QzoneShare(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Unlike the real SDK, no Qzone page opens; the share is accepted at once.
     */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        StandInShare.accept(activity, params, listener);
    }
}
