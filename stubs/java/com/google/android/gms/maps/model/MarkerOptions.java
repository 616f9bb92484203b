// Stand-in for Google Play services Maps MarkerOptions (not served by any registry): a plain
// stand-in collecting a marker's settings for GoogleMap.addMarker; no drawing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	boolean draggable;
	float rotation;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	/** Title. */
	public MarkerOptions a(String text) {
		title = text;
		return this;
	}

	/** Snippet. */
	public MarkerOptions b(String text) {
		snippet = text;
		return this;
	}

	/** Draggable. */
	public MarkerOptions a(boolean canDrag) {
		draggable = canDrag;
		return this;
	}

	/** Anchor point within the image; it only matters for drawing, which the stand-in skips. */
	public MarkerOptions a(float u, float v) {
		return this;
	}

	/** Rotation in degrees. */
	public MarkerOptions a(float degrees) {
		rotation = degrees;
		return this;
	}
}
