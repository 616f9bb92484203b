/*
 * Callback for a picked date and time. dlgId carries the id of the dialog that made the request.
 */
package com.norrador.taxiapp.premium.dialog;

import java.util.Calendar;

/**
 * Receives the chosen date and time, tagged with the id of the dialog that asked.
 */
public interface DateTimeResultListener
{
	public void onDateSet(int dlgId, Calendar cal);
}
