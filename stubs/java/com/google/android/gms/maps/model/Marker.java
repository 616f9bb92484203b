// Stand-in for Google Play services Maps Marker (not served by any registry; the callers also
// named it model.f): a plain stand-in holding a marker's state on its GoogleMap; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String id;
	private final List<Marker> owner;
	private final String title, snippet;
	private final BitmapDescriptor icon;
	private LatLng position;
	private float rotation;

	/** Made by GoogleMap.addMarker, which passes the list that holds the map's markers. */
	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		// The draggable flag in options is not copied, whereas a real marker keeps it and can then
		// be dragged.
		this.id = id;
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		rotation = options.rotation;
	}

	/** Removes the marker from its map. */
	public void a() {
		owner.remove(this);
	}

	/** Moves the marker. */
	public void a(LatLng latLng) {
		position = latLng;
	}

	/** Sets the rotation in degrees. */
	public void a(float degrees) {
		rotation = degrees;
	}

	/** Id, unique on its map. */
	public String b() {
		return id;
	}

	/** Position. */
	public LatLng c() {
		return position;
	}

	/** Title. */
	public String d() {
		return title;
	}

	/** Snippet. */
	public String e() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
