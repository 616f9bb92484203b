/*
 * Offers up to four place sources as buttons. Each button is shown only when its flag in the
 * arguments Bundle is true and is removed from the layout otherwise. The flags default to false in
 * newInstance and are set through the setShow methods before the dialog is shown, because
 * onCreateView reads them once. A click dismisses the dialog and calls the host activity's
 * onDialogAction with the dialog id, action code 3 and a value for the source: 0 for the
 * Vanderbilt button, 1 for recent addresses, 2 for nearby places and 3 for airports.
 */
package com.norrador.taxiapp.premium.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.norrador.taxiapp.odo.R;

/**
 * Dialog that allows the user to choose a address or place.
 */
@SuppressWarnings("all")
public class ChoosePlaceDialog extends DialogFragment implements OnClickListener {
	
	public static ChoosePlaceDialog newInstance(int dlgId) {
		ChoosePlaceDialog dlg = new ChoosePlaceDialog();
		Bundle args = new Bundle();
	    args.putInt("dlgId", dlgId);
	    args.putBoolean("showVanderbilt", false);
	    args.putBoolean("showRecent", false);
	    args.putBoolean("showNearBy", false);
	    args.putBoolean("showAirports", false);
	    dlg.setArguments(args);
		return dlg;
	}

	
	//
	// Event Handlers
	//

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.dlg_choose_place, container);
		
		Bundle args = getArguments();
	    boolean showVanderbilt = args.getBoolean("showVanderbilt");		
	    View btnVanderbilt = rootView.findViewById(R.id.btnVanderbilt);
	    // Only shown buttons get the click listener; GONE also frees a hidden button's space, so
	    // the visible buttons close up.
	    if (showVanderbilt)
	    	btnVanderbilt.setOnClickListener(this);
	    else
	    	btnVanderbilt.setVisibility(View.GONE);
	    
	    boolean showRecent = args.getBoolean("showRecent");		
	    View btnRecent = rootView.findViewById(R.id.btnRecentAddr);
	    if (showRecent)
	    	btnRecent.setOnClickListener(this);
	    else
	    	btnRecent.setVisibility(View.GONE);
	    
	    boolean showNearBy = args.getBoolean("showNearBy");		
	    View btnNearBy = rootView.findViewById(R.id.btnNearByPlaces);
	    if (showNearBy)
	    	btnNearBy.setOnClickListener(this);
	    else
	    	btnNearBy.setVisibility(View.GONE);
		
	    boolean showAirports = args.getBoolean("showAirports");		
	    View btnAirports = rootView.findViewById(R.id.btnAirports);
	    if (showAirports)
	    	btnAirports.setOnClickListener(this);
	    else
	    	btnAirports.setVisibility(View.GONE);
	    
		getDialog().setTitle(R.string.dlg_title_places);
		
		return rootView;
	}

	
	//
	// Public Methods
	//

	
	public void setShowVanderbilt(boolean value) {
		// Each setter rewrites one flag in the stored Bundle; the change is seen only when
		// onCreateView next runs.
		Bundle args = getArguments();
		args.putBoolean("showVanderbilt", value);
		setArguments(args);
	}
	
	
	public void setShowRecent(boolean value) {
		Bundle args = getArguments();
		args.putBoolean("showRecent", value);
		setArguments(args);
	}
	
	
	public void setShowNearBy(boolean value) {
		Bundle args = getArguments();
		args.putBoolean("showNearBy", value);
		setArguments(args);
	}
	
	
	public void setShowAirports(boolean value) {
		Bundle args = getArguments();
		args.putBoolean("showAirports", value);
		setArguments(args);
	}
	
	
	@Override
	public void onClick(View view) {
		// The host must implement DialogActionListener; otherwise the cast fails inside the try
		// and the click only closes the dialog.
		switch (view.getId()) {
		case R.id.btnVanderbilt:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, 0);
			} catch (Exception ex) {}
			break;
		case R.id.btnRecentAddr:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, 1);
			} catch (Exception ex) {}
			break;
		case R.id.btnNearByPlaces:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, 2);
			} catch (Exception ex) {}
			break;
		case R.id.btnAirports:
			dismiss();
			try {
				int dlgId = getArguments().getInt("dlgId");
				((DialogActionListener) getActivity()).onDialogAction(dlgId, 3, 3);
			} catch (Exception ex) {}
			break;
		}
	}
}
