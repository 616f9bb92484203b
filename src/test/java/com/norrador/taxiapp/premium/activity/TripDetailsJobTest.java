/*
 * Drives the trip details screen under Robolectric against the dispatch service at the host named
 * by the taxiapp.host property. Each test books a real trip through WSHelper and stores it with
 * DbAdapter the way the booking screen would. It then opens the trip from the home menu's trips
 * list: current trips by way of their map, finished ones directly. Buttons and tagged dialog
 * fragments are clicked in turn, and results are checked both on screen and in the stored trip.
 * Status polls run only as the main looper is idled, so the test decides when the service's
 * answers arrive.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WebResponse;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trip details from the trips list: status polls, cancel, delete, repeat, fleet information, map. */
@RunWith(RobolectricTestRunner.class)
public class TripDetailsJobTest {
	/**
	 * The home screen that App.start returns before each test; every navigation begins from its
	 * menu.
	 */
	private MainNew home;
	private String host;

	@Before
	public void startApp() throws Exception {
		home = App.start();
		// The service address; it is null if the property is unset. book copies it into the
		// request and the trip, and complete polls the same server.
		host = System.getProperty("taxiapp.host");
	}

	@Test
	public void currentTripIsFollowedCancelledAndDeleted() {
		Calendar when = Calendar.getInstance();
		when.set(2030, Calendar.JANUARY, 15, 9, 30, 0);
		// Only the minute-level text is checked later, so the milliseconds that getInstance left
		// in the calendar don't matter. Passing a time turns the booking into a scheduled one.
		Trip trip = book(when);
		save(trip);
		TripDetails details = openCurrent();
		assertEquals(String.valueOf(trip.getNbr()), text(details, R.id.txtDetailTripNbr));
		assertEquals("Ann Lee", text(details, R.id.txtDetailName));
		assertEquals("233 S Wacker Dr, Chicago, IL 60606", text(details, R.id.txtDetailPickup));
		assertEquals("2030-01-15  09:30 AM", text(details, R.id.txtDetailWhen));
		assertEquals("Door 4", text(details, R.id.txtDetailNotes));
		// book never sets a status, so this field stays blank until a poll answers.
		assertEquals("", text(details, R.id.txtDetailStatus));

		// the first status poll goes out half a second after the screen shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Whatever the service answered, the same status must also be written to the stored trip,
		// so the screen and the database agree.
		String polled = text(details, R.id.txtDetailStatus);
		assertFalse(polled.isEmpty());
		assertEquals(polled, stored(trip.getNbr()).getStatus());

		assertEquals("Cancel Trip", text(details, R.id.btnCancelTrip));
		details.findViewById(R.id.btnCancelTrip).performClick();
		// press settles the looper before and after the click, so the confirmation dialog exists
		// and the cancel call's result has been applied before the checks.
		press(details, "dlg_cancel");
		assertEquals("Cancelled", text(details, R.id.txtDetailStatus));
		// Cancelling marks the stored trip complete, and that is what turns the button into a
		// delete.
		assertTrue(stored(trip.getNbr()).isComplete());

		// a cancelled trip is finished: the same button now deletes it
		assertEquals("Delete Trip", text(details, R.id.btnCancelTrip));
		details.findViewById(R.id.btnCancelTrip).performClick();
		press(details, "dlg_delete");
		// Deleting closes the screen and removes the row. The rebuilt list must then show nothing
		// in either its current or its previous section.
		assertTrue(details.isFinishing());
		assertNull(stored(trip.getNbr()));
		Main list = trips();
		assertEquals(0, rows(list, R.id.layoutMainCurrentTrips) + rows(list, R.id.layoutMainPreviousTrips));
	}

	@Test
	public void cancelOfATripTheServiceNoLongerHasShowsItsMessage() {
		Trip trip = book(null);
		// The number is replaced with one that the service rejects, so the cancel call fails
		// instead of finishing the trip.
		trip.setNbr(99999);
		save(trip);
		TripDetails details = openCurrent();
		details.findViewById(R.id.btnCancelTrip).performClick();
		press(details, "dlg_cancel");
		DialogFragment failed = dialog(details, "dlg_cancel_failed");
		assertEquals("Trip 99999 not found.", String.valueOf(shadowOf((AlertDialog) failed.getDialog()).getMessage()));
		// A failed cancel leaves the stored trip incomplete and keeps the button's cancel label.
		assertFalse(stored(99999).isComplete());
		assertEquals("Cancel Trip", text(details, R.id.btnCancelTrip));
	}

