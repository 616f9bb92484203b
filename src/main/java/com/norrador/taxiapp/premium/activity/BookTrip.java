/*
 * Collects and sends a taxi booking: pickup, drop, name, phone, time, notes, passenger count,
 * optional wheelchair info, coupon and car type. The booking is held in the static
 * m_currentBooking. initInfo fills it from the local database, either as a fresh booking or from a
 * stored trip. Touch rows, text and date dialogs, and the map and coupon activities then edit it,
 * and their results return through the listener callbacks and onActivityResult. Each edit posts a
 * view refresh, and network work runs through BookTripWebServiceTask with a numeric mode. Dialog
 * ids passed to newInstance select the matching branch in onDialogAction, and a successful reply
 * is stored by saveTrip before the activity returns its result and finishes.
 */
package com.norrador.taxiapp.premium.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.BookingStatus;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premium.data.StopType;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.DateTimeResultListener;
import com.norrador.taxiapp.premium.dialog.DateTimeDialog;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.EnterTextDialog;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.SetDateTimeDialog;
import com.norrador.taxiapp.premium.dialog.StringResultListener;

import java.util.ArrayList;
import java.util.Calendar;

public class BookTrip extends FragmentActivity implements View.OnClickListener, View.OnTouchListener,
		DateTimeResultListener, DialogActionListener, StringResultListener {

	/**
	 * Bound to the looper of the thread that builds the activity; used to post the view refresh
	 * and the delayed scroll to the bottom.
	 */
	private Handler handler = new Handler();
	/**
	 * Static, so one booking is shared by every instance and outlives the activity. onBackPressed
	 * and the success dialog set it to null, and onCreate reads the date extra only while it is
	 * null.
	 */
	protected static BookingLocation m_currentBooking;
	/**
	 * One runnable instance is reused by every scheduleRefresh call.
	 */
	private Runnable m_refreshRunnable = new UpdateViewTask(this);
	protected boolean m_isRegistered;
	/**
	 * Holds only the most recently started task; each new start replaces the reference.
	 */
	protected BookTripWebServiceTask task;
	/**
	 * Null until car types are loaded; updateCarTypeFlags uses null to request a task mode 4
	 * reload in onResume.
	 */
	protected ArrayList<PricingData> m_carTypes;
	boolean m_needsCarType;
	/**
	 * The pricing row chosen as car type, or null for none. While a car type is needed, null makes
	 * the reserve and estimate buttons ask before going on.
	 */
	protected TableRow m_selectedRow;
	/**
	 * Set when a drop address was picked for an estimate; onResume clears it and fetches the
	 * estimate with task mode 0.
	 */
	private boolean m_reloadPending = false;
	private boolean m_isEditingTrip = false;
	private boolean m_reloadOnResume;
	/**
	 * Set by the reserve button. submitBooking clears it on its first pass, so only that pass may
	 * run task mode 5.
	 */
	private boolean m_bookingRequested;
	protected MapData m_mapData;
	private Fleet m_fleet;
	int m_highlightColor;
	protected CouponData m_selectedCoupon;
	/**
	 * An empty string means no location code is waiting to be sent.
	 */
	protected String m_locationCode;
	Button m_couponButton;
	TextView m_nameView;
	TextView m_phoneView;
	TextView m_pickupView;
	TextView m_pickupDetailView;
	TextView m_whenView;
	TextView m_notesView;
	TextView m_paxView;
	TextView m_wheelchairView;
	TextView m_couponView;
	
	/**
	 * A trip number of 0 starts a fresh booking from the stored user info and m_mapData. Any other
	 * number loads that trip and copies its site, server and fleet back into m_mapData, so data
	 * flows the opposite way. A database error leaves a blank booking, while any other exception
	 * is only logged, so m_currentBooking keeps whatever it held before.
	 */
	private void initInfo(int tripNbr, Address pickupAddr) {
		try {
			DbAdapter db = DbAdapter.getInstance(this
					.getApplicationContext());
			db.open();
			UserInfo userInfo = db.getUserInfo();
			m_isRegistered = userInfo.isActivated();
			if (tripNbr == 0) {
				m_currentBooking = new BookingLocation(userInfo.getName()
						.trim(), userInfo.getPhone());
				if (pickupAddr != null)
					m_currentBooking.setAddress(pickupAddr);
				// The site, server and fleet come from the map data handed in by the caller, so a
				// fresh booking goes to the fleet chosen there.
				m_currentBooking.setSite(m_mapData.getSiteName());
				m_currentBooking.setServerIp(m_mapData.getServerIp());
				m_currentBooking.setFleetId(m_mapData.getFleetId());
				m_currentBooking.setNotes(m_mapData.getNotes());
			} else {
				Trip trip = db.getTrip(tripNbr);
				m_currentBooking = trip.getBookingLocation();
				m_currentBooking.setNotes(trip.getNotes());
				m_mapData.setSiteName(trip.getSite());
				m_mapData.setServerIp(trip.getServerIp());
				m_mapData.setFleetId(trip.getFleetId());
			}
			db.close();
		} catch (SQLiteException ex) {
			// A blank name and phone make submitBooking stop at its name check instead of failing
			// on a missing booking.
			m_currentBooking = new BookingLocation("", "");
			Common.logError(ex, "BookTrip.initInfo.db");
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.initInfo");
		}
	}

	/**
	 * Builds a Trip from the booking and the server reply, stores it locally and shows success
	 * dialog 8. Acting on that dialog in onDialogAction returns the result and finishes the
	 * activity.
	 */
	private void saveTrip(String transId) {

		TripData tripData = m_currentBooking.getTripData();
		Trip trip = new Trip();
		trip.setSite(m_currentBooking.getSite());
		trip.setServerIp(m_currentBooking.getServerIp());
		trip.setFleetId(m_currentBooking.getFleetId());
		trip.setNbr(tripData.getConfirmationNumber());
		trip.setName(m_currentBooking.getName());
		trip.setPhone(m_currentBooking.getPhone());
		trip.setPkupStreet(m_currentBooking.getAddressLine());
		trip.setPkupCityState(Common.getCityState(m_currentBooking.getAddress()));
		trip.setDropStreet(m_currentBooking.getStopAddressLine());
		trip.setDropCityState(Common.getCityState(m_currentBooking.getStopAddress()));
		// Degrees are scaled to integer millionths and truncated toward zero, so 1.5 becomes
		// 1500000 and -87.5 becomes -87500000.
		trip.setPkupLat((int)(m_currentBooking.getLatitude()*1E6));
		trip.setPkupLon((int)(m_currentBooking.getLongitude()*1E6));
		trip.setDropLat((int)(m_currentBooking.getStopLatitude()*1E6));
		trip.setDropLon((int)(m_currentBooking.getStopLongitude()*1E6));
		trip.setNotes(m_currentBooking.getNotesWithWcInfo());
		trip.setNbrPax(m_currentBooking.getPaxCount());
		if (m_fleet != null) {
			trip.setBookingFee(m_fleet.getBookingFee());
		}
		trip.setTransId(transId);
		// The due time is stored only for future trips; ASAP trips leave it unset.
		if (!m_currentBooking.isAsap()) // it was a future trip
			trip.setDueDt(m_currentBooking.getDateTime().getTimeInMillis());
		trip.setUpdateFreq(tripData.getUpdateFrequency());
		// This runs after the fee copy above, so a non-default fleet always ends up with fee 0.
		if (m_fleet != null && !m_fleet.isDefault()) {
			trip.setBookingFee(0); // 0 is sentinel value indicating "no booking fee"
		}
		DbAdapter db = DbAdapter.getInstance(null);
		db.open();
		db.addTrip(trip);
		db.close();
		// Id 8 routes the dialog's action to case 8 of onDialogAction.
		MessageDialog dlg = MessageDialog.newInstance(8, false);
		dlg.setMessage(tripData.getConfirmationMessage());
		dlg.setTitleId(R.string.dlg_title_sucess);
		dlg.show(this.getSupportFragmentManager(), "dlg_success");
	}

	/**
	 * Fetches a fare estimate when the drop address is known and no estimate is held yet.
	 * Otherwise it opens the map to choose the drop for an estimate, so the estimate is fetched on
	 * return.
	 */
	private void fetchFareOrPickDrop() {
		if (m_currentBooking.getStopAddress() != null) { // drop known, fetch fare estimate if not yet fetched
			if (m_currentBooking.getFareEstimate() == null) {
				task = new BookTripWebServiceTask(BookTrip.this, 0);
				task.execute((Void) null);
			}
		} else { // missing drop
			Intent i = new Intent(this, Map.class);
			m_mapData.setStopType(StopType.DROP);
			m_mapData.setDropForEstimate(true);
			i.putExtra("com.norrador.taxiapp.mapdata", m_mapData);
			i.putExtra("com.norrador.taxiapp.pkupaddr", m_currentBooking.getAddress());
			i.putExtra("com.norrador.taxiapp.dropaddr", m_currentBooking.getStopAddress());
			startActivityForResult(i, 2);
		}
	}

	/**
	 * A car type is needed only when the booking's fleet id is a red cab code. If car
	 * types aren't loaded yet, onResume reloads them with task mode 4.
	 */
	private void updateCarTypeFlags() {
		if (Common.isRedCabCode(m_currentBooking.getFleetId())) {
			m_needsCarType = true;
			if (m_carTypes == null)
				m_reloadOnResume = true;
		} else {
			m_needsCarType = false;
		}
	}

	/**
	 * A year of 0 counts as no date chosen yet, so the picker opens at the current time. Otherwise
	 * it opens at the booking's stored date.
	 */
	private void showDateTimeDialog() {
		if (m_currentBooking.getYear() == 0) { // use current date/time
			DateTimeDialog dlg = DateTimeDialog.newInstance(7,
					Calendar.getInstance());
			dlg.show(getSupportFragmentManager(), "dlg_date_time");
		} else {
			DateTimeDialog dlg = DateTimeDialog.newInstance(7,
					m_currentBooking.getDateTime());
			dlg.show(getSupportFragmentManager(), "dlg_date_time");
		}
	}

	// DialogActionListener implementation
	@Override
	public void onDialogAction(int dlgId, int button, int index) {
		try {
			// Each case matches the id passed to newInstance when the dialog was created in this
			// class.
			switch (dlgId) {
			// Id 4 is the When row's dialog. Only button 3 acts: index 0 makes the trip ASAP and
			// index 1 opens the date-time picker, whose result arrives in onDateSet.
			case 4:
				if (button == 3) {
					if (index == 0) { // ASAP
						m_currentBooking.setAsap(true);
						scheduleRefresh();
					} else if (index == 1) { // pick time
						showDateTimeDialog();
					}
				}
				break;
			// Reached from the success dialog shown by saveTrip, whatever button was used. Booking
			// mode is switched on and the stop type is set to TRIP before the map data is
			// returned.
			case 8:
				m_mapData.setBookingMode(true);
				Intent intent = new Intent();
				m_mapData.setStopType(StopType.TRIP);
				intent.putExtra("com.norrador.taxiapp.mapdata", m_mapData);
				intent.putExtra("com.norrador.taxiapp.tripnbr", 
						m_currentBooking.getTripData().getConfirmationNumber());
				setResult(RESULT_OK, intent);
				// Only an edited ASAP trip sets Common.showPendingTripMap.
				if (m_isEditingTrip && m_currentBooking.isAsap())
					Common.showPendingTripMap = true;
				// Cleared before finish so the next BookTrip does not reuse this booking.
				m_currentBooking = null;
				finish();
				break;
			// Trip question from handleReservation. Button 0 records a true answer and button 1 a
			// false one, then the booking is resent with task mode 1. Any other button does
			// nothing.
			case 10:
				if (button == 1) {
					m_currentBooking.setQuestionAnswer(false);
					task = new BookTripWebServiceTask(BookTrip.this, 1);
					task.execute((Void) null);
				} else if (button == 0) {
					m_currentBooking.setQuestionAnswer(true);
					task = new BookTripWebServiceTask(BookTrip.this, 1);
					task.execute((Void) null);
				} 
				break;
			// Booking fee dialog from submitBooking; button 0 sends the booking.
			case 11:
				if (button == 0) {
					task = new BookTripWebServiceTask(BookTrip.this, 1);
					task.execute((Void) null);
				}
				break;
			// Id 12 starts task mode 2 for any button.
			case 12:
				task = new BookTripWebServiceTask(BookTrip.this, 2);
				task.execute((Void) null);
				break;
			// Missing merchant dialog from submitBooking; button 0 books anyway with task mode 1.
			case 16:
				if (button == 0) {
					task = new BookTripWebServiceTask(BookTrip.this, 1);
					task.execute((Void) null);
				}
				break;
			// No car type chosen when booking; button 0 continues without a row selected.
			case 18:
				if (button == 0) {
					submitBooking();
				}
				break;
			// No car type chosen when estimating; button 0 continues to the estimate or drop
			// picker.
			case 19:
				if (button == 0) {
					fetchFareOrPickDrop();
				}
				break;
			// Failure dialog offered by handleReservation. Button 0 selects the pricing table's
			// child at index 2 as the car type, unless that child is absent or already selected.
			// It then clears the stale estimate and scrolls back to the top.
			case 20:
				if (button == 0) {
					TableLayout table = findViewById(R.id.tablePricingMatrix);
					View view = table.getChildAt(2);
					if (view != null && view != m_selectedRow) {
						view.setBackgroundColor(m_highlightColor);
						PricingData pricingData = (PricingData) view.getTag();
						m_currentBooking.setFleetId(pricingData.fleetId);
						m_mapData.setFleetId(pricingData.fleetId);
						if (m_selectedRow != null)
							m_selectedRow.setBackgroundColor(getResources().getColor(R.color.table_bg_color));
						m_selectedRow = (TableRow)view;
						m_currentBooking.clearFareEstimate();
						ScrollView scroller = findViewById(R.id.scrollView1);
						scroller.scrollTo(0,0);
					}
				}
				break;
			}
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.onDialogAction");
		}
	}

	// StringResultListener implementation
	@Override
	public void onStringResult(int dialogType, String input) {
		try {
			// Input is trimmed once for every case, so stray whitespace never reaches the booking.
			input = input.trim();
			switch (dialogType) {
			case 2:
				m_currentBooking.setName(input);
				scheduleRefresh();
				break;
			case 3:
				m_currentBooking.setPhone(input);
				scheduleRefresh();
				break;
			case 5:
				m_currentBooking.setNotes(input);
				scheduleRefresh();
				break;
			// Id 14 comes from the Location Code button.
			case 14:
				// An empty location code is ignored. A non-empty one is kept in m_locationCode for
				// task mode 3 to send.
				if (input.length() > 0) {
					m_locationCode = input;
					task = new BookTripWebServiceTask(BookTrip.this, 3);
					task.execute((Void) null);
				}
				break;
			// Anything that is not a positive integer falls back to 1. For example, "3" gives 3,
			// while "0", "-2" and "abc" give 1.
			case 6:
				int paxCount = 1;
				input = input.trim();
				if (input.length() > 0) {
					try {
						int num = Integer.parseInt(input);
						if (num > 0)
							paxCount = num;
					} catch (Exception ex) {
					}
				}
				m_currentBooking.setPaxCount(paxCount);
				scheduleRefresh();
				break;
			case 21:
				m_currentBooking.setWcInfo(input.trim());
				scheduleRefresh();
				break;
			}
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.onInputDialogDone");
		}
	}

	// DateTimeResultListener implementation
	@Override
	public void onDateSet(int dialogType, Calendar cal) {
		// Ignores a late result that arrives after the booking was cleared.
		if (m_currentBooking == null)
			return;
		// Choosing a date always turns ASAP off.
		m_currentBooking.setAsap(false);
		m_currentBooking.setDateTime(cal);
		scheduleRefresh();
	}

	/**
	 * Checks run in a fixed order: pickup, name, then phone. Odo also
	 * requires wheelchair info and a drop address. The first missing field is reported and nothing
	 * is sent.
	 */
	protected void submitBooking() { // initiate booking sequence
		// local validation
		if (m_currentBooking.getAddress() == null) {
			Toast.makeText(this, R.string.msg_need_pickup_addr, Toast.LENGTH_LONG)
					 .show();
		} else if (m_currentBooking.getName().length() == 0) {
			Toast.makeText(this, R.string.msg_need_name, Toast.LENGTH_LONG)
					 .show();
		} else if (m_currentBooking.getPhone().length() == 0) {
			Toast.makeText(this, R.string.msg_need_phone_nbr, Toast.LENGTH_LONG)
					 .show();
		} else if (Common.isMetro()) {
			if (m_currentBooking.getWcInfo().length() == 0) {
				Toast.makeText(this, R.string.msg_need_wc, Toast.LENGTH_LONG)
						 .show();
			} else if (m_currentBooking.getStopAddress() == null) {
				Toast.makeText(this, R.string.msg_need_drop_addr,
						Toast.LENGTH_LONG).show();
			} else {
				DbAdapter db = DbAdapter.getInstance(getApplicationContext());
				db.open();
				// The fleet is read from the database on every call, using the booking's current
				// fleet id.
				m_fleet = db.getFleet(m_currentBooking.getFleetId());
				db.close();
				// On the first pass after the reserve button, a missing fleet or a fleet without a
				// merchant id starts task mode 5 and stops here. The flag is already cleared, so a
				// later call skips this step.
				if (m_bookingRequested) {
					m_bookingRequested = false;
					if (m_fleet == null || m_fleet.getMerchantId().length() == 0) {
						task = new BookTripWebServiceTask(BookTrip.this, 5);
						task.execute((Void) null);
						return;
					} //else should already have a merchant id
				} else if (m_fleet == null) { //should have the fleet info
					MessageDialog dlg = MessageDialog.newInstance(17, false);
					dlg.setMessageId(R.string.dlg_msg_no_fleet);
					dlg.setTitleId(R.string.btn_book_it);
					dlg.show(getSupportFragmentManager(),"dlg_no_fleet");
					return;
				}
				// local validation passes
				if (m_isRegistered && m_fleet.getMerchantId().length() == 0) { 
					MessageDialog dlg = MessageDialog.newInstance(16, true);
					dlg.setMessageId(R.string.dlg_msg_no_merchant);
					dlg.setTitleId(R.string.dlg_title_trip_payment);
					dlg.setOkId(R.string.btn_confirm);
					dlg.setCancelId(android.R.string.cancel);
					dlg.show(getSupportFragmentManager(), "dlg_no_merchant");
				} else if (!(m_isRegistered && m_fleet.getBookingFee() > 0.0)) {
					task = new BookTripWebServiceTask(BookTrip.this, 1);
					task.execute((Void) null);
				} else { //registered and has a booking fee
					MessageDialog dlg = MessageDialog.newInstance(11, true);
					dlg.setMessage(this.getResources().getString(
							R.string.dlg_msg_booking_fee, m_fleet.getBookingFee()));
					dlg.setTitleId(R.string.dlg_title_booking_fee);
					dlg.setOkId(android.R.string.ok);
					dlg.setCancelId(android.R.string.cancel);
					dlg.show(getSupportFragmentManager(), "dlg_booking_fee");
				}
			}
		} else {
			// Same fleet and payment steps as the branch above, without the extra checks.
			DbAdapter db = DbAdapter.getInstance(getApplicationContext());
			db.open();
			m_fleet = db.getFleet(m_currentBooking.getFleetId());
			db.close();
			if (m_bookingRequested) {
				m_bookingRequested = false;
				if (m_fleet == null || m_fleet.getMerchantId().length() == 0) {
					task = new BookTripWebServiceTask(BookTrip.this, 5);
					task.execute((Void) null);
					return;
				} // else already has a merchant id
			} else if (m_fleet == null) { //should have some fleet info
				MessageDialog dlg = MessageDialog.newInstance(17, false);
				dlg.setMessageId(R.string.dlg_msg_no_fleet);
				dlg.setTitleId(R.string.btn_book_it);
				dlg.show(getSupportFragmentManager(),"dlg_no_fleet");
				return;
			}
			if (m_isRegistered && m_fleet.getMerchantId().length() == 0) {
				MessageDialog dlg = MessageDialog.newInstance(16, true);
				dlg.setMessageId(R.string.dlg_msg_no_merchant);
				dlg.setTitleId(R.string.dlg_title_trip_payment);
				dlg.setOkId(R.string.btn_confirm);
				dlg.setCancelId(android.R.string.cancel);
				dlg.show(getSupportFragmentManager(), "dlg_no_merchant");
			} else if (!(m_isRegistered && m_fleet.getBookingFee() > 0.0)) {
				task = new BookTripWebServiceTask(BookTrip.this, 1);
				task.execute((Void) null);
			} else {
				MessageDialog dlg = MessageDialog.newInstance(11, true);
				dlg.setMessage(this.getResources().getString(
						R.string.dlg_msg_booking_fee, m_fleet.getBookingFee()));
				dlg.setTitleId(R.string.dlg_title_booking_fee);
				dlg.setOkId(android.R.string.ok);
				dlg.setCancelId(android.R.string.cancel);					
				dlg.show(getSupportFragmentManager(), "dlg_booking_fee");
			}
		}
	}

	/**
	 * The estimate section is shown only once a drop address exists. Its figures stay blank while
	 * no fare estimate is held, for example right after clearFareEstimate.
	 */
	protected void updateFareEstimate() {
		try {
			if (m_currentBooking.getStopAddress() != null) { // show fare estimate
				findViewById(R.id.txtFareEst).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutFareEst).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtFareEstDest))
						.setText(String.format("%s, %s", m_currentBooking
										.getStopAddressLine(), Common
										.getCityState(m_currentBooking.getStopAddress())));
				BookingStatus status = m_currentBooking.getFareEstimate();
				TextView tv = findViewById(R.id.txtFareEstMiles);
				if (status != null) {
					// Two decimals, so 3.456 miles shows as "3.46 miles".
					tv.setText(String.format("%.2f miles", status.getMiles()));
				} else {
					tv.setText("");
				}
				tv = findViewById(R.id.txtFareEstTime);
				if (status != null) {
					// One decimal, so 12.34 minutes shows as "12.3".
					tv.setText(String.format("%.1f minutes if no traffic delays",
									status.getMinutes()));
				} else {
					tv.setText("");
				}
				tv = findViewById(R.id.txtFareEstEstimate);
				if (status != null) {
					tv.setText(String.format("%s", status.getEstimate()));
				} else {
					tv.setText("");
				}
				// Scrolls to the bottom 500 ms later through the handler, each time a drop address
				// exists.
				handler.postDelayed(new ScrollToBottomTask(this), 500);
			} else {
				findViewById(R.id.txtFareEst).setVisibility(View.GONE);
				findViewById(R.id.layoutFareEst).setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.updateFareEst");
		}
	}

	/**
	 * Acts on the booking reply. Nothing happens while no reply is held.
	 */
	protected void handleReservation() {
		try {
			TripData serviceLevel = m_currentBooking.getTripData();
			if (serviceLevel != null) {
				// A pending question takes precedence over success or failure; the answer resends
				// the booking through case 10.
				if (serviceLevel.hasQuestion()) {
					MessageDialog dlg = MessageDialog.newInstance(10, true);
					dlg.setCancelable(false);
					dlg.setMessage(serviceLevel.getQuestion());
					dlg.setTitleId(R.string.dlg_title_trip_question);
					dlg.setOkId(R.string.btn_yes);
					dlg.setCancelId(R.string.btn_no);
					dlg.show(getSupportFragmentManager(), "dlg_trip_question");
				} else if (serviceLevel.isSuccess()) {
					saveTrip("");
				} else { // respond failure
					String errorMessage = serviceLevel.getErrorMessage();
					MessageDialog dlg;
					// A substring match on the reply text chooses a yes/no dialog 20, which can
					// switch car type through case 20. Any other error shows the plain dialog 9.
					if (errorMessage.contains("cannot provide service")) {
						dlg = MessageDialog.newInstance(20, true);
						dlg.setOkId(R.string.btn_yes);
						dlg.setCancelId(R.string.btn_no);
					} else {
						dlg = MessageDialog.newInstance(9, false);
					}
					dlg.setMessage(errorMessage);
					dlg.setTitleId(R.string.dlg_title_booking_failed);
					dlg.show(getSupportFragmentManager(), "dlg_failure");
				}
			}
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.handleReservation");
		}
	}

	/**
	 * Only posts the runnable, so the refresh runs later on the handler's thread and not inside
	 * the caller.
	 */
	protected void scheduleRefresh() {
		handler.post(m_refreshRunnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result changes nothing, not even the fare estimate.
		if (resultCode != RESULT_CANCELED) {
			try {
				// Every accepted result clears the estimate before the request code is checked.
				m_currentBooking.clearFareEstimate();
				// Request 1 is the pickup map; the returned map data replaces m_mapData.
				if (requestCode == 1) {
					m_mapData = data.getParcelableExtra("com.norrador.taxiapp.mapdata");
					// An empty location code means a plain address was picked and is applied now.
					// Otherwise the address is left alone and onResume sends the location code.
					if (m_mapData.getLocationCode().length() == 0) {
						m_locationCode = "";
						Address addr = data.getParcelableExtra("com.norrador.taxiapp.addr");
						m_currentBooking.setAddress(addr);
						m_currentBooking.setSite(m_mapData.getSiteName());
						m_currentBooking.setServerIp(m_mapData.getServerIp());
						m_currentBooking.setFleetId(m_mapData.getFleetId());
						updateCarTypeFlags();
						scheduleRefresh();
					}
				} else if (requestCode == 2) {
					Address addr = data.getParcelableExtra("com.norrador.taxiapp.addr");
					m_currentBooking.setStopAddress(addr);
					// Set only by the fare-estimate flow. In that case onResume
					// fetches the estimate instead of doing a plain refresh.
					if (m_mapData.isDropForEstimate())
						m_reloadPending = true;
					else
						scheduleRefresh();
				} else if (requestCode == 3) {
					m_selectedCoupon = data.getParcelableExtra("com.norrador.taxiapp.coupon");
					scheduleRefresh();
				}
			} catch (Exception ex) {
				Common.logError(ex, "BookTrip.onActivityResult");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Cleared so the next BookTrip starts without this booking and reads its date extra again.
		m_currentBooking = null;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		try {
			Intent i;
			switch (v.getId()) {
			case R.id.btnReserveCab:
				// The flag is set before the car-type check, so it is still set when dialog 18
				// leads to submitBooking.
				m_bookingRequested = true;
				if (m_needsCarType && m_selectedRow == null) {
						MessageDialog dlg = MessageDialog.newInstance(18, true);
						if (Common.isRedSelect())
							dlg.setMessageId(R.string.dlg_msg_no_car_type_sedan_book_it);
						else
							dlg.setMessageId(R.string.dlg_msg_no_car_type_book_it);
						dlg.setTitleId(R.string.btn_book_it);
						dlg.setOkId(R.string.btn_continue);
						dlg.show(getSupportFragmentManager(), "dlg_no_car_type_book_it");
				} else {
					submitBooking();
				}
				break;
			case R.id.btnPricingTryAgain:
				// Retries loading pricing with task mode 4.
				task = new BookTripWebServiceTask(BookTrip.this, 4);
				task.execute((Void) null);
				break;
			case R.id.btnFareEst:
				// local validation
				if (m_currentBooking.getAddress() == null) {
					Toast.makeText(this, R.string.msg_need_pickup_addr,
							Toast.LENGTH_LONG).show();
				} else if (m_needsCarType && m_selectedRow == null) {
						MessageDialog dlg = MessageDialog.newInstance(19, true);
						if (Common.isRedSelect())
							dlg.setMessageId(R.string.dlg_msg_no_car_type_sedan_estimate);
						else
							dlg.setMessageId(R.string.dlg_msg_no_car_type_estimate);
						dlg.setTitleId(R.string.btn_estimate);
						dlg.setOkId(R.string.btn_continue);
						dlg.show(getSupportFragmentManager(), "dlg_no_car_type_estimate");
				} else  {
					fetchFareOrPickDrop();
				}
				break;
			case R.id.btnDropAddr:
				i = new Intent(this, Map.class);
				m_mapData.setStopType(StopType.DROP);
				// Since dropForEstimate is false, onActivityResult only refreshes and fetches no
				// estimate.
				m_mapData.setDropForEstimate(false);
				i.putExtra("com.norrador.taxiapp.mapdata", m_mapData);
				i.putExtra("com.norrador.taxiapp.pkupaddr", m_currentBooking.getAddress());
				i.putExtra("com.norrador.taxiapp.dropaddr", m_currentBooking.getStopAddress());
				startActivityForResult(i, 2);
				break;
			case R.id.btnBookTripLI:
				// The coupon button and the pickup row's Location Code button share this id, so
				// they are told apart by identity.
				if (v == m_couponButton) {
					// With no coupon, registered users open the coupon list and others see a
					// message. With a coupon, tapping removes it.
					if (m_selectedCoupon == null) {
						if (m_isRegistered) {
							i = new Intent(this, MyCoupons.class);
							i.putExtra("com.norrador.taxiapp.mapdata", m_mapData);
							startActivityForResult(i, 3);
						} else {
							MessageDialog dlg = MessageDialog.newInstance(0, false);
							dlg.setMessage("Coupons only available to registered customers.  Go to \"My Information\" from the Menu screen to register.");
							dlg.setTitle("Coupons");
							dlg.show(getSupportFragmentManager(),"dlg_coupons");
						}
					} else {
						m_selectedCoupon = null;
						scheduleRefresh();
					}
				} else {
					// The entered code arrives in onStringResult under id 14.
					EnterTextDialog dlg = EnterTextDialog.newInstance(14);
					dlg.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					dlg.setTitleId(R.string.dlg_title_loc_code);
					dlg.setMessageId(R.string.dlg_msg_loc_code);
					dlg.show(getSupportFragmentManager(), "dlg_loc_code");
				}
			}
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.onClick");
		}
	}

	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_booktrip);
			m_reloadPending = false;
			m_isEditingTrip = false;
			m_isRegistered = false;
			m_reloadOnResume = false;
			m_bookingRequested = false;
			m_locationCode = "";
			m_carTypes = null;
			m_selectedRow = null;
			m_selectedCoupon = null;
			// The touch highlight is the table background lightened by a factor of 0.4 through
			// Common.lightenColor.
			m_highlightColor = Common.lightenColor(getResources().getColor(R.color.table_bg_color), 
																					.4);
			// The coupon row reuses the label and value ids of the other rows' layout. It gets no
			// touch listener, only its button acts.
			View row = findViewById(R.id.bookTripCoupon);
			((TextView) row.findViewById(R.id.txtBookTripNameLbl)).setText("Coupon");
			m_couponView = row.findViewById(R.id.txtBookTripNameVal);
			m_couponButton = row.findViewById(R.id.btnBookTripLI);
			m_couponButton.setVisibility(View.VISIBLE);
			m_couponButton.setOnClickListener(this);

			View v = findViewById(R.id.bookTripName);
			TextView tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_name);
			m_nameView = v.findViewById(R.id.txtBookTripNameVal);
			v.setOnTouchListener(this);

			v = findViewById(R.id.bookTripPhone);
			tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_phone);
			m_phoneView = v.findViewById(R.id.txtBookTripNameVal);
			v.setOnTouchListener(this);

			v = findViewById(R.id.bookTripPickup);
			tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_pickup);
			m_pickupView = v.findViewById(R.id.txtBookTripNameVal);
			m_pickupDetailView = (TextView) v
					.findViewById(R.id.txtBookTripNameVal2);

			// The pickup row's button opens the location code dialog, while touching the row
			// itself opens the pickup map.
			Button button = v.findViewById(R.id.btnBookTripLI);
			button.setText("Location\nCode");
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			v.setOnTouchListener(this);

			v = findViewById(R.id.bookTripWhen);
			tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_when);
			m_whenView = v.findViewById(R.id.txtBookTripNameVal);
			v.setOnTouchListener(this);

			v = findViewById(R.id.bookTripNotes);
			tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_notes);
			m_notesView = v.findViewById(R.id.txtBookTripNameVal);
			v.setOnTouchListener(this);

			v = findViewById(R.id.bookTripNbrPax);
			tv = v.findViewById(R.id.txtBookTripNameLbl);
			tv.setText(R.string.lbl_nbr_pax);
			m_paxView = v.findViewById(R.id.txtBookTripNameVal);
			v.setOnTouchListener(this);

			// The wheelchair row is shown only when Common.isMetro() is true; otherwise
			// m_wheelchairView stays null.
			if (Common.isMetro()) { // Odo only, hide for others
				v = findViewById(R.id.bookTripNbrWC);
				tv = v.findViewById(R.id.txtBookTripNameLbl);
				tv.setText(R.string.lbl_nbr_wheelchairs);
				m_wheelchairView = (TextView) v
						.findViewById(R.id.txtBookTripNameVal);
				v.setOnTouchListener(this);
				v.setVisibility(View.VISIBLE);				
			} else {
				m_wheelchairView = null;
			}

			findViewById(R.id.btnReserveCab).setOnClickListener(this);
			findViewById(R.id.btnPricingTryAgain).setOnClickListener(this);
			findViewById(R.id.btnFareEst).setOnClickListener(this);
			findViewById(R.id.btnDropAddr).setOnClickListener(this);
			TextView label = findViewById(R.id.txtFareEst);
			label.setVisibility(View.GONE);
			LinearLayout layout = findViewById(R.id.layoutFareEst);
			layout.setVisibility(View.GONE);

			Intent i = getIntent();
			int tripNbr = i.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
			// Any positive trip number means an existing trip is being edited; the default of 0
			// starts a new booking.
			if (tripNbr > 0) {
				m_isEditingTrip = true;
			}
			Address pickupAddr = i.getParcelableExtra("com.norrador.taxiapp.addr");
			m_mapData = i.getParcelableExtra("com.norrador.taxiapp.mapdata");
			// Falls back to empty map data when the caller sent none, so later calls on m_mapData
			// do not fail.
			if (m_mapData == null) {
				m_mapData = new MapData();
			}
			m_mapData.setBookingMode(false);
			Calendar cal = null;
			// The date extra is read only when no booking is held statically.
			if (m_currentBooking == null) {
				cal = (Calendar) i.getSerializableExtra("com.norrador.taxiapp.date");
			}
			// The date is applied after initInfo because initInfo replaces the booking; setting it
			// earlier would be lost.
			initInfo(tripNbr, pickupAddr);
			if (cal != null) {
				m_currentBooking.setDateTime(cal);
				m_currentBooking.setAsap(false);
			}
			// Can set m_reloadOnResume, which the first onResume after this acts on.
			updateCarTypeFlags();
			scheduleRefresh();
		} catch (Exception ex) {
			Common.logError(ex, "BookTrip.onCreate");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only one reload runs per resume, in this order: the fare estimate for a drop just
		// picked, the car-type reload, then a location code handed back in the map data.
		if (m_reloadPending) { // drop address was picked for a fare estimate
			m_reloadPending = false;
			task = new BookTripWebServiceTask(BookTrip.this, 0);
			task.execute((Void) null);
		} else if (m_reloadOnResume) {
			m_reloadOnResume = false;
			task = new BookTripWebServiceTask(this, 4);
			task.execute((Void) null);
		} else if (m_mapData.getLocationCode().length() > 0) {
			m_locationCode = m_mapData.getLocationCode();
			m_mapData.setLocationCode("");
			task = new BookTripWebServiceTask(this, 3);
			task.execute((Void) null);
		}
	}
			
	// OnTouchListener implementation
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Returning false leaves the selected row's highlight in place.
			if (v instanceof TableRow && v == m_selectedRow) // can't unset the selected row
				return false;
			
			// Returning true on the press makes the view receive the following release or cancel
			// events.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(m_highlightColor);
				return true;
			} else {
				int normalColor = getResources().getColor(R.color.table_bg_color);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A table row released inside its bounds becomes the selected car type and
					// keeps its highlight. The previously selected row goes back to the normal
					// colour.
					if (v instanceof TableRow) {
						if (Common.isPointWithinView(v, event.getX(), event.getY())) {
							PricingData pricingData = (PricingData) v.getTag();
							m_currentBooking.setFleetId(pricingData.fleetId);
							m_mapData.setFleetId(pricingData.fleetId);
							if (m_selectedRow != null)
								m_selectedRow.setBackgroundColor(normalColor);
							m_selectedRow = (TableRow)v;
							// The fleet changed, so the old estimate no longer applies.
							m_currentBooking.clearFareEstimate();
						} else {
							v.setBackgroundColor(normalColor);
						}
					} else {
						// Other rows drop the highlight and open their editor only when the finger
						// is released inside them.
						v.setBackgroundColor(normalColor);
						if (Common.isPointWithinView(v, event.getX(), event.getY())) {
							EnterTextDialog dlg;
							Intent i;
							switch (v.getId()) {
							case R.id.bookTripName:
								dlg = EnterTextDialog.newInstance(2);
								dlg.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
								dlg.setTitleId(R.string.dlg_title_name);
								dlg.show(getSupportFragmentManager(), "dlg_enter_name");
								break;
							case R.id.bookTripPhone:
								dlg = EnterTextDialog.newInstance(3);
								dlg.setInputType(InputType.TYPE_CLASS_PHONE);
								dlg.setTitleId(R.string.dlg_title_phone);
								dlg.show(getSupportFragmentManager(), "dlg_enter_phone");
								break;
							case R.id.bookTripPickup:
								i = new Intent(this, Map.class);
								m_mapData.setStopType(StopType.PICKUP);
								i.putExtra("com.norrador.taxiapp.mapdata", m_mapData);
								i.putExtra("com.norrador.taxiapp.pkupaddr", m_currentBooking.getAddress());
								i.putExtra("com.norrador.taxiapp.dropaddr", m_currentBooking.getStopAddress());
								startActivityForResult(i, 1);
								break;
							case R.id.bookTripWhen:
								android.support.v4.app.DialogFragment dateTimeDialog = SetDateTimeDialog.newInstance(4);
								dateTimeDialog.show(getSupportFragmentManager(), "dlg_datetime");
								break;
							case R.id.bookTripNotes:
								dlg = EnterTextDialog.newInstance(5);
								dlg.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
								dlg.setMessageId(R.string.dlg_msg_notes);
								dlg.setTitleId(R.string.dlg_title_notes);
								dlg.setEnteredText(m_currentBooking.getNotes());
								dlg.show(getSupportFragmentManager(), "dlg_enter_notes");
								break;
							case R.id.bookTripNbrPax:
								dlg = EnterTextDialog.newInstance(6);
								dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
								dlg.setMessageId(R.string.dlg_msg_nbr_pax);
								dlg.setTitleId(R.string.dlg_title_nbr_pax);
								dlg.setEnteredText(String.valueOf(m_currentBooking.getPaxCount()));
								dlg.show(getSupportFragmentManager(), "dlg_nbr_pax");
								break;
							case R.id.bookTripNbrWC:
								dlg = EnterTextDialog.newInstance(21);
								dlg.setInputType(InputType.TYPE_CLASS_TEXT);
								dlg.setMessageId(R.string.dlg_msg_nbr_wc);
								dlg.setTitleId(R.string.dlg_title_nbr_wc);
								dlg.setEnteredText(m_currentBooking.getWcInfo());
								dlg.show(getSupportFragmentManager(), "dlg_nbr_wc");
								break;
							}
						}
					}
					// Called for every release on a view that is not the selected row, whether or
					// not it landed inside.
					v.performClick();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(getResources().getColor(R.color.table_bg_color));
					return true;
				}
			}
		} catch (Exception ex) {
			Common.logError(ex, "bookTrip.onTouch");
		}
		// Moves and other actions, and any exception, return false.
		return false;
	}
	
}
