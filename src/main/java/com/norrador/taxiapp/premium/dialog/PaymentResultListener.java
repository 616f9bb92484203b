package com.norrador.taxiapp.premium.dialog;

import com.norrador.taxiapp.premium.data.PaymentInfo;

/**
 * Receives payment details together with the dialog id and the button's action.
 */
public interface PaymentResultListener
{
	public void onPaymentResult(int dlgId, int action, PaymentInfo paymentInfo);
}
