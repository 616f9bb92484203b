/*
 * Base class for registration forms. onCreate reads the RegistrationData stored under "data",
 * subclasses fill their views from it, and saveInput writes their input back to it. The host
 * activity must implement OnClickListener, which onAttach checks.
 */
package com.norrador.taxiapp.premium.forms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norrador.taxiapp.premium.data.RegistrationData;

public abstract class RegistrationFormFragment extends Fragment implements View.OnClickListener {
	protected RegistrationData data;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// the host activity receives the form's button clicks
		try {
			@SuppressWarnings("unused")
			View.OnClickListener tmp = (View.OnClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnClickListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		data = args.getParcelable("data");
	}
	
	public void onClick(View v) {
		// Saving first means the activity sees the current input when it handles the click.
		saveInput();
		
		((View.OnClickListener) getActivity()).onClick(v);
	}
	
	protected abstract void saveInput();
}
