/*
 * Runs one registration-related web request off the UI thread, chosen by the request type given at
 * construction: 0 registers a new premium customer, 1 deregisters and 2 updates card details.
 * onPreExecute shows a progress dialog, doInBackground delegates to requestInBackground, and
 * onPostExecute passes the ServiceResult to handleResult. handleResult closes the dialog, updates
 * the locally stored user record on success and shows a success or failure dialog. Input is read
 * from the owning Register's registrationData and application context.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.GenericResponseData;
import com.norrador.taxiapp.premium.data.ServiceResult;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

class RegisterWebTask extends AsyncTask<Void, Void, ServiceResult> {
	final Register register;
	/**
	 * Selects the request in every phase; values other than 0, 1 or 2 match no case in any of the
	 * switches.
	 */
	private int requestType;
	/**
	 * Created in onPreExecute and dismissed in handleResult, so handleResult depends on
	 * onPreExecute having run first.
	 */
	private ProgressDialogFragment progressDialog;
	
	public RegisterWebTask(Register register, int type) {
		super();
		this.register = register;
		this.requestType = type;
	}
	
	/**
	 * Returns a ServiceResult carrying either success or an error text; each failure path sets a
	 * message that handleResult shows in a dialog.
	 */
	protected ServiceResult requestInBackground(Void... args) {
		ServiceResult result = new ServiceResult();
		try {
			String ws = "";
			WebResponse response = null;
			WSHelper ws_helper = WSHelper.getInstance();
			switch (requestType) {
				case 0:
					//register user
					ws = ws_helper.testConnection();
					// An empty reply from the connection test means the server could not be
					// reached, and no customer request is sent.
					if (ws.length() == 0) {
						result.setError("An error occurred while trying to connect to server. Pleae try again later.");
					} else {
						response = WebResponse.parseResponse(ws);
						// Registration goes ahead only after three checks pass in order: a
						// non-empty test reply, HTTP status 200, and a success flag in its data.
						if (response.getStatus() != 200) {											
							result.setError("An error occurred on web server. Please try again later.");
						} else {
							GenericResponseData data = GenericResponseData.parse(response.getData());
							if (!data.isSuccess()) {
								result.setError("Failed to connect to server. Please try again later.");
							} else {
								// addCustomer replaces result, so from here on its customer id
								// identifies the customer just created on the server.
								result = ws_helper.addCustomer(register.registrationData, register.getApplicationContext());
								if (result.isSuccess()) {
									//only an explicit success response completes the registration
									boolean success = false;
									String errorMessage = "";
									// The premium step uses that new customer id; an empty reply,
									// a non-200 status or a failed response all leave success
									// false.
									ws = ws_helper.addPremiumCustomer(register.registrationData, result.getCustomerId());
									if (ws.length() > 0) {											
										response = WebResponse.parseResponse(ws);
										if (response.getStatus() == 200) {
											data = GenericResponseData.parse(response.getData());
											if (!data.isSuccess()) {
												errorMessage = data.getErrorMessage();
											} else {
												success = true;
											}
										}
									}
									if (!success) {
										// Removes the customer created by addCustomer, so a failed
										// premium step does not leave that customer registered.
										ws_helper.deleteCustomer(result.getCustomerId(), register.getApplicationContext());
										result.setSuccess(false);
										// The server's own error text is preferred; the generic
										// message is used when none came back, for example on a
										// non-200 status.
										if (errorMessage.length() == 0) {
											result.setError("An error occurred during the registration process. Please try again later.");
										} else {
											result.setError(errorMessage);
										}
									}
								}
							}
						}
					}
					break;
				case 1:
					//deregister user
					result = ws_helper.deleteCustomer(register.registrationData.getCustomerId(), register.getApplicationContext());
					break;
				case 2:
					//update
					result = ws_helper.updateCreditCard(register.registrationData, register.getApplicationContext());
					break;
			}
		} catch (Exception ex) {
			// Exceptions are only logged; the method then returns whichever ServiceResult was last
			// assigned to result.
			Common.logError(ex, "Register.WebServiceTask.doInBackground");
		}
		return result;
	}
	
	protected void handleResult(ServiceResult result) {
		try {
			// Dismissed first so the progress dialog closes whether the request succeeded or
			// failed.
			progressDialog.dismiss();
			if (result != null) {
				if (result.isSuccess()) {
					switch (requestType) {
						case 0: //registration
							// The stored user record is updated in place with the new customer id,
							// the entered contact details and the returned premium values, then
							// marked activated.
							DbAdapter db = DbAdapter.getInstance(register.getApplicationContext());
							db.open();
							UserInfo user = db.getUserInfo();
							user.setId(result.getCustomerId());
							user.setFirstName(register.registrationData.getFirstName());
							user.setLastName(register.registrationData.getLastName());
							user.setPhone(register.registrationData.getPhone());
							user.setEmail(register.registrationData.getEmail());
							//now for premium info
							user.setCcNbr(result.getAccountNumber());
							user.setCcType(result.getPin());
							user.setActivated(true);
							db.updateUserInfo(user);
							db.close();
							register.showOkDialogByIds(2, R.string.dlg_title_sucess, R.string.dlg_msg_register_success);
							break;
						case 1: //deregister
							register.deleteUserInfo();
							register.showOkDialogByIds(2, R.string.dlg_title_sucess, R.string.dlg_msg_deregister_success);
							break;
						case 2: //update
							// An update changes only the two card fields of the stored user;
							// contact details stay as they were.
							db = DbAdapter.getInstance(register.getApplicationContext());
							db.open();
							user = db.getUserInfo();
							user.setCcNbr(result.getAccountNumber());
							user.setCcType(result.getPin());
							db.updateUserInfo(user);
							db.close();
							register.showOkDialogByIds(2, R.string.dlg_title_sucess, R.string.dlg_msg_update_success);
							break;
					}
				} else {
					switch (requestType) {
						case 0: //registration
							register.showOkDialogWithText(0, "Registration Failed", result.getErrorMessage());
							break;
						case 1: //deregister
							// A failed deregistration shows the server's error and asks whether to
							// clear the phone's data anyway; this task clears nothing on this
							// path.
							MessageDialog dlg = MessageDialog.newInstance(4, true);
							dlg.setMessage(result.getErrorMessage() 
									+ "\n\nDo you wish to continue and clear information from your phone?");
							dlg.setTitleId(R.string.dlg_title_deregister);
							dlg.setOkId(R.string.btn_continue);
							dlg.show(register.getSupportFragmentManager(), "dlg_delete_card");
							break;
						case 2: //update
							register.showOkDialogWithText(0, "Update Failed", result.getErrorMessage());
							break;							
					}
				}
			}
		} catch (Exception e) {
			Common.logError(e, "Register.WebServiceTask.onPostExecute");
		}
	}

	@Override
	protected ServiceResult doInBackground(Void... v) {
		return requestInBackground(v);
	}
	
	@Override
	protected void onPostExecute(ServiceResult result) {
		handleResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogFragment.newInstance(1);
		switch (requestType) {
			case 0:
				progressDialog.setMessageText("Sending registration information...");
				break;
			case 1:
				progressDialog.setMessageText("Deregistering your information...");
				break;
			case 2:
				progressDialog.setMessageText("Updating credit card information...");				
				break;
		}
		// Non-cancelable, so the dialog stays up until handleResult dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show(register.getSupportFragmentManager(), "dlg_progress");
	}
	
}
