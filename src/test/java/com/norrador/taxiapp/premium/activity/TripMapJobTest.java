/*
 * Follows booked trips on the map screen under Robolectric, against the dispatch service named by
 * the taxiapp.host property, then checks fare payment and driver rating on the map and details
 * screens. book reserves a trip and stores it locally. openFromTrips reaches the trips list from
 * the home menu, taps the first row and returns the screen that opens. poll idles the main looper
 * long enough for one status answer, so the test moves the trip through its states one step at a
 * time. Dialogs are found by fragment tag after the looper settles, and record reads the service's
 * own copy of the trip, so each action is checked on screen and server-side. Payment tests call
 * register before book, so the screens see an activated user who holds a coupon.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.GpsChecker;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.data.WebResponse;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Following a booked trip on its map screen, then paying the fare and rating the driver. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrador.taxiapp.premium") // the app's clock is the looper's: polls fall due as it idles
public class TripMapJobTest {
	/**
	 * The phone of the registered user. register asks the service about the coupon under this
	 * number and also stores it on the local user.
	 */
	private static final String PHONE = "3125559009";
	private MainNew home;

	@Before
	public void setUp() throws Exception {
		home = App.start();
	}

	/** Books a trip from a pickup its fleet serves (to Navy Pier, or with no drop) as BookTrip's saveTrip does: the reservation call, then addTrip. */
	private int book(String fleet, boolean drop) {
		Trip trip = new Trip();
		trip.setName("Pat Doe");
		trip.setPhone("3125550123");
		trip.setServerIp(System.getProperty("taxiapp.host"));
		trip.setFleetId(fleet);
		boolean west = "West".equals(fleet); // the West fleet serves Oak Park only
		trip.setPkupStreet(west ? "951 Chicago Ave" : "233 S Wacker Dr");
		trip.setPkupCityState(west ? "Oak Park, IL" : "Chicago, IL");
		trip.setPkupZip(west ? "60302" : "60606");
		// Integer millionths of a degree: 41894400 stands for 41.8944.
		trip.setPkupLat(west ? 41894400 : 41878900);
		trip.setPkupLon(west ? -87799500 : -87635900);
		if (drop) {
			trip.setDropStreet("600 E Grand Ave");
			trip.setDropCityState("Chicago, IL");
			trip.setDropLat(41891700);
			trip.setDropLon(-87608600);
		}
		// The request is built from the trip itself, so the pickup and drop set above are what
		// gets booked.
		BookingLocation request = trip.getBookingLocation();
		// Empty strings, 0 and false fill the reservation's remaining arguments. The confirmation
		// number in the answer becomes the trip's key in the local table.
		String json = WSHelper.getInstance().getReservation(request, "", "", "", 0, false, home);
		request.setReservationResponse(WebResponse.parseResponse(json).getData());
		trip.setNbr(request.getTripData().getConfirmationNumber());
		trip.setUpdateFreq(request.getTripData().getUpdateFrequency());
		DbAdapter db = DbAdapter.getInstance(home);
		db.open();
		db.addTrip(trip);
		db.close();
		return trip.getNbr();
	}

	/** Opens the trips list from the home screen, taps the first trip and returns what that opens. */
	private <T extends android.app.Activity> T openFromTrips(Class<T> expected) {
		((ListView) home.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
		// Settling lets the list's start request be recorded before it is read back.
		App.settle();
		// The started intent is rebuilt in a controller that the test owns, so the list can be
		// paused and stopped once the row is tapped.
		ActivityController<Main> trips = Robolectric.buildActivity(Main.class, shadowOf(home).getNextStartedActivity()).setup();
		ViewGroup list = trips.get().findViewById(R.id.layoutMainCurrentTrips);
		// Current trips take priority; with none, the first previous trip is tapped, and that is
		// how a finished trip reaches its details.
		View row = list.getChildCount() > 0 ? list.getChildAt(0) : ((ViewGroup) trips.get().findViewById(R.id.layoutMainPreviousTrips)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// The list's onTouch is called directly with a down and then an up at (1,1), instead of
		// dispatching through the row.
		trips.get().onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		trips.get().onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		trips.pause().stop(); // covered by the next screen: the list's own polls stop
		return App.next(trips.get(), expected);
	}

	/** Lets the map's 2 s refresh run until the next status poll (every 15 s for this fleet) is answered. */
	private static void poll() {
		// Idling moves the looper's clock ahead by 17 s and runs everything that falls due on the
		// way, so a poll timer set inside that span fires and its answer is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View dialog(android.support.v4.app.FragmentActivity a, String tag) {
		App.settle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns the content view, or null when no fragment has the tag, so tests can assert that
		// a dialog never opened.
		return d == null ? null : d.getView();
	}

	private static String message(android.support.v4.app.FragmentActivity a, String tag) {
		App.settle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Alert-style dialogs keep their text in the AlertDialog, so it is read through its
		// shadow. The result is null when the tag is absent.
		return d == null ? null : shadowOf((android.app.AlertDialog) d.getDialog()).getMessage().toString();
	}

	private static void type(android.support.v4.app.FragmentActivity a, String tag, String value) {
		// The tagged input dialog must already be open. Its text is replaced, OK is clicked, and
		// the looper is settled so any request and follow-up dialog happen before the caller
		// checks.
		View v = dialog(a, tag);
		((EditText) v.findViewById(R.id.txtDlgInput)).setText(value);
		v.findViewById(R.id.btnDlgOk).performClick();
		App.settle();
	}

	/** What the dispatch service has kept of the trip. */
	private static JSONObject record(int nbr) throws Exception {
		String url = "http://" + System.getProperty("taxiapp.host") + "/Phone_websvcs/iPhone/TripRecord?tripNbr=" + nbr;
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// response body, which is then unwrapped like any service answer.
			return new JSONObject(WebResponse.parseResponse(in.useDelimiter("\\A").next()).getData());
		}
	}

	/** The payment dialog's coupon button, then the first coupon of the list it opens. */
	private static void chooseCoupon(Map map, View payDialog) {
		// The coupon button opens a single-choice list. Checking row 0 and pressing OK applies the
		// first listed coupon to the open payment dialog.
		payDialog.findViewById(R.id.btnCoupon).performClick();
		View list = dialog(map, "dlg_place_types");
		((ListView) list.findViewById(R.id.lvList)).setItemChecked(0, true);
		list.findViewById(R.id.btnListOk).performClick();
		App.settle();
	}

	private static Marker cab(Map map) {
		// The map's own cabMarkerIds set decides which marker counts as the cab. The result is
		// null before a cab is on the map.
		for (Marker m : map.googleMap.getMarkers()) if (map.cabMarkerIds.contains(m.b())) return m;
		return null;
	}

	@Test
	public void followBookedTripOnMap() throws Exception {
		int nbr = book("Metro", true);
		Map map = openFromTrips(Map.class);
		// First poll: the service reports the trip as dispatching.
		poll();
		assertEquals("Dispatching", text(map.getWindow().getDecorView(), R.id.txtMapTripStatus));

		// message to the driver: a blank one is not sent, a typed one is kept with this trip
		map.findViewById(R.id.btnMapMsgToDriver).performClick();
		// Two spaces count as blank: nothing reaches the service, so the record's Messages stays
		// empty.
		type(map, "dlg_msg_to_drv", "  ");
		assertEquals("", record(nbr).getString("Messages"));
		map.findViewById(R.id.btnMapMsgToDriver).performClick();
		type(map, "dlg_msg_to_drv", "Blue coat by the door");
		assertEquals(map.getString(R.string.dlg_msg_message_sent), message(map, "dlg_ok"));
		// The service stores a sent message with a prefix that marks it as coming from the
		// passenger.
		assertEquals("(Passenger Message): Blue coat by the door", record(nbr).getString("Messages"));

		poll();
		// Second poll: a cab is assigned. The number varies, so the status is matched as a
		// pattern.
		assertTrue(text(map.getWindow().getDecorView(), R.id.txtMapTripStatus).matches("Cab \\d+ assigned"));
		for (Marker m : map.googleMap.getMarkers()) assertTrue(!m.d().equals(map.getString(R.string.lbl_map_pickup_addr)));
		assertEquals(View.VISIBLE, map.findViewById(R.id.layoutMapTrack).getVisibility());
		Button me = map.findViewById(R.id.btnMapTrackMe), cabButton = map.findViewById(R.id.btnMapTrackCab);
		// The selected tracking button is white and the other is black, so tapping the cab button
		// swaps the colours.
		assertEquals(Color.WHITE, me.getCurrentTextColor());
		cabButton.performClick();
		assertEquals(Color.WHITE, cabButton.getCurrentTextColor());
		assertEquals(Color.BLACK, me.getCurrentTextColor());
		assertTrue(!GpsChecker.getInstance().isRunning()); // the cab's reported position leads
		double before = cab(map).c().a;
		poll();
		assertEquals("Cab en route", text(map.getWindow().getDecorView(), R.id.txtMapTripStatus));
		assertTrue(Math.abs(cab(map).c().a - 41.8789) < Math.abs(before - 41.8789));
		// The cab marker must match the trip's stored cab latitude, kept in millionths: 41880000 /
		// 1E6 = 41.88, allowing 1E-6.
		assertEquals(map.trip.getCabLat() / 1E6, cab(map).c().a, 1E-6);

		// the cab's information; its photo arrives after the dialog is up, as a download does
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the dialog can be checked before its
		// photo arrives.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		map.googleMap.clickMarker(cab(map));
		View info = dialog(map, "dlg_cab_info");
		assertEquals(cab(map).d(), text(info, R.id.txtCabInfoCab));
		assertTrue(text(info, R.id.txtCabInfoETA).endsWith(" min"));
		assertTrue(text(info, R.id.txtCabInfoDriver).length() > 0);
		// A zero width would mean a long label had pushed its value out of the row.
		for (int id : new int[] { R.id.txtCabInfoCab, R.id.txtCabInfoETA, R.id.txtCabInfoDriver })
			assertTrue(info.findViewById(id).getWidth() > 0); // each value has room beside its label
		assertNull(((ImageView) info.findViewById(R.id.imgDriver)).getDrawable());
		// Running the collected tasks and settling delivers the photo and hides the progress bar.
		background.forEach(Runnable::run);
		App.settle();
		assertNotNull(((ImageView) info.findViewById(R.id.imgDriver)).getDrawable());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.progressBar1).getVisibility());

		// Tracking the phone again swaps the colours back.
		me.performClick();
		assertEquals(Color.WHITE, me.getCurrentTextColor());
		assertEquals(Color.BLACK, cabButton.getCurrentTextColor());
		assertTrue(GpsChecker.getInstance().isRunning()); // the phone's own fixes lead

		map.findViewById(R.id.btnMapTripInfo).performClick();
		TripDetails details = App.next(map, TripDetails.class);
		// The details screen must show the number in the form Common.lastSixDigits gives.
		assertEquals(Common.lastSixDigits(nbr), text(details.getWindow().getDecorView(), R.id.txtDetailTripNbr));
	}

	/** A registered user, as Register leaves one (payment in the app is for registered users), holding a $5 coupon. */
	private void register() {
		// The coupon code is checked for PHONE with the service first. The local user then gets
		// the same phone and is marked activated, with the change written back.
		WSHelper.getInstance().checkCouponCode("WELCOME5", "", PHONE, "Metro", "CHI", System.getProperty("taxiapp.host"));
		DbAdapter db = DbAdapter.getInstance(home);
		db.open();
		UserInfo user = db.getUserInfo();
		user.setPhone(PHONE);
		user.setActivated(true);
		db.updateUserInfo(user);
		db.close();
	}

	/** A registered user's trip on its map after the given status polls, showing the expected status. */
	private Map tripMap(String fleet, boolean drop, int polls, String status) {
		// register runs before booking and before any screen opens, so every screen sees the
		// activated user.
		register();
		book(fleet, drop);
		Map map = openFromTrips(Map.class);
		// status is a regular expression, so a varying cab number can still match.
		for (int i = 0; i < polls; i++) poll();
		assertTrue(text(map.getWindow().getDecorView(), R.id.txtMapTripStatus).matches(status));
		return map;
	}

	private Map completedTripMap(String fleet, boolean drop) {
		// Six polls are allowed for the trip to reach Complete; otherwise tripMap's assertion
		// fails.
		return tripMap(fleet, drop, 6, "Complete");
	}

	@Test
	public void payFareOnMapAndRateDriver() throws Exception {
		Map map = completedTripMap("Metro", true);
		int nbr = map.trip.getNbr();
		// The tip is 15% rounded to cents: a fare of 12.00 gives 1.80.
		double fare = map.trip.getFare(), tip = Common.roundToCents(fare * 0.15);
		assertTrue(fare > 0);
		Button pay = map.findViewById(R.id.btnMapCompleteTrip);
		assertEquals(View.VISIBLE, pay.getVisibility());
		pay.performClick();
		View dlg = dialog(map, "dlg_pay_fare");
		assertEquals(Common.formatDecimal(fare), text(dlg, R.id.txtFareAmount));
		assertEquals(Common.formatDecimal(tip), text(dlg, R.id.txtTipText));
		assertEquals(Common.formatDecimal(1.50), text(dlg, R.id.txtBookingFee));
		// A booking fee of 1.50 is added: 12.00 + 1.80 + 1.50 = 15.30.
		assertEquals(Common.formatDecimal(fare + tip + 1.50), text(dlg, R.id.txtTotalAmount));
		chooseCoupon(map, dlg);
		assertEquals(Common.formatDecimal(-5), text(dlg, R.id.txtDiscount));
		// The coupon shows as -5 and lowers the total by the same 5.
		assertEquals(Common.formatDecimal(fare + tip + 1.50 - 5), text(dlg, R.id.txtTotalAmount));
		dlg.findViewById(R.id.btnPayFare).performClick();
		assertEquals(map.getString(R.string.dlg_msg_fare_paid), message(map, "dlg_ok"));
		// The trip keeps the full amount paid, including the fee. The service's record holds fare
		// + tip - 5, without the fee.
		assertEquals(fare + tip + 1.50 - 5, map.trip.getPaid(), 0.001);
		assertEquals(fare + tip - 5, record(nbr).getDouble("Paid"), 0.001);
		// A paid trip no longer offers the pay button.
		assertTrue(pay.getVisibility() != View.VISIBLE);

		// leaving the paid trip's details asks for the driver's rating, with a comment
		map.findViewById(R.id.btnMapTripInfo).performClick();
		TripDetails details = App.next(map, TripDetails.class);
		assertEquals(details.getString(R.string.lbl_paid), text(details.getWindow().getDecorView(), R.id.lblTripFare));
		details.onBackPressed();
		View rate = dialog(details, "dlg_rate_driver");
		((RatingBar) rate.findViewById(R.id.ratingDriver)).setRating(4);
		rate.findViewById(R.id.btnRatingComment).performClick();
		type(details, "dlg_enter_comment", "Friendly and quick");
		rate.findViewById(R.id.btnDlgSendRating).performClick();
		// The rating reaches the service in the background, so the record is re-read every 100 ms,
		// up to 50 times, while its Rating is still 0.
		for (int i = 0; i < 50 && record(nbr).getInt("Rating") == 0; i++) Thread.sleep(100);
		assertEquals(4, record(nbr).getInt("Rating"));
		assertEquals("Friendly and quick", record(nbr).getString("Comments"));
		assertTrue(details.isFinishing());
		String status = ""; // and the service is still reachable once the rating call has ended
		// Retries up to 50 times, 100 ms apart, while getTripStatus returns an empty answer.
		for (int i = 0; i < 50 && status.isEmpty(); i++, Thread.sleep(100)) status = WSHelper.getInstance().getTripStatus(nbr, map.trip.getServerIp());
		assertTrue(status.contains("Complete"));
	}

	/** A registered user's trip that a cab has taken, with no fare known yet, on its map. */
	private Map assignedTripMap() {
		// Two polls stop at the assignment, before the service knows a fare.
		return tripMap("Metro", true, 2, "Cab \\d+ assigned");
	}

	/** The pay button, then the fare prompt's "Enter Fare" button, then the given fare. */
	private static void enterFare(android.support.v4.app.FragmentActivity a, View pay, String fare) {
		pay.performClick();
		App.settle();
		// With no fare known, the pay button opens a waiting prompt. Its positive button switches
		// to typing the fare by hand.
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dlg_waiting_fare");
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();
		type(a, "dlg_enter_fare", fare);
	}

	@Test
	public void unknownFareIsAskedOnMap() {
		Map map = assignedTripMap();
		Button pay = map.findViewById(R.id.btnMapCompleteTrip);
		assertEquals(View.VISIBLE, pay.getVisibility());
		// An empty entry is refused with a toast, and no payment dialog follows.
		enterFare(map, pay, "");
		assertEquals(map.getString(R.string.msg_no_fare), ShadowToast.getTextOfLatestToast());
		enterFare(map, pay, "0.004"); // rounds to nothing
		assertEquals(map.getString(R.string.msg_no_fare), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(map, "dlg_pay_fare"));
		// 18.4 is accepted and shown formatted as 18.40.
		enterFare(map, pay, "18.4");
		assertEquals(Common.formatDecimal(18.40), text(dialog(map, "dlg_pay_fare"), R.id.txtFareAmount));
	}

	@Test
	public void unknownFareOnMapComesFromTheDriver() throws Exception {
		Map map = assignedTripMap();
		map.findViewById(R.id.btnMapCompleteTrip).performClick();
		// Up to eight polls. The fare request travels to the driver as a message, and the driver's
		// answer opens payment.
		for (int i = 0; i < 8 && dialog(map, "dlg_pay_fare") == null; i++) poll();
		assertTrue(record(map.trip.getNbr()).getString("Messages").contains("4MyCabFare"));
		assertEquals(Common.formatDecimal(map.trip.getFare()), text(dialog(map, "dlg_pay_fare"), R.id.txtFareAmount));
		// Once payment opens, the waiting prompt has been dismissed.
		assertNull(map.getSupportFragmentManager().findFragmentByTag("dlg_waiting_fare"));
	}

	@Test
	public void unknownFareOnDetailsComesFromTheDriverOrIsEntered() throws Exception {
		Map map = assignedTripMap();
		int nbr = map.trip.getNbr();
		map.findViewById(R.id.btnMapTripInfo).performClick();
		TripDetails details = App.next(map, TripDetails.class);
		View pay = details.findViewById(R.id.btnPayForTrip);
		assertEquals(View.VISIBLE, pay.getVisibility());
		// A zero fare is refused just like an empty one.
		enterFare(details, pay, "0");
		assertEquals(details.getString(R.string.msg_no_fare), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(details, "dlg_pay_fare"));

		// waiting instead: the polls ask the driver, whose fare closes the prompt and opens payment
		pay.performClick();
		App.settle();
		assertNotNull(details.getSupportFragmentManager().findFragmentByTag("dlg_waiting_fare"));
		for (int i = 0; i < 8 && dialog(details, "dlg_pay_fare") == null; i++) poll();
		assertTrue(record(nbr).getString("Messages").contains("4MyCabFare"));
		// The fare that arrives from the driver is stored on the details screen's own trip.
		assertTrue(details.trip.getFare() > 0);
		assertEquals(Common.formatDecimal(details.trip.getFare()), text(dialog(details, "dlg_pay_fare"), R.id.txtFareAmount));
		assertNull(details.getSupportFragmentManager().findFragmentByTag("dlg_waiting_fare"));
	}

	@Test
	public void fleetWithoutInAppPaymentIsRefusedOnDetailsAndItsMap() {
		// Only the booking and its polls matter here. The map it returns is dropped, and the list
		// is opened again from home.
		completedTripMap("West", true);
		TripDetails details = openFromTrips(TripDetails.class); // a finished trip opens its details
		View pay = details.findViewById(R.id.btnPayForTrip);
		assertEquals(View.VISIBLE, pay.getVisibility());
		pay.performClick();
		assertEquals(details.getString(R.string.dlg_msg_cant_pay), message(details, "dlg_cant_pay"));
		details.findViewById(R.id.btnDetailShowMap).performClick();
		Map map = App.next(details, Map.class);
		// A map opened from the details screen hides its own trip-info button.
		assertEquals(View.GONE, map.findViewById(R.id.btnMapTripInfo).getVisibility());
		map.findViewById(R.id.btnMapCompleteTrip).performClick();
		assertEquals(map.getString(R.string.dlg_msg_cant_pay), message(map, "dlg_ok"));
		assertNull(dialog(map, "dlg_pay_fare"));
	}

	@Test
	public void tripWithNoFleetGetsItsMessageOnDetailsAndItsMap() {
		Map done = completedTripMap("Metro", false);
		// Blanking the fleet id and writing the trip back makes both screens report missing fleet
		// information instead of offering payment.
		done.trip.setFleetId("");
		DbAdapter db = DbAdapter.getInstance(home);
		db.open();
		db.updateTrip(done.trip);
		db.close();
		TripDetails details = openFromTrips(TripDetails.class);
		details.findViewById(R.id.btnPayForTrip).performClick();
		assertEquals(details.getString(R.string.dlg_msg_missing_fleet_info), message(details, "dlg_missing_fleet"));
		details.findViewById(R.id.btnDetailShowMap).performClick();
		Map map = App.next(details, Map.class);
		map.findViewById(R.id.btnMapCompleteTrip).performClick();
		assertEquals(map.getString(R.string.dlg_msg_missing_fleet_info), message(map, "dlg_ok"));
		assertNull(dialog(map, "dlg_pay_fare"));
	}

	@Test
	public void couponLargerThanFareIsRefused() {
		Map map = completedTripMap("Metro", false); // no drop: the fare is the $3.25 flag fall
		map.findViewById(R.id.btnMapCompleteTrip).performClick();
		View dlg = dialog(map, "dlg_pay_fare");
		chooseCoupon(map, dlg);
		// A $5 coupon against a $3.25 fare is refused, and the discount row stays hidden.
		assertEquals(map.getString(R.string.dlg_msg_cant_use_coupon), message(map, "dlg_ok"));
		assertEquals(View.GONE, dlg.findViewById(R.id.rowDiscount).getVisibility());
	}
}
