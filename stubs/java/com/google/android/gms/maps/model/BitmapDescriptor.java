// Stand-in for Google Play services Maps BitmapDescriptor (not served by any registry): a plain
// stand-in that records which marker image was asked for (a hue or a drawable id); no drawing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** Drawable resource id, or 0 for a default marker. */
	public final int resourceId;
	/** Hue of a default marker (0-360); ignored when resourceId is set. */
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