	@Test
	public void finishedTripShowsItsFleetAndItsMap() {
		Trip trip = book(null);
		// The trip is polled to completion before it is stored, so it lands among the previous
		// trips that openPrevious taps.
		complete(trip);
		save(trip);
		TripDetails details = openPrevious();
		assertEquals("Complete", text(details, R.id.txtDetailStatus));
		assertEquals("Delete Trip", text(details, R.id.btnCancelTrip));

		details.findViewById(R.id.btnFleetInfo).performClick();
		FleetInfo info = App.next(details, FleetInfo.class);
		assertEquals("Metro Cab", text(info, R.id.txtFleetName));
		assertEquals("312-555-0100", text(info, R.id.txtFleetPhone));
		assertEquals("https://metrocab.example", text(info, R.id.txtFleetURL));
		assertTrue(text(info, R.id.txtFleetDesc).startsWith("Taxis and minivans"));
		// Opening the fleet screen must also leave the fleet's record in the local database under
		// the id used at booking.
		DbAdapter db = DbAdapter.getInstance(null);
		db.open();
		Fleet fleet = db.getFleet("Metro");
		db.close();
		assertNotNull(fleet);
		assertEquals("Metro Cab", fleet.getName());

		details.findViewById(R.id.btnDetailShowMap).performClick();
		Map map = App.next(details, Map.class);
		// The trip number travels as an intent extra. The 0 fallback for a missing extra would
		// fail this check.
		assertEquals(trip.getNbr(), map.getIntent().getIntExtra("com.norrador.taxiapp.tripnbr", 0));
		assertEquals("Complete", text(map, R.id.txtMapTripStatus));
	}

	@Test
	public void repeatOpensTheBookingFormNowOrAtTheChosenTime() {
		Trip trip = book(null);
		complete(trip);
		save(trip);
		TripDetails details = openPrevious();

		details.findViewById(R.id.btnRepeatTrip).performClick();
		App.settle();
		// First round: OK with the default choice opens the form at once. The when row reads Now,
		// and pickup, name and notes are copied from the finished trip.
		dialog(details, "dlg_repeat").getDialog().findViewById(R.id.btnDlgOk).performClick();
		BookTrip now = App.next(details, BookTrip.class);
		assertEquals("233 S Wacker Dr", field(now, R.id.bookTripPickup));
		assertEquals("Ann Lee", field(now, R.id.bookTripName));
		assertEquals("Now", field(now, R.id.bookTripWhen));
		assertEquals("Door 4", field(now, R.id.bookTripNotes));
		// Going back puts the details screen on top again for the second round.
		now.onBackPressed();

		details.findViewById(R.id.btnRepeatTrip).performClick();
		App.settle();
		DialogFragment repeat = dialog(details, "dlg_repeat");
		// Choosing the later option makes OK open a date and time picker instead of the form.
		repeat.getDialog().findViewById(R.id.rbRepeatLater).performClick();
		repeat.getDialog().findViewById(R.id.btnDlgOk).performClick();
		App.settle();
		// DatePicker months are zero-based, so 0 is January. The hour uses a 24-hour scale, so 9
		// and 30 appear on the form as the morning time.
		DialogFragment picker = dialog(details, "dlg_date_time");
		((DatePicker) picker.getDialog().findViewById(R.id.datePicker1)).updateDate(2030, 0, 15);
		TimePicker time = picker.getDialog().findViewById(R.id.timePicker1);
		time.setHour(9);
		time.setMinute(30);
		press(details, "dlg_date_time");
		BookTrip later = App.next(details, BookTrip.class);
		assertEquals("233 S Wacker Dr", field(later, R.id.bookTripPickup));
		assertEquals("2030-01-15  09:30 AM", field(later, R.id.bookTripWhen));
		later.onBackPressed();
	}

