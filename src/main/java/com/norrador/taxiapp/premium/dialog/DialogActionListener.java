package com.norrador.taxiapp.premium.dialog;

/**
 * Hosts receive every dialog button press and cancel here. dlgId tells the dialogs apart.
 */
public interface DialogActionListener
{
	// action: 0 positive button, 1 negative button, 2 cancelled,
	// 3 option chosen (value holds the option), 4 extra button
	public void onDialogAction(int dlgId, int action, int value);
}
