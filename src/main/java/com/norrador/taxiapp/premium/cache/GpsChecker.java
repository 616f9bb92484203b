package com.norrador.taxiapp.premium.cache;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.norrador.taxiapp.common.Common;

/**
 * Gets the device location from the platform LocationManager (GPS and network providers) and
 * reports it to the one registered LocationCallback. Updates run from start until stop.
 */
public class GpsChecker {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static GpsChecker instance;
	private Context context;
	private LocationCallback callback;
	private volatile boolean running;
	private volatile Location lastLocation;
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Delivered on the main looper, so the callback runs on the UI thread.
			lastLocation = location;
			if (callback != null) {
				callback.onLocationChanged(location);
			}
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized GpsChecker getInstance() {
		if (instance == null) {
			instance = new GpsChecker();
		}
		return instance;
	}

	/**
	 * True when the GPS or the network location provider is switched on.
	 */
	public static boolean isLocationEnabled(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			Common.logError(e, "GpsChecker.isLocationEnabled");
			return false;
		}
	}

	public void register(LocationCallback cb) {
		callback = cb;
	}

	public void unregister(LocationCallback cb) {
		if (callback == cb) {
			callback = null;
		}
	}

	/**
	 * Requests updates from each enabled provider, then tells the callback through
	 * onServiceConnected on its UI thread. Callers on the UI thread get that call before start
	 * returns, so it always comes before the first fix. The second argument is true only when
	 * Map.onResume starts a location that was wanted; the callers show no other difference, so
	 * both values start the same way.
	 */
	public void start(Context ctx, boolean resumed) {
		try {
			context = ctx.getApplicationContext();
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(listener);
			for (String provider : PROVIDERS) {
				if (lm.isProviderEnabled(provider)) {
					lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
				}
			}
			running = true;
			final LocationCallback cb = callback;
			if (cb != null) {
				cb.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cb.onServiceConnected();
					}
				});
			}
		} catch (Exception e) {
			Common.logError(e, "GpsChecker.start");
		}
	}

	public void stop() {
		running = false;
		try {
			if (context != null) {
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
			}
		} catch (Exception e) {
			Common.logError(e, "GpsChecker.stop");
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The last fix received, or else the newest fix the providers already know; null when there is
	 * none.
	 */
	public Location getLastLocation() {
		Location location = lastLocation;
		if (location == null && context != null) {
			location = lastKnownLocation(context);
		}
		return location;
	}

	/**
	 * The newest fix the GPS or network provider already holds, or null.
	 */
	static Location lastKnownLocation(Context ctx) {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : PROVIDERS) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (Exception e) {
			Common.logError(e, "GpsChecker.lastKnownLocation");
		}
		return best;
	}
}
