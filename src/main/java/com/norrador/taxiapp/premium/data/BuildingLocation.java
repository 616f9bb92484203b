/*
 * One building entry, filled from a JSON object by fromJson and ordered by building name, ignoring
 * case, when a list of entries is sorted.
 */
package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

/**
 * <p>A facility with its address and position, to make selection easier than
 * typing a long building name.</p>
 */
public class BuildingLocation
	implements Comparable
{
	public String id;
	public String building;
	public String address;
	public String city;
	public String zip;
	public double latitude;
	public double longitude;
	final BuildingDirectory owner;

	public BuildingLocation(BuildingDirectory o) {
		owner = o;
		id = "";
		building = "";
		address = "";
		city = "";
		zip = "";
		latitude = 0.0d;
		longitude = 0.0d;
	}

	public int compareByBuilding(BuildingLocation other) {
		return building.compareToIgnoreCase(other.building);
	}

	public void fromJson(JSONObject obj) {
		try {
			// ID and Building are required. If either is missing, the call throws and the error is
			// logged, and that field and every field after it keep their defaults. The optional
			// fields fall back to empty text or 0.0.
			id = obj.getString("ID");
			building = obj.getString("Building");
			address = obj.optString("Address");
			city = obj.optString("City");
			zip = obj.optString("Zip");
			latitude = obj.optDouble("Latitude", 0.0d);
			longitude = obj.optDouble("Longitude", 0.0d);
		} catch (Exception e) {
			Common.logError(e, "BuildingDirectory.BuildingLocation.fromJson");
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) {
		return this.compareByBuilding((BuildingLocation) other);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The building name is the display text, so an entry shows as its name wherever toString
		// is used.
		return building;
	}
}
