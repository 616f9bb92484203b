package com.norrador.taxiapp.premium.cache;

import static org.junit.Assert.*;

import android.location.Address;

import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.RecentAddress;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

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
		instance.set(null, null);
		db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		db.close2();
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
	public void tripIsStoredUpdatedAndListed() {
		Trip t = trip(501, 0);
		db.addTrip(t);
		t.setFare(12.5);
		t.setCabNbr(77);
		db.updateTrip(t);
		ArrayList trips = db.getTrips();
		assertEquals(1, trips.size());
		Trip read = (Trip) trips.get(0);
		assertEquals("Ann Lee", read.getName());
		assertEquals("12 Main St, Springfield, IL", read.getPickupAddress());
		assertEquals(12.5, read.getFare(), 0);
		assertTrue(read.isDriverAssigned());
		assertTrue(read.isAwaitingPayment());
		assertEquals(-1, db.getTrip(501).getDriverRating());
	}

	@Test
	public void getTripsKeepsTheTenDueLatest() {
		for (int i = 1; i <= 12; i++) db.addTrip(trip(i, 1000L * i));
		ArrayList trips = db.getTrips();
		assertEquals(10, trips.size());
		assertEquals(3, ((Trip) trips.get(0)).getNbr());
		assertNull(db.getTrip(1));
		assertEquals(10, db.getTrips().size());
	}

	@Test
	public void userInfoIsUpdatedInTheSingleRow() {
		UserInfo user = db.getUserInfo();
		assertFalse(user.isActivated());
		user.setFirstName("Ann");
		user.setLastName("Lee");
		user.setActivated(true);
		user.setActivatedDt(1234L);
		db.updateUserInfo(user);
		UserInfo read = db.getUserInfo();
		assertEquals("Ann Lee", read.getName());
		assertTrue(read.isActivated());
		assertEquals(1234L, read.getActivatedDt());
		assertEquals("", read.getPhone());
	}

	@Test
	public void fleetIsAddedThenUpdatedById() {
		Fleet fleet = new Fleet("N");
		fleet.setName("North Cabs");
		fleet.setMerchantId("M1");
		fleet.setCanBook(true);
		db.addFleet(fleet);
		fleet.setBookingFee(2.5);
		db.updateFleet(fleet);
		Fleet read = db.getFleet("N");
		assertEquals("North Cabs", read.getName());
		assertEquals("M1", read.getMerchantId());
		assertTrue(read.isCanBook());
		assertEquals(2.5, read.getBookingFee(), 0);
		assertEquals(fleet, read);
		assertNull(db.getFleet("X"));
	}

	@Test
	public void recentAddressesComeMostUsedFirst() {
		RecentAddress first = new RecentAddress(address("1 Elm St"));
		RecentAddress second = new RecentAddress(address("2 Oak Ave"));
		db.addRecentAddress(first);
		db.addRecentAddress(second);
		second.markUsed();
		db.updateRecentAddress(second);
		ArrayList<RecentAddress> list = new ArrayList<RecentAddress>();
		db.populateRecentAddressList(list);
		assertEquals(2, list.size());
		assertEquals("2 Oak Ave", list.get(0).getAddress().getAddressLine(0));
		assertEquals(41.5, list.get(1).getAddress().getLatitude(), 1e-6);
	}

	private static Address address(String street) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, street);
		a.setAddressLine(1, "Springfield, IL 62701");
		a.setPostalCode("62701");
		a.setLatitude(41.5);
		a.setLongitude(-87.5);
		return a;
	}
}
