/*
 * Adds registration form fragments to the Host activity from DialogsTest and checks how they copy
 * typed input into the RegistrationData they were built with. JUnit makes a new instance for each
 * test, so controller and host are fresh each time. The controller is kept so a test can pause the
 * activity. add commits the fragment at once and returns the fragment's data, which the asserts
 * read after clicks, pauses and typing.
 */
package com.norrador.taxiapp.premium.forms;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.dialog.DialogsTest.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
	private final Host host = controller.get();

	private RegistrationData add(RegistrationFormFragment form) {
		// commitNow runs the transaction at once, so the form's view exists when type looks up its
		// fields; android.R.id.content is the activity's root frame.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
		return form.data;
	}

	private static void type(RegistrationFormFragment form, int id, String text) {
		((EditText) form.getView().findViewById(id)).setText(text);
	}

	@Test
	public void cardFormHandsItsInputToTheActivityOnFinishAndOnPause() {
		CCInfoFragment form = CCInfoFragment.newInstance(new RegistrationData());
		RegistrationData data = add(form);
		type(form, R.id.txtCCInfoName, " Jane Doe ");
		type(form, R.id.txtCCInfoNbr, "4111111111111111");
		form.getView().findViewById(R.id.btnCCInfoFinish).performClick();
		// The Finish click reaches Host's onClick, as the log shows, and by then the name and
		// number have been copied into data.
		assertEquals("[click:" + R.id.btnCCInfoFinish + "]", host.got.toString());
		// The name typed with spaces around it arrives trimmed.
		assertEquals("Jane Doe", data.getCardholderName());
		assertEquals("4111111111111111", data.getCardNumber());
		type(form, R.id.txtCCInfoCVV, "123");
		// The CVV typed after Finish is picked up when the activity pauses.
		controller.pause();
		assertEquals("123", data.getCardCvv());
	}

	@Test
	public void expiryDateIsCheckedAsItIsTyped() {
		CCInfoFragment form = CCInfoFragment.newInstance(new RegistrationData());
		add(form);
		EditText expiry = form.expiryInput;
		// append goes through the text watchers as typing does; 1/ is not a full month, so an
		// error appears.
		expiry.append("1/");
		assertNotNull(expiry.getError());
		expiry.setText("");
		expiry.append("12");
		// Two month digits get the slash added automatically.
		assertEquals("12/", expiry.getText().toString());
		expiry.append("2000");
		// 12/ followed by 2000 is rejected with the date message, while 12/ followed by 2099 below
		// leaves no error.
		assertEquals("Enter a valid date: MM/YY", String.valueOf(expiry.getError()));
		expiry.setText("12/");
		expiry.append("2099");
		assertNull(expiry.getError());
	}

}
