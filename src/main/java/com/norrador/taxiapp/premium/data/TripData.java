/*
 * Holds a booking reply parsed from JSON by parse: success, an optional question, an error
 * message, and the details that getConfirmationMessage turns into text for the user.
 */
package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

public class TripData
{
	private boolean success;
	private boolean hasQuestion;
	private String question;
	private String errorMessage;
	private String company;
	private String phoneNumber;
	private int confirmationNumber;
	/**
	 * Read from the VehicleLocationUpdateFreq key; it is 0 when the key is absent.
	 */
	private int updateFrequency;
	private double surcharge;
	
	public TripData() {
		success = false;
		hasQuestion = false;
		question = "";
		errorMessage = "";
		company = "";
		phoneNumber = "";
	}
	
	/**
	 * get populated instance of the class.
	 * @param jsonData String in JSON format.
	 * @return TripData instance of class.
	 */
	public static TripData parse(String jsonData) {
		TripData data = new TripData();

		// Invalid JSON is logged and leaves the defaults: success false, empty text and zero
		// numbers. Absent keys read as false, empty text or 0.
		try {
			JSONObject json = new JSONObject(jsonData);
			data.success = json.optBoolean("Success");
			data.hasQuestion = json.optBoolean("HasQuestion");
			data.question = json.optString("Question");
			data.errorMessage = json.optString("ErrorMessage");
			data.company = json.optString("Company");
			data.phoneNumber = json.optString("PhoneNumber");
			data.confirmationNumber = json.optInt("ConfirmationNumber");
			data.updateFrequency = json.optInt("VehicleLocationUpdateFreq");
			data.surcharge = json.optDouble("Surcharge", 0);
		} catch (Exception e) {
			Common.logError(e, "TripData.parseData");
		}

		return data;
	}

	public String getQuestion() { return question; }
	public String getErrorMessage() { return errorMessage; }
	
	/**
	 * Both messages pass the confirmation number through Common.lastSixDigits and the phone number
	 * through Common.formatPhoneNumber.
	 */
	public String getConfirmationMessage() {
		String result;
		
		// Only a positive surcharge is mentioned. A surcharge of 5 prints as $5.00, while 0 or a
		// negative value gives the shorter message.
		if (surcharge > 0) {
			result = String.format("Your booking is confirmed. Confirmation #: %s. A surcharge of $%.2f will be added for the type of vehicle you requested. Please call %s if you need further assistance.",
						Common.lastSixDigits(confirmationNumber),
						surcharge,
						Common.formatPhoneNumber(phoneNumber));
		} else {
			result = String.format("Your booking is confirmed. Confirmation #: %s. Please call %s if you need further assistance.",
					Common.lastSixDigits(confirmationNumber),
					Common.formatPhoneNumber(phoneNumber));
		}
		
		return result;
	}
	
	public int getConfirmationNumber() {
		return confirmationNumber;
	}
	
	public int getUpdateFrequency() {
		return updateFrequency;
	}
	
	public boolean isSuccess() { return success; }
	public boolean hasQuestion() { return hasQuestion; }
}
