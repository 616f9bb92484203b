package com.norrador.taxiapp.premium.cache;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.data.SearchResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Address lookups through the platform Geocoder, and the driver rating. Lookups run on a worker
 * thread and post their result to the caller's handler as a message: what 1 is a reverse geocode
 * and what 2 a geocode (obj SearchResults, never null; empty results let the caller fall back to
 * the web lookups), what 3 a location found for a reverse geocode asked without one (obj Location,
 * or null when there is none).
 */
public class StatusService {
	private static final int FIRST_RESULTS = 5;
	private static final int MORE_RESULTS = 20;
	private static final long LOOKUP_TIMEOUT_SECONDS = 30;
	private static StatusService instance;
	private volatile Location lastLocation;
	// Raised by cancel(); a lookup started under an older value posts nothing.
	private volatile int generation;

	public static synchronized StatusService getInstance() {
		if (instance == null) {
			instance = new StatusService();
		}
		return instance;
	}

	/**
	 * Takes the newest fix the device already holds as the location, so that a rating sent later
	 * carries where the passenger was. A location set before is kept when the device knows none.
	 */
	public void start(Context context) {
		Location known = GpsChecker.lastKnownLocation(context);
		if (known != null) {
			lastLocation = known;
		}
	}

	public void setLocation(Location location) {
		lastLocation = location;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/** Pending lookups post nothing more. */
	public void cancel() {
		generation++;
	}

	/**
	 * Looks up the typed address. With previous results (the "more results" request) it asks the
	 * Geocoder for more: if that finds more, they come back marked selected so the caller shows the
	 * list; if not, the previous results come back marked loaded so the caller asks the web.
	 */
	public void geocode(final Context caller, String street, String city, String state,
			final SearchResults previous, final Handler callback) {
		final int request = generation;
		final String query = street + ", " + city + ", " + state;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SearchResults results = new SearchResults();
				try {
					results.setAddresses(lookup(caller, null, query,
							previous == null ? FIRST_RESULTS : MORE_RESULTS));
				} catch (Exception e) {
					Common.logError(e, "StatusService.geocode");
				}
				if (previous != null) {
					if (results.getCount() > previous.getCount()) {
						results.setSelected(true);
					} else {
						results = previous;
						results.setLoaded(true);
					}
				}
				post(request, callback, 2, results);
			}
		}).start();
	}

	/**
	 * Looks up the addresses at the location set by setLocation. Without one, the newest fix known
	 * is taken and posted as what 3, so the caller can ask again (null when there is none).
	 */
	public void reverseGeocode(final Context caller, final Handler callback) {
		final int request = generation;
		final Location location = lastLocation;
		if (location == null) {
			Location found = GpsChecker.getInstance().getLastLocation();
			if (found == null) {
				found = GpsChecker.lastKnownLocation(caller);
			}
			lastLocation = found;
			post(request, callback, 3, found);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				SearchResults results = new SearchResults();
				try {
					results.setAddresses(lookup(caller, location, null, FIRST_RESULTS));
				} catch (Exception e) {
					Common.logError(e, "StatusService.reverseGeocode");
				}
				post(request, callback, 1, results);
			}
		}).start();
	}

	/**
	 * Sends the passenger's rating of the driver, with the location held, on a worker thread.
	 */
	public void sendDriverRating(Context context, final int tripNumber, final int rating, final String comment,
			final String serverIp) {
		final Location location = lastLocation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WSHelper.getInstance().rateDriver(tripNumber, rating,
							location == null ? 0 : location.getLatitude(),
							location == null ? 0 : location.getLongitude(), comment, serverIp);
				} catch (Exception e) {
					Common.logError(e, "StatusService.sendDriverRating");
				}
			}
		}).start();
	}

	private void post(int request, Handler callback, int what, Object obj) {
		if (request == generation && callback != null) {
			callback.obtainMessage(what, obj).sendToTarget();
		}
	}

	/**
	 * Geocoder lookup by location (when given) or by name. An absent Geocoder or a failure gives an
	 * empty list.
	 */
	private static List<Address> lookup(Context context, Location location, String name, int max)
			throws Exception {
		final List<Address> found = new ArrayList<>();
		if (!Geocoder.isPresent()) {
			return found;
		}
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		if (Build.VERSION.SDK_INT < 33) {
			List<Address> list = location != null
					? geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), max)
					: geocoder.getFromLocationName(name, max);
			if (list != null) {
				found.addAll(list);
			}
			return found;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				synchronized (found) {
					found.addAll(addresses);
				}
				done.countDown();
			}
			@Override
			public void onError(String message) {
				done.countDown();
			}
		};
		if (location != null) {
			geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), max, listener);
		} else {
			geocoder.getFromLocationName(name, max, listener);
		}
		done.await(LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		synchronized (found) {
			return new ArrayList<>(found);
		}
	}
}
