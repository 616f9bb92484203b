package com.norrador.taxiapp.premium.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norrador.taxiapp.premium.data.SearchResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/** Geocoder fed with fixed results (Robolectric's own shadow keeps them per instance). */
	@Implements(Geocoder.class)
	public static class FedGeocoder {
		static List<Address> results = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			listener.onGeocode(results.subList(0, Math.min(max, results.size())));
		}
	}

	private final List<Object> events = new ArrayList<>();

	@Test
	public void fixFromLocationManagerReachesCallbackAfterConnect() {
		Application app = RuntimeEnvironment.getApplication();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationCallback cb = new LocationCallback() {
			public void onLocationChanged(Location location) { events.add(location); }
			public Activity getActivity() { return activity; }
			public void onServiceConnected() { events.add("connected"); }
		};
		GpsChecker gps = GpsChecker.getInstance();
		gps.register(cb);
		gps.start(app, false);
		assertTrue(gps.isRunning());
		Location fix = fix(36.16, -86.78);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("connected", fix), events);
		assertEquals(36.16, gps.getLastLocation().getLatitude(), 1e-9);

		gps.stop();
		gps.unregister(cb);
		assertFalse(gps.isRunning());
		shadowOf(lm).simulateLocation(fix(36.2, -86.7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.size());
	}

	@Test
	@Config(shadows = FedGeocoder.class)
	public void geocodePostsResultsThatMapHandlerReads() throws Exception {
		Address a = new Address(Locale.US);
		a.setSubThoroughfare("12");
		a.setThoroughfare("Main St");
		a.setAddressLine(0, "12 Main St");
		a.setAddressLine(1, "Springfield, IL 62701");
		a.setAddressLine(2, "USA");
		a.setLatitude(39.8);
		a.setLongitude(-89.6);
		FedGeocoder.results = Collections.singletonList(a);
		StatusService service = StatusService.getInstance();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				events.add(msg.what);
				events.add(msg.obj);
			}
		};

		service.geocode(RuntimeEnvironment.getApplication(), "12 Main St", "Springfield", "IL", null, handler);
		await(2);
		assertEquals(2, events.get(0));
		SearchResults first = (SearchResults) events.get(1);
		assertTrue(first.hasSingleMatch("12 Main St"));
		assertFalse(first.isLoaded());

		// Asking for more when the Geocoder has no more hands the same results back, loaded, so
		// Map's handler turns to the web lookup.
		service.geocode(RuntimeEnvironment.getApplication(), "12 Main St", "Springfield", "IL", first, handler);
		await(4);
		assertEquals(2, events.get(2));
		assertSame(first, events.get(3));
		assertTrue(first.isLoaded());
	}

	private void await(int count) throws InterruptedException {
		for (int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(12f);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
