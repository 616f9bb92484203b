package com.norrador.taxiapp.premium.cache;

import android.app.Activity;
import android.location.Location;

/**
 * Receives what GpsChecker finds. Every call arrives on the UI thread, onServiceConnected before
 * the first onLocationChanged.
 */
public interface LocationCallback {
	/** A new fix. */
	void onLocationChanged(Location location);

	/** The activity whose UI thread the calls are made on. */
	Activity getActivity();

	/** Location updates have started; getLastLocation() may already hold a fix. */
	void onServiceConnected();
}
