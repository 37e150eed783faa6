/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): PayReq, the payment request the
 * app hands to IWXAPI.sendReq. extData comes back unchanged in PayResp.extData; the stand-in
 * also uses it as the order id it reports to the shop when it answers "paid".
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Has no checkArgs; the SDK's PayReq rejects missing ids or sign.
 */
public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
