/*
 * Shows the terms of service from a bundled HTML asset. It loads the stored user info to decide
 * whether the acceptance checkbox and the continue button appear. The checkbox handler and the
 * button handler each receive this activity.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.UserInfo;

public class ToS extends Activity
{
	/**
	 * Stays null until onCreate finds the button, and stays unwired when the profile is activated.
	 */
	Button continueButton;
	UserInfo profile;

	public ToS()
	{
		continueButton = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_tos);
			DbAdapter db = DbAdapter.getInstance(getApplicationContext());
			db.open();
			profile = db.getUserInfo();
			db.close();
			WebView tos = findViewById(R.id.webView1);
			tos.loadUrl("file:///android_asset/ToS.html");
			CheckBox cb = findViewById(R.id.cbToSAccept);
			// Once the terms are accepted, the checkbox is hidden. Otherwise it gets the
			// platform's holo checkbox drawable, looked up by name, and a change listener.
			if (profile.isTosAccepted())
				cb.setVisibility(View.GONE);
			else
			{
				int id = Resources.getSystem().getIdentifier(
						"btn_check_holo_light", "drawable", "android");
				cb.setButtonDrawable(id);
				cb.setOnCheckedChangeListener(new TosCheckedChangeListener(this));
			}
			continueButton = findViewById(R.id.btnContinue);
			// For an activated profile the continue button is hidden and never gets a listener.
			if (profile.isActivated())
				continueButton.setVisibility(View.GONE);
			else
			{
				continueButton.setOnClickListener(new TosAcceptListener(this));
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "ToS.onCreate");
		}
	}
}
