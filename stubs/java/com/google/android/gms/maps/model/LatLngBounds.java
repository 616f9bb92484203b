// Stand-in for Google Play services Maps LatLngBounds (not served by any registry): a plain
// stand-in, the box around the points it was built from; no drawing, no network.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	/** South-west corner. */
	public final LatLng a;
	/** North-east corner. */
	public final LatLng b;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		a = southwest;
		b = northeast;
	}

	public static Builder b() {
		return new Builder();
	}

	/** Centre of the box. */
	public LatLng c() {
		return new LatLng((a.a + b.a) / 2, (a.b + b.b) / 2);
	}

	/** True when the point lies inside the box, edges included. */
	public boolean a(LatLng point) {
		// A box that crosses the 180th meridian, with west above east, never matches here, though
		// the real contains handles it.
		return point.a >= a.a && point.a <= b.a && point.b >= a.b && point.b <= b.b;
	}

	public static final class Builder {
		private double south = Double.NaN, west, north, east;

		public Builder include(LatLng point) {
			if (Double.isNaN(south)) {
				south = north = point.a;
				west = east = point.b;
			}
			else {
				south = Math.min(south, point.a);
				north = Math.max(north, point.a);
				west = Math.min(west, point.b);
				east = Math.max(east, point.b);
			}
			return this;
		}

		public LatLngBounds a() {
			if (Double.isNaN(south)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
