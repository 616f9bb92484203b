/*
 * Runs StatusService.geocode under Robolectric with Geocoder shadowed by FedGeocoder, whose static
 * list decides what every lookup returns. A main-looper Handler logs each message it receives into
 * events, first its what and then its obj. The test seeds previous with the same single address
 * the shadow will return and starts the lookup. It then pumps the main looper until two events
 * arrive, and checks that message 2 carries previous back, now loaded.
 */
package com.norrador.taxiapp.premium.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norrador.taxiapp.premium.data.SearchResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		/**
		 * Static, so every shadowed Geocoder sees the same list; it must be set before geocode is
		 * called, and it keeps its value after the test ends.
		 */
		static List<Address> results = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			// Answers true, so any caller that checks isPresent goes on to use the Geocoder.
			return true;
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			// Calls the listener at once, on the thread that called it, with at most max of the
			// results. For example, one result and max 5 give min(5, 1) = 1, so the listener gets
			// that one address; an empty list gives an empty sublist.
			listener.onGeocode(results.subList(0, Math.min(max, results.size())));
		}
	}

	/**
	 * Filled by the handler on the main looper; await polls its size.
	 */
	private final List<Object> events = new ArrayList<>();

	/**
	 * Asking for more when the Geocoder has no more hands the same results back, loaded, so
	 * Map's handler turns to the web lookup.
	 */
	@Test
	@Config(shadows = FedGeocoder.class)
	public void moreResultsWhenTheGeocoderHasNoMoreComeBackLoaded() throws Exception {
		// The lookup finds exactly this one address, and previous already holds the same list, so
		// the Geocoder yields nothing new.
		FedGeocoder.results = Collections.singletonList(new Address(Locale.US));
		SearchResults previous = new SearchResults();
		previous.setAddresses(FedGeocoder.results);
		// Bound to the main looper, so its messages run only when await idles that looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message adds two entries, what then obj, so await(2) waits for exactly one
				// message.
				events.add(msg.what);
				events.add(msg.obj);
			}
		};
		StatusService.getInstance().geocode(RuntimeEnvironment.getApplication(), "12 Main St", "Springfield", "IL", previous, handler);
		await(2);
		assertEquals(2, events.get(0));
		// assertSame checks that the very object passed in comes back, not an equal copy.
		assertSame(previous, events.get(1));
		assertTrue(previous.isLoaded());
	}

	/**
	 * Polls at most 500 times with 10 ms sleeps, about 5 seconds in all, and returns quietly on
	 * timeout, which leaves the asserts to fail.
	 */
	private void await(int count) throws InterruptedException {
		for (int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(10);
			// The sleep lets work on other threads post its messages; idle then runs whatever has
			// reached the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
