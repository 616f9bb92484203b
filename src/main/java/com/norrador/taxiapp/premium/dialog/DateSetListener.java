package com.norrador.taxiapp.premium.dialog;

import android.content.DialogInterface;

/**
 * On Set, passes the dialog's edited Calendar to the host activity, which must implement
 * DateTimeResultListener. Otherwise the failure is silently ignored.
 */
class DateSetListener implements DialogInterface.OnClickListener {
    final DateTimeDialog dialog;

    DateSetListener(DateTimeDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
    	try {
	        int dlgId = dialog.getArguments().getInt("dlgId");
	    	((DateTimeResultListener) dialog.getActivity()).onDateSet(dlgId, this.dialog.calendar);
    	} catch (Exception ex) {}
    }

}
