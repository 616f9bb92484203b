// Stand-in for Google Play services Maps Projection (not served by any registry): a plain
// stand-in that works out the region a camera shows (Web Mercator); no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/** The visible region. */
	public VisibleRegion a() {
		// Tilt and bearing never enter the sum, since this CameraPosition has neither; the real
		// region turns with them.
		double world = 256 * Math.pow(2, camera.b);
		double cx = x(camera.a.b), cy = y(camera.a.a);
		double halfW = width / 2.0 / world, halfH = height / 2.0 / world;
		LatLng southwest = new LatLng(lat(Math.min(1, cy + halfH)), cx - halfW < 0 ? -180 : (cx - halfW) * 360 - 180);
		LatLng northeast = new LatLng(lat(Math.max(0, cy - halfH)), cx + halfW > 1 ? 180 : (cx + halfW) * 360 - 180);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	/** Longitude as a fraction of the world's width (0 west .. 1 east). */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world's height (0 north .. 1 south). */
	static double y(double latitude) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
