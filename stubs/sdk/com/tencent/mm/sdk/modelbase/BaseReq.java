/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): BaseReq, the base of every
 * request the app hands to IWXAPI.sendReq (SendMessageToWX.Req, PayReq).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** The caller's id for this request; copied into the matching response. */
    public String transaction;

    /** One of the ConstantsAPI.COMMAND_* numbers. */
    public abstract int getType();
}
