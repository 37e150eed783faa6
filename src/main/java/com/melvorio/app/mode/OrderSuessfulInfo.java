/*
 * A plain bean filled by ApiClient.getOrderSuessfulInfo, one setter per reply key. Every value,
 * num and price included, is kept as the server's string.
 */
package com.melvorio.app.mode;

import java.io.Serializable;

/**
 * What the pay-success screen shows of a paid order: the voucher code(s), how many were bought,
 * the product title, the price, the package chosen, the reservation and time-limit notes. Cached
 * with saveObject, so it is Serializable.
 */
public class OrderSuessfulInfo implements Serializable {
	/**
	 * Fixed at 1, so cached copies keep loading while the fields stay compatible; changing a
	 * field's type breaks reading old caches.
	 */
	private static final long serialVersionUID = 1L;

	private String passwd;
	/**
	 * num and price are strings, so any arithmetic on them needs parsing first.
	 */
	private String num;
	private String title;
	private String price;
	private String attrdes;
	private String reservedesc;
	private String timelimit;

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAttrdes() {
		return attrdes;
	}

	public void setAttrdes(String attrdes) {
		this.attrdes = attrdes;
	}

	public String getReservedesc() {
		return reservedesc;
	}

	public void setReservedesc(String reservedesc) {
		this.reservedesc = reservedesc;
	}

	public String getTimelimit() {
		return timelimit;
	}

	public void setTimelimit(String timelimit) {
		this.timelimit = timelimit;
	}
}
