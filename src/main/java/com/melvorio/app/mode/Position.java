/*
 * A plain map-point bean filled through the four-argument constructor or the setters. The
 * no-argument constructor leaves the strings null and the coordinates 0.0.
 */
package com.melvorio.app.mode;

import java.io.Serializable;

/**
 * A named place on the map (a shop or outlet). Travels in the "positionList" extra of the map
 * screen, so it is Serializable.
 */
public class Position implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	private double lat;
	private double lng;

	public Position() {
	}

	/** Note the order: longitude before latitude. */
	public Position(String name, String address, double lon, double lat) {
		this.name = name;
		this.address = address;
		// The third argument goes to lng and the fourth to lat, so swapping them moves the point
		// rather than failing.
		this.lng = lon;
		this.lat = lat;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
