/*
 * Runs either a silent trip-status poll (request type 1) or a user-started reservation (type 2)
 * for the Main activity, then stores the outcome locally and refreshes the screen. For type 1, the
 * server status is applied to the given trip, the trip is saved, and the activity's trip list is
 * reloaded from the database. For type 2, the trip's booking location takes the activity's
 * passenger count and date and is reserved. On success it becomes a new Trip, saved and kept as
 * mainActivity.pendingTrip. The request field links both halves: the background call fills it and
 * handleResponse reads it back.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.AsyncTask;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

class MainWebServiceTask extends AsyncTask<Void, Void, String> {

	final Main mainActivity;
	private final Trip trip;
	/**
	 * 1 polls trip status and 2 reserves; any other value makes no call and handles nothing.
	 */
	private final int requestType;
	private ProgressDialogFragment progressDialog;
	/**
	 * Set only by a type 2 background call and read only by the type 2 response branch.
	 */
	private BookingLocation request;

	public MainWebServiceTask(Main mActivity, Trip aTrip, int rType) {

		mainActivity = mActivity;
		trip = aTrip;
		requestType = rType;
		progressDialog = null;
	}

	protected String callWebService(Void... params) {
		String response = "";

		try {
			WSHelper wsh = WSHelper.getInstance();

			if (requestType == 1) {
				response = wsh.getTripStatus(trip.getNbr(), trip.getServerIp());
			}
			else if (requestType == 2) {				
				// The trip's own booking location is reused as the request. A non-null bookingDate
				// turns it into a scheduled booking rather than an ASAP one.
				request = trip.getBookingLocation();
				request.setPaxCount(mainActivity.paxCount);
				if (mainActivity.bookingDate != null) {
					request.setDateTime(mainActivity.bookingDate);
					request.setAsap(false);
				}
				
				// Sent with an empty location code and a coupon id of 0.
				response = wsh.getReservation(request, "",
										mainActivity.account.getId(), mainActivity.account.getEmail(), 0,
										mainActivity.account.isActivated(), mainActivity.getApplicationContext());
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "Main.WebServiceTask.doInBackground");
		}
		
		return response;
	}

	protected void handleResponse(String response) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (response.length() > 0) {
				WebResponse wsResp = WebResponse.parseResponse(response);

				int statusCode = wsResp.getStatus();
				
				if (statusCode == 200) {
					switch (requestType) {
						case 1:
							TripStatusData sd = TripStatusData.parse(wsResp.getData());
	
							// The trip is changed in memory before either database write, so
							// whichever write follows stores the applied status.
							trip.applyStatus(sd);
				
							DbAdapter dba = DbAdapter.getInstance(mainActivity.getApplicationContext());
							
							dba.open();
							
							// For a numbered trip, a positive new trip number makes the status go
							// to a copy under that number instead of the current trip.
							if (trip.hasTripNumber() && sd.getNewTripNumber() > 0) {
								dba.copyToNewTrip(trip, sd.getNewTripNumber());
							}
							else {
								dba.updateTrip(trip);
							}
	
							// When the activity holds a trip list, the list is replaced by a fresh
							// read so the layouts show the saved status. The database is closed on
							// both paths before any layout work.
							if (mainActivity.trips != null) {
								mainActivity.trips.clear();							
								mainActivity.trips = null;
								mainActivity.trips = dba.getTrips();
								dba.close();
								mainActivity.populateTripLayouts();
							}
							else {
								dba.close();
							}
							break;
						case 2:
							request.setReservationResponse(wsResp.getData());
							TripData td = request.getTripData();
							
							// A null TripData means the response produced no result, and nothing
							// is shown.
							if (td != null) {
								if (td.isSuccess()) {
									Trip t = new Trip();
	
									t.setSite(request.getSite());
									t.setServerIp(request.getServerIp());
									t.setFleetId(request.getFleetId());
									t.setNbr(td.getConfirmationNumber());
									t.setName(request.getName());
									t.setPhone(request.getPhone());
									t.setPkupStreet(request.getAddressLine());
									t.setPkupCityState(Common.getCityState(request.getAddress()));
									t.setDropStreet(request.getStopAddressLine());
									t.setDropCityState(Common.getCityState(request.getStopAddress()));
									// Coordinates are stored as integer millionths of a degree,
									// truncated toward zero: 40.7128 becomes 40712800 and -74.0060
									// becomes -74006000.
									t.setPkupLat((int)(request.getLatitude() * 1E6));
									t.setPkupLon((int)(request.getLongitude() * 1E6));
									t.setDropLat((int)(request.getStopLatitude() * 1E6));
									t.setDropLon((int)(request.getStopLongitude() * 1E6));
									t.setNotes(request.getNotesWithWcInfo());
									
									// A due time is stored only for scheduled bookings; ASAP trips
									// keep the Trip default.
									if (!request.isAsap()) {
										t.setDueDt(request.getDateTime().getTimeInMillis());
									}
	
									t.setUpdateFreq(td.getUpdateFrequency());
									
									DbAdapter db = DbAdapter.getInstance(null);
									
									db.open();
									Fleet f = db.getFleet(request.getFleetId());
									// With no stored fleet, the trip's booking fee is left at its
									// default; otherwise only a default fleet's fee survives the
									// next step.
									if (f != null) {
										t.setBookingFee(f.getBookingFee());
										if (!f.isDefault()) {
											// A booking fee of 0 is stored when the fleet charges
											// none.
											t.setBookingFee(0);
										}
									}
									db.addTrip(t);
									db.close();
	
									// Kept on the activity as the trip that was just booked.
									mainActivity.pendingTrip = t;
	
									MessageDialog msgDialog = MessageDialog.newInstance(3, false);
									msgDialog.setMessage(td.getConfirmationMessage());
									msgDialog.setTitleId(R.string.dlg_title_sucess);
									msgDialog.show(mainActivity.getSupportFragmentManager(), "dlg_success");
								}
								else {
									MessageDialog msgDialog = MessageDialog.newInstance(3, false);
									msgDialog.setMessage(td.getErrorMessage());
									msgDialog.setTitleId(R.string.dlg_title_booking_failed);
									msgDialog.show(mainActivity.getSupportFragmentManager(), "dlg_failure");
								}
							}
					}
				}
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "Main.WebServiceTask.onPostExecute");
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
		// We only show this if this is a reservation request.  We only
		// want user interruptions for an explicit request from the user.
		// Polling for status updates is done silently.
		if (requestType == 2) {
			progressDialog = ProgressDialogFragment.newInstance(2);
			
			if (Common.isRedTopOrSelect()) {
				if (trip.getFleetId().equals("P") || trip.getFleetId().equals("K")) {
					progressDialog.setMessageText("Reserving car...");
				}
				else {
					progressDialog.setMessageText("Reserving taxi...");
				}
			}
			else {
				progressDialog.setMessageText("Reserving cab...");
			}
			
			progressDialog.setCancelable(false);
			progressDialog.show(mainActivity.getSupportFragmentManager(), "dlg_progress");
		}
	}
}
