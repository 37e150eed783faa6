/*
 * Posts an order id to one of two order endpoints and turns the JSON reply into a bean. Both
 * public calls go through post, and post goes through orderParams. The credentials, the
 * empty-reply check and the result check are therefore the same for every endpoint. The only state
 * read is MelvorioApplication's static login fields, taken afresh at each call.
 */
package com.melvorio.app.api;

import com.melvorio.app.AppUrl;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.mode.OrderInfo;
import com.melvorio.app.mode.OrderSuessfulInfo;
import com.melvorio.app.mode.OrderVerify;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order queries whose replies are turned into beans. Each call POSTs order_id with the
 * signed-in user's credentials (save_code, and phone for a phone-only user, uid otherwise, as
 * the order screens send them). They block, so call them off the UI thread; a failed request or
 * a reply without the expected keys throws.
 */
public class ApiClient {

	/**
	 * A new list is built on every call, so a login change between calls is picked up. The "" +
	 * prefix turns a null field into the text "null" instead of a null value.
	 */
	private static List<NameValuePair> orderParams(String orderId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("save_code", "" + MelvorioApplication.safe_code));
		params.add(new BasicNameValuePair("order_id", "" + orderId));
		// Exactly one identity key is sent: phone when noAccountRegister is set, uid otherwise,
		// never both.
		if (MelvorioApplication.noAccountRegister) {
			params.add(new BasicNameValuePair("phone", "" + MelvorioApplication.phone_number));
		} else {
			params.add(new BasicNameValuePair("uid", "" + MelvorioApplication.loginUid));
		}
		return params;
	}

	/**
	 * Returns the parsed reply object. An empty body or a non-success result becomes a
	 * JSONException that names the URL, so callers handle a single exception type.
	 */
	private static JSONObject post(String url, String orderId) throws JSONException {
		String data = Assist.postData(url, orderParams(orderId));
		if (data.length() == 0) throw new JSONException("no reply from " + url);
		JSONObject jo = new JSONObject(data);
		// A reply without a result key passes through; only a present value other than "success"
		// is rejected. For example, result "fail" throws with the message url + ": fail".
		if (jo.has("result") && !"success".equals(jo.optString("result"))) {
			throw new JSONException(url + ": " + jo.optString("result"));
		}
		return jo;
	}

	/**
	 * The paid order as the success screen shows it. Reply keys: passwd, num, title, price,
	 * attrdes, reservedesc, timelimit.
	 */
	public static OrderSuessfulInfo getOrderSuessfulInfo(String orderId) throws JSONException {
		JSONObject jo = post(AppUrl.ORDERSUCESSURL, orderId);
		OrderSuessfulInfo info = new OrderSuessfulInfo();
		// getString throws on any missing key, so a partial reply yields no bean at all rather
		// than one with null fields.
		info.setPasswd(jo.getString("passwd"));
		info.setNum(jo.getString("num"));
		info.setTitle(jo.getString("title"));
		info.setPrice(jo.getString("price"));
		info.setAttrdes(jo.getString("attrdes"));
		info.setReservedesc(jo.getString("reservedesc"));
		info.setTimelimit(jo.getString("timelimit"));
		return info;
	}

	/**
	 * The order as the refund screen needs it. Reply keys: id, title, effecttime, unitprice, and
	 * orderverify, an array of {id, passwd}: the codes that can be refunded.
	 */
	public static OrderInfo getOrderRefundInfo(String orderId) throws JSONException {
		JSONObject jo = post(AppUrl.ORDERREFUNDINFO, orderId);
		OrderInfo info = new OrderInfo();
		info.setId(jo.getString("id"));
		info.setTitle(jo.getString("title"));
		info.setEffecttime(jo.getString("effecttime"));
		info.setUnitPrice(jo.getString("unitprice"));
		List<OrderVerify> codes = new ArrayList<OrderVerify>();
		// An empty array gives an empty list, not null; any element lacking id or passwd makes the
		// whole call throw.
		JSONArray arr = new JSONArray(jo.getString("orderverify"));
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			OrderVerify ov = new OrderVerify();
			ov.setId(o.getString("id"));
			ov.setPasswd(o.getString("passwd"));
			codes.add(ov);
		}
		info.setOrderverify(codes);
		return info;
	}
}
