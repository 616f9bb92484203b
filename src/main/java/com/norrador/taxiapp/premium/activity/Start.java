/*
 * Acts as the entry screen that offers to register or to skip registration, then sends the user on
 * to the main screen. onCreate sets up the click handlers, puts the phone number in
 * Common.phoneNumber, and hides the skip options when registration is mandatory. onResume reads
 * the stored user info, records whether the terms were accepted, then opens MainNew and finishes.
 * Registration goes through ToS unless the terms were already accepted. Skipping asks for
 * confirmation through dialog id 1 and saves the opt-out.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.MessageDialog;

public class Start extends FragmentActivity implements OnClickListener,
		DialogActionListener
{
	/**
	 * Refreshed in onResume from stored user info, then read by onClick to choose between Register
	 * and ToS.
	 */
	private boolean	tosAccepted;
	/**
	 * Set once in onCreate; when true, the skip-registration controls are hidden.
	 */
	private boolean	registrationMandatory;

	private String getPhoneNumber()
	{
		// Stays as the empty string if the telephony lookup throws, because the catch only logs
		// the error.
		String myPhoneNbr = "";
		try
		{
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myPhoneNbr = mTelephonyMgr.getLine1Number();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "TaxiApp.getMyPhoneNbr");
		}
		return myPhoneNbr;
	}

	@Override
	public void onDialogAction(int id, int actionId, int v)
	{
		switch (id)
		{
			// skip registration dialog, confirmed
			case 1:
				// Only actionId 0 counts as confirmation; any other action leaves the user on this
				// screen.
				if (actionId == 0)
				{
					// Opening the database, reading, updating and closing happens before
					// navigation, so the opt-out is saved before MainNew starts.
					DbAdapter db = DbAdapter.getInstance(getApplicationContext());
					db.open();
					UserInfo userInfo = db.getUserInfo();
					userInfo.setOptedOut(true);
					db.updateUserInfo(userInfo);
					db.close();
					startActivity(new Intent(this, MainNew.class));
					finish();
				}
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 matches the ToS launch in onClick, and only result code 1 continues to
		// Register.
		if (requestCode == 1 && resultCode == 1)
			startActivity(new Intent(this, Register.class));
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.layoutRegistration:
					if (tosAccepted)
						startActivity(new Intent(this, Register.class));
					else
						startActivityForResult(
								new Intent(this, ToS.class), 1);
					break;
				case R.id.layoutSkipReg:
					// Id 1 is the value onDialogAction switches on, so the confirmation is handled
					// in its case 1.
					MessageDialog dlg = MessageDialog.newInstance(1, true);
					dlg.setMessageId(R.string.dlg_msg_skip_registration);
					dlg.setTitleId(R.string.dlg_title_skip_reg);
					dlg.setOkId(R.string.btn_yes);
					dlg.show(getSupportFragmentManager(), "dlg_skip_reg");
					break;
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "Start.onClick");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_start);
			findViewById(R.id.layoutRegistration).setOnClickListener(this);
			findViewById(R.id.layoutSkipReg).setOnClickListener(this);
			Common.phoneNumber = getPhoneNumber();
			registrationMandatory = Common.isRegistrationMandatory();
			if (registrationMandatory)
			{
				// Each darkenColor call uses factor 0.2, so the info and privacy layout is one
				// step darker than the app background, and the registration text is one step
				// darker again.
				int newColor = Common.darkenColor(getResources().getColor(
						R.color.app_bg_color), 0.2);
				int darkerColor = Common.darkenColor(newColor, 0.2);
				findViewById(R.id.txtRegInfo).setBackgroundColor(darkerColor);
				findViewById(R.id.layoutInfoAndPrivacy).setBackgroundColor(
						newColor);
				findViewById(R.id.layoutSkipReg).setVisibility(View.GONE);
				findViewById(R.id.txtSkipRegInfo).setVisibility(View.GONE);
				findViewById(R.id.txtCallCell).setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "Start.onCreate");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			DbAdapter db = DbAdapter.getInstance(getApplicationContext());
			db.open();
			UserInfo userInfo = db.getUserInfo();
			db.close();
			// If reading user info throws, the catch logs the error and the activity stays here
			// instead of moving on.
			tosAccepted = userInfo.isTosAccepted();
			// always continue to the main screen
			startActivity(new Intent(this, MainNew.class));
			finish();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "Start.onResume");
		}
	}
}
