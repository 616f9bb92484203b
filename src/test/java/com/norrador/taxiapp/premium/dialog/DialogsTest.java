/*
 * Drives the app's dialog fragments under Robolectric inside Host, a FragmentActivity that
 * implements the callback interfaces. Host logs each call into got as id:action:value, id:text or
 * click:viewId. Each test builds a dialog through its newInstance factory, configures it before
 * show, then works its views and buttons through the helpers. The helpers idle the main looper
 * after each step, so fragment transactions and click handling finish before the asserts. Most
 * checks compare the whole got log as one string, so both the entries and their order matter.
 */
package com.norrador.taxiapp.premium.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.premium.data.PricingData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	public static class Host extends FragmentActivity implements DialogActionListener, StringResultListener,
			View.OnClickListener {
		/**
		 * FormsTest reuses Host and reads this same log.
		 */
		public final List<String> got = new ArrayList<>();
		public void onDialogAction(int id, int action, int value) { got.add(id + ":" + action + ":" + value); }
		public void onStringResult(int id, String value) { got.add(id + ":" + value); }
		public void onClick(View v) { got.add("click:" + v.getId()); }
	}

	private Host host;

	@Before
	public void setUp() {
		// setup takes the activity through create, start and resume, so its fragment manager can
		// show dialogs straight away.
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	/**
	 * Idles after show so the dialog exists before getDialog is used. Returns the same instance so
	 * calls can be chained.
	 */
	private <T extends DialogFragment> T show(T dlg) {
		dlg.show(host.getSupportFragmentManager(), "dlg");
		idle();
		return dlg;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches the dialog's window, so it works only after show. The generic return lets callers
	 * assign to EditText or RadioGroup without a cast, and fails with ClassCastException if the id
	 * names another type.
	 */
	private static <V extends View> V view(DialogFragment dlg, int id) {
		return dlg.getDialog().findViewById(id);
	}

	private static void click(DialogFragment dlg, int id) {
		view(dlg, id).performClick();
		idle();
	}

	/**
	 * Only for dialogs whose getDialog is an AlertDialog; which is one of the AlertDialog BUTTON_
	 * constants.
	 */
	private static void press(DialogFragment dlg, int which) {
		((AlertDialog) dlg.getDialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * Reads the title through Robolectric's dialog shadow; String.valueOf turns a null title into
	 * the text null.
	 */
	private static String title(DialogFragment dlg) {
		return String.valueOf(shadowOf(dlg.getDialog()).getTitle());
	}

	@Test
	public void messageDialogReportsOkAndCancelAndCanBeMadeNotCancelable() {
		MessageDialog md = MessageDialog.newInstance(7, true);
		md.setTitle("No coupons");
		md.setMessage("None yet");
		md.setOkText("Check Again");
		md.setCancelable(false);
		show(md);
		AlertDialog alert = (AlertDialog) md.getDialog();
		assertEquals("No coupons", title(md));
		assertEquals("None yet", shadowOf(alert).getMessage());
		assertEquals("Check Again", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// With cancelable turned off, the back press must leave the dialog up; otherwise it would
		// be gone before the negative button is pressed.
		alert.onBackPressed();
		idle();
		assertTrue(alert.isShowing());
		press(md, AlertDialog.BUTTON_NEGATIVE);
		press(show(MessageDialog.newInstance(8, false)), AlertDialog.BUTTON_POSITIVE);
		// 7:1:0 is the negative press on the first dialog and 8:0:0 the positive press on the
		// second, so negative gives action 1 and positive action 0; the back press added no entry.
		assertEquals("[7:1:0, 8:0:0]", host.got.toString());
	}

	@Test
	public void enterTextDialogDeliversTextOnOkAndOnDone() {
		EnterTextDialog et = EnterTextDialog.newInstance(5);
		et.setTitle("Message to Driver");
		et.setEnteredText("old");
		show(et);
		assertEquals("Message to Driver", title(et));
		EditText input = view(et, R.id.txtDlgInput);
		assertEquals("old", input.getText().toString());
		input.setText("At the gate");
		// OK delivers the text now in the field, not the preset old.
		click(et, R.id.btnDlgOk);
		et = show(EnterTextDialog.newInstance(6));
		input = view(et, R.id.txtDlgInput);
		input.setText("Door 2");
		// The Done key must deliver the text just as OK does.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("[5:At the gate, 6:Door 2]", host.got.toString());
		// Done also dismisses the dialog, so after idle the fragment is no longer added.
		assertFalse(et.isAdded());
	}

	/** Every fleet of the dispatch stand-in sets a tip, so only here is the tip left to the user. */
	@Test
	public void payFareDialogWithNoTipSetTakesTheTipButton() {
		PaymentInfo pay = new PaymentInfo();
		pay.setFare(20);
		PayFareDialog pf = show(PayFareDialog.newInstance(11, pay));
		// The tip is 15% of the 20 fare, 3, shown with two decimals; the total is fare plus tip,
		// 20 + 3 = 23.00.
		click(pf, R.id.btnTip15);
		assertEquals("3.00", ((EditText) view(pf, R.id.txtTipField)).getText().toString());
		assertEquals("23.00", ((TextView) view(pf, R.id.txtTotalAmount)).getText().toString());
	}

	@Test
	public void chooseAddrDialogReportsChosenAddressOrMore() {
		ChooseAddrDialog ca = ChooseAddrDialog.newInstance(12);
		ca.addItem("1 Main St");
		ca.addItem("1 Main Ave");
		ca.setShowMore(true);
		show(ca);
		assertEquals("Choose an Address", title(ca));
		RadioGroup group = view(ca, R.id.rbGroupChooseAddr);
		assertEquals("1 Main Ave", ((RadioButton) group.getChildAt(1)).getText().toString());
		// Checks the second radio button by its id, so the OK result carries value 1, the index of
		// 1 Main Ave.
		group.check(group.getChildAt(1).getId());
		click(ca, R.id.btnDlgChooseAddrOK);
		ca = ChooseAddrDialog.newInstance(12);
		ca.setShowMore(true);
		click(show(ca), R.id.btnDlgChooseAddrExpandSearch);
		// 12:3:1 is OK with the second address chosen and 12:4:0 the expand-search button on the
		// second dialog.
		assertEquals("[12:3:1, 12:4:0]", host.got.toString());
	}

	@Test
	public void choosePlaceDialogShowsOnlyEnabledChoices() {
		ChoosePlaceDialog cp = ChoosePlaceDialog.newInstance(13);
		cp.setShowRecent(true);
		show(cp);
		// Only setShowRecent was called, so this button stays GONE.
		assertEquals(View.GONE, view(cp, R.id.btnVanderbilt).getVisibility());
		click(cp, R.id.btnRecentAddr);
		assertEquals("[13:3:1]", host.got.toString());
	}

	@Test
	public void pricingMatrixShowsOneRowPerCarType() throws Exception {
		ArrayList<PricingData> rates = new ArrayList<>();
		// The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts.
		rates.add(PricingData.fromJson(new JSONObject("{FleetId:'P',DropCharge:3.25,MileRate:2.25,TimeRate:30}")));
		rates.add(PricingData.fromJson(new JSONObject("{FleetId:'K',DropCharge:4}")));
		PricingMatrixDialog pm = show(PricingMatrixDialog.newInstance(rates));
		assertEquals("Rates", title(pm));
		// Climbs from the first car image to its TableRow and then to the TableLayout that holds
		// all rows.
		TableLayout table = (TableLayout) view(pm, R.id.imgRowCar).getParent().getParent();
		// Child 0 comes before the rate rows, so two rates give 1 + 2 = 3 children.
		assertEquals(3, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(1);
		assertEquals("Sedan", ((TextView) row.findViewById(R.id.txtRowCarType)).getText().toString());
		assertEquals("$3.25", ((TextView) row.findViewById(R.id.txtRowStartAmt)).getText().toString());
		// MileRate 2.25 shows as $2.25, and TimeRate 30 shows as $0.50, that is 30 / 60.
		assertEquals("$2.25 or $0.50", ((TextView) row.findViewById(R.id.txtRowRates)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imgRowCar)).getDrawable());
		// The second rate row, fleet K, has no car image, while fleet P's row has one.
		assertNull(((ImageView) table.getChildAt(2).findViewById(R.id.imgRowCar)).getDrawable());
	}
}
