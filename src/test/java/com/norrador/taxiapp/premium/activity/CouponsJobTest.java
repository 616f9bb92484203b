/*
 * Coupon tests under Robolectric against the local dispatch server. Before the app restarts, a
 * registered user is written to the database. A code entered on My Coupons is checked by the
 * service and chosen for a booking, and the payment dialog applies a service coupon to a known
 * fare. customerId links the stored user, their phone and the service's coupon records within one
 * test, and a new value is drawn for each test.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Coupons: My Coupons, enter a code, and a coupon chosen for a booking or a payment. */
@RunWith(RobolectricTestRunner.class)
public class CouponsJobTest {
	/**
	 * Set by registeredStart to the nanosecond clock modulo 10000000.
	 */
	private String customerId;

	@Test
	public void codeEnteredWhileBookingIsChosenThenListedFromTheService() throws Exception {
		MainNew home = registeredStart();
		BookTrip book = bookNow(home);
		View row = book.findViewById(R.id.bookTripCoupon);
		Button set = row.findViewById(R.id.btnBookTripLI);
		// The coupon row's button reads Set while no coupon is chosen, and Clear once one is.
		assertEquals("Set", set.getText().toString());
		set.performClick();
		MyCoupons coupons = App.next(book, MyCoupons.class);

		enterCode(coupons, "welcome5");
		LinearLayout list = coupons.findViewById(R.id.layoutCoupons);
		assertEquals(1, list.getChildCount());
		// The service's coupon for this code gives $5.00 off with a $10.00 minimum, and it belongs
		// to fleet Metro.
		assertTrue(text(list.getChildAt(0), R.id.txtCoupon).startsWith("$5.00 Off | Minimum Amount: $10.00"));
		assertEquals("Metro", text(list.getChildAt(0), R.id.txtFleetName));

		// Tapping a listed coupon selects it, so Set has a coupon to return.
		tap(list.getChildAt(0));
		coupons.findViewById(R.id.btnSet).performClick();
		assertTrue(coupons.isFinishing());
		// Back to the booking as Android hands it over: the coupon crosses in a parcel
		Parcel p = Parcel.obtain();
		// Writing the intent into a Parcel and reading it back puts CouponData through its
		// Parcelable form, as happens between real activities.
		shadowOf(coupons).getResultIntent().writeToParcel(p, 0);
		p.setDataPosition(0);
		ShadowActivity.IntentForResult asked = shadowOf(book).getNextStartedActivityForResult();
		shadowOf(book).receiveResult(asked.intent, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(p));
		App.settle();
		assertEquals("$5.00 Off", text(row, R.id.txtBookTripNameVal));
		assertEquals("Clear", set.getText().toString());
		// The booking holds the same coupon record that My Coupons returned.
		assertEquals(book.m_selectedCoupon.getRecordId(), ((com.norrador.taxiapp.premium.data.CouponData) shadowOf(coupons)
				.getResultIntent().getParcelableExtra("com.norrador.taxiapp.coupon")).getRecordId());

		// Started again, the app knows no coupon until My Coupons asks the service
		home = App.start();
		MyCoupons mine = myCoupons(home);
		assertNotNull(mine);
		list = mine.findViewById(R.id.layoutCoupons);
		assertEquals(1, list.getChildCount());
		assertTrue(text(list.getChildAt(0), R.id.txtCoupon).endsWith("Welcome to premium booking"));
		// Opened from home rather than from a booking, the screen hides its Set buttons.
		assertEquals(View.GONE, mine.findViewById(R.id.layoutCouponBtns).getVisibility());
	}

	@Test
	public void emptyCodeIsNotSentAndRefusedCodeShowsTheServiceMessage() throws Exception {
		MainNew home = registeredStart();
		// The service holds no coupon for this customer yet
		assertNull(myCoupons(home));
		// With no coupons, home shows an OK dialog instead of opening the list.
		assertEquals(home.getString(R.string.dlg_msg_no_coupons), message(home, "dlg_ok"));

		BookTrip book = bookNow(home);
		book.findViewById(R.id.bookTripCoupon).findViewById(R.id.btnBookTripLI).performClick();
		MyCoupons coupons = App.next(book, MyCoupons.class);
		// A code of only spaces sends nothing, so no response dialog is added.
		enterCode(coupons, "   ");
		assertNull(coupons.getSupportFragmentManager().findFragmentByTag("dlg_coupon_code_resp"));

		enterCode(coupons, "NOPE");
		// The service's refusal message is shown as it arrives.
		assertEquals("Coupon code NOPE is not valid.", message(coupons, "dlg_coupon_code_resp"));
		assertEquals(0, ((LinearLayout) coupons.findViewById(R.id.layoutCoupons)).getChildCount());
	}

