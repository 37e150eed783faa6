/*
 * The element type of OrderInfo's orderverify list, built by ApiClient from each {id, passwd}
 * object. It is Serializable so it caches along with its OrderInfo.
 */
package com.melvorio.app.mode;

import java.io.Serializable;

/**
 * One voucher code of an order: its id (sent back in "ovids" when refunding) and the code itself.
 */
public class OrderVerify implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String passwd;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
