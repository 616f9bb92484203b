// Stand-in for Google Play services Maps CameraUpdate (not served by any registry): a plain
// stand-in that works out the camera position a move leads to; no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, for a view of the given size in pixels. */
	CameraPosition apply(int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target, zoom);
		}
		// Zoom 0 shows the world in 256 pixels; each level doubles that. The largest zoom that
		// fits the box inside the padded view is chosen.
		double dx = (Projection.x(bounds.b.b) - Projection.x(bounds.a.b)) * 256;
		double dy = (Projection.y(bounds.a.a) - Projection.y(bounds.b.a)) * 256;
		double fit = Math.min((width - 2.0 * padding) / Math.max(dx, 1e-9),
				(height - 2.0 * padding) / Math.max(dy, 1e-9));
		float z = fit > 0 ? (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2))) : 2f;
		return new CameraPosition(bounds.c(), z);
	}
}
