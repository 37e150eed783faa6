/*
 * One static slot shared across screens: it is set before payment starts and read when the result
 * arrives, and a later set overwrites the earlier id.
 */
package com.melvorio.app.common;

/**
 * Holds the id of the order handed to WeChat Pay, so that WXPayEntryActivity can settle that
 * order when WeChat reports the result.
 */
public class WxTempArgs {
	private static String order_id = "";

	public static String getOrder_id() {
		return order_id;
	}

	public static void setOrder_id(String order_id) {
		WxTempArgs.order_id = order_id;
	}
}
