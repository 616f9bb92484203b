/*
 * Delivers a text answer tagged with the id of the request that asked for it.
 */
package com.norrador.taxiapp.premium.dialog;

public interface StringResultListener
{
	public void onStringResult(int dlgId, String value);
}
