/*
 * Builds a vehicle position record from one JSON object and formats a short label for it. parse
 * reads each field with a default and halves the reported speed. When Common.isRedTopOrSelect() is
 * true, it also caps speed and remaps vehType by fleet letter to the codes 100 to 103 that
 * getDisplayLabel switches on.
 */
package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

public class VehicleData {
	private String fleetId;
	private int vehicleNbr=0;
	private int direction=0;
	private int speed=0;
	private int vehType=0;
	private String vehStatus="";
	private double latitude=0, longitude=0;

	public static VehicleData parse(JSONObject jo) {
		VehicleData data = new VehicleData();
		try {
			data.fleetId = jo.optString("FleetId");
			data.vehicleNbr = jo.optInt("VehicleNbr");
			data.direction = jo.optInt("Direction");
			// Integer division rounds down, so 13 becomes 6 and 11 becomes 5. In the branch below,
			// any halved value above 5 is stored as 6.
			data.speed = jo.optInt("Speed")/2;
			if (Common.isRedTopOrSelect() && data.speed > 5) {
				data.speed = 6;
			}
			data.vehStatus = jo.optString("VehStatus");
			data.latitude = jo.optDouble("Latitude", 0);
			data.longitude = jo.optDouble("Longitude", 0);
			data.vehType = jo.optInt("VehType");
			if (Common.isRedTopOrSelect()) {
				// optString returns an empty string for a missing key, so fleetId is not null and
				// equals cannot throw. Fleet letters other than R, P and K keep the raw vehType.
				if (data.fleetId.equals("R")) {
					if (data.vehType == 3)
						data.vehType = 103;
					else
						data.vehType = 100;
				}
				else if (data.fleetId.equals("P")) {
					data.vehType = 101;
				}
				else if (data.fleetId.equals("K")) {
					data.vehType = 102;
				}
			}
		} catch (Exception e) {
			Common.logError(e, "VehicleData.parseData");
		}
		return data;
	}

	public String getDisplayLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(vehicleNbr).append(" - ");
		switch (vehType) {
		// Raw code 3 and its remapped form 103 share one label. Any code not listed, including 0
		// from a missing key, falls to the default.
		case 3:
		case 103:
			sb.append("Taxi Minivan");
			break;
		case 2:
			sb.append("Black Car");
			break;
		case 100:
			sb.append("Taxi");
			break;
		case 101:
			sb.append("Sedan");
			break;
		case 102:
			sb.append("Black");
			break;
		default:
			sb.append("Taxi Sedan");
		}
		return sb.toString();
	}

	public String getFleetId() {
		return fleetId;
	}

	public int getDirection() {
		return direction;
	}

	public int getSpeed() {
		return speed;
	}

	public int getVehType() {
		return vehType;
	}

	public String getVehStatus() {
		return vehStatus;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
