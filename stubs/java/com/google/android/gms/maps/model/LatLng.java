// Stand-in for Google Play services Maps LatLng (not served by any registry): a plain stand-in,
// an immutable latitude/longitude pair; no drawing, no network.
package com.google.android.gms.maps.model;

public final class LatLng {
	/** Latitude in degrees. */
	public final double a;
	/** Longitude in degrees. */
	public final double b;

	/**
	 * Kept as given, whereas the real LatLng clamps latitude to ±90 and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		a = latitude;
		b = longitude;
	}
}
