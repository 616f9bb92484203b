// Stand-in for Google Play services Maps CameraUpdateFactory (not served by any registry): a
// plain stand-in making the camera moves GoogleMap applies; no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0);
	}

	/** Frames the box, keeping padding pixels free on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, 0f, bounds, padding);
	}
}
