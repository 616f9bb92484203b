/*
 * Runs one of six booking-screen web calls off the UI thread, chosen by the integer request type,
 * and applies the result to the BookTrip activity and the shared static BookTrip.m_currentBooking.
 * onPreExecute shows a non-cancelable progress dialog worded for the request. doInBackground
 * delegates to callWebService, and onPostExecute passes the raw string to handleResponse.
 * handleResponse dismisses the dialog, parses the text as a WebResponse and, on status 200, routes
 * the payload by request type. An empty string stands for any failure in the background call,
 * since exceptions there are logged and not rethrown.
 */
package com.norrador.taxiapp.premium.activity;

import android.location.Address;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.GenericResponseData;
import com.norrador.taxiapp.premium.data.LocationResponse;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * AsyncTask for web service execution and handling of responses
 * for the BookTrip activity.
 */
class BookTripWebServiceTask extends AsyncTask<Void, Void, String> {

	/**
	 * Activity whose fields and methods are read and updated both by the background call and by
	 * the UI-thread handlers.
	 */
	final BookTrip bookTrip;
	/**
	 * Selects the call: 0 fare estimate, 1 reservation, 2 cancel, 3 location lookup, 4 pricing
	 * matrix, 5 fleet info; any other value makes no call and yields an empty response.
	 */
	private int requestType;
	/**
	 * Created in onPreExecute and dismissed in handleResponse, which dismisses it without a null
	 * check and so relies on onPreExecute having run.
	 */
	private ProgressDialogFragment progressDialog;

	public BookTripWebServiceTask(BookTrip bTrip, int rType) {

		bookTrip = bTrip;
		requestType = rType;
	}

	/**
	 * Runs on the background thread and returns the raw response text, or "" when the type matches
	 * no branch or any call throws; handleResponse reports that empty string with a toast.
	 */
	protected String callWebService(Void... params) {
		String response = "";

		try {
			WSHelper wsh = WSHelper.getInstance();

			if (requestType == 0) {
				response = wsh.getFareEstimate(BookTrip.m_currentBooking);
			}
			else if (requestType == 1) {
				DbAdapter dba = DbAdapter.getInstance(bookTrip.getApplicationContext());
				UserInfo up;
				
				// The database is opened only around this single read of the stored user, whose id
				// and email go with the reservation.
				dba.open();
				up = dba.getUserInfo();
				dba.close();
				
				// A coupon id of 0 is sent when no coupon has been chosen.
				int couponId = 0;
				if (bookTrip.m_selectedCoupon != null) {
					couponId = bookTrip.m_selectedCoupon.getRecordId();
				}
				
				response = wsh.getReservation(BookTrip.m_currentBooking, bookTrip.m_locationCode,
										up.getId(), up.getEmail(), couponId,
										bookTrip.m_isRegistered, bookTrip.getApplicationContext());
			}
			else if (requestType == 2) {
				response = wsh.cancelTrip(BookTrip.m_currentBooking.getTripData().getConfirmationNumber(),
						BookTrip.m_currentBooking.getServerIp());
			}
			else if (requestType == 3) {
				response = wsh.getLocationInfo(BookTrip.m_currentBooking.getFleetId(), bookTrip.m_locationCode,
						BookTrip.m_currentBooking.getServerIp());
			}
			else if (requestType == 4) {
				// The three fleet codes go as one comma-separated list, so a single response
				// carries pricing for all of them.
				response = wsh.getPricingMatrix("R,P,K", BookTrip.m_currentBooking.getServerIp());
			}
			else if (requestType == 5) {
				response = wsh.getFleetInfo(BookTrip.m_currentBooking.getFleetId(), BookTrip.m_currentBooking.getServerIp());
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "TripDetails.WebServiceTask.doInBackground");
		}
		
		return response;
	}

