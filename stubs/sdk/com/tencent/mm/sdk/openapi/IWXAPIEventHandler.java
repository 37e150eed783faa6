/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): IWXAPIEventHandler, the
 * callbacks IWXAPI.handleIntent calls (onResp with the response WeChat sent back).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
