/*
 * Runs one trip-screen web request in the background, chosen by request type: 1 status, 2 cancel,
 * 3 fleet info, 4 repeat trip, 5 driver message, 6 coupons, 7 fare payment. onPreExecute shows a
 * progress dialog for cancel, repeat and payment, and for coupons only when silent is false.
 * requestInBackground returns the raw server reply as a string, and handleResponse parses it to
 * update the owning TripDetails' trip, fleet, flags and dialogs. Because the task reads and writes
 * TripDetails fields directly, that handling runs on the UI thread through onPostExecute.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.GenericResponseData;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

class TripDetailsWebTask extends AsyncTask<Void, Void, String> {
	final TripDetails details;
	private final int requestType;
	private ProgressDialogFragment progressDialog;
	private BookingLocation tripRequest;
	/**
	 * Defaults to true, so a coupon request shows no progress dialog unless a caller clears this
	 * before execute.
	 */
	boolean silent;
	/**
	 * Must be set before a type 7 task runs; without it no charge is sent and the reply stays
	 * empty.
	 */
	PaymentInfo paymentInfo;
	
	public TripDetailsWebTask(TripDetails d, int t) {
		super();
		details = d;
		requestType = t;
		progressDialog = null;
		silent = true;
		paymentInfo = null;
	}

	protected String requestInBackground(Void... args) {
		String ws = "";
		try {
			WSHelper ws_helper = WSHelper.getInstance();
			// Each case sends one request using the trip's number or fleet and its server address;
			// other types send nothing and return the empty string.
			switch (requestType) {
				case 1: //status
					ws = ws_helper.getTripStatus(details.trip.getNbr(), details.trip.getServerIp());
					break;
				case 2: //cancel
					ws = ws_helper.cancelTrip(details.trip.getNbr(), details.trip.getServerIp());
					break;
				case 3: //fleet
					// Cleared before the request, so until a fleet reply is handled, status
					// handling treats the fleet as unknown and shows no no-show fee dialog.
					details.fleet = null;
					ws = ws_helper.getFleetInfo(details.trip.getFleetId(), details.trip.getServerIp());
					break;
				case 4: //repeat trip
					// The repeat booking starts from the current trip's booking location with the
					// screen's passenger count; a scheduled time, when set, makes it a
					// non-immediate reservation.
					tripRequest = details.trip.getBookingLocation();
					tripRequest.setPaxCount(details.paxCount);
					if (details.scheduledTime != null) {
						tripRequest.setDateTime(details.scheduledTime);
						tripRequest.setAsap(false);
					}
					DbAdapter db = DbAdapter.getInstance(details.getApplicationContext());
					db.open();
					UserInfo user = db.getUserInfo();
					db.close();
					ws = ws_helper.getReservation(tripRequest, "", user.getId(), user.getEmail(), 
							0, user.isActivated(), details.getApplicationContext());
					break;
				case 5: //send driver msg
					ws = ws_helper.sendDriverMsg(details.trip.getNbr(), "4MyCabFare", details.trip.getServerIp());
					break;
				case 6: //get coupons
					db = DbAdapter.getInstance(details.getApplicationContext());
					db.open();
					user = db.getUserInfo();
					if (user.getActivatedDt() == 0) { //first time looking up coupons
						user.setActivatedDt(Calendar.getInstance().getTimeInMillis()); //capture the time
						// The first-lookup time is saved before the coupon request, so it is kept
						// even if that request fails.
						db.updateUserInfo(user);
					} 
					db.close();
					ws = ws_helper.getCoupons(user, details.trip.getFleetId(), details.trip.getSite(), details.trip.getServerIp());
					break;
				case 7: //pay fare
					if (paymentInfo != null) {
						ws = ws_helper.chargeCustCreateCCTrans(details.trip.getNbr(), paymentInfo.getFare(), paymentInfo.getTip(), 
								paymentInfo.getDiscount(), paymentInfo.getCouponId(), details.trip.getServerIp());
					}
					break;
			}
		} catch (Exception ex) {
			// Exceptions are only logged; each assignment to ws is a case's last step, so a
			// failure returns the empty string.
			Common.logError(ex, "TripDetails.WebServiceTask.doInBackground");
		}
		return ws;
	}

	protected void handleResponse(String result) {
		try {
			// Only cancel, repeat, payment and non-silent coupon tasks create a dialog, so it is
			// null for the others.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An empty reply, including a payment task with no paymentInfo, is ignored apart from
			// closing the dialog.
			if (result.length() > 0) {
				WebResponse response = WebResponse.parseResponse(result);
				if (response.getStatus() == 200) { //success
					switch (requestType) {
						case 1: //trip status
							TripStatusData data = TripStatusData.parse(response.getData());
							details.trip.applyStatus(data);
							// A positive new trip number on a trip that already has one moves the
							// screen to that number through copyToNewTrip instead of a plain
							// refresh.
							if (details.trip.hasTripNumber() && data.getNewTripNumber() > 0) {
								details.copyToNewTrip(data.getNewTripNumber()); 
							} else { //just update the UI right away
								details.updateDetails(true);
							}
							// The no-show dialog appears only when the trip has a no-show fee and
							// the known fleet's fee is positive; otherwise the fare-prompt logic
							// runs.
							if (!details.trip.hasNoShowFee() || details.fleet == null || details.fleet.getNoshowFee() <= 0) {
								if (details.fareDialogShown) {
									// If an amount is now due, the fare prompt closes and payment
									// opens. Clearing fareDialogShown lets the prompt appear again.
									if (details.trip.getAmountDue() > 0) {
										details.waitingFareDialog.dismiss();
										details.fareDialogShown = false;
										details.payFare();
									} else {
										// With nothing due but payment still expected, a driver
										// message request (type 5) is sent instead of opening
										// payment.
										if (details.trip.isPaymentDue()) { //fare is $0
											details.serviceTask = new TripDetailsWebTask(details, 5);
											details.serviceTask.execute((Void) null);
										}
									}
								}
							} else {
								MessageDialog dlg = MessageDialog.newInstance(10, false);
								dlg.setMessage(details.getResources().getString(R.string.dlg_msg_no_show_fee, details.fleet.getNoshowFee()));
								dlg.setTitleId(R.string.dlg_title_no_show);
								dlg.show(details.getSupportFragmentManager(), "dlg_no_show");
							}
							break;
						case 2: //trip cancel
							GenericResponseData genResponse = GenericResponseData.parse(response.getData());
							// A failed cancel shows the server's message and leaves the trip
							// unchanged.
							if (!genResponse.isSuccess()) {
								MessageDialog dlg = MessageDialog.newInstance(6, false);
								dlg.setMessage(genResponse.getErrorMessage());
								dlg.setTitle("Cancel Failed");
								dlg.show(details.getSupportFragmentManager(), "dlg_cancel_failed");
							} else {
								details.trip.markCancelled();
								details.updateDetails(true);
							}
							break;
						case 3: //fleet
							// Fleets already stored, matched by the list's contains and so by
							// Fleet equality, are updated and others are added; the first parsed
							// fleet becomes the screen's fleet.
							ArrayList<Fleet> fleets = Common.parseFleets(response.getData());
							if (fleets.size() > 0) {
								DbAdapter db = DbAdapter.getInstance(details.getApplicationContext());
								db.open();
								ArrayList<Fleet> all_fleets = db.getFleets();
								for (Fleet fleet : fleets) {
									if (all_fleets.contains(fleet)) {
										db.updateFleet(fleet);
									} else {
										db.addFleet(fleet);
									}
								}
								db.close();
								details.fleet = fleets.get(0);
							}
							break;
						case 4: //repeat trip
							//return the trip data from the trip repeat
							tripRequest.setReservationResponse(response.getData());
							TripData tripData = tripRequest.getTripData();
							if (tripData != null) {
								if (tripData.isSuccess()) {
									Trip new_trip = new Trip();
									//copy attributes from BookingLocation
									new_trip.setSite(tripRequest.getSite());
									new_trip.setServerIp(tripRequest.getServerIp());
									new_trip.setFleetId(tripRequest.getFleetId());
									new_trip.setNbr(tripData.getConfirmationNumber());
									new_trip.setName(tripRequest.getName());
									new_trip.setPhone(tripRequest.getPhone());
									new_trip.setPkupStreet(tripRequest.getAddressLine());
									new_trip.setPkupCityState(Common.getCityState(tripRequest.getAddress()));
									new_trip.setDropStreet(tripRequest.getStopAddressLine());
									new_trip.setDropCityState(Common.getCityState(tripRequest.getStopAddress()));
									// Coordinates are kept as integer millionths of a degree,
									// truncated by the cast; for example 45.5123456 becomes
									// 45512345.
									new_trip.setPkupLat((int) (tripRequest.getLatitude() * 1000000));
									new_trip.setPkupLon((int) (tripRequest.getLongitude() * 1000000));
									new_trip.setDropLat((int) (tripRequest.getStopLatitude() * 1000000));
									new_trip.setDropLon((int) (tripRequest.getStopLongitude() * 1000000));
									new_trip.setNotes(tripRequest.getNotesWithWcInfo());
									if (!tripRequest.isAsap()) { //is a reservation, so set the trip's date time
										new_trip.setDueDt(tripRequest.getDateTime().getTimeInMillis());
									}
									new_trip.setUpdateFreq(tripData.getUpdateFrequency());
									// Only a default fleet keeps its booking fee; a non-default
									// fleet gets 0, and with no fleet loaded the trip's booking
									// fee is not set here.
									if (details.fleet != null) {
										new_trip.setBookingFee(details.fleet.getBookingFee());
										if (!details.fleet.isDefault()) {
											new_trip.setBookingFee(0); //no booking fee
										}
									}
									DbAdapter db = DbAdapter.getInstance(null);
									db.open();
									db.addTrip(new_trip);
									db.close();
									// Polling of the old trip stops before the screen's trip is
									// replaced with the new booking; this method does not restart
									// it.
									details.handler.removeCallbacks(details.statusRunnable);
									details.trip = new_trip;
									MessageDialog dlg = MessageDialog.newInstance(13, false);
									dlg.setMessage(tripData.getConfirmationMessage());
									dlg.setTitleId(R.string.dlg_title_sucess);
									dlg.show(details.getSupportFragmentManager(), "dlg_success");
								} else {
									MessageDialog dlg = MessageDialog.newInstance(4, false);
									dlg.setMessage(tripData.getErrorMessage());
									dlg.setTitleId(R.string.dlg_title_booking_failed);
									dlg.show(details.getSupportFragmentManager(), "dlg_failure");
								}
							}
							break;
						case 5: //send driver msg
							GenericResponseData driverResult = GenericResponseData.parse(response.getData());
							if (!driverResult.isSuccess()) {
								Common.logMessage("Send driver msg failed:" + driverResult.getErrorMessage());
							}
							break;
						case 6: //get coupons
							if (result.length() > 0) {
								WebResponse couponResponse = WebResponse.parseResponse(result);
								if (couponResponse.getStatus() == 200) {
									// Coupons from the reply are loaded into the shared Common
									// instance.
									Common.getInstance().loadCoupons(couponResponse.getData(), true);
								}
							}
							break;
						case 7: //pay fare
							GenericResponseData payResult = GenericResponseData.parse(response.getData());
							if (payResult.isSuccess()) {
								// A zero-total payment is recorded as 0.001 paid, so the trip
								// still shows a positive paid amount.
								if (paymentInfo.getTotal() > 0) {
									details.trip.setPaid(paymentInfo.getTotal()); //paid already
								} else {
									details.trip.setPaid(.001);
								}
								details.updateDetails(true);
								MessageDialog dlg = MessageDialog.newInstance(11, false);
								dlg.setTitleId(R.string.dlg_title_sucess);
								dlg.setMessageId(R.string.dlg_msg_fare_paid);
								dlg.show(details.getSupportFragmentManager(), "dlg_fare_paid");
							} else {
								MessageDialog dlg = MessageDialog.newInstance(4, false);
								dlg.setMessage(payResult.getErrorMessage());
								dlg.setTitle("Charge Failed");
								dlg.show(details.getSupportFragmentManager(), "dlg_failed");
							}
							break;
					}
				} else { //error
					// Among non-200 replies, only a payment shows an error; the other request
					// types fail without a message.
					if (requestType == 7) { //pay fare 
						MessageDialog dlg = MessageDialog.newInstance(4, false);
						dlg.setMessage("An error occurred on the web server. Please try again later.");
						dlg.setTitle("Charge Failed");
						dlg.show(details.getSupportFragmentManager(), "dlg_failed");
					}
				}
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.onPostExecute");
		}
	}
	
	@Override
	protected String doInBackground(Void... args) {
		return requestInBackground(args);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}

	@Override
	protected void onPreExecute() {
		try {
			// Status, fleet and driver-message requests run without a progress dialog.
			switch (requestType) {
				case 2: //cancel trip
					progressDialog = ProgressDialogFragment.newInstance(3);
					progressDialog.setMessageText("Canceling trip...");
					progressDialog.setCancelable(false);
					progressDialog.show(details.getSupportFragmentManager(), "dlg_progress_cancel");
					break;
				case 4: //repeat trip
					//show progress dialog
					progressDialog = ProgressDialogFragment.newInstance(3);
					// The wording depends on isRedTopOrSelect, and for site codes "P" and "K" it
					// reads car instead of taxi.
					if (Common.isRedTopOrSelect()) {
						if (details.trip.getFleetId().equals("P") || details.trip.getFleetId().equals("K")) {
							progressDialog.setMessageText("Reserving car...");
						} else {
							progressDialog.setMessageText("Reserving taxi...");
						}
					} else {
						progressDialog.setMessageText("Reserving cab...");
					}
					progressDialog.setCancelable(false);
					progressDialog.show(details.getSupportFragmentManager(), "dlg_progress");
					break;
				case 6: //coupons
					if (!silent) {
						progressDialog = ProgressDialogFragment.newInstance(3);
						progressDialog.setMessageText("Checking for coupons...");
						progressDialog.setCancelable(false);
						progressDialog.show(details.getSupportFragmentManager(), "dlg_progress");
					}
					break;
				case 7: //pay fare
					progressDialog = ProgressDialogFragment.newInstance(3);
					progressDialog.setMessageText("Paying for trip...");
					progressDialog.setCancelable(false);
					progressDialog.show(details.getSupportFragmentManager(), "dlg_progress");
					break;
			}
		} catch (Exception ex) {
			Common.logError(ex, "TripDetails.WebServiceTask.onPreExecute");
		}
	}
	
}
