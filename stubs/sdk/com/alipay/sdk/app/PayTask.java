/*
 * Stand-in for the Alipay SDK: com.alipay.sdk.app.PayTask, which plays the Alipay cashier.
 * pay(orderInfo, showLoading) blocks (call it off the UI thread) and returns the result string.
 * By default the user cancels: resultStatus={6001};memo={用户取消};result={}.
 * After setAnswerPaid(true) (tests only) it first POSTs
 * order_id=<out_trade_no from orderInfo, quotes stripped>&channel=alipay to
 * http://pay.example/notify (com.melvorio.standin.PayNotice, shared with the WeChat stand-in), as the
 * payment provider's server would tell the shop, and then returns
 * resultStatus={9000};memo={};result={<orderInfo>&success="true"}.
 * orderInfo is key="value" pairs joined by &, for example
 * out_trade_no="123"&subject="..."&total_fee="0.01".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.melvorio.standin.PayNotice;

public class PayTask {

    private static volatile boolean answerPaid;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Tests only: true makes every later payment succeed, false (the default) cancels it. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Unlike the Alipay SDK, which opens its cashier from the activity given to the constructor,
     * this shows nothing and never uses that activity or isShowPayLoading.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (!answerPaid) {
            return "resultStatus={6001};memo={用户取消};result={}";
        }
        String orderId = valueOf(orderInfo, "out_trade_no");
        PayNotice.post(orderId == null ? "" : orderId, "alipay");
        return "resultStatus={9000};memo={};result={" + (orderInfo == null ? "" : orderInfo)
                + "&success=\"true\"}";
    }

    /** The value of key in key="value"&key2="value2", quotes stripped; null when absent. */
    static String valueOf(String orderInfo, String key) {
        if (orderInfo == null) {
            return null;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0 || !pair.substring(0, eq).trim().equals(key)) {
                continue;
            }
            String value = pair.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }
}
