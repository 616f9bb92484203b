package com.norrador.taxiapp.premium.activity;

import android.view.View;

import com.norrador.taxiapp.premium.cache.DbAdapter;

class TosAcceptListener implements View.OnClickListener {
	final ToS tos;
	
	TosAcceptListener(ToS t) {
		tos = t;
	}

	@Override
	public void onClick(View v) {
		// On accept, the profile is saved with the terms accepted before result code 1 is returned to the
		// caller.
		DbAdapter db = DbAdapter.getInstance(tos.getApplicationContext());
		db.open();
		tos.profile.setTosAccepted(true);
		db.updateUserInfo(tos.profile);
		db.close();
		tos.setResult(1);
		tos.finish();
	}

}
