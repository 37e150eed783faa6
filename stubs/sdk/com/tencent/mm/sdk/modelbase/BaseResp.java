/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): BaseResp, the base of the
 * responses IWXAPI.handleIntent hands to IWXAPIEventHandler.onResp. errCode 0 is success and
 * -2 is "cancelled by the user". toBundle/fromBundle carry a response in Intent extras from the
 * stand-in "WeChat app" to the app's entry Activity.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /** Intent extra holding the response type (a ConstantsAPI.COMMAND_* number). */
    public static final String KEY_COMMAND_TYPE = "wxstandin_command_type";
    static final String KEY_ERR_CODE = "wxstandin_resp_errcode";
    static final String KEY_ERR_STR = "wxstandin_resp_errstr";
    static final String KEY_TRANSACTION = "wxstandin_resp_transaction";

    /**
     * Only two codes exist here, while the real ErrCode also has others such as ERR_COMM (-1) and
     * ERR_AUTH_DENIED (-4).
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    /** One of the ConstantsAPI.COMMAND_* numbers. */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
