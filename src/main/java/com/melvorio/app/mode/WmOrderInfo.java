/*
 * A plain cart-line bean with a getter and setter per field. cargo_price is a double and
 * seller_number an int, unlike the string values of the order beans.
 */
package com.melvorio.app.mode;

import java.io.Serializable;

/**
 * One line of a takeaway cart: a dish of a merchant menu and how many of it were chosen. Rides
 * in an ArrayList through the "mechantList" extra, so it is Serializable.
 */
public class WmOrderInfo implements Serializable {
	/**
	 * Fixed at 1, so the list passed in an extra reads back with the same class.
	 */
	private static final long serialVersionUID = 1L;

	private String cargo_id;
	private String cargo_title;
	private double cargo_price;
	private String mn_id;
	private String om_id;
	/**
	 * The count defaults to 0 until setSeller_number is called.
	 */
	private int seller_number;

	public String getCargo_id() {
		return cargo_id;
	}

	public void setCargo_id(String cargo_id) {
		this.cargo_id = cargo_id;
	}

	public String getCargo_title() {
		return cargo_title;
	}

	public void setCargo_title(String cargo_title) {
		this.cargo_title = cargo_title;
	}

	public double getCargo_price() {
		return cargo_price;
	}

	public void setCargo_price(double cargo_price) {
		this.cargo_price = cargo_price;
	}

	public void setMn_id(String mn_id) {
		this.mn_id = mn_id;
	}

	public void setOm_id(String om_id) {
		this.om_id = om_id;
	}

	public int getSeller_number() {
		return seller_number;
	}

	public void setSeller_number(int seller_number) {
		this.seller_number = seller_number;
	}
}
