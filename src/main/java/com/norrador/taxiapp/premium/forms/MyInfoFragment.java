package com.norrador.taxiapp.premium.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.UserInfo;

public class MyInfoFragment extends RegistrationFormFragment {	
	private EditText firstNameInput;
	
	private EditText lastNameInput;
	
	private EditText phoneInput;
	
	private EditText emailInput;

	public static MyInfoFragment newInstance(RegistrationData data, UserInfo userInfo) { 
		MyInfoFragment f = new MyInfoFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("data", data);
		// The card type and number are shown only when the user is activated.
		args.putString("cardType", userInfo.getCcType());
		args.putString("cardNbr", userInfo.getCcNbr());
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.fragment_my_info, container, false);
		
		firstNameInput = view.findViewById(R.id.txtMyInfoFirstName);
		firstNameInput.setText(data.getFirstName());
		
		lastNameInput = view.findViewById(R.id.txtMyInfoLastName);
		lastNameInput.setText(data.getLastName());
		
		phoneInput = view.findViewById(R.id.txtMyInfoPhone);
		phoneInput.setText(data.getPhone());
		
		emailInput = view.findViewById(R.id.txtMyInfoEmail);
		emailInput.setText(data.getEmail());
		
		if (data.isActivated()) {
			// These fields are locked once the user is activated. saveInput still writes their
			// current text back to data.
			phoneInput.setEnabled(false);
			emailInput.setEnabled(false);
			
			((TextView) view.findViewById(R.id.txtMyInfoCardType)).setText(args.getString("cardType"));
			((TextView) view.findViewById(R.id.txtMyInfoCardNbr)).setText(args.getString("cardNbr"));
			
			view.findViewById(R.id.btnUnregister).setOnClickListener(this);
		} else {
			// Before activation, the card section and the unregister button are hidden;
			// the card button leads a new user through the terms to the card form.
			view.findViewById(R.id.txtMyInfoCCInfo).setVisibility(View.GONE);
			view.findViewById(R.id.tableCCInfo).setVisibility(View.GONE);
			view.findViewById(R.id.btnUnregister).setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.btnChangeCard).setOnClickListener(this);
		view.findViewById(R.id.btnMyInfoSave).setOnClickListener(this);
		
		return view;
	}
	
	protected void saveInput() {
		data.setFirstName(firstNameInput.getText().toString().trim());
		data.setLastName(lastNameInput.getText().toString().trim());
		data.setPhone(phoneInput.getText().toString().trim());
		data.setEmail(emailInput.getText().toString().trim());
	}
}
