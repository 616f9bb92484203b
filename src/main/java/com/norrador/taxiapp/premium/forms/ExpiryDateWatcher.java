package com.norrador.taxiapp.premium.forms;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Calendar;

class ExpiryDateWatcher implements TextWatcher {
	final CCInfoFragment fragment;
	
	ExpiryDateWatcher(CCInfoFragment fragment) {
		this.fragment = fragment;
	}
	
	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean isValid = true;
		
		String str = s.toString();
		
		// two numbers = the month, so add trailing slash
		if (str.length() == 2 && before == 0) {
			if (!str.matches("\\d+") || Integer.parseInt(str) < 1 || Integer.parseInt(str) > 12)
				isValid = false;
			else {
				str += "/";
				// This setText fires onTextChanged again with three characters, so the error stays
				// shown until the date is complete.
				fragment.expiryInput.setText(str);
				fragment.expiryInput.setSelection(str.length());
			}
				
		}
		// 7 characters mean user has entered month, slash, and 4-digit year
		else if (str.length() == 7 && before == 0) {
			str = str.substring(3);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			
			// make sure year is not in the past
			if (Integer.parseInt(str) < year)
				isValid = false;
		}
		// date must have 5 characters
		else if (str.length() != 5)
			isValid = false;
		
		if (!isValid)
			fragment.expiryInput.setError("Enter a valid date: MM/YY");
		else
			fragment.expiryInput.setError(null);
	}
}