	/** Books a trip with the service (now, or at a time): BookTrip's reservation call, its answer read the same way. */
	private Trip book(Calendar when) {
		BookingLocation request = new BookingLocation("Ann Lee", "3125550199");
		Address pickup = new Address(Locale.US);
		pickup.setAddressLine(0, "233 S Wacker Dr");
		pickup.setAddressLine(1, "Chicago, IL 60606");
		pickup.setPostalCode("60606");
		pickup.setLatitude(41.8789);
		pickup.setLongitude(-87.6359);
		request.setAddress(pickup);
		// The same address is copied to the trip below, so later status and cancel calls reach the
		// server that booked it.
		request.setServerIp(host);
		request.setFleetId("Metro");
		request.setNotes("Door 4");
		// Only a given time turns ASAP off; with null the request keeps what its constructor set.
		if (when != null) {
			request.setDateTime(when);
			request.setAsap(false);
		}
		// The raw JSON answer is unwrapped by WebResponse and handed back to the request, which
		// reads its trip data from it. A refused booking fails at the next assertion.
		request.setReservationResponse(WebResponse.parseResponse(WSHelper.getInstance().getReservation(
				request, "", "", "", 0, false, RuntimeEnvironment.getApplication())).getData());
		assertTrue(request.getTripData().isSuccess());
		Trip trip = new Trip();
		trip.setServerIp(request.getServerIp());
		trip.setFleetId(request.getFleetId());
		trip.setNbr(request.getTripData().getConfirmationNumber());
		trip.setName(request.getName());
		trip.setPhone(request.getPhone());
		trip.setPkupStreet(request.getAddressLine());
		trip.setPkupCityState("Chicago, IL 60606");
		// The details screen's notes line is expected to equal this value.
		trip.setNotes(request.getNotesWithWcInfo());
		// Coordinates are stored as integers in millionths of a degree: 41.8789 × 1,000,000 =
		// 41878900.
		trip.setPkupLat(41878900);
		trip.setPkupLon(-87635900);
		// Only a scheduled booking gets a due time.
		if (when != null)
			trip.setDueDt(request.getDateTime().getTimeInMillis());
		trip.setUpdateFreq(request.getTripData().getUpdateFrequency());
		return trip;
	}

	/** Stores the trip as BookTrip.saveTrip does. */
	private static void save(Trip trip) {
		// Each helper opens the shared adapter, makes one call and closes it again.
		DbAdapter db = DbAdapter.getInstance(null);
		db.open();
		db.addTrip(trip);
		db.close();
	}

	/** Follows the ride with the service to its end, each status applied as the app's polls apply it. */
	private void complete(Trip trip) {
		// At most ten polls, so a ride that never finishes fails the assertion below instead of
		// looping forever. Each answer is parsed as the app's polls parse it and applied only to
		// this in-memory trip; save stores it afterwards.
		for (int poll = 0; poll < 10 && !trip.isComplete(); poll++) {
			trip.applyStatus(TripStatusData.parse(WebResponse.parseResponse(
					WSHelper.getInstance().getTripStatus(trip.getNbr(), host)).getData()));
		}
		assertTrue(trip.isComplete());
	}

	/**
	 * Returns whatever getTrip gives for a missing number, which the delete test expects to be
	 * null.
	 */
	private static Trip stored(int nbr) {
		DbAdapter db = DbAdapter.getInstance(null);
		db.open();
		Trip trip = db.getTrip(nbr);
		db.close();
		return trip;
	}

	/** The home menu's first entry: the trips list. */
	private Main trips() {
		// Position 0 is the first menu row. App.next returns the activity that the home screen
		// started.
		ListView menu = home.findViewById(R.id.lvMain);
		menu.performItemClick(menu, 0, 0);
		return App.next(home, Main.class);
	}

	/** A trip waiting for its cab opens on the map; its details are behind the map's trip button. */
	private TripDetails openCurrent() {
		Main main = trips();
		// The first current row is tapped with touch events. Current trips open on their map, so
		// one more click on the map's trip button reaches the details.
		tap(((LinearLayout) main.findViewById(R.id.layoutMainCurrentTrips)).getChildAt(0));
		Map map = App.next(main, Map.class);
		map.findViewById(R.id.btnMapTripInfo).performClick();
		return App.next(map, TripDetails.class);
	}

	private TripDetails openPrevious() {
		Main main = trips();
		tap(((LinearLayout) main.findViewById(R.id.layoutMainPreviousTrips)).getChildAt(0));
		return App.next(main, TripDetails.class);
	}

	private static void tap(View row) {
		// Down and up go to the row's centre with one shared timestamp. For a row with no size,
		// both land at 0,0.
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * One child view per listed trip in that section.
	 */
	private static int rows(Activity a, int id) {
		return ((LinearLayout) a.findViewById(id)).getChildCount();
	}

	private static DialogFragment dialog(FragmentActivity a, String tag) {
		DialogFragment dlg = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag is the failure message, so a dialog that never opened names itself.
		assertNotNull(tag, dlg);
		return dlg;
	}

	private static void press(FragmentActivity a, String tag) {
		// Settling first lets a dialog that was just requested attach. Settling afterwards lets
		// the positive button's work finish before the caller asserts.
		App.settle();
		((AlertDialog) dialog(a, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
	}

	private static String text(Activity a, int id) {
		// String.valueOf turns a null text into "null" instead of throwing.
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	/** The value of a row of the booking form. */
	private static String field(BookTrip form, int row) {
		// Every form row holds its value in a view with the same id, so the row id alone selects
		// which value is read.
		return String.valueOf(((TextView) form.findViewById(row).findViewById(R.id.txtBookTripNameVal)).getText());
	}
}
