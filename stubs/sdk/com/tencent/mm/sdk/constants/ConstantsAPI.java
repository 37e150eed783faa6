/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): ConstantsAPI, the request and
 * response type numbers that BaseReq.getType()/BaseResp.getType() return.
 */
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
