// Stand-in for Google Play services Maps BitmapDescriptorFactory (not served by any registry): a
// plain stand-in; the descriptors only record what was asked for, nothing is drawn or loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		// Works without Maps being initialized; the library's factory fails until it is.
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0f);
	}
}
