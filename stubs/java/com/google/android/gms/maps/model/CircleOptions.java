// Stand-in for Google Play services Maps CircleOptions (not served by any registry): a plain
// stand-in collecting a circle's settings for GoogleMap.addCircle; no drawing.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;

	public CircleOptions center(LatLng latLng) {
		center = latLng;
		return this;
	}

	/** Radius in metres. */
	public CircleOptions radius(double metres) {
		radius = metres;
		return this;
	}

	/** Fill colour (ARGB); it only matters for drawing, which the stand-in skips. */
	public CircleOptions a(int color) {
		return this;
	}

	/** Stroke width in pixels; it only matters for drawing, which the stand-in skips. */
	public CircleOptions a(float width) {
		return this;
	}
}
