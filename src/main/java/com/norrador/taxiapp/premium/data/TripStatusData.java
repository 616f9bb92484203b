/*
 * Holds one trip status reply: cab and trip positions, cab motion, fleet, status text, driver
 * details, costs and completion. The constructor is private, so from outside the class parse is
 * the only way to get an instance. parse never returns null; bad JSON is logged and leaves every
 * field at its default.
 */
package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

public class TripStatusData
{
	private int cabNumber;
	/**
	 * Positions are kept as the integers the reply holds, with no conversion.
	 */
	private int tripLatitude;
	private int tripLongitude;
	private int cabLatitude;
	private int cabLongitude;
	private int cabDirection;
	private int cabSpeed;
	private int cabType;
	private int newTripNumber;
	private double tripCost;
	private double tripFare;
	private double tripPaid;
	private String fleetId;
	private String status;
	private String eta;
	private String driverName;
	private String driverPicUrl;
	private boolean isComplete;
	
	private TripStatusData() {
		fleetId = "";
		status = "";
		eta = "";
		driverName = "";
		driverPicUrl = "";
		isComplete = false;
	}
	
	public static TripStatusData parse(String jsonData) {
		TripStatusData data = new TripStatusData();
		
		try {
			// Every key is optional: missing numbers read as 0, missing text as empty, and a
			// missing IsComplete as false.
			JSONObject json = new JSONObject(jsonData);
			data.cabNumber = json.optInt("CabNumber");
			data.tripLatitude = json.optInt("TripLatitude");
			data.tripLongitude = json.optInt("TripLongitude");
			data.cabLatitude = json.optInt("CabLatitude");
			data.cabLongitude = json.optInt("CabLongitude");
			data.cabDirection = json.optInt("CabDirection");
			data.cabSpeed = json.optInt("CabSpeed");
			data.cabType = json.optInt("CabType");
			data.fleetId = json.optString("FleetID");
			data.status = json.optString("Status");
			data.eta = json.optString("ETA");
			data.driverName = json.optString("DriverName");
			data.driverPicUrl = json.optString("DriverPicURL");
			data.isComplete = json.optBoolean("IsComplete");
			data.tripCost = json.optDouble("TripCost", 0);
			data.tripFare = json.optDouble("TripFare", 0);
			data.tripPaid = json.optDouble("TripPaid", 0);
			data.newTripNumber = json.optInt("NewTripNbr");
		} catch (Exception e) {
			Common.logError(e, "TripStatusData.parseData");
		}
		
		return data;
	}
	
	public String getDriverSummary() {
		String result;
		
		// Joins the ETA, the driver name and the picture URL with pipes. For example, ETA 5 min,
		// name Driver and no picture give "5 min|Driver|", and all three empty give "||".
		result = eta + "|" + driverName + "|" + driverPicUrl;
		return result;
	}
	
	public int getCabNumber() { return cabNumber; }
	public int getTripLatitude() { return tripLatitude; }
	public int getTripLongitude() { return tripLongitude; }
	public int getCabLatitude() { return cabLatitude; }
	public int getCabLongitude() { return cabLongitude; }
	public int getCabDirection() { return cabDirection; }
	public int getCabSpeed() { return cabSpeed; }
	public int getCabType() { return cabType; }
	public int getNewTripNumber() { return newTripNumber; }
	public String getFleetId() { return fleetId; }
	public String getStatus() { return status; }
	public double getTripCost() { return tripCost; }
	public double getTripFare() { return tripFare; }
	public double getTripPaid() { return tripPaid; }
	public boolean isComplete() { return isComplete; }
}
