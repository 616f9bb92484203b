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
import com.norrador.taxiapp.premium.data.CouponData;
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
			DateSetListener2, PaymentResultListener, View.OnClickListener {
		public final List<String> got = new ArrayList<>();
		public Object last;
		public void onDialogAction(int id, int action, int value) { got.add(id + ":" + action + ":" + value); }
		public void onStringResult(int id, String value) { got.add(id + ":" + value); }
		public void onDateSet(int id, Calendar cal) { last = cal; got.add(id + ":date"); }
		public void onPaymentResult(int id, int code, PaymentInfo pi) { last = pi; got.add(id + ":" + code); }
		public void onClick(View v) { got.add("click:" + v.getId()); }
	}

	private Host host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	private <T extends DialogFragment> T show(T dlg) {
		dlg.show(host.getSupportFragmentManager(), "dlg");
		idle();
		return dlg;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <V extends View> V view(DialogFragment dlg, int id) {
		return dlg.getDialog().findViewById(id);
	}

	private static void click(DialogFragment dlg, int id) {
		view(dlg, id).performClick();
		idle();
	}

	private static void press(DialogFragment dlg, int which) {
		((AlertDialog) dlg.getDialog()).getButton(which).performClick();
		idle();
	}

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
		alert.onBackPressed();
		idle();
		assertTrue(alert.isShowing());
		press(md, AlertDialog.BUTTON_NEGATIVE);
		press(show(MessageDialog.newInstance(8, false)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("[7:1:0, 8:0:0]", host.got.toString());
	}

	@Test
	public void listDialogReportsTheChosenItem() {
		ListDialog ld = show(ListDialog.newInstance(3, new ArrayList<>(Arrays.asList("Cash", "Card")), false));
		ListView list = view(ld, R.id.lvList);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		click(ld, R.id.btnListOk);
		assertEquals("[3:3:1]", host.got.toString());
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
		click(et, R.id.btnDlgOk);
		et = show(EnterTextDialog.newInstance(6));
		input = view(et, R.id.txtDlgInput);
		input.setText("Door 2");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals("[5:At the gate, 6:Door 2]", host.got.toString());
		assertFalse(et.isAdded());
	}

	@Test
	public void dateTimeDialogReportsTheDateAndTimeSet() {
		Calendar start = Calendar.getInstance();
		start.set(2030, Calendar.JANUARY, 1, 9, 0);
		DateTimeDialog dt = show(DateTimeDialog.newInstance(7, start));
		((DatePicker) view(dt, R.id.datePicker1)).updateDate(2031, Calendar.MAY, 6);
		TimePicker time = view(dt, R.id.timePicker1);
		time.setHour(14);
		time.setMinute(30);
		assertEquals("Tue, May 6, 2031", title(dt));
		press(dt, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[7:date]", host.got.toString());
		assertEquals("2031-05-06 14:30", String.format("%tF %<tR", (Calendar) host.last));
		assertEquals(2030, start.get(Calendar.YEAR));
	}

	@Test
	public void repeatTripAndSetDateTimeReportNowOrLater() {
		DialogFragment dlg = show(RepeatTripDialog.newInstance(9));
		assertEquals("Repeat Trip", title(dlg));
		click(dlg, R.id.btnDlgOk);
		dlg = show(RepeatTripDialog.newInstance(9));
		((RadioButton) view(dlg, R.id.rbRepeatLater)).setChecked(true);
		click(dlg, R.id.btnDlgOk);
		dlg = show(SetDateTimeDialog.newInstance(4));
		assertEquals("When?", title(dlg));
		click(dlg, R.id.btnDlgNow);
		click(show(SetDateTimeDialog.newInstance(4)), R.id.btnDlgDateTime);
		assertEquals("[9:3:0, 9:3:1, 4:3:0, 4:3:1]", host.got.toString());
	}

	@Test
	public void rateDriverDialogReportsCommentRequestAndRating() {
		RateDriverDialog rd = show(RateDriverDialog.newInstance(2));
		assertEquals("Rate Your Driver", title(rd));
		((RatingBar) view(rd, R.id.ratingDriver)).setRating(4);
		click(rd, R.id.btnRatingComment);
		assertTrue(rd.getDialog().isShowing());
		click(rd, R.id.btnDlgSendRating);
		assertEquals("[2:4:0, 2:0:4]", host.got.toString());
	}

	@Test
	public void payFareDialogPaysWithTipAndCoupon() throws Exception {
		PaymentInfo pay = new PaymentInfo();
		pay.setFare(20);
		PayFareDialog pf = show(PayFareDialog.newInstance(11, pay));
		assertEquals("Pay Fare", title(pf));
		click(pf, R.id.btnTip15);
		assertEquals("3.00", ((EditText) view(pf, R.id.txtTipField)).getText().toString());
		assertEquals("23.00", ((TextView) view(pf, R.id.txtTotalAmount)).getText().toString());
		click(pf, R.id.btnCoupon);
		pf.setCoupon(CouponData.fromJson(new JSONObject("{RecordId:5,Description:'Five off',FleetName:'Metro',Amount:5}")));
		assertEquals("-5.00", ((TextView) view(pf, R.id.txtDiscount)).getText().toString());
		assertEquals("Remove Coupon", ((Button) view(pf, R.id.btnCoupon)).getText().toString());
		click(pf, R.id.btnPayFare);
		assertEquals("[11:1, 11:0]", host.got.toString());
		PaymentInfo paid = (PaymentInfo) host.last;
		assertEquals(3.0, paid.getTip(), 0.001);
		assertEquals(5, paid.getCouponId());
		assertEquals(18.0, paid.getTotal(), 0.001);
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
		group.check(group.getChildAt(1).getId());
		click(ca, R.id.btnDlgChooseAddrOK);
		ca = ChooseAddrDialog.newInstance(12);
		ca.setShowMore(true);
		click(show(ca), R.id.btnDlgChooseAddrExpandSearch);
		assertEquals("[12:3:1, 12:4:0]", host.got.toString());
	}

	@Test
	public void choosePlaceDialogShowsOnlyEnabledChoices() {
		ChoosePlaceDialog cp = ChoosePlaceDialog.newInstance(13);
		cp.setShowRecent(true);
		show(cp);
		assertEquals(View.GONE, view(cp, R.id.btnVanderbilt).getVisibility());
		click(cp, R.id.btnRecentAddr);
		assertEquals("[13:3:1]", host.got.toString());
	}

	@Test
	public void cabInfoDialogShowsCabDriverAndProgress() {
		CabInfoDialog ci = CabInfoDialog.newInstance();
		ci.setCabNumber("42");
		ci.setEta("5 min");
		ci.setDriverName("Sam");
		ci.setShowProgress(true);
		show(ci);
		assertEquals("42", ((TextView) view(ci, R.id.txtCabInfoCab)).getText().toString());
		assertEquals("Sam", ((TextView) view(ci, R.id.txtCabInfoDriver)).getText().toString());
		assertEquals(View.VISIBLE, view(ci, R.id.progressBar1).getVisibility());
		ci.hideProgress();
		assertEquals(View.INVISIBLE, view(ci, R.id.progressBar1).getVisibility());
	}

	@Test
	public void progressDialogReportsItsButton() {
		ProgressDialogFragment pd = ProgressDialogFragment.newInstance(14);
		pd.setMessageText("Booking...");
		pd.setNegativeButtonId(R.string.btn_cancel);
		press(show(pd), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[14:1:0]", host.got.toString());
	}

	@Test
	public void pricingMatrixShowsOneRowPerCarType() throws Exception {
		ArrayList<PricingData> rates = new ArrayList<>();
		rates.add(PricingData.fromJson(new JSONObject("{FleetId:'P',DropCharge:3.25,MileRate:2.25,TimeRate:30}")));
		rates.add(PricingData.fromJson(new JSONObject("{FleetId:'K',DropCharge:4}")));
		PricingMatrixDialog pm = show(PricingMatrixDialog.newInstance(rates));
		assertEquals("Rates", title(pm));
		TableLayout table = (TableLayout) view(pm, R.id.imgRowCar).getParent().getParent();
		assertEquals(3, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(1);
		assertEquals("Sedan", ((TextView) row.findViewById(R.id.txtRowCarType)).getText().toString());
		assertEquals("$3.25", ((TextView) row.findViewById(R.id.txtRowStartAmt)).getText().toString());
		assertEquals("$2.25 or $0.50", ((TextView) row.findViewById(R.id.txtRowRates)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imgRowCar)).getDrawable());
		assertNull(((ImageView) table.getChildAt(2).findViewById(R.id.imgRowCar)).getDrawable());
	}
}
