/*
 * Drives My Information from the home list: saving details, registering a card through the terms
 * screen, updating the card and unregistering, plus the checks that stop each step. openMyInfo
 * rebuilds Register from the intent the home list starts and keeps its controller in screen, so
 * toCardForm can pause and stop it while ToS is on top and hand ToS's result back before resuming
 * it. Dialogs are read and dismissed through answer, and the stored user is read back from
 * DbAdapter after each outcome.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.forms.CCInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My Information, registering a card through the terms, updating it and unregistering, from the home list. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
	private MainNew home;
	/**
	 * Kept so a test can step Register's lifecycle around the terms screen; each openMyInfo
	 * replaces it.
	 */
	private ActivityController<Register> screen;
	private Register register;

	@Before
	public void setUp() throws Exception {
		home = App.start();
	}

	/** Home list, "My Information": opens Register from the intent that the home screen starts. */
	private void openMyInfo() {
		ListView list = (ListView) home.findViewById(R.id.lvMain);
		assertEquals("My Information", list.getAdapter().getItem(1));
		// A null view is enough; the click goes by position and id.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Register.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(Register.class, intent).setup();
		register = screen.get();
	}

	private void type(int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) register.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		register.findViewById(id).performClick();
		App.settle();
	}

	/** The message of the dialog under the tag, after pressing its OK (or Yes) button. */
	private String answer(String tag) {
		DialogFragment dlg = (DialogFragment) register.getSupportFragmentManager().findFragmentByTag(tag);
		AlertDialog alert = (AlertDialog) dlg.getDialog();
		// The message is read before the positive click, since the click dismisses the dialog.
		String message = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();
		return message;
	}

	private UserInfo stored() {
		// Opens and closes the adapter around one read, so each call sees what the screen last
		// saved.
		DbAdapter db = DbAdapter.getInstance(register.getApplicationContext());
		db.open();
		UserInfo user = db.getUserInfo();
		db.close();
		return user;
	}

	/** A new user's details, then the card button: the terms, accepted with their check box, lead to the card form. */
	private void toCardForm(String first, String last) {
		openMyInfo();
		type(R.id.txtMyInfoFirstName, first);
		type(R.id.txtMyInfoLastName, last);
		// Phone and email are filled because missing ones are refused before the terms are shown.
		type(R.id.txtMyInfoPhone, "3125550142");
		type(R.id.txtMyInfoEmail, "jane@example.com");
		click(R.id.btnChangeCard);
		// Register leaves the foreground while ToS is on top.
		screen.pause().stop();
		ToS tos = App.next(register, ToS.class);
		View go = tos.findViewById(R.id.btnContinue);
		// Continue stays disabled until the accept box is checked.
		assertFalse(go.isEnabled());
		((CheckBox) tos.findViewById(R.id.cbToSAccept)).setChecked(true);
		assertTrue(go.isEnabled());
		go.performClick();
		assertTrue(tos.isFinishing());
		assertEquals(1, shadowOf(tos).getResultCode());
		// ToS's result code, 1, is handed back to Register; after resuming, the fragment container
		// must hold CCInfoFragment.
		shadowOf(register).receiveResult(new Intent(register, ToS.class), 1, null);
		screen.start().resume();
		App.settle();
		assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CCInfoFragment);
	}

	private void card(String name, String number, String expiry) {
		type(R.id.txtCCInfoName, name);
		type(R.id.txtCCInfoNbr, number);
		type(R.id.txtCCInfoExpDate, expiry);
		// The CVV is fixed, so the card checks vary only name, number and expiry.
		type(R.id.txtCCInfoCVV, "123");
		click(R.id.btnCCInfoFinish);
	}

	@Test
	public void newUserRegistersUpdatesTheCardAndUnregisters() {
		// My Information keeps what was typed and saved
		openMyInfo();
		// A new user has nothing to unregister, so the button is hidden.
		assertEquals(View.GONE, register.findViewById(R.id.btnUnregister).getVisibility());
		type(R.id.txtMyInfoFirstName, "Jane");
		type(R.id.txtMyInfoEmail, "jane@example.com");
		click(R.id.btnMyInfoSave);
		assertTrue(register.isFinishing());
		openMyInfo();
		assertEquals("Jane", text(R.id.txtMyInfoFirstName));
		assertEquals("jane@example.com", text(R.id.txtMyInfoEmail));

		// Registering: terms, card, the customer added at the service
		toCardForm("Jane", "Doe");
		// The card form's name starts as first and last name joined by a space.
		assertEquals("Jane Doe", text(R.id.txtCCInfoName));
		card("Jane Doe", "4111111111111111", "12/39");
		assertEquals(register.getString(R.string.dlg_msg_register_success), answer("dlg_ok"));
		assertTrue(register.isFinishing());
		UserInfo user = stored();
		assertTrue(user.isActivated());
		assertTrue(user.isTosAccepted());
		// The customer id from the service begins with C.
		assertTrue(user.getId().startsWith("C"));
		assertEquals("3125550142", user.getPhone());
		assertEquals("jane@example.com", user.getEmail());

		openMyInfo();
		assertEquals(user.getCcType(), text(R.id.txtMyInfoCardType));
		assertEquals(user.getCcNbr(), text(R.id.txtMyInfoCardNbr));
		assertTrue(user.getCcNbr().length() > 0);
		// Once registered, the phone can no longer be edited.
		assertFalse(register.findViewById(R.id.txtMyInfoPhone).isEnabled());

		// Update card: the terms already accepted, straight to the card form, sent for this customer
		click(R.id.btnChangeCard);
		// With the terms already accepted, the change button goes straight to the card form,
		// titled for a change.
		assertEquals(register.getString(R.string.title_change_info), text(R.id.lblTitle));
		card("Jane Doe", "5500000000000004", "06/38");
		assertEquals(register.getString(R.string.dlg_msg_update_success), answer("dlg_ok"));
		openMyInfo();
		assertEquals(stored().getCcType(), text(R.id.txtMyInfoCardType));

		// Unregister: confirmation, the customer removed at the service, the stored user cleared
		click(R.id.btnUnregister);
		assertEquals(register.getString(R.string.dlg_msg_deregister), answer("dlg_unregister"));
		assertEquals(register.getString(R.string.dlg_msg_deregister_success), answer("dlg_ok"));
		assertTrue(register.isFinishing());
		user = stored();
		assertFalse(user.isActivated());
		assertFalse(user.isTosAccepted());
		// Unregistering empties the stored id and email and clears both flags.
		assertEquals("", user.getId());
		assertEquals("", user.getEmail());
	}

	@Test
	public void eachMissingDetailIsReportedBeforeTheTerms() {
		openMyInfo();
		// Each row fills one more field, so each reports the next missing detail in name, phone,
		// email order; a last name alone counts as a name.
		String[][] steps = {
				{ "", "", "", "", register.getString(R.string.dlg_msg_missing_name) },
				{ "", "Doe", "", "", register.getString(R.string.dlg_msg_missing_phone) },
				{ "", "Doe", "3125550142", "", register.getString(R.string.dlg_msg_missing_email) } };
		for (String[] s : steps) {
			type(R.id.txtMyInfoFirstName, s[0]);
			type(R.id.txtMyInfoLastName, s[1]);
			type(R.id.txtMyInfoPhone, s[2]);
			type(R.id.txtMyInfoEmail, s[3]);
			click(R.id.btnChangeCard);
			assertEquals(s[4], answer("dlg_ok"));
		}
		// No row reaches the terms screen.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void eachCardCheckReportsItsOwnMessageAndSendsNothing() {
		toCardForm("Jane", "Doe");
		// For the expiry rows: "1239" has no slash, "ab/cd" is not numeric, "13/39" has no such
		// month, and "01/20" is past.
		String[][] steps = {
				{ "", "4111111111111111", "12/39", register.getString(R.string.dlg_msg_missing_cc_name) },
				{ "Jane Doe", "", "12/39", register.getString(R.string.dlg_msg_missing_cc_nbr) },
				{ "Jane Doe", "4111111111111111", "", register.getString(R.string.dlg_msg_missing_cc_exp_date) },
				{ "Jane Doe", "4111111111111111", "1239", register.getString(R.string.dlg_msg_bad_cc_exp_date) },
				{ "Jane Doe", "4111111111111111", "ab/cd", register.getString(R.string.dlg_msg_bad_cc_exp_date) },
				{ "Jane Doe", "4111111111111111", "13/39", register.getString(R.string.dlg_msg_bad_cc_exp_month) },
				{ "Jane Doe", "4111111111111111", "01/20", register.getString(R.string.dlg_msg_card_expired) } };
		for (String[] s : steps) {
			card(s[0], s[1], s[2]);
			// The expiry doubles as the assertion message so a failure names its row; no progress
			// dialog means nothing was sent.
			assertEquals(s[2], s[3], answer("dlg_ok"));
			assertNull(register.getSupportFragmentManager().findFragmentByTag("dlg_progress"));
		}
		assertFalse(register.isFinishing());
		assertFalse(stored().isActivated());
	}

	@Test
	public void aRegistrationTheServiceRefusesLeavesTheUserUnregistered() {
		// The form takes a first name alone; the service wants both names
		toCardForm("Jane", "");
		card("Jane Q", "4111111111111111", "12/39");
		assertEquals("First and last name are required.", answer("dlg_ok"));
		assertFalse(register.isFinishing());
		assertFalse(stored().isActivated());
	}

	@Test
	public void aFailedUnregisterStillClearsThePhoneWhenTheUserContinues() {
		openMyInfo();
		UserInfo user = stored();
		// The stored user is made to look registered, with a customer id the service does not
		// know.
		user.setId("C-unknown");
		user.setActivated(true);
		user.setTosAccepted(true);
		DbAdapter db = DbAdapter.getInstance(register.getApplicationContext());
		db.open();
		db.updateUserInfo(user);
		db.close();
		openMyInfo();
		click(R.id.btnUnregister);
		answer("dlg_unregister");
		// The failed removal is reported in dlg_delete_card; pressing its positive button still
		// finishes the screen with the user cleared.
		assertTrue(answer("dlg_delete_card").startsWith("Customer C-unknown not found."));
		assertTrue(register.isFinishing());
		assertFalse(stored().isActivated());
		assertEquals("", stored().getId());
	}
}
