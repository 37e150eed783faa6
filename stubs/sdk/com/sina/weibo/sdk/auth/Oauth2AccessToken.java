/*
 * Stand-in for the Sina Weibo SDK: Oauth2AccessToken, a Weibo token (token, uid, expiry time in
 * ms since the epoch, refresh token). parseAccessToken reads access_token, expires_in (seconds
 * from now) and uid from the sign-in Bundle. isSessionValid: a non-empty token not yet expired.
 * The no-argument constructor and the setters are there for the app's token store.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public Oauth2AccessToken() {
    }

    public Oauth2AccessToken(String token, String expiresIn) {
        setToken(token);
        setExpiresIn(expiresIn);
    }

    /** Never null: a Bundle without a token gives an invalid (empty) token. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values != null) {
            t.setToken(values.getString("access_token"));
            t.setExpiresIn(values.getString("expires_in"));
            t.setUid(values.getString("uid"));
            t.setRefreshToken(values.getString("refresh_token"));
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime != 0
                && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken == null ? "" : refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /** Seconds from now; empty, "0" or unparseable leaves the token without expiry time (invalid). */
    public void setExpiresIn(String expiresIn) {
        long seconds = 0;
        if (expiresIn != null) {
            try {
                seconds = Long.parseLong(expiresIn.trim());
            } catch (NumberFormatException e) {
                seconds = 0;
            }
        }
        expiresTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", access_token: " + token + ", refresh_token: " + refreshToken
                + ", expires_in: " + expiresTime;
    }
}
