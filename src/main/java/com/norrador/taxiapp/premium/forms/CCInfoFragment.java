/*
 * Card details form for registration. newInstance stores the RegistrationData in the arguments,
 * and the base class copies it into data before onCreateView fills the four fields from it. The
 * expiry field also gets a watcher that enforces the MM/YY format. saveInput copies the fields
 * back into data; it runs before each button click is passed to the host activity, and again on
 * onPause.
 */
package com.norrador.taxiapp.premium.forms;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.RegistrationData;

public class CCInfoFragment extends RegistrationFormFragment {
	private EditText nameInput;
	
	private EditText numberInput;
	
	/**
	 * Package visibility lets ExpiryDateWatcher set the text, cursor and error on this field.
	 */
	EditText expiryInput;
	
	private EditText cvvInput;

	public static CCInfoFragment newInstance(RegistrationData data) {
		CCInfoFragment f = new CCInfoFragment();
		
		Bundle args = new Bundle();
		// The key must match the one RegistrationFormFragment.onCreate reads. That runs before
		// onCreateView, so data is set when the fields are filled.
		args.putParcelable("data", data);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View cci = inflater.inflate(R.layout.fragment_cc_info, container, false);
		
		// Each field is filled from one data slot and saved back to the same slot in saveInput.
		nameInput = cci.findViewById(R.id.txtCCInfoName);
		nameInput.setText(data.getCardholderName());
		
		numberInput = cci.findViewById(R.id.txtCCInfoNbr);
		numberInput.setText(data.getCardNumber());
		
		expiryInput = cci.findViewById(R.id.txtCCInfoExpDate);
		expiryInput.setText(data.getCardExpiry());
		// The watcher is added after setText, so loading a saved expiry does not trigger format
		// checks or an auto-inserted slash.
		expiryInput.addTextChangedListener(new ExpiryDateWatcher(this));
		
		cvvInput = cci.findViewById(R.id.txtCCInfoCVV);
		cvvInput.setText(data.getCardCvv());
		
		TextView cvvLbl = cci.findViewById(R.id.lblCVV);
		cvvLbl.setText(Html.fromHtml("<a href='http://www.cvvnumber.com/cvv.html' target='_blank'>CVV</a>"));
		cvvLbl.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button prevBtn = cci.findViewById(R.id.btnCCInfoPrevious);
		// The fragment itself listens, so the input is saved before the click reaches the
		// activity.
		prevBtn.setOnClickListener(this);
		
		cci.findViewById(R.id.btnCCInfoFinish).setOnClickListener(this);
		
		// Once the user is activated, this form is for editing existing details. Previous becomes
		// Cancel and the title changes to match.
		if (data.isActivated()) {
			prevBtn.setText(R.string.btn_cancel);
			
			TextView tv = cci.findViewById(R.id.lblTitle);
			tv.setText(R.string.title_change_info);
		}
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return cci;
	}

	@Override
	protected void saveInput() {
		// Only the name is trimmed; the number, expiry and CVV are stored exactly as typed.
		data.setCardholderName(nameInput.getText().toString().trim());
		data.setCardNumber(numberInput.getText().toString());
		data.setCardExpiry(expiryInput.getText().toString());
		data.setCardCvv(cvvInput.getText().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving here keeps edits when the screen is left without pressing either button.
		saveInput();
	}
}
