/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): IWXAPI, the app's handle on
 * WeChat, made by WXAPIFactory.createWXAPI. See StandInWXApi for what the stand-in does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Lacks the SDK's openWXApp, unregisterApp and getWXAppSupportAPI.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
