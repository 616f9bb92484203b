// Stand-in for the Google Maps LatLng class (Play Services is not served by a registry): a plain
// latitude/longitude pair, no drawing.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double a;
	public final double b;

	public LatLng(double latitude, double longitude) {
		a = latitude;
		b = longitude;
	}
}
