/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): the IWXAPI behind
 * WXAPIFactory. It plays the WeChat app, which it reports as installed and recent enough.
 * - A share (SendMessageToWX.Req with a message) is accepted: sendReq returns true; no
 *   response is sent back.
 * - A payment (PayReq) is answered the way WeChat answers: it starts the Activity
 *   <context package>.wxapi.WXPayEntryActivity in a new task, with a PayResp in the extras.
 *   By default the PayResp says "cancelled" (errCode -2). After WXAPIFactory.setAnswerPaid(true)
 *   it says paid (errCode 0), and before that it POSTs order_id=<PayReq.extData>&channel=wxpay
 *   to http://pay.example/notify, as the payment provider's server would tell the shop. The
 *   POST runs on its own thread, which is joined before the Activity is started.
 * - handleIntent rebuilds that PayResp from the extras and hands it to handler.onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvorio.standin.PayNotice;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class StandInWXApi implements IWXAPI {

    private final Context context;
    private String appId;

    StandInWXApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId != null) {
            this.appId = appId;
        }
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        // Always true, unlike the SDK, which checks the device for the WeChat package.
        return true;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof PayReq) {
            return pay((PayReq) req);
        }
        if (req instanceof SendMessageToWX.Req) {
            // A share only needs a non-null message; the SDK also runs the request's checkArgs and
            // opens WeChat.
            return ((SendMessageToWX.Req) req).message != null;
        }
        return false;
    }

    private boolean pay(PayReq req) {
        final boolean paid = WXAPIFactory.isAnswerPaid();
        PayResp resp = new PayResp();
        resp.transaction = req.transaction;
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        if (paid) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            final String orderId = req.extData == null ? "" : req.extData;
            Thread notify = new Thread(new Runnable() {
                @Override
                public void run() {
                    PayNotice.post(orderId, "wxpay");
                }
            }, "wx-standin-notify");
            notify.start();
            try {
                // Blocks the calling thread for up to 30 seconds, whereas the SDK's sendReq
                // returns at once; after a timeout or an interrupt the paid answer is still sent.
                notify.join(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.errStr = "用户取消";
        }
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        intent.putExtras(extras);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(BaseResp.KEY_COMMAND_TYPE)) {
            return false;
        }
        int type = extras.getInt(BaseResp.KEY_COMMAND_TYPE);
        // Only pay responses are handled; the SDK's handleIntent also delivers share responses and
        // incoming requests.
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayResp resp = new PayResp();
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
        return false;
    }
}
