/*
 * Shows a cab's number, ETA and driver name in a dialog fragment, with an optional driver photo
 * and progress bar. The text values and the progress flag live in the arguments Bundle.
 * setCabNumber, setEta, setDriverName and setShowProgress write them, and onCreateView reads them
 * once, so these setters must run before the view is created. setDriverImage and hideProgress act
 * on the views directly and do nothing until onCreateView has run. The photo URL is kept in a
 * plain field, not in the Bundle.
 */
package com.norrador.taxiapp.premium.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;

/**
 * A CabInfoDialog that can display a cab's number, ETA and driver's name. A
 * progress bar may also be displayed in the dialog.
 */
public class CabInfoDialog extends DialogFragment {
	
	/**
	 * Seeds every key with an empty or false value so the setters always find an arguments Bundle
	 * to update.
	 */
	public static CabInfoDialog newInstance() {
		CabInfoDialog dlg = new CabInfoDialog();
		Bundle args = new Bundle();
	    args.putString("cabNbr", "");
	    args.putString("ETA", "");
	    args.putString("driverName", "");
	    args.putBoolean("showProgBar", false);
	    dlg.setArguments(args);
	    dlg.setPhotoUrl("");
		return dlg;
	}

	
	//
	// Private Data Members
	//
	
	private ImageView driverImage = null;
	private ProgressBar progressBar = null;
	private String photoUrl;

	
	//
	// Public Methods
	//

	public String getPhotoUrl() {
		return photoUrl;
	}

	
	public void hideProgress() {
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}
	

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		Bundle args = getArguments();
		View rootView = inflater.inflate(R.layout.dlg_cab_info, container);
		TextView lblCab = rootView.findViewById(R.id.txtCabInfoCabLbl);
		TextView txtCab = rootView.findViewById(R.id.txtCabInfoCab);
		TextView txtETA = rootView.findViewById(R.id.txtCabInfoETA);
		TextView txtDriver = rootView.findViewById(R.id.txtCabInfoDriver);
		driverImage = rootView.findViewById(R.id.imgDriver);
		progressBar = rootView.findViewById(R.id.progressBar1);
		// When isRedSelect is true, the label switches to the car wording.
		if (Common.isRedSelect())
			lblCab.setText(R.string.lbl_car);
		// Null values are shown as empty text.
		String cabNbr = args.getString("cabNbr");
		if (cabNbr == null)
			txtCab.setText("");
		else
			txtCab.setText(cabNbr);
		String eta = args.getString("ETA");
		if (eta == null)
			txtETA.setText("");
		else
			txtETA.setText(eta);
		String driverName = args.getString("driverName");
		if (driverName == null)
			txtDriver.setText("");
		else
			txtDriver.setText(driverName);
		
		// The bar is made visible only when requested; otherwise it keeps the layout's own
		// visibility until hideProgress is called.
		if (args.getBoolean("showProgBar"))
			progressBar.setVisibility(View.VISIBLE);
		
		// Touching outside closes the dialog. The title bar is removed here, before the fragment
		// places this view in the dialog, because window features must be requested before content
		// is set.
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return rootView;
	}


	public void setDriverImage(Bitmap bitmap) {
		if (driverImage != null)
			driverImage.setImageBitmap(bitmap);
	}
	

	public void setPhotoUrl(String value) {
		photoUrl = value;
	}

	
	/**
	 * Updates only the stored value; a dialog already on screen keeps its old text until its view
	 * is recreated.
	 */
	public void setCabNumber(String cabNumber) {
		Bundle args = getArguments();
		args.putString("cabNbr", cabNumber);
		setArguments(args);
	}
	

	public void setEta(String eta) {
		Bundle args = getArguments();
		args.putString("ETA", eta);
		setArguments(args);
	}

	
	public void setDriverName(String driverName) {
		Bundle args = getArguments();
		args.putString("driverName", driverName);
		setArguments(args);
	}
	
	
	public void setShowProgress(boolean value) {
		Bundle args = getArguments();
		args.putBoolean("showProgBar", value);
		setArguments(args);
	}

}
