/*
 * Stores a used address as street, city and state, zip, and coordinates in millionths of a degree.
 * It is built either from stored JSON with its row key, time and use count, or from an Android
 * Address. toJson and getAddress turn it back into those forms. equals and hashCode both use the
 * toString text, street then city and state, ignoring case. Two entries therefore match when those
 * parts agree, whatever their zip or coordinates.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import java.util.Locale;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

public class RecentAddress
{
	private long key;
	private long timestamp;
	private String street;
	private String cityState;
	private String zip;
	private int useCount;
	private int latE6;
	private int lonE6;
	
	/**
	 * Constructor
	 * @param rowid long key.
	 * @param tmp long timestamp.
	 * @param count int number of usages.
	 * @param json JSONObject with address data.
	 */
	public RecentAddress(long rowid, long tmp, int count, JSONObject json) {
		try {
			key = rowid;
			timestamp = tmp;
			useCount = count;
			street = json.optString("street");
			cityState = json.optString("cityState");
			zip = json.optString("zip");
			// Coordinates are stored as integer millionths of a degree, and a missing key reads as
			// 0.
			latE6 = json.optInt("lat");
			lonE6 = json.optInt("lon");
		} catch (Exception e) {
			Common.logError(e, "RecentAddress(JSONObject)");
		}
	}
	
	public RecentAddress(Address a) {
		try {
			// A null Address gives empty text, zero coordinates and a zero timestamp.
			if (a == null) {
				street = "";
				cityState = "";
				zip = "";
			} else {
				timestamp = System.currentTimeMillis();
				cityState = "";
				zip = "";
				String line2 = null;
				
				if (a.getMaxAddressLineIndex() == 0) {
					street = a.getAddressLine(0);
					cityState = "";
					if (a.getPostalCode() == null) {
						zip = "";
					} else {
						zip = a.getPostalCode();
					}
				} else if (a.getMaxAddressLineIndex() > 2) {
					if (a.getSubThoroughfare() == null
								|| a.getThoroughfare() == null) {
						street = a.getAddressLine(a.getMaxAddressLineIndex() - 2);
					} else {
						street = a.getSubThoroughfare() + " " + a.getThoroughfare();
					}
					line2 = a.getAddressLine(a.getMaxAddressLineIndex() - 1);
				} else {
					street = a.getAddressLine(0);
					line2 = a.getAddressLine(1);
				}
				
				if (line2 != null) {
					String postalCode = a.getPostalCode();
					if (postalCode != null && postalCode.length() > 0) {
						zip = postalCode;
						int p = line2.indexOf(postalCode);
						if (p != -1) {
							// Keeps the text before the postal code, less one character. For
							// example, "Nashville, TN 37212" gives "Nashville, TN". If the zip
							// starts the line, the text after it is kept, so "37212 Nashville, TN"
							// gives "Nashville, TN" too.
							cityState = p > 0 ? line2.substring(0, p - 1).trim() : line2.substring(postalCode.length()).trim();
						} else {
							cityState = line2.trim();
						}
					} else {
						cityState = line2.trim();
					}
				}
				
				if (a.hasLatitude()) {
					// Scaling then truncating toward zero turns 36.1447228 into 36144722.
					latE6 = (int) (a.getLatitude() * 1E6);
				}
				if (a.hasLongitude()) {
					lonE6 = (int) (a.getLongitude() * 1E6);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "RecentAddress(Address)");
		}
	}
	
	public Address getAddress() {
		Address a = new Address(Locale.getDefault());

		try {
			a.setAddressLine(0, street);
			a.setAddressLine(1, cityState);
			a.setPostalCode(zip);
			// Dividing by 1E6 restores degrees, so 36144722 gives 36.144722.
			a.setLatitude(latE6 / 1E6);
			a.setLongitude(lonE6 / 1E6);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toAddress");
		}

		return a;
	}
	
	public void setKey(long rowid) {
		key = rowid;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("street", street);
			json.put("cityState", cityState);
			json.put("zip", zip);
			json.put("lat", latE6);
			json.put("lon", lonE6);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toJSON");
		}
		
		return json;
	}

	public long getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getUseCount() {
		return useCount;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		boolean result;
		
		if (this == obj) {
			result = true;
		} else {
			result = false;
		
			try {
				if(obj instanceof RecentAddress) {
					String s1 = this.toString();
					String s2 = obj.toString();
					if (s1.length() > 0 && s2.length() > 0) {
						// The text comparison ignores case, which matches hashCode, since hashCode
						// lowercases the same text.
						result = s1.equalsIgnoreCase(s2);
					}
				}
			} catch (Exception e) {
				Common.logError(e, "RecentAddress.equals");
			}
		}

		return result;
	}
	
	public void markUsed() {
		useCount++;
	}
	
	@Override
	public int hashCode() {
		String s = this.toString();
		if (s == null || s.length() < 1) {
			return 0;
		}

		// Lowercasing keeps the hash equal for addresses that equals treats as the same apart from
		// case.
		return s.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(street);
			sb.append(", ");
			sb.append(cityState);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toString");
		}

		return sb.toString();
	}
}
