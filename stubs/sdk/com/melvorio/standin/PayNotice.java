/*
 * Part of the pay stand-ins (com.alipay.sdk.app.PayTask and the WeChat stand-in behind
 * com.tencent.mm.sdk.openapi.WXAPIFactory): tells the shop's stand-in server that an order was
 * paid, as the payment provider's server would. It POSTs order_id=<id>&channel=<alipay|wxpay>
 * to http://pay.example/notify with a plain HttpURLConnection, so the JVM proxy settings apply.
 * The stand-ins call it only after a test made them answer paid.
 */
package com.melvorio.standin;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class PayNotice {

    private static final String TAG = "PayStandIn";
    private static final String NOTIFY_URL = "http://pay.example/notify";

    private PayNotice() {
    }

    /** Posts the paid notice for the order; failures are logged, never thrown. */
    public static void post(String orderId, String channel) {
        HttpURLConnection conn = null;
        try {
            byte[] body = ("order_id=" + URLEncoder.encode(orderId, "UTF-8") + "&channel=" + channel)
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
            Log.i(TAG, channel + " notify order " + orderId + ": HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, channel + " notify order " + orderId + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