	protected void handleResponse(String response) {
		
		// Every handled outcome clears this. It stays true only for a fleet-info request (type 5)
		// that gets a non-200 status or a 200 with no fleets, so the no-fleet dialog below appears
		// only for that request. An exception anywhere skips the dialog and is only logged.
		boolean showError = true;
		
		try {
			progressDialog.dismiss();
			
			// An empty response means the background call failed or made no call, whatever the
			// request type.
			if (response.length() == 0) {
				Toast.makeText(bookTrip, R.string.msg_ws_error, Toast.LENGTH_LONG).show();
				showError = false;
			}
			else {
				WebResponse wsResp = WebResponse.parseResponse(response);

				int statusCode = wsResp.getStatus();
				
				if (statusCode == 200) {
					if (requestType == 0) {
						BookTrip.m_currentBooking.setFareText(wsResp.getData());
						bookTrip.updateFareEstimate();
						showError = false;
					}
					else if (requestType == 1) {
						BookTrip.m_currentBooking.setReservationResponse(wsResp.getData());
						bookTrip.handleReservation();
						showError = false;
					}
					else if (requestType == 2) {
						// A failed cancel shows the server's error text; a successful cancel needs
						// no UI here.
						GenericResponseData cancelResult = GenericResponseData.parse(wsResp.getData());
						
						if (!cancelResult.isSuccess()) {
							MessageDialog msgDlg = MessageDialog.newInstance(13, false);
							msgDlg.setMessage(cancelResult.getErrorMessage());
							msgDlg.setTitle("Cancel Failed");
							msgDlg.show(bookTrip.getSupportFragmentManager(), "dlg_cancel_failed");
							showError = false;
						}
						else {
							showError = false;
						}
					}
					else if (requestType == 3) {
						JSONObject jo = new JSONObject(wsResp.getData());
						LocationResponse lr = LocationResponse.fromJson(jo);
						
						// An empty matched text means the code resolved to nothing, so the code is
						// cleared and a later reservation sends an empty location code.
						if (lr.getMatchedText().length() == 0) {
							bookTrip.m_locationCode = "";
							MessageDialog msgDlg = MessageDialog.newInstance(15, false);
							msgDlg.setMessageId(R.string.dlg_msg_loc_not_found);
							msgDlg.setTitleId(R.string.dlg_title_loc_lookup);
							msgDlg.show(bookTrip.getSupportFragmentManager(), "dlg_loc_lookup");
							showError = false;
						}
						else {						
							// Builds a two-line address: for example, city "Springfield", state
							// "IL" and postal code "62701" give a second line of "Springfield, IL
							// 62701". Site, server and fleet are then taken from the map data, not
							// from the response.
							Address addr = new Address(Locale.US);
							addr.setAddressLine(0, lr.getStreet());
							addr.setAddressLine(1, lr.getCity() + ", " + lr.getState() + " " + lr.getPostalCode());
							addr.setPostalCode(lr.getPostalCode());
							addr.setLatitude(lr.getLatitude());
							addr.setLongitude(lr.getLongitude());
							BookTrip.m_currentBooking.setAddress(addr);
							BookTrip.m_currentBooking.setNotes(lr.getDescription());
							BookTrip.m_currentBooking.setSite(bookTrip.m_mapData.getSiteName());
							BookTrip.m_currentBooking.setServerIp(bookTrip.m_mapData.getServerIp());
							BookTrip.m_currentBooking.setFleetId(bookTrip.m_mapData.getFleetId());
							bookTrip.scheduleRefresh();
							showError = false;
						}
					}
					else if (requestType == 4) {
						JSONArray ja = new JSONArray(wsResp.getData());
						
						// Parsed rows are appended to an existing list when one is present, so
						// earlier entries are kept.
						if (bookTrip.m_carTypes == null) {
							bookTrip.m_carTypes = new ArrayList<PricingData>();
						}
						
						for (int idx = 0, len = ja.length(); idx < len; idx++) {
							PricingData pd = PricingData.fromJson(ja.getJSONObject(idx));
							bookTrip.m_carTypes.add(pd);
						}
						
						// Under isRedSelect the list is put in PricingData's natural order, which
						// needs PricingData to be Comparable; otherwise the server's order is
						// reversed.
						if (Common.isRedSelect()) {
							Collections.sort(bookTrip.m_carTypes);
						}
						else {
							Collections.reverse(bookTrip.m_carTypes);
						}
						
						bookTrip.scheduleRefresh();
						showError = false;
					}
					else if (requestType == 5) {
						ArrayList<Fleet> list = Common.parseFleets(wsResp.getData());
						
						// Parsed fleets are merged into the local table by equality against the
						// stored list, updating matches and adding the rest. An empty list leaves
						// showError set, so the booking is not submitted.
						if (list.size() > 0) {
							DbAdapter dba = DbAdapter.getInstance(bookTrip.getApplicationContext());
			        	    ArrayList<Fleet> dbList;
					        	    
							dba.open();	        	    
			        	    dbList = dba.getFleets();
			        	    
			        	    for (Fleet f : list) {
			        	    	if (dbList.contains(f)) {
			        	    		dba.updateFleet(f);
			        	    	}
			        	    	else {
			        	    		dba.addFleet(f);
			        	    	}
			        	    }
					        
					        dba.close();
							
							// The booking is submitted only after the fleet table has been
							// refreshed.
							bookTrip.submitBooking();
							showError = false;
						}
					}
					else {
						showError = false;
					}
				}
				else if (requestType == 3) {
					// A failed lookup also clears the location code, but shows no dialog.
					bookTrip.m_locationCode = "";
					showError = false;
				}
				else if (requestType != 5) {

					// Non-200 responses for types 0, 1, 2 and 4, and for unknown types, are
					// dropped without a message.
					showError = false;
				}
			}
			
			if (showError) {
				// Fleet information could not be retrieved.
				
				MessageDialog msgDialog = MessageDialog.newInstance(17, false);
				msgDialog.setMessageId(R.string.dlg_msg_no_fleet);
				msgDialog.setTitleId(R.string.btn_book_it);
				msgDialog.show(bookTrip.getSupportFragmentManager(), "dlg_no_fleet");
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "BookTrip.WebServiceTask.onPostExecute");
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		return callWebService(params);
	}

	@Override
	protected void onPostExecute(String response) {
		handleResponse(response);
	}

	@Override
	protected void onPreExecute() {
		// The wording follows the request type. Under isRedTopOrSelect, type 1 says "car" for
		// fleets P and K and "taxi" for any other fleet.
		progressDialog = ProgressDialogFragment.newInstance(1);
		if (requestType == 0) {
			progressDialog.setMessageText("Getting fare estimate...");
		}
		else if (requestType == 1) {
			if (Common.isRedTopOrSelect()) {
				if (BookTrip.m_currentBooking.getFleetId().equals("P") || BookTrip.m_currentBooking.getFleetId().equals("K")) {
					progressDialog.setMessageText("Reserving car...");
				}
				else {
					progressDialog.setMessageText("Reserving taxi...");
				}
			}
			else {
				progressDialog.setMessageText("Reserving cab...");
			}
		}
		else if (requestType == 2) {
			progressDialog.setMessageText("Canceling trip...");
		}
		else if (requestType == 3) {
			progressDialog.setMessageText("Looking up location...");
		}
		else if (requestType == 4) {
			progressDialog.setMessageText("Getting pricing information...");
		}
		else if (requestType == 5) {
			progressDialog.setMessageText("Getting fleet information...");
		}
		
		// Not cancelable, so the dialog stays up until handleResponse dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show(bookTrip.getSupportFragmentManager(), "dlg_progress");
	}
}
