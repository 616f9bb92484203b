/*
 * One place read by LocationCache.load; its text fields start empty and its coordinates at zero
 * until load fills them.
 */
package com.norrador.taxiapp.premium.data;

class LocationEntry
{
	String featureName;
	String addressLine1;
	String addressLine2;
	String postalCode;
	double latitude;
	double longitude;
	final LocationCache cache;
	
	public LocationEntry(LocationCache owner) {
		cache = owner;
		featureName = "";
		addressLine1 = "";
		addressLine2 = "";
		postalCode = "";
	}
}
