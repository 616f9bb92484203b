/*
 * Keeps the terms screen's continue button enabled exactly while the checkbox is checked.
 */
package com.norrador.taxiapp.premium.activity;

import android.widget.CompoundButton;

class TosCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ToS tos;
	
	TosCheckedChangeListener(ToS t) {
		tos = t;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		tos.continueButton.setEnabled(isChecked);
	}
	
}
