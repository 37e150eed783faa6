/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): PayResp, the payment outcome
 * (errCode 0 paid, -2 cancelled) with the request's prepayId and extData. getType() is
 * ConstantsAPI.COMMAND_PAY_BY_WX (5).
 */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    /**
     * The real SDK uses _wxapi_payresp_* keys, so a Bundle in its format reads back here with
     * these three fields null.
     */
    private static final String KEY_PREPAY_ID = "wxstandin_payresp_prepayid";
    private static final String KEY_RETURN_KEY = "wxstandin_payresp_returnkey";
    private static final String KEY_EXT_DATA = "wxstandin_payresp_extdata";

    public String prepayId;
    public String returnKey;
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString(KEY_PREPAY_ID, prepayId);
        bundle.putString(KEY_RETURN_KEY, returnKey);
        bundle.putString(KEY_EXT_DATA, extData);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        if (bundle == null) {
            return;
        }
        prepayId = bundle.getString(KEY_PREPAY_ID);
        returnKey = bundle.getString(KEY_RETURN_KEY);
        extData = bundle.getString(KEY_EXT_DATA);
    }
}
