package com.melvorio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.melvorio.app.common.WxTempArgs;
import com.melvorio.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Session persistence, small device helpers and the start of a payment.
 */
public class DataUtil {

	/** The WeChat app id, the one WXPayEntryActivity registers with. */
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	public DataUtil() {
	}

	/**
	 * Saves the signed-in session (MelvorioApplication's login statics) to logininfo.properties,
	 * with the keys MelvorioApplication.loadlogininfo restores it from.
	 */
	public static void recordlogininfo(Context context) {
		Properties p = new Properties();
		p.setProperty("safe_code", Base64.encodeToString(nz(MelvorioApplication.safe_code).getBytes(), Base64.DEFAULT));
		p.setProperty("loginUid", nz(MelvorioApplication.loginUid));
		p.setProperty("member", nz(MelvorioApplication.member));
		p.setProperty("login", String.valueOf(MelvorioApplication.login));
		p.setProperty("noAccountRegister", String.valueOf(MelvorioApplication.noAccountRegister));
		p.setProperty("phone_number", nz(MelvorioApplication.phone_number));
		Assist.writeProperts(context, p, "logininfo.properties");
	}

	/** Remembers that this phone has sent its referral code (isrecorded=1 in appspreadflag.properties). */
	public static void appspreadflag(Context context) {
		Properties p = Assist.readProperts(context, "appspreadflag.properties");
		p.setProperty("isrecorded", "1");
		Assist.writeProperts(context, p, "appspreadflag.properties");
	}

	/** Puts url on the clipboard as plain text. */
	public static void copyshareurl(Context context, String url) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", url));
	}

	/** Pays the order with WeChat. */
	public void sureorderforpay(Activity act, String orderId) {
		sureorderforpay(act, orderId, 2);
	}

	/**
	 * Pays the order: payway 1 with Alipay, 2 with WeChat. Either way the result ends in
	 * WXPayEntryActivity, which has the server settle the order (or only report it when it was
	 * not paid) and opens the success or the detail screen of the order's type.
	 */
	public void sureorderforpay(Activity act, String orderId, int payway) {
		WxTempArgs.setOrder_id(orderId);
		if (payway == 1) {
			new AlipayTask(act, orderId).execute();
			return;
		}
		IWXAPI api = WXAPIFactory.createWXAPI(act, WX_APP_ID);
		api.registerApp(WX_APP_ID);
		PayReq req = new PayReq();
		req.appId = WX_APP_ID;
		req.prepayId = orderId;
		req.extData = orderId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		if (!api.sendReq(req)) {
			Assist.ToastMsg(act, "无法打开微信支付，请确认已安装微信");
		}
	}

	/**
	 * Alipay: looks up the order's subject and amount (AppUrl.orderpayinfoUrl with order_id),
	 * runs the Alipay cashier, then hands the outcome to WXPayEntryActivity as a payment response
	 * (errCode 0 only for resultStatus 9000), so the order is settled exactly as after WeChat.
	 */
	private static class AlipayTask extends AsyncTask<Void, Void, String> {
		private final Activity act;
		private final String orderId;

		AlipayTask(Activity act, String orderId) {
			this.act = act;
			this.orderId = orderId;
		}

		@Override
		protected String doInBackground(Void... v) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_id", "" + orderId));
			params.add(new BasicNameValuePair("save_code", "" + MelvorioApplication.safe_code));
			if (MelvorioApplication.login && !MelvorioApplication.noAccountRegister) {
				params.add(new BasicNameValuePair("uid", "" + MelvorioApplication.loginUid));
			} else {
				params.add(new BasicNameValuePair("phone", "" + MelvorioApplication.phone_number));
			}
			String subject, totalFee;
			try {
				JSONObject jo = new JSONObject(Assist.postData(AppUrl.orderpayinfoUrl, params));
				subject = jo.getString("subject");
				totalFee = jo.getString("total_fee");
			} catch (Exception e) {
				return null;
			}
			String orderInfo = "out_trade_no=\"" + orderId + "\"&subject=\"" + subject
					+ "\"&total_fee=\"" + totalFee + "\"";
			String result = new PayTask(act).pay(orderInfo, true);
			return result == null ? "" : result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Assist.ToastMsg(act, "网络异常，请稍后再试！");
				return;
			}
			PayResp resp = new PayResp();
			resp.errCode = "9000".equals(resultStatus(result)) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
			resp.extData = orderId;
			Bundle extras = new Bundle();
			resp.toBundle(extras);
			Intent intent = new Intent(act, WXPayEntryActivity.class);
			intent.putExtras(extras);
			act.startActivity(intent);
		}
	}

	/** resultStatus of an Alipay result "resultStatus={9000};memo={...};result={...}". */
	static String resultStatus(String result) {
		for (String part : result.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0 && "resultStatus".equals(part.substring(0, eq).trim())) {
				return part.substring(eq + 1).trim().replaceAll("^\\{|\\}$", "");
			}
		}
		return "";
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
