// Stand-in for the Google Maps Marker class (Play Services is not served by a registry): it keeps
// the position and rotation it is given, no drawing.
package com.google.android.gms.maps.model;

public class Marker {
	private LatLng position;
	private float rotation;

	public void a(LatLng latLng) {
		position = latLng;
	}

	public void a(float degrees) {
		rotation = degrees;
	}
}
