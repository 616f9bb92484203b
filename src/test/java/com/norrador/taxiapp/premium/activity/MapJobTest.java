/*
 * Drives the map screen that Book Now opens, from the app's start, through pickup and drop
 * choices: typed addresses checked field by field and geocoded, the service and cab lookups, the
 * fix from Find Me, the places dialogs and the catalog screen. Each test reaches the map through
 * bookNow, which also cancels the GPS-fix dialog that every map open shows. FedGeocoder replaces
 * the platform Geocoder in tests configured with it, and its static result list is the one channel
 * through which a test picks what a lookup finds. Lookups finish off the main thread, so await
 * polls with settling until a condition holds.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.GpsChecker;
import com.norrador.taxiapp.premium.cache.StatusService;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.RecentAddress;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Choosing the pickup and the drop on the map screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

	/** The platform Geocoder, fed with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class FedGeocoder {
		/**
		 * Static so the shadow behind any Geocoder instance sees what the test set; an empty list
		 * means the lookup finds nothing.
		 */
		static List<Address> results = Collections.emptyList();

		/**
		 * Reports the platform geocoder as available.
		 */
		@Implementation
		protected static boolean isPresent() { return true; }

		/**
		 * Answers at once on the calling thread with the whole fed list, ignoring the name and the
		 * maximum.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			listener.onGeocode(results);
		}
	}

	@Before
	public void freshLocation() throws Exception {
		// The fed results and both instance singletons are static, so they are reset before each
		// test and never carry over from an earlier one.
		FedGeocoder.results = Collections.emptyList();
		for (Class<?> c : new Class<?>[] { GpsChecker.class, StatusService.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void bookNowMapsTypedPickupChecksServiceAndOpensBookingForm() throws Exception {
		MainNew home = App.start();
		Map map = bookNow(home);
		type(map, "233 S Wacker Dr", "Chicago", "IL");
		// The platform Geocoder finds nothing here; the web service's single match is taken.
		await(() -> map.selectedAddress != null);
		assertEquals(120f, markers(map).get(0).getIcon().hue, 0f);
		assertEquals("CHI", map.mapData.getSiteName());
		assertEquals("Metro", map.mapData.getFleetId());
		// One second of main-looper time lets the cab lookup place its five cab markers.
		idle(1);
		assertEquals(5, map.cabMarkers.size());
		// A lookup 30 s later shows the cabs once, not twice.
		map.lastLookupTime -= 30000;
		idle(2);
		// The lookup must have run again, leaving its time within the last 10 s.
		assertTrue(System.currentTimeMillis() - map.lastLookupTime < 10000);
		// 6 is the pickup marker plus the five cabs; a second copy of the cabs would make 11.
		assertEquals(6, markers(map).size());

		map.findViewById(R.id.btnMapNoteToDriver).performClick();
		enter(map, "dlg_enter_notes", "Door 4");
		map.findViewById(R.id.btnMapDone).performClick();
		// Done starts BookTrip with the address and the map data, which now carry site, fleet and
		// the note from dlg_enter_notes, joined here by spaces as "CHI Metro Door 4".
		BookTrip form = App.next(map, BookTrip.class);
		Address addr = form.getIntent().getParcelableExtra("com.norrador.taxiapp.addr");
		MapData data = form.getIntent().getParcelableExtra("com.norrador.taxiapp.mapdata");
		assertEquals("233 S Wacker Dr", addr.getAddressLine(0));
		assertEquals("CHI Metro Door 4", data.getSiteName() + " " + data.getFleetId() + " " + data.getNotes());

		// The booking form's drop button asks the map screen for an address back.
		form.findViewById(R.id.btnDropAddr).performClick();
		// This second Map answers through its result intent instead of starting another BookTrip.
		Map drop = App.next(form, Map.class);
		drop.findViewById(R.id.btnMapPlaces).performClick();
		// Nearby places asks for a name, then lists candidates in dlg_choose_addr; OK takes the
		// checked one, which becomes marker 1, the drop.
		dialogView(drop, "dlg_choose_place", R.id.btnNearByPlaces).performClick();
		enter(drop, "dlg_place_name", "Navy");
		dialogView(drop, "dlg_choose_addr", R.id.btnDlgChooseAddrOK).performClick();
		assertEquals(0f, markers(drop).get(1).getIcon().hue, 0f);
		drop.findViewById(R.id.btnMapDone).performClick();
		Address back = shadowOf(drop).getResultIntent().getParcelableExtra("com.norrador.taxiapp.addr");
		assertEquals("600 E Grand Ave", back.getAddressLine(0));
	}

	@Test
	@Config(shadows = FedGeocoder.class)
	public void typedAddressNeedsEachFieldAndAServedPostalCode() throws Exception {
		Map map = bookNow(App.start());
		// Each row blanks one field in street, city, state order, and a street of a single space
		// counts as blank; each must give its own toast and must not open dlg_map_it.
		String[][] blanks = { { " ", "Chicago", "IL" }, { "1 Main St", "", "IL" }, { "1 Main St", "Chicago", "" } };
		int[] messages = { R.string.msg_map_no_address, R.string.msg_map_no_city, R.string.msg_map_no_state };
		for (int i = 0; i < 3; i++) {
			type(map, blanks[i][0], blanks[i][1], blanks[i][2]);
			assertEquals(map.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertNull(map.getSupportFragmentManager().findFragmentByTag("dlg_map_it"));
		}
		type(map, "999 Nowhere Rd", "Chicago", "IL");
		// With the fed list empty the lookup fails, and dlg_ok carries the search-failed message.
		await(() -> message(map) == R.string.dlg_msg_search_failed);

		// Two matches make the map ask which one, in dlg_choose_addr.
		FedGeocoder.results = Arrays.asList(address("100 N State St", "Chicago, IL 60602", "60602"),
				address("100 S State St", "Chicago, IL 60603", "60603"));
		type(map, "100 State St", "Chicago", "IL");
		await(() -> map.getSupportFragmentManager().findFragmentByTag("dlg_choose_addr") != null);
		RadioGroup group = (RadioGroup) dialogView(map, "dlg_choose_addr", R.id.rbGroupChooseAddr);
		// Checking the second radio button picks 100 S State St, which is written back into the
		// street field.
		group.check(group.getChildAt(1).getId());
		dialogView(map, "dlg_choose_addr", R.id.btnDlgChooseAddrOK).performClick();
		assertEquals("100 S State St", text(map, R.id.txtMapAddress));

		// A zip that no site serves, and an address without one, both block booking.
		for (String zip : new String[] { "53202", null }) {
			FedGeocoder.results = Arrays.asList(address("700 N Water St", "Milwaukee, WI", zip));
			type(map, "700 N Water St", "Milwaukee", "WI");
			// Objects.equals lets the wait match the null zip as well as 53202.
			await(() -> Objects.equals(zip, map.selectedAddress.getPostalCode()));
			map.findViewById(R.id.btnMapDone).performClick();
			App.settle();
			// Either address leaves the no-site message and starts nothing.
			assertEquals(R.string.dlg_msg_no_site, message(map));
			assertNull(shadowOf(map).getNextStartedActivity());
		}
	}

	@Test
	@Config(shadows = FedGeocoder.class)
	public void geocodedAddressOnOneLineOrWithItsZipFirstKeepsZipPlaceAndCity() throws Exception {
		MainNew home = App.start();
		Map map = bookNow(home);
		// A single address line, as many geocoders give it: the zip and the place reach the check
		FedGeocoder.results = Arrays.asList(address("100 N State St", null, "60602"));
		type(map, "100 N State St", "Chicago", "IL");
		await(() -> "CHI".equals(map.mapData.getSiteName()));
		assertEquals(41.88, map.selectedAddress.getLatitude(), 1e-9);

		// A city line that starts with its postal code: the form and the recent list get the city
		Address zipFirst = address("100 N State St", "60602 Chicago, IL", null);
		zipFirst.setPostalCode("60602");
		FedGeocoder.results = Arrays.asList(zipFirst);
		Map again = bookNow(home);
		type(again, "100 N State St", "Chicago", "IL");
		await(() -> "CHI".equals(again.mapData.getSiteName()));
		again.findViewById(R.id.btnMapDone).performClick();
		// The form's pickup detail shows "Chicago, IL" with the leading zip dropped.
		assertEquals("Chicago, IL", App.next(again, BookTrip.class).m_pickupDetailView.getText().toString());
		List<RecentAddress> recent = recentAddresses(home);
		assertEquals("100 N State St, Chicago, IL", recent.get(0).toString());
		// The recent entry stores latitude as an integer: 41.88 from address, times one million,
		// gives 41880000.
		assertEquals(41880000, recent.get(0).toJson().getInt("lat"));
	}

	@Test
	public void findMeWaitsForAFixAndFillsTheAddressFromIt() throws Exception {
		Map map = bookNow(App.start());
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// A fix that never comes: the user gives up on the fix dialog.
		shadowOf(map).clickMenuItem(R.id.menu_find_me);
		button(map, "dlg_gps_fix", DialogInterface.BUTTON_NEGATIVE).performClick();
		App.settle();
		// Cancelling must close the dialog and stop the GPS checker.
		assertNull(map.getSupportFragmentManager().findFragmentByTag("dlg_gps_fix"));
		assertFalse(GpsChecker.getInstance().isRunning());

		shadowOf(map).clickMenuItem(R.id.menu_find_me);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.8826);
		fix.setLongitude(-87.6226);
		fix.setAccuracy(12f);
		fix.setTime(System.currentTimeMillis());
		// A fresh fix with 12 m accuracy and the current time is fed to the location manager; the
		// screen fills the address from it, and the checker must stop once it has one.
		shadowOf(lm).simulateLocation(fix);
		await(() -> map.selectedAddress != null);
		assertEquals("201 E Randolph St", text(map, R.id.txtMapAddress));
		assertEquals("CHI", map.mapData.getSiteName());
		assertFalse(GpsChecker.getInstance().isRunning());
	}

	@Test
	public void placesOfferAirportsRecentAddressesAndTheCatalog() throws Exception {
		MainNew home = App.start();
		// O'Hare, then Midway, then O'Hare again from the recent list, which counts it.
		int[] picks = { 0, 1, -1 };
		for (int airport : picks) {
			Map map = bookNow(home);
			map.findViewById(R.id.btnMapPlaces).performClick();
			if (airport >= 0) {
				dialogView(map, "dlg_choose_place", R.id.btnAirports).performClick();
				ListView list = (ListView) dialogView(map, "dlg_airports_list", R.id.lvList);
				shadowOf(list).performItemClick(airport);
				dialogView(map, "dlg_airports_list", R.id.btnListOk).performClick();
			} else {
				dialogView(map, "dlg_choose_place", R.id.btnRecentAddr).performClick();
				RadioGroup group = (RadioGroup) dialogView(map, "dlg_choose_recent_addr", R.id.rbGroupChooseAddr);
				// After two airport picks the recent list holds two entries, Midway first, so
				// child 1 is O'Hare.
				assertEquals(2, group.getChildCount());
				group.check(group.getChildAt(1).getId());
				dialogView(map, "dlg_choose_recent_addr", R.id.btnDlgChooseAddrOK).performClick();
				assertEquals("10000 W O'Hare Ave", text(map, R.id.txtMapAddress));
			}
			map.findViewById(R.id.btnMapDone).performClick();
			App.next(map, BookTrip.class);
		}
		List<RecentAddress> recent = recentAddresses(home);
		// Reusing O'Hare puts it back at the top of the stored list, with a use count of 1.
		assertEquals("10000 W O'Hare Ave, Chicago, IL", recent.get(0).toString());
		assertEquals(1, recent.get(0).getUseCount());

		Map map = bookNow(home);
		map.findViewById(R.id.btnMapPlaces).performClick();
		dialogView(map, "dlg_choose_place", R.id.btnVanderbilt).performClick();
		SearchListActivity catalog = App.next(map, SearchListActivity.class);
		ListView list = (ListView) catalog.findViewById(R.id.lvSearchList);
		((EditText) catalog.findViewById(R.id.txtSearchListFilter)).setText("Law");
		// The filter narrows the catalog to one entry, which is then picked and set.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		catalog.findViewById(R.id.btnSearchListSet).performClick();
		// The booking form opens with the entry's code, which it then looks up.
		MapData data = shadowOf(catalog).getNextStartedActivity().getParcelableExtra("com.norrador.taxiapp.mapdata");
		assertEquals("B107", data.getLocationCode());
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock, running anything posted for up to that many seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Map bookNow(MainNew home) {
		home.findViewById(R.id.layoutBookNow).performClick();
		Map map = App.next(home, Map.class);
		// A booking starts by locating the device; no fix comes here, so the user cancels.
		button(map, "dlg_gps_fix", DialogInterface.BUTTON_NEGATIVE).performClick();
		App.settle();
		return map;
	}

	/**
	 * Done after filling the three fields is what starts the checks and the lookup; callers then
	 * wait for the outcome.
	 */
	private static void type(Map map, String street, String city, String state) {
		((EditText) map.findViewById(R.id.txtMapAddress)).setText(street);
		((EditText) map.findViewById(R.id.txtMapCity)).setText(city);
		((EditText) map.findViewById(R.id.txtMapState)).setText(state);
		map.findViewById(R.id.btnMapDone).performClick();
	}

	private static void enter(Map map, String tag, String text) {
		((EditText) dialogView(map, tag, R.id.txtDlgInput)).setText(text);
		dialogView(map, tag, R.id.btnDlgOk).performClick();
		App.settle();
	}

	private static View dialogView(Map map, String tag, int id) {
		App.settle();
		// Assumes a fragment is shown under the tag; if none is, the lookup throws a
		// NullPointerException.
		return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(id);
	}

	private static View button(Map map, String tag, int which) {
		App.settle();
		return ((AlertDialog) ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag(tag))
				.getDialog()).getButton(which);
	}

	private static int message(Map map) {
		DialogFragment dlg = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("dlg_ok");
		// 0 means no message dialog, so awaits on a message id keep polling until dlg_ok appears.
		return dlg == null ? 0 : dlg.getArguments().getInt("msgId");
	}

	private static List<Marker> markers(Map map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).b().getMarkers();
	}

	private static List<RecentAddress> recentAddresses(MainNew home) {
		ArrayList<RecentAddress> recent = new ArrayList<>();
		DbAdapter db = DbAdapter.getInstance(home);
		db.open();
		db.populateRecentAddressList(recent);
		db.close();
		return recent;
	}

	private static String text(Map map, int id) {
		return ((EditText) map.findViewById(id)).getText().toString();
	}

	private static Address address(String street, String cityState, String zip) {
		Address a = new Address(Locale.US);
		// Splits at the first space, so "100 N State St" gives number "100" and street "N State
		// St"; a street without a space would throw.
		String[] parts = street.split(" ", 2);
		a.setSubThoroughfare(parts[0]);
		a.setThoroughfare(parts[1]);
		a.setAddressLine(0, street);
		if (cityState != null) {
			a.setAddressLine(1, cityState + (zip == null ? "" : " " + zip));
			a.setAddressLine(2, "USA");
		}
		a.setPostalCode(zip);
		// Every fed address sits at the same point, so only their text tells them apart.
		a.setLatitude(41.88);
		a.setLongitude(-87.63);
		return a;
	}

	/** Lookups on the platform Geocoder run on their own thread; their result is posted back. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, each sleeping and then settling so
		// results posted from the lookup thread get delivered; the final assert fails if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			App.settle();
		}
		assertTrue(done.getAsBoolean());
	}
}
