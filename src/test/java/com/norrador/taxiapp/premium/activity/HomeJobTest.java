/*
 * Drives the home screen from a cold start through App.start and checks each of its paths: the
 * stored user row and push registration prefs, the list rows and what each opens, the book-now,
 * book-later and share buttons, the one-time GPS prompt, and how incoming push messages become
 * notifications. Rows are clicked through click and open, which settle and then read the next
 * started activity from the shadow. push sends a receive broadcast, runs the service it starts by
 * hand and returns the single notification posted, or null. Tests share only static flags, which
 * are reset or set explicitly.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.customui.CirclePageIndicator;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.gcm.GcmIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/** The start, the home screen's list and buttons, push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
	@After
	public void tearDown() {
		// The flag is static and outlives a test, so clearing it keeps one test's home state out
		// of the next.
		Common.showPendingTripMap = false;
	}

	@Test
	public void startRegistersAndEachHomeEntryOpensItsScreen() throws Exception {
		MainNew home = App.start();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("taxiapp.db").getPath(), null, 0);
		// A first start already holds exactly one userInfo row, before anything is registered.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "userInfo"));
		db.close();
		SharedPreferences gcm = home.getSharedPreferences("gcm_settings", 0);
		// Start must leave a non-empty registration id and record the app version it was made for;
		// laterStartReusesRegistrationUntilTheVersionChanges raises that version to force a new
		// id.
		assertFalse(gcm.getString("registration_id", "").isEmpty());
		assertEquals(1, gcm.getInt("appVersion", 0));

		ListView list = (ListView) home.findViewById(R.id.lvMain);
		String[] entries = { "Current / Previous Trips", "My Information", "Cities We Service", "Screen Preview",
				"My Coupons", "Terms of Service" };
		// The adapter must hold exactly these six rows in this order, since every click below goes
		// by position.
		assertEquals(entries.length, list.getCount());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], list.getItemAtPosition(i));
		// Rows 0, 1 and 5 start activities directly; rows 2, 3 and 4 are checked one by one below.
		assertEquals(Main.class.getName(), open(home, list, 0).getComponent().getClassName());
		assertEquals(Register.class.getName(), open(home, list, 1).getComponent().getClassName());
		assertEquals(ToS.class.getName(), open(home, list, 5).getComponent().getClassName());

		click(list, 2);
		// Row 2 starts no activity; it adds a dialog fragment, found by its tag.
		DialogFragment cities = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dlg_serviced_cities");
		ListView cityList = (ListView) cities.getView().findViewById(R.id.lvList);
		assertEquals("Chicago and Vicinity", cityList.getItemAtPosition(0));

		click(list, 4); // a new user is not registered: coupons are refused with a word why
		assertEquals(home.getString(R.string.dlg_msg_coupon_not_registered),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(list, 3);
		ScreenPreview preview = App.next(home, ScreenPreview.class);
		ViewPager pager = (ViewPager) preview.findViewById(R.id.view_pager);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// The indicator keeps its page in a private field named current; reading it by reflection
		// checks that moving the pager to page 3 also moved the indicator.
		java.lang.reflect.Field current = CirclePageIndicator.class.getDeclaredField("current");
		current.setAccessible(true);
		assertEquals(3, current.get(preview.findViewById(R.id.indicator)));
	}

	@Test
	public void bookNowLaterAndShare() throws Exception {
		MainNew home = App.start();
		home.findViewById(R.id.layoutBookNow).performClick();
		Intent now = shadowOf(home).getNextStartedActivity();
		assertEquals(Map.class.getName(), now.getComponent().getClassName());
		// Book now carries no date extra, which is what tells it apart from book later below.
		assertNull(now.getSerializableExtra("com.norrador.taxiapp.date"));

		home.findViewById(R.id.layoutBookLater).performClick();
		App.settle();
		AlertDialog dlg = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("dlg_date_time")).getDialog();
		// Only the day of year is compared at the end, so whatever time of day the dialog holds
		// does not matter.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) dlg.findViewById(R.id.datePicker1)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();
		Intent later = shadowOf(home).getNextStartedActivity();
		assertEquals(Map.class.getName(), later.getComponent().getClassName());
		Calendar date = (Calendar) later.getSerializableExtra("com.norrador.taxiapp.date");
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));

		home.findViewById(R.id.btnFacebookShare).performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		// The share link is the sharer address with the app's store URL appended as is.
		assertEquals("http://www.facebook.com/sharer.php?u=" + Common.getPlayStoreUrl(), share.getDataString());
	}

	@Test
	public void gpsOffPromptsOnceAndItsSettingsButtonOpensLocationSettings() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With location off, the start shows the dlg_gps_disabled prompt.
		shadowOf(lm).setLocationEnabled(false);
		java.lang.reflect.Field shown = MainNew.class.getDeclaredField("gpsPromptPending");
		shown.setAccessible(true);
		// Setting the static flag to true makes this start behave as the first in the process, so
		// the prompt may show; the second start at the end must not show it again.
		shown.set(null, true); // a new process
		MainNew home = App.start();
		DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dlg_gps_disabled");
		((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
		assertNull(App.start().getSupportFragmentManager().findFragmentByTag("dlg_gps_disabled"));
	}

	@Test
	public void laterStartReusesRegistrationUntilTheVersionChanges() throws Exception {
		MainNew home = App.start();
		SharedPreferences gcm = home.getSharedPreferences("gcm_settings", 0);
		String id = gcm.getString("registration_id", "");
		App.start();
		assertEquals(id, gcm.getString("registration_id", ""));
		// Raising the package's versionCode to 2 makes it differ from the stored appVersion of 1,
		// so the next start registers again and stores a new id and version 2.
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 2;
		App.start();
		assertNotEquals(id, gcm.getString("registration_id", ""));
		assertEquals(2, gcm.getInt("appVersion", 0));
	}

	@Test
	public void pushAboutAStoredTripOpensThatTrip() throws Exception {
		MainNew home = App.start();
		Trip trip = new Trip();
		// The trip is stored before the push arrives, since the push names it only by param1
		// "1234567".
		trip.setNbr(1234567);
		trip.setPkupStreet("100 Main St");
		DbAdapter dbAdapter = DbAdapter.getInstance(home);
		dbAdapter.open();
		dbAdapter.addTrip(trip);
		dbAdapter.close();

		Notification n = push(home, "Your cab is on its way", "1234567", null);
		assertEquals("Your cab is on its way", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<Intent> opens = java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
		// The content PendingIntent can hold several intents; the last one is the screen the tap
		// lands on.
		Intent open = opens.get(opens.size() - 1);
		TripDetails details = Robolectric.buildActivity(TripDetails.class, open).setup().get();
		assertEquals("234567", ((TextView) details.findViewById(R.id.txtDetailTripNbr)).getText().toString());
	}

	@Test
	public void pushWithFareDueIsSilentAndWithoutTripOpensTrips() throws Exception {
		MainNew home = App.start();
		// A push that carries a fare in param2 posts no notification at all.
		assertNull(push(home, "Fare due", "1234567", "12.50"));
		// With no message and no trip, a default text is shown and the tap leads to Main.
		Notification n = push(home, null, null, null);
		assertEquals("Check trip status for update", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(Main.class.getName(), opens[opens.length - 1].getComponent().getClassName());
	}

	/** Clicks list row {@code i} and returns the activity that it started. */
	private static Intent open(MainNew home, ListView list, int i) {
		click(list, i);
		return shadowOf(home).getNextStartedActivity();
	}

	private static void click(ListView list, int i) {
		// A fresh row view from the adapter stands in for the tapped view; position and id are
		// both i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		App.settle();
	}

	/** Sends a GCM message to the app's receiver, runs the service it starts, returns what it posted. */
	private static Notification push(MainNew home, String msg, String param1, String param2) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing all notifications first means the list read at the end holds only what this
		// push posted, which is why at most one is allowed.
		nm.cancelAll();
		// Null msg or params are put as null extras, so the no-message case reaches the service
		// the same way.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message_type", "gcm").putExtra("msg", msg).putExtra("param1", param1).putExtra("param2", param2);
		app.sendBroadcast(message);
		App.settle();
		// The receiver must hand the message to GcmIntentService; the test then creates that
		// service itself and delivers the intent with start id 1.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		// Every looper is idled, not just the main one, so work the service posts elsewhere
		// finishes before notifications are read.
		for (Looper l : ShadowLooper.getAllLoopers())
			shadowOf(l).idle();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertTrue(posted.size() <= 1);
		return posted.isEmpty() ? null : posted.get(0);
	}
}
