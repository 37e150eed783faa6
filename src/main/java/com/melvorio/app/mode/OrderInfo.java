/*
 * A plain bean filled by ApiClient.getOrderRefundInfo, with every field kept as the server's
 * string.
 */
package com.melvorio.app.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the refund screen needs of an order: its id, the product title, the end of validity, the
 * unit price (a decimal string) and the voucher codes that can still be refunded. Cached with
 * saveObject, so it is Serializable.
 */
public class OrderInfo implements Serializable {
	/**
	 * Fixed at 1, so cached copies keep loading while the fields stay compatible; changing a
	 * field's type breaks reading old caches.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String effecttime;
	private String unitPrice;
	/**
	 * Starts as an empty list, so a bean never given codes iterates as zero codes. setOrderverify
	 * replaces the list object rather than copying into it.
	 */
	private List<OrderVerify> orderverify = new ArrayList<OrderVerify>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEffecttime() {
		return effecttime;
	}

	public void setEffecttime(String effecttime) {
		this.effecttime = effecttime;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public List<OrderVerify> getOrderverify() {
		return orderverify;
	}

	public void setOrderverify(List<OrderVerify> orderverify) {
		this.orderverify = orderverify;
	}
}
