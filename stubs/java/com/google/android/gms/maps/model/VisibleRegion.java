// Stand-in for Google Play services Maps VisibleRegion (not served by any registry): a plain
// stand-in holding the box the camera shows; no drawing, no network.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	/** The box the camera shows. */
	public final LatLngBounds e;

	/**
	 * Takes only the bounds in this stub, unlike Play services, whose constructor also takes the
	 * four corner points ahead of the bounds.
	 */
	public VisibleRegion(LatLngBounds bounds) {
		e = bounds;
	}
}
