// Stand-in for Google Play services Maps CameraPosition (not served by any registry): a plain
// stand-in holding the camera target and zoom; no drawing, no network.
package com.google.android.gms.maps.model;

/**
 * Holds only target and zoom; the real class also has tilt and bearing.
 */
public final class CameraPosition {
	/** Point at the centre of the view. */
	public final LatLng a;
	/** Zoom level. */
	public final float b;

	public CameraPosition(LatLng target, float zoom) {
		a = target;
		b = zoom;
	}
}
