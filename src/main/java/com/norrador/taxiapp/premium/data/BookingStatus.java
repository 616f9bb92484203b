package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

/**
 * A fare estimate: trip length in miles, driving time in minutes and the estimate text.
 */
public class BookingStatus
{
	private double miles;
	private double minutes;
	private String estimate = "";

	private BookingStatus() {
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static BookingStatus fromString(String s) {
		BookingStatus status = null;
		try {
			JSONObject jo = new JSONObject(s);
			status = new BookingStatus();
			status.miles = jo.optDouble("Miles", 0);
			status.minutes = jo.optDouble("Minutes", 0);
			status.estimate = jo.optString("Estimate");
		} catch (Exception e) {
			Common.logError(e, "BookingStatus.fromString");
		}
		return status;
	}

	public double getMiles() { return miles; }
	public double getMinutes() { return minutes; }
	public String getEstimate() { return estimate; }
}
