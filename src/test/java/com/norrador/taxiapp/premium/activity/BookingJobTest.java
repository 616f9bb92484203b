/*
 * End-to-end booking tests under Robolectric against the local dispatch server. Each test starts
 * the app through App and drives BookTrip by tapping its rows, filling the input dialogs those
 * rows open and pressing alert buttons. It then reads the trip back from DbAdapter by the number
 * in BookTrip's result intent. The helpers find dialogs by fragment tag and settle the main looper
 * after each step, so every assertion sees the screen after queued work has run.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Booking a trip on the booking form, and the trips list that shows and follows it. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {
	/**
	 * Prefix of every intent extra key, as in EXTRA + "tripnbr".
	 */
	private static final String EXTRA = "com.norrador.taxiapp.";
	/**
	 * A pickup handed in as an Address, so a form opened with it needs no map step for the pickup.
	 */
	private static final Address JACKSON = place("1 E Jackson Blvd", 41.8782, -87.6277);

	@Before
	public void newProcess() {
		BookTrip.m_currentBooking = null; // a static that lives as long as the app's process
	}

	@Test
	public void bookingFromTheMapIsStoredAndListed() throws Exception {
		MainNew home = App.start();
		home.findViewById(R.id.layoutBookNow).performClick();
		Map map = App.next(home, Map.class);
		// The map screen opens BookTrip itself once the address is taken, and the pickup row shows
		// the typed street.
		mapIt(map, "233 S Wacker Dr");
		BookTrip book = App.next(map, BookTrip.class);
		assertEquals("233 S Wacker Dr", row(book, R.id.bookTripPickup));
		when(book, R.id.btnDlgDateTime);
		press(book, "dlg_date_time", AlertDialog.BUTTON_POSITIVE);
		// Pressing positive with the picker untouched keeps today, and %tF (year-month-day)
		// matches the start of the row text.
		assertTrue(row(book, R.id.bookTripWhen).startsWith(String.format("%tF", Calendar.getInstance())));
		when(book, R.id.btnDlgNow);
		assertEquals("Now", row(book, R.id.bookTripWhen));
		enter(book, R.id.bookTripName, "dlg_enter_name", "Ann Lee");
		enter(book, R.id.bookTripPhone, "dlg_enter_phone", "3125550199");
		enter(book, R.id.bookTripNotes, "dlg_enter_notes", "Gate 2");
		enter(book, R.id.bookTripNbrPax, "dlg_nbr_pax", "0");
		// A count of 0 is shown as 1.
		assertEquals("1", row(book, R.id.bookTripNbrPax));
		// The wheelchair text is appended to the notes as "  WC INFO - 1 folding", as the stored
		// trip below shows.
		enter(book, R.id.bookTripNbrWC, "dlg_nbr_wc", "1 folding");
		// Fare estimate needs a drop, so with none set it starts the map for a result instead of
		// estimating.
		book.findViewById(R.id.btnFareEst).performClick(); // no drop yet: the map opens to choose it
		Map drop = App.next(book, Map.class);
		mapIt(drop, "225 S Canal St");
		// The map was started for a result, so its result intent goes back to the form as OK data.
		back(book, shadowOf(drop).getResultIntent());
		assertEquals("0.23 miles", text(book.getWindow().getDecorView(), R.id.txtFareEstMiles));
		assertEquals("$3.76 - $4.32", text(book.getWindow().getDecorView(), R.id.txtFareEstEstimate));
		// Positions are stored as integers in millionths of a degree, so 41.8789 is stored as
		// 41878900.
		Trip t = stored(book, bookIt(book, true));
		assertEquals("Ann Lee|3125550199|CHI|Metro|233 S Wacker Dr, Chicago, IL|41878900,-87635900|225 S Canal St"
				+ "|Chicago, IL|41878600,-87640300|Gate 2  WC INFO - 1 folding|1|true", t.getName() + "|" + t.getPhone()
				+ "|" + t.getSite() + "|" + t.getFleetId() + "|" + t.getPickupAddress() + "|" + t.getPkupLat() + ","
				+ t.getPkupLon() + "|" + t.getDropStreet() + "|" + t.getDropCityState() + "|" + t.getDropLat() + ","
				+ t.getDropLon() + "|" + t.getNotes() + "|" + t.getNbrPax() + "|" + t.isNow());

		// The new booking is the first row of the current trips.
		Main main = trips(home);
		View line = ((ViewGroup) main.findViewById(R.id.layoutMainCurrentTrips)).getChildAt(0);
		assertEquals("233 S Wacker Dr, Chicago, IL", text(line, R.id.txtTripListAddr));
		assertTrue(text(line, R.id.txtTripListBookDT).startsWith(String.format("%tF", Calendar.getInstance())));
	}

	@Test
	public void tripsListFollowsThePollsAndRepeatsATrip() throws Exception {
		MainNew home = App.start();
		BookTrip book = filled(form(home, JACKSON));
		int nbr = bookIt(book, true);
		Main main = trips(home);
		ViewGroup current = main.findViewById(R.id.layoutMainCurrentTrips);
		ViewGroup previous = main.findViewById(R.id.layoutMainPreviousTrips);
		tap(current.getChildAt(0)); // waiting for its cab: the trip's map
		assertEquals(nbr, App.next(main, Map.class).getIntent().getIntExtra(EXTRA + "tripnbr", 0));
		// At most six polls. Each pass clears every trip's last update time so the next tick asks
		// the server again. Advancing the looper by 5 seconds lets the poll timer fire. The loop
		// stops early once the trip leaves the current list.
		for (int poll = 0; poll < 6 && current.getChildCount() > 0; poll++) {
			for (Object o : main.trips) ((Trip) o).setLastUpdateDt(0); // the poll interval has passed
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertEquals(0, current.getChildCount());
		// The finished trip's status was written to the database by the polls.
		assertEquals("Complete", stored(main, nbr).getStatus());
		tap(previous.getChildAt(0)); // a finished trip: its details
		assertEquals(nbr, App.next(main, TripDetails.class).getIntent().getIntExtra(EXTRA + "tripnbr", 0));

		// Repeat asks whether to book now or later; choosing later opens the date picker.
		previous.getChildAt(0).findViewById(R.id.btnRepeat).performClick();
		View repeat = dlg(main, "dlg_repeat").getView();
		((RadioButton) repeat.findViewById(R.id.rbRepeatLater)).setChecked(true);
		repeat.findViewById(R.id.btnDlgOk).performClick();
		AlertDialog picker = alert(main, "dlg_date_time");
		Calendar when = Calendar.getInstance();
		// Two days ahead, so the repeated booking is for a future day.
		when.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BookTrip again = App.next(main, BookTrip.class);
		// The repeated form copies the name, pickup and passenger count from the original trip.
		assertEquals("Ann Lee|1 E Jackson Blvd|2", row(again, R.id.bookTripName) + "|"
				+ row(again, R.id.bookTripPickup) + "|" + row(again, R.id.bookTripNbrPax));
		assertTrue(row(again, R.id.bookTripWhen).startsWith(String.format("%tF", when)));
		enter(again, R.id.bookTripNbrWC, "dlg_nbr_wc", "0"); // the drop comes from the trip
		Trip t = stored(again, bookIt(again, true));
		// Only the day is compared, because the picker set the date while the time of day stayed
		// as it was.
		assertEquals(String.format("%tF", when), String.format("%tF", t.getPickupTime()));
	}

	@Test
	public void bookItChecksTheFieldsInTheCodesOrder() throws Exception {
		MainNew home = App.start();
		// A null addr extra leaves the form without a pickup.
		BookTrip book = form(home, null);
		assertToast(book, R.string.msg_need_pickup_addr);
		book = form(home, JACKSON);
		assertToast(book, R.string.msg_need_name);
		enter(book, R.id.bookTripName, "dlg_enter_name", "Ann Lee");
		assertToast(book, R.string.msg_need_phone_nbr);
		enter(book, R.id.bookTripPhone, "dlg_enter_phone", "3125550199");
		assertToast(book, R.string.msg_need_wc);
		enter(book, R.id.bookTripNbrWC, "dlg_nbr_wc", "0");
		assertToast(book, R.string.msg_need_drop_addr);
		assertTrue(book.getSupportFragmentManager().getFragments().isEmpty()); // nothing was sent
	}

	@Test
	public void locationCodesGiveThePickupAndTheTripQuestionIsAnswered() throws Exception {
		MainNew home = App.start();
		BookTrip book = filled(form(home, JACKSON));
		// An unknown code leaves the location lookup dialog open.
		code(book, "NOPE");
		assertTrue(dlg(book, "dlg_loc_lookup").isAdded());
		// A code the server knows replaces the pickup with that place's street and position.
		code(book, "UNS");
		assertEquals("225 S Canal St", row(book, R.id.bookTripPickup));
		reserve(book);
		// The negative answer to the trip question lets the booking go on to the success dialog.
		press(book, "dlg_trip_question", AlertDialog.BUTTON_NEGATIVE);
		Trip t = stored(book, bookIt(book, false));
		// 41878600 is 41.8786 in millionths of a degree.
		assertEquals("225 S Canal St|41878600", t.getPkupStreet() + "|" + t.getPkupLat());
	}

	@Test
	public void catalogsFleetCannotServeAChicagoPickup() throws Exception {
		MainNew home = App.start();
		BookTrip book = filled(form(home, JACKSON));
		// This MapData is new and names no site or fleet, unlike the one that form builds.
		home.startActivity(new Intent(home, SearchListActivity.class).putExtra(EXTRA + "mapdata", new MapData()));
		SearchListActivity list = App.next(home, SearchListActivity.class); // as the map's places open it
		((ListView) list.findViewById(R.id.lvSearchList)).setItemChecked(0, true);
		list.findViewById(R.id.btnSearchListSet).performClick();
		tap(book.findViewById(R.id.bookTripPickup)); // the map, which hands the catalog's choice back
		back(book, shadowOf(list).getResultIntent());
		// The catalog's first entry becomes the pickup.
		assertEquals("419 21st Ave S", row(book, R.id.bookTripPickup));
		code(book, "WIL"); // a Chicago place, while the fleet stays the catalog's
		reserve(book);
		// The server refuses the booking, and the failure dialog shows its reason.
		assertTrue(message(book, "dlg_failure").contains("cannot provide service"));
		assertEquals("No", alert(book, "dlg_failure").getButton(AlertDialog.BUTTON_NEGATIVE).getText()); // alternative
	}

	@Test
	public void registeredUserConfirmsTheFleetsBookingFee() throws Exception {
		MainNew home = App.start();
		DbAdapter db = DbAdapter.getInstance(home);
		// The user row is read, marked activated and written back, so the booking flow sees a
		// registered user.
		db.open();
		UserInfo user = db.getUserInfo();
		user.setActivated(true); // registered
		db.updateUserInfo(user);
		db.close();
		BookTrip book = filled(form(home, JACKSON));
		reserve(book); // the fleet is fetched, then its fee asked
		assertTrue(message(book, "dlg_booking_fee").contains("1.50"));
		// Declining the fee ends the booking, so no success dialog appears.
		press(book, "dlg_booking_fee", AlertDialog.BUTTON_NEGATIVE);
		assertNull(dlg(book, "dlg_success"));
		reserve(book);
		press(book, "dlg_booking_fee", AlertDialog.BUTTON_POSITIVE);
		// The accepted fee is stored with the trip.
		assertEquals(1.5, stored(book, bookIt(book, false)).getBookingFee(), 0);
	}

	/** Types an address on the map screen, maps it and takes it. */
	private static void mapIt(Map map, String street) {
		((EditText) map.findViewById(R.id.txtMapAddress)).setText(street);
		((EditText) map.findViewById(R.id.txtMapCity)).setText("Chicago");
		((EditText) map.findViewById(R.id.txtMapState)).setText("IL");
		// The first Done looks the address up. After the lookup result is settled, the second Done
		// takes the address and opens the form.
		map.findViewById(R.id.btnMapDone).performClick();
		App.settle();
		map.findViewById(R.id.btnMapDone).performClick();
	}

	/** Opens the booking form with the intent the map screen's Done builds for a Chicago pickup. */
	private static BookTrip form(Activity home, Address pickup) {
		// Site CHI and fleet Metro, with the server host read from the taxiapp.host system
		// property.
		MapData md = new MapData();
		md.setSiteName("CHI");
		md.setServerIp(System.getProperty("taxiapp.host"));
		md.setFleetId("Metro");
		home.startActivity(new Intent(home, BookTrip.class).putExtra(EXTRA + "addr", pickup).putExtra(EXTRA + "mapdata", md));
		return App.next(home, BookTrip.class);
	}

	private static void when(BookTrip book, int choice) {
		// The When row opens a choice between now and a set date and time.
		tap(book.findViewById(R.id.bookTripWhen));
		dlg(book, "dlg_datetime").getView().findViewById(choice).performClick();
		App.settle();
	}

	private static BookTrip filled(BookTrip book) {
		enter(book, R.id.bookTripName, "dlg_enter_name", "Ann Lee");
		enter(book, R.id.bookTripPhone, "dlg_enter_phone", "3125550199");
		enter(book, R.id.bookTripNbrPax, "dlg_nbr_pax", "2");
		enter(book, R.id.bookTripNbrWC, "dlg_nbr_wc", "0");
		// btnDropAddr starts a screen for a result. back answers it at once with a drop address,
		// and that screen is never built.
		book.findViewById(R.id.btnDropAddr).performClick(); // the map hands back the drop
		back(book, new Intent().putExtra(EXTRA + "addr", place("225 S Canal St", 41.8786, -87.6403)));
		return book;
	}

	private static Address place(String street, double lat, double lon) {
		Address a = new Address(Locale.US);
		// Two address lines (street, then city, state and zip) plus the postal code and position.
		a.setAddressLine(0, street);
		a.setAddressLine(1, "Chicago, IL 60604");
		a.setPostalCode("60604");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** The screen the form started for a result finishes with OK and this data; the form resumes. */
	private static void back(BookTrip book, Intent data) {
		// getNextStartedActivityForResult pops the request, so each call of back answers exactly
		// one startActivityForResult.
		shadowOf(book).receiveResult(shadowOf(book).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		// The form is resumed by hand, as Android would resume it on coming back from the other
		// screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
		App.settle();
	}

	private static void code(BookTrip book, String code) {
		// The pickup row's own button opens the location code dialog.
		book.findViewById(R.id.bookTripPickup).findViewById(R.id.btnBookTripLI).performClick();
		fill(book, "dlg_loc_code", code);
	}

	/** Presses Book It (if asked), OKs the confirmation and returns the trip number handed back. */
	private static int bookIt(BookTrip book, boolean reserve) {
		// Pass false when Reserve has already been pressed and any question before the success
		// dialog has been answered.
		if (reserve) reserve(book);
		press(book, "dlg_success", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
		// Gives 0 if the result carries no trip number.
		return shadowOf(book).getResultIntent().getIntExtra(EXTRA + "tripnbr", 0);
	}

	private static Trip stored(Activity a, int nbr) {
		DbAdapter db = DbAdapter.getInstance(a);
		db.open();
		// The trip is read by its number from the app's database.
		return db.getTrip(nbr);
	}

	private static Main trips(MainNew home) {
		((ListView) home.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
		return App.next(home, Main.class);
	}

	private static void reserve(BookTrip book) {
		book.findViewById(R.id.btnReserveCab).performClick();
	}

	private static void assertToast(BookTrip book, int message) {
		reserve(book);
		assertEquals(book.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static DialogFragment dlg(FragmentActivity a, String tag) {
		// Settles first so that a dialog shown from posted work is attached. Returns null when no
		// fragment has the tag.
		App.settle();
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static AlertDialog alert(FragmentActivity a, String tag) {
		// The cast holds only for dialog fragments that build an AlertDialog.
		return (AlertDialog) dlg(a, tag).getDialog();
	}

	private static String message(FragmentActivity a, String tag) {
		return text(alert(a, tag).getWindow().getDecorView(), android.R.id.message);
	}

	private static void press(FragmentActivity a, String tag, int which) {
		alert(a, tag).getButton(which).performClick();
		App.settle();
	}

	private static void enter(FragmentActivity a, int row, String tag, String value) {
		// Tapping the row opens an input dialog whose tag names the field.
		tap(a.findViewById(row));
		fill(a, tag, value);
	}

	private static void fill(FragmentActivity a, String tag, String value) {
		View v = dlg(a, tag).getView();
		((EditText) v.findViewById(R.id.txtDlgInput)).setText(value);
		v.findViewById(R.id.btnDlgOk).performClick();
		App.settle();
	}

	/** A finger put down and lifted inside the view. */
	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		// Both events land at the view's centre with the same timestamp, so the touch is read as a
		// click, not a long press.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		App.settle();
	}

	private static String row(Activity a, int row) {
		// Every form row is the same included layout, so its value text has the id
		// txtBookTripNameVal whichever row it is.
		return text(a.findViewById(row), R.id.txtBookTripNameVal);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
