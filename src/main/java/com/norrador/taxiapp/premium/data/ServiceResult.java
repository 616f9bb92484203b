package com.norrador.taxiapp.premium.data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

/**
 * The reply of a registration call (add or delete customer, update card): success, the customer's
 * id, account number and PIN, or an error message.
 */
public class ServiceResult
{
	private boolean success = false;
	private String errorMessage = "";
	private String customerId = "";
	private String accountNumber = "";
	private String pin = "";

	/**
	 * Reads the JSON body of a successful reply.
	 */
	public void readResponse(InputStream in) {
		try {
			JSONObject jo = new JSONObject(readText(in));
			success = jo.optBoolean("Success");
			customerId = jo.optString("CustomerId");
			accountNumber = jo.optString("AccountNumber");
			pin = jo.optString("Pin");
			errorMessage = jo.optString("ErrorMessage");
		} catch (Exception e) {
			setError("The registration server sent a reply that could not be read.");
			Common.logError(e, "ServiceResult.readResponse");
		}
	}

	/**
	 * Takes the error message of a failed reply when its body carries one; a null stream or
	 * another body keeps the message already set.
	 */
	public void readError(InputStream in) {
		try {
			if (in != null) {
				String message = new JSONObject(readText(in)).optString("ErrorMessage");
				if (message.length() > 0) errorMessage = message;
			}
		} catch (Exception e) {
			Common.logError(e, "ServiceResult.readError");
		}
	}

	private static String readText(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
		in.close();
		return buffer.toString("UTF-8");
	}

	public void setError(String message) { errorMessage = message; }
	public String getErrorMessage() { return errorMessage; }
	public boolean isSuccess() { return success; }
	public void setSuccess(boolean value) { success = value; }
	public String getCustomerId() { return customerId; }
	public String getAccountNumber() { return accountNumber; }
	public String getPin() { return pin; }
}
