package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

/**
 * One geocode, place or location-code hit from the web service. The matched text is empty when
 * the service found nothing.
 */
public class LocationResponse
{
	private String matchedText = "";
	private String name = "";
	private String description = "";
	private String street = "";
	private String city = "";
	private String state = "";
	private String postalCode = "";
	private double latitude;
	private double longitude;

	private LocationResponse() {
	}

	/**
	 * Returns null only for a null object.
	 */
	public static LocationResponse fromJson(JSONObject jo) {
		if (jo == null) return null;
		LocationResponse lr = new LocationResponse();
		try {
			lr.matchedText = jo.optString("MatchedText");
			lr.name = jo.optString("Name");
			lr.description = jo.optString("Description");
			lr.street = jo.optString("Street");
			lr.city = jo.optString("City");
			lr.state = jo.optString("State");
			lr.postalCode = jo.optString("PostalCode");
			lr.latitude = jo.optDouble("Latitude", 0);
			lr.longitude = jo.optDouble("Longitude", 0);
		} catch (Exception e) {
			Common.logError(e, "LocationResponse.fromJson");
		}
		return lr;
	}

	public String getMatchedText() { return matchedText; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getStreet() { return street; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getPostalCode() { return postalCode; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
}
