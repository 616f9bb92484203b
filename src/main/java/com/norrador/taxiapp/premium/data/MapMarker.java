package com.norrador.taxiapp.premium.data;

import com.google.android.gms.maps.model.LatLng;

import com.norrador.taxiapp.common.Common;

public class MapMarker
{
	private String name;
	private String address;
	private LatLng position;
	private PinKind kind;
	private int heading;
	private int category;
	private int accuracy;
	/**
	 * Null until setMarker is called. Position and float heading changes reach it only while it is
	 * set.
	 */
	private com.google.android.gms.maps.model.Marker marker;
	private long timestamp;
	
	/**
	 * Constructor.
	 * @param n String name
	 * @param a String address
	 * @param lat double latitude
	 * @param lon double longitude
	 * @param k PinKind of the pin.
	 */
	public MapMarker(String n, String a, double lat, double lon, PinKind k) {
		name = n;
		address = a;
		position = new LatLng(lat, lon);
		kind = k;
		marker = null;
		timestamp = System.currentTimeMillis();
	}
	
	public int getAgeSeconds() {
		// Counts whole seconds since construction or the last setPosition. For example, 2500 ms
		// gives 2.
		return (int) ((System.currentTimeMillis() - timestamp) / 1000);
	}
	
	public void setPosition(double lat, double lon) {
		position = new LatLng(lat, lon);
		if (marker != null) {
			marker.a(position);
		}
		// Only position updates refresh the timestamp, so heading changes do not reset the age.
		timestamp = System.currentTimeMillis();
	}
	
	public void setBearing(float hd) {
		// The stored heading is truncated, for example 89.9 becomes 89, but the marker gets the
		// unrounded value.
		heading = (int) hd;
		if (marker != null) {
			marker.a(hd);
		}
	}
	
	/**
	 * Stores the value only and never forwards it to the marker.
	 */
	public void setHeading(int hd) {
		heading = hd;
	}
	
	/**
	 * A letter code overrides num: "R" gives 103 when num is 3 and 100 otherwise, "P" gives 101,
	 * "K" gives 102. Other or empty codes keep num.
	 */
	public void setCategory(int num, String code) {
		category = num;
		if (Common.hasText(code)) {
			if (code.equals("R")) {
				if (num == 3) {
					category = 103;
				} else {
					category = 100;
				}
			} else if (code.equals("P")) {
				category = 101;
			} else if (code.equals("K")) {
				category = 102;
			}
		}
	}
	
	public void setMarker(com.google.android.gms.maps.model.Marker mark) {
		marker = mark;
	}
	
	public void setAccuracy(int metersCircle) {
		accuracy = metersCircle;
	}
	
	public int getAccuracy() {
		return accuracy;
	}
	
	/**
	 * @return true if both latitude and longitude are non-zero.
	 */
	public boolean hasPosition() {
		return position.a != 0 && position.b != 0;
	}

	/**
	 * Get the pin name.
	 * @return Name of pin.
	 */
	public String getTitle() {
		return name;
	}

	/**
	 * Get address associated with the pin.
	 * @return Address of pin.
	 */
	public String getDescription() {
		return address;
	}

	public LatLng getLatLng() {
		return position;
	}

	/**
	 * Get the kind of pin.
	 * @return Kind of PinKind.
	 */
	public PinKind getKind() {
		return kind;
	}

	public int getRotation() {
		return heading;
	}
	
	public int getCategory() {
		return category;
	}
	
	public com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}
}
