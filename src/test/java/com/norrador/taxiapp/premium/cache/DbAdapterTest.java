/*
 * Checks that the local trip table keeps only the ten trips with the latest due times. Before each
 * test the singleton adapter is reset by reflection and opened on the test application, and
 * tearDown closes it.
 */
package com.norrador.taxiapp.premium.cache;

import static org.junit.Assert.*;

import com.norrador.taxiapp.premium.data.Trip;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private DbAdapter db;

	@Before
	public void setUp() throws Exception {
		// The adapter is a singleton; each test gets one bound to its own application.
		Field instance = DbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field makes getInstance build a fresh adapter, so no state carries
		// over between tests.
		instance.set(null, null);
		db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static Trip trip(int nbr, long due) {
		Trip t = new Trip();
		t.setNbr(nbr);
		t.setDueDt(due);
		t.setName("Ann Lee");
		t.setPkupStreet("12 Main St");
		t.setPkupCityState("Springfield, IL");
		return t;
	}

	@Test
	public void getTripsKeepsTheTenDueLatest() {
		// Due times run from 1000 to 12000 ms. Trips 1 and 2 are due earliest and are dropped, so
		// the list starts at trip 3 and getTrip(1) is null.
		for (int i = 1; i <= 12; i++) db.addTrip(trip(i, 1000L * i));
		ArrayList trips = db.getTrips();
		assertEquals(10, trips.size());
		assertEquals(3, ((Trip) trips.get(0)).getNbr());
		assertNull(db.getTrip(1));
		// A second read trims nothing more.
		assertEquals(10, db.getTrips().size());
	}
}
