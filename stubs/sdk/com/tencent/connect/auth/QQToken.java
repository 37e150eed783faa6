/*
 * Stand-in for the QQ Open SDK: QQToken, the app id (and, in the real SDK, the user's login)
 * that Tencent.getQQToken() hands to QQShare and QzoneShare.
 */
package com.tencent.connect.auth;

public class QQToken {

    private final String appId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
