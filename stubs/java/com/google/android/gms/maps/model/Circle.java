// Stand-in for Google Play services Maps Circle (not served by any registry): a plain stand-in
// holding a circle's state on its GoogleMap; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final CircleOptions options;
	private final List<Circle> owner;

	/** Made by GoogleMap.addCircle, which passes the list that holds the map's circles. */
	public Circle(CircleOptions options, List<Circle> owner) {
		this.options = options;
		this.owner = owner;
	}

	/** Removes the circle from its map. */
	public void a() {
		owner.remove(this);
	}
}