	@Test
	public void couponChosenInThePaymentDialogTakesItsDiscount() throws Exception {
		MainNew home = registeredStart();
		// A trip booked with Metro whose fare is known, stored as BookTrip stores a booking
		Trip trip = new Trip();
		trip.setNbr(700000 + (int) (System.nanoTime() % 99999));
		trip.setName("Ann Lee");
		trip.setSite("CHI");
		trip.setFleetId("Metro");
		trip.setPkupStreet("233 S Wacker Dr");
		// A fare of 20.0 is above the $10.00 minimum, so the whole $5.00 applies.
		trip.setFare(20.0);
		DbAdapter db = DbAdapter.getInstance(home.getApplicationContext());
		db.open();
		db.addTrip(trip);
		db.close();
		// The customer was given a coupon by code on another occasion
		WSHelper.getInstance().checkCouponCode("WELCOME5", "J13-" + customerId, "", "Metro", "CHI", "127.0.0.1");

		((ListView) home.findViewById(R.id.lvMain)).performItemClick(null, 0, 0);
		Main trips = App.next(home, Main.class);
		// The stored trip is the first current trip, and tapping it opens its map.
		tap(((LinearLayout) trips.findViewById(R.id.layoutMainCurrentTrips)).getChildAt(0));
		Map map = App.next(trips, Map.class);
		map.findViewById(R.id.btnMapTripInfo).performClick();
		TripDetails details = App.next(map, TripDetails.class);
		details.findViewById(R.id.btnPayForTrip).performClick(); // fetches the fleet first
		App.settle();
		// The second press, with the fleet now known, opens the payment dialog.
		details.findViewById(R.id.btnPayForTrip).performClick();
		App.settle();
		DialogFragment pay = dialog(details, "dlg_pay_fare");
		Button coupon = pay.getDialog().findViewById(R.id.btnCoupon);
		View discountRow = pay.getDialog().findViewById(R.id.rowDiscount);
		// The discount row stays hidden until a coupon is chosen.
		assertEquals(View.GONE, discountRow.getVisibility());

		// None known here yet: "Check Again" asks the service for this customer's coupons
		coupon.performClick();
		App.settle();
		((AlertDialog) dialog(details, "dlg_no_coupons").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		// Pressing Coupon again lists what the service returned, in a list dialog tagged
		// dlg_place_types.
		coupon.performClick();
		App.settle();
		DialogFragment list = dialog(details, "dlg_place_types");
		ListView lv = list.getDialog().findViewById(R.id.lvList);
		assertEquals(1, lv.getCount());
		lv.performItemClick(null, 0, 0);
		list.getDialog().findViewById(R.id.btnListOk).performClick();
		App.settle();

		assertEquals(View.VISIBLE, discountRow.getVisibility());
		// The $5.00 coupon appears as -5.00, and the button now offers to remove it.
		assertEquals("-5.00", ((TextView) pay.getDialog().findViewById(R.id.txtDiscount)).getText().toString());
		assertEquals(home.getString(R.string.btn_remove_coupon), coupon.getText().toString());
	}

	@Test
	public void couponFromTheServiceShowsItsWholePercentAndExpiryDay() throws Exception {
		// A percent such as 0.29, and the service's date form with a zone west of Greenwich
		Calendar expires = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
		// In double arithmetic 0.29 * 100 is 28.999999999999996, yet the shown whole percent must
		// be 29.
		CouponData coupon = CouponData.fromJson(new JSONObject().put("RecordId", 9).put("Description", "")
				.put("FleetName", "Metro").put("Percent", 0.29).put("ExpiresDate", Common.toJsonDate(expires)));
		// The expiry day is formatted in the same Chicago zone it was written in; %% prints a
		// literal percent sign.
		assertEquals(String.format("29%% Off | Exp: %tF", expires), coupon.toString());
	}

	/**
	 * Stores the user as registered, as RegisterWebTask does after the service added the customer,
	 * and starts the app again.
	 */
	private MainNew registeredStart() throws Exception {
		// The first start creates the app and its database. The user row is changed there, and the
		// app is started again so that it reads the registered user.
		DbAdapter db = DbAdapter.getInstance(App.start().getApplicationContext());
		db.open();
		UserInfo user = db.getUserInfo();
		// The stand-in keeps its coupons, by customer and by phone, for the whole run
		customerId = String.valueOf(System.nanoTime() % 10000000);
		user.setId("J13-" + customerId);
		user.setFirstName("Ann");
		user.setLastName("Lee");
		// The phone is 312 followed by the same number, so it changes with each test too.
		user.setPhone("312" + customerId);
		user.setEmail("ann@example.com");
		user.setActivated(true);
		db.updateUserInfo(user);
		db.close();
		return App.start();
	}

	/** Book now: the pickup typed on the map, checked with the service, then the booking form. */
	private static BookTrip bookNow(MainNew home) {
		home.findViewById(R.id.layoutBookNow).performClick();
		Map map = App.next(home, Map.class);
		((EditText) map.findViewById(R.id.txtMapAddress)).setText("233 S Wacker Dr");
		((EditText) map.findViewById(R.id.txtMapCity)).setText("Chicago");
		((EditText) map.findViewById(R.id.txtMapState)).setText("IL");
		map.findViewById(R.id.btnMapDone).performClick();
		App.settle();
		// The first Done looks the address up; the second takes it and opens the form.
		map.findViewById(R.id.btnMapDone).performClick();
		return App.next(map, BookTrip.class);
	}

	/** The home list's "My Coupons"; returns the screen it opened, or null. */
	private static MyCoupons myCoupons(MainNew home) {
		((ListView) home.findViewById(R.id.lvMain)).performItemClick(null, 4, 4);
		App.settle();
		// peek leaves the intent queued for next to take; null means a dialog was shown instead of
		// the list.
		return shadowOf(home).peekNextStartedActivity() == null ? null : App.next(home, MyCoupons.class);
	}

	private static void enterCode(MyCoupons coupons, String code) {
		coupons.findViewById(R.id.btnEnterCode).performClick();
		App.settle();
		DialogFragment dlg = dialog(coupons, "dlg_enter_code");
		((EditText) dlg.getDialog().findViewById(R.id.txtDlgInput)).setText(code);
		dlg.getDialog().findViewById(R.id.btnDlgOk).performClick();
		App.settle();
	}

	private static void tap(View v) {
		// Both events land at 5,5 inside the view, and nothing is settled afterwards.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static DialogFragment dialog(FragmentActivity a, String tag) {
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag as its message when no fragment has that tag.
		assertNotNull(tag, d);
		return d;
	}

	private static String message(FragmentActivity a, String tag) {
		return ((TextView) dialog(a, tag).getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
