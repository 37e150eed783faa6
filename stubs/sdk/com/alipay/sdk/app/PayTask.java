/*
 * Stand-in for the Alipay SDK: com.alipay.sdk.app.PayTask, which plays the Alipay cashier.
 * pay(orderInfo, showLoading) blocks (call it off the UI thread) and returns the result string.
 * By default the user cancels: resultStatus={6001};memo={用户取消};result={}.
 * After setAnswerPaid(true) (tests only) it first POSTs
 * order_id=<out_trade_no from orderInfo, quotes stripped>&channel=alipay to
 * http://pay.example/notify (plain HttpURLConnection, so the JVM proxy settings apply), as the
 * payment provider's server would tell the shop, and then returns
 * resultStatus={9000};memo={};result={<orderInfo>&success="true"}.
 * orderInfo is key="value" pairs joined by &, for example
 * out_trade_no="123"&subject="..."&total_fee="0.01".
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PayTask {

    private static final String TAG = "AlipayStandIn";
    static final String NOTIFY_URL = "http://pay.example/notify";

    private static volatile boolean answerPaid;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Tests only: true makes every later payment succeed, false (the default) cancels it. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (!answerPaid) {
            return "resultStatus={6001};memo={用户取消};result={}";
        }
        String orderId = valueOf(orderInfo, "out_trade_no");
        postNotify(orderId == null ? "" : orderId);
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

    private static void postNotify(String orderId) {
        HttpURLConnection conn = null;
        try {
            byte[] body = ("order_id=" + URLEncoder.encode(orderId, "UTF-8") + "&channel=alipay")
                    .getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(NOTIFY_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                while (in.read(buf) != -1) {
                    // drain
                }
                in.close();
            }
            Log.i(TAG, "notify order " + orderId + ": HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, "notify order " + orderId + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
