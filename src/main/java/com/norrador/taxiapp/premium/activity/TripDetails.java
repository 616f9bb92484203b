/*
 * Shows one locally stored trip, loaded by the trip number passed in the intent, and handles what
 * the user can do with it: cancel or delete, repeat, view on a map, open fleet info, rate the
 * driver and pay the fare. Most actions open a dialog fragment created with a numeric id. That id
 * comes back through onDialogAction, onStringResult, onDateSet or onPaymentResult, which then
 * start a TripDetailsWebTask with a numeric code, edit the trip or finish the activity. The trip,
 * fleet, serviceTask, payDialog and pending-flag fields carry state between these callbacks.
 * Status polling runs on the handler from onResume until onPause.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.StatusService;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.premium.data.StopType;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.dialog.DateTimeResultListener;
import com.norrador.taxiapp.premium.dialog.DateTimeDialog;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.EnterTextDialog;
import com.norrador.taxiapp.premium.dialog.ListDialog;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.PayFareDialog;
import com.norrador.taxiapp.premium.dialog.PaymentResultListener;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;
import com.norrador.taxiapp.premium.dialog.RateDriverDialog;
import com.norrador.taxiapp.premium.dialog.RepeatTripDialog;
import com.norrador.taxiapp.premium.dialog.StringResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as the listener for every dialog it opens, so each callback must tell its dialogs apart by
 * the id or request code given at newInstance.
 */
public class TripDetails extends FragmentActivity
	implements View.OnClickListener, DateTimeResultListener, DialogActionListener, StringResultListener, PaymentResultListener {
	
	/**
	 * Comes from the intent extra and defaults to 0 when absent. copyToNewTrip overwrites it with
	 * the trip's number after the copy.
	 */
	private int tripNumber;
	protected int paxCount;
	protected Trip trip;
	protected Fleet fleet;
	/**
	 * Cancelled in onPause together with the pending poll.
	 */
	protected TripDetailsWebTask statusTask;
	/**
	 * Holds only the most recently started user-triggered task. Each new request replaces the
	 * reference, and dialog 3 cancels whatever it holds.
	 */
	protected TripDetailsWebTask serviceTask;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * poll runnable runs on the UI thread.
	 */
	Handler handler = new Handler();
	Runnable statusRunnable = new TripDetailsPollRunnable(this);
	/**
	 * Null means the repeated trip keeps its time. It is set by onDateSet or seeded with the
	 * current time before the date dialog opens.
	 */
	protected Calendar scheduledTime;
	protected ProgressDialogFragment waitingFareDialog;
	private String comment;
	/**
	 * Set only by onBackPressed, so saving the rating in dialog 8 also closes the activity.
	 */
	private boolean finishAfterRating;
	private boolean rateOnResume;//show rate driver dialog on resume when a paid amount was passed in
	private boolean couponPending;//set when coupon list is displayed before paying for trip
	private PayFareDialog payDialog; //kept so a coupon chosen from the list can be applied to it
	protected volatile boolean fareDialogShown;//tracks when dialog prompting user for fare is displayed
	private Button payButton;
	/**
	 * Mirrors whether the stored user is activated. It decides whether the fare row and pay button
	 * exist at all.
	 */
	boolean fareEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_tripdetails);

			fareDialogShown = false;
			//get trip from database
			Intent intent = getIntent();
			tripNumber = intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0);
			boolean showMap = intent.getBooleanExtra("com.norrador.taxiapp.showmap", true);
			boolean update = intent.getBooleanExtra("com.norrador.taxiapp.forceupdate", false);
			double paid = intent.getDoubleExtra("com.norrador.taxiapp.paid", 0);
			trip = null;
			fleet = null;

			Button btnFleetInfo = findViewById(R.id.btnFleetInfo);
			payButton = findViewById(R.id.btnPayForTrip);
			finishAfterRating = false;
			fareEnabled = false;
			couponPending = false;
			scheduledTime = null;
			// A positive paid extra, for example 12.50, makes the first onResume open the rating
			// dialog.
			rateOnResume = (paid > 0);

			// Must run before populateDetails and the listener setup, because both read trip and
			// fareEnabled, which loadTrip sets.
			loadTrip(paid, update);
			populateDetails();
			//enable auxiliary buttons
			if (trip != null) {
				//set click listeners
				if (showMap)
					findViewById(R.id.btnDetailShowMap).setOnClickListener(this);
				else
					findViewById(R.id.btnDetailShowMap).setVisibility(View.GONE);
				findViewById(R.id.btnCancelTrip).setOnClickListener(this);
				findViewById(R.id.btnRepeatTrip).setOnClickListener(this);
				btnFleetInfo.setOnClickListener(this);
				// The listener is attached only when fares are enabled. populateDetails can still
				// hide the button later when the trip cannot be paid.
				if (fareEnabled)
					payButton.setOnClickListener(this);
				else
					payButton.setVisibility(View.GONE);
			} else {
				// INVISIBLE keeps the button row's space in the layout, while GONE removes the
				// fleet and pay buttons entirely.
				findViewById(R.id.layoutTripButtons).setVisibility(View.INVISIBLE);
				btnFleetInfo.setVisibility(View.GONE);
				payButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.onCreate");
		}
	}
	
	@Override
	protected void onPause() {
		try {
			if (trip != null) {
				Common.log("Stoping status updates...");
				// Drops any poll still queued on the handler so nothing runs while paused. A
				// running status task is cancelled with interruption.
				handler.removeCallbacks(statusRunnable);
				if (statusTask != null)
					statusTask.cancel(true);
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.onPause");
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			//start the status service
			StatusService.getInstance().start(getApplicationContext());
			if (trip != null) {
				Common.log("Starting status updates...");
				// The first poll runs 500 ms after resume.
				handler.postDelayed(statusRunnable, 500);
			}
			if (rateOnResume) {
				// Cleared before the dialog is shown, so later resumes do not ask for a rating
				// again.
				rateOnResume = false;
				showRateDriverDialog();
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.onResume");
		}
		super.onResume();
	}
	
	private void loadTrip(double paid, boolean update) {
		//get trip from database
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
			dbAdapter.open();
			trip = dbAdapter.getTrip(tripNumber);
			if (trip != null) {
				fleet = dbAdapter.getFleet(trip.getFleetId());
				// A paid amount from the intent is stored on the trip. The trip is written back
				// only when paid or update actually changed it.
				if (paid > 0)
					trip.setPaid(paid);
				if (update)
					trip.setLastUpdateDt(0L);
				if (paid > 0 || update)
					dbAdapter.updateTrip(trip);
			}
			// Read even when the trip number was not found, so fareEnabled never stays at its
			// onCreate value when the lookup succeeds.
			fareEnabled = dbAdapter.getUserInfo().isActivated();
			dbAdapter.close();
		} catch (Exception e) {
			Common.logError(e, "TripDetails.loadTrip");
		}
	}
	
	private void startBookTrip() {
		//start book trip activity
		Intent intent = new Intent(this, BookTrip.class);
		intent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
		// Passes null when the user chose to keep the original scheduled time.
		intent.putExtra("com.norrador.taxiapp.date", scheduledTime);
		startActivity(intent);
	}
	
	private void populateDetails() {
		try {
			//show trip info
			TextView txtTripNbr = findViewById(R.id.txtDetailTripNbr);
			if (trip != null) {
				// Every field below falls back to an empty string when no trip was loaded.
				txtTripNbr.setText(Common.lastSixDigits(tripNumber));
			} else {
				txtTripNbr.setText("");
			}
			TextView txtName = findViewById(R.id.txtDetailName);
			if (trip != null) {
				txtName.setText(trip.getName());
			} else {
				txtName.setText("");
			}
			TextView txtPhone = findViewById(R.id.txtDetailPhone);
			if (trip != null) {
				txtPhone.setText(Common.formatPhoneNumber(trip.getPhone()));
			} else {
				txtPhone.setText("");
			}
			TextView txtPickup = findViewById(R.id.txtDetailPickup);
			if (trip != null) {
				txtPickup.setText(trip.getPickupAddress());
			} else {
				txtPickup.setText("");
			}
			TextView txtWhen = findViewById(R.id.txtDetailWhen);
			if (trip != null) {
				// Trips flagged as "now" show the fixed now text instead of a formatted pickup
				// time.
				if (trip.isNow()) {
					txtWhen.setText(R.string.txt_now);
				} else {
					txtWhen.setText(Common.formatDateTime(trip.getPickupTime()));
				}
			} else {
				txtWhen.setText("");
			}
			TextView txtNotes = findViewById(R.id.txtDetailNotes);
			if (trip != null) {
				txtNotes.setText(trip.getNotes());
			} else {
				txtNotes.setText("");
			}
			TextView txtTripStatus = findViewById(R.id.txtDetailStatus);
			if (trip != null) {
				txtTripStatus.setText(trip.getStatus());
			} else {
				txtTripStatus.setText("");
			}
			if (fareEnabled) {
				TextView txtTripFare = findViewById(R.id.txtDetailFare);
				if (trip != null) {
					if (trip.canPay()) {
						payButton.setVisibility(View.VISIBLE);
					} else {
						payButton.setVisibility(View.GONE);
					}
					// Once a payment is recorded, the paid amount replaces the fare and the label
					// changes to paid. Otherwise the current fare is shown.
					if (trip.getPaid() > 0) {
						txtTripFare.setText(Common.formatDecimal(trip.getPaid()));
						TextView lblTripFare = findViewById(R.id.lblTripFare);
						lblTripFare.setText(R.string.lbl_paid);
					} else {
						txtTripFare.setText(Common.formatDecimal(trip.getFare()));
					}
				} else {
					txtTripFare.setText("");
				}
			} else {
				findViewById(R.id.layoutTripFare).setVisibility(View.GONE);
			}
			if (trip != null) {
				Button btnCancelTrip = findViewById(R.id.btnCancelTrip);
				btnCancelTrip.setVisibility(View.VISIBLE);
				// The same isAwaitingPickup test in onClick decides which confirmation opens.
				// Trips that are neither awaiting pickup nor deletable hide the button.
				if (trip.isAwaitingPickup()) {
					btnCancelTrip.setText(R.string.btn_cancel_trip);
				} else if (trip.isDeletable()){
					btnCancelTrip.setText(R.string.btn_delete_trip);
				} else {
					btnCancelTrip.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.populateDetails");
		}
	}
	
	protected void copyToNewTrip(int newTripNbr) {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
			dbAdapter.open();
			dbAdapter.copyToNewTrip(trip, newTripNbr);
			// Re-reads the number from the trip, so tripNumber follows whatever number the copy
			// left on it.
			tripNumber = trip.getNbr();
			dbAdapter.close();
			// After the trip is renumbered locally, task 1 asks for its status.
			new TripDetailsWebTask(this, 1).execute((Void)null);
		} catch (Exception e) {
			Common.logError(e, "TripDetails.copyToNewTrip");
		}
	}
	
	@Override
	public void onDialogAction(int id, int button, int selection) {
		//handle user selection when a dialog is dismissed
		try {
			// The case values are the ids passed to each dialog's newInstance. Button 0 is the
			// confirming button for dialogs 0, 1, 14 and 17.
			switch (id) {
			case 0:
				//cancel trip only if yes button was pressed
				if (button == 0) {
					// Task 2 sends the cancellation and is kept in serviceTask, so dialog 3 can
					// cancel it.
					serviceTask = new TripDetailsWebTask(this, 2);
					serviceTask.execute((Void)null);
				}
				break;
			case 1:
				//delete trip only if yes button was pressed
				if (button == 0) {
					deleteTrip();
				}
				break;
			case 3:
				//cancel running web task
				Common.log("Canceling web service task...");
				serviceTask.cancel(true);
				break;
			case 2:
				//repeat trip option selected, optionally prompt for a new scheduled time
				if (button == 3) {
					if (selection == 0) {
						//dont change scheduled time
						scheduledTime = null;
						startBookTrip();
					} else if (selection == 1) {
						//change scheduled time, prompt for it with dialog
						if (scheduledTime == null)
							scheduledTime = Calendar.getInstance();
						// Dialog 18 reports through onDateSet, which ignores the request code and
						// books the repeat trip.
						DateTimeDialog dateTimeDialog = DateTimeDialog.newInstance(18, scheduledTime);
						dateTimeDialog.show(getSupportFragmentManager(), "dlg_date_time");
					}
				}
				break;
			case 14:
				// Cleared before anything else, whichever button closed the waiting dialog.
				fareDialogShown = false;// no longer displaying dialog to pay trip
				//prompt for fare if yes button was selected
				if (button == 0) {
					// Dialog 15's text returns to onStringResult case 15, which parses it as the
					// fare.
					EnterTextDialog enterFareDialog = EnterTextDialog.newInstance(15);
					enterFareDialog.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
					enterFareDialog.setTitleId(R.string.dlg_title_enter_fare);
					enterFareDialog.show(getSupportFragmentManager(), "dlg_enter_fare");
				}
				break;
			case 8:
				//prompt for comments when requested, otherwise save the rating
				if (button == 4) {
					EnterTextDialog comments = EnterTextDialog.newInstance(9);
					comments.setInputType(InputType.TYPE_CLASS_TEXT);
					comments.setTitleId(R.string.dlg_title_rating_comments);
					comments.show(getSupportFragmentManager(), "dlg_enter_comment");
				} else {
					// Any button other than 4 stores the rating locally. Only button 0 also sends
					// it to the server, together with the comment from dialog 9.
					trip.setDriverRating(selection);
					updateDetails(false);
					if (button == 0) {
						StatusService.getInstance().sendDriverRating(getApplicationContext(), tripNumber, selection, comment, trip.getServerIp());
					}
					if (finishAfterRating) {
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			case 10:
				if (fleet != null) {
					// Confirming dialog 10 clears the fleet's no-show fee and saves it. Nothing
					// happens when no fleet is loaded.
					fleet.setNoshowFee(0);
					updateFleet();
				}
				break;
			case 11:
				// A negative rating is treated as not yet rated.
				if (trip.getDriverRating() < 0) {
					showRateDriverDialog();
				}
				break;
			case 13:
				Intent intent = new Intent();
				MapData mapData = new MapData();
				mapData.setStopType(StopType.TRIP);
				intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
				if (trip.hasPickupLocation()) {
					Address pickupAddress = new Address(Locale.getDefault());
					pickupAddress.setAddressLine(0, trip.getPkupStreet());
					pickupAddress.setAddressLine(1, trip.getPkupCityState());
					// Coordinates are stored as integer millionths of a degree. For example,
					// 40712776 / 1E6 gives 40.712776.
					pickupAddress.setLatitude(trip.getPkupLat() / 1E6);
					pickupAddress.setLongitude(trip.getPkupLon() / 1E6);
					pickupAddress.setPostalCode(trip.getPkupZip());
					intent.putExtra("com.norrador.taxiapp.pkupaddr", pickupAddress);
				}
				if (trip.hasDropAddress()) {
					Address dropAddress = new Address(Locale.getDefault());
					dropAddress.setAddressLine(0, trip.getDropStreet());
					dropAddress.setLatitude(trip.getDropLat() / 1E6);
					dropAddress.setLongitude(trip.getDropLon() / 1E6);
					intent.putExtra("com.norrador.taxiapp.dropaddr", dropAddress);
				}
				intent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
				// Result code 2 plus the shared showPendingTripMap flag tell the caller to show
				// this trip's map.
				setResult(2, intent);
				Common.showPendingTripMap = true;
				finish();
				break;
			case 17:
				if (button == 0) {
					serviceTask = new TripDetailsWebTask(this, 6);
					// Unlike the other tasks started here, task 6 is set to show its progress
					// indicator.
					serviceTask.silent = false;//show progress indicator
					serviceTask.execute((Void)null);
				}
				break;
			case 16:
				if (button == 3) {
					CouponData coupon = Common.getInstance().getCoupons().get(selection);
					// A coupon is refused only when both its minimum and the fare are positive and
					// the minimum is higher. A minimum of 20 against a fare of 15 is refused, but
					// a fare of 0 lets any coupon through.
					if (coupon.getMinimumRideAmount() > 0 && trip.getFare() > 0 && coupon.getMinimumRideAmount() > trip.getFare()) {
						MessageDialog dialog = MessageDialog.newInstance(-1, false);
						dialog.setTitleId(R.string.title_my_coupons);
						dialog.setMessageId(R.string.dlg_msg_cant_use_coupon);
						dialog.show(getSupportFragmentManager(), "dlg_cant_use_coupon");
					} else if (couponPending) {
						//the coupon list was opened from the payment dialog, so apply the selected coupon to it
						payDialog.setCoupon(coupon);
					}
				}
				// Reset on every outcome of the list, so a later list shown from elsewhere is not
				// applied to the payment dialog.
				couponPending = false;
				break;
			default:
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetail.onDialogAction");
		}
	}
	
	@Override
	public void onPaymentResult(int id, int button, PaymentInfo paymentInfo) {
		// Button 0 pays through task 7 with the dialog's payment details. Button 1 opens the
		// coupon list and marks it as opened for this payment.
		if (button == 0) {
			//try to pay fare
			serviceTask = new TripDetailsWebTask(this, 7);
			serviceTask.paymentInfo = paymentInfo;
			serviceTask.execute((Void)null);
		} else if (button == 1) {
			couponPending = true;
			showCoupons();
		}
	}

	@Override
	public void onStringResult(int requestCode, String value) {
		try {
			switch (requestCode) {
			case 19:
				paxCount = 1;
				value = value.trim();
				if (value.length() > 0) {
					try {
						// Blank, non-numeric, zero or negative input all leave paxCount at 1; "
						// 3 " gives 3.
						paxCount = Integer.parseInt(value);
						if (paxCount <= 0)
							paxCount = 1;
					} catch (Exception e) {}
				}
				// Reopens the repeat dialog after the passenger count has been entered.
				RepeatTripDialog.newInstance(2).show(getSupportFragmentManager(), "dlg_repeat");
				break;
			case 15:
				double fare = 0;
				// Empty input leaves the fare at 0 and only shows the toast. Non-numeric input
				// throws, and the outer catch logs it without a toast.
				if (value.length() > 0)
					fare = Common.roundToCents(Double.parseDouble(value));
				if (fare == 0) {
					Toast.makeText(this, R.string.msg_no_fare, Toast.LENGTH_LONG).show();
				} else {
					// The fare is stored before payFare, because payFare builds its payment info
					// from trip.getFare().
					trip.setFare(fare);
					updateDetails(false);
					payFare();
				}
				break;
			case 9:
				// Held until dialog 8 sends the rating. showRateDriverDialog resets it.
				comment = value;
				break;
			default:
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetail.onInputDialogDone");
		}
	}

	@Override
	public void onDateSet(int requestCode, Calendar date) {
		//set chosen date and time when it is selected
		scheduledTime = date;
		//repeat trip with the new scheduled time
		startBookTrip();
	}
	
	protected void updateDetails(boolean isUpdatedFromServer) {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
			dbAdapter.open();
			// Saves the trip and re-reads its fleet on every call. The screen is redrawn only for
			// server updates.
			dbAdapter.updateTrip(trip);
			fleet = dbAdapter.getFleet(trip.getFleetId());
			dbAdapter.close();
			if (isUpdatedFromServer)
				populateDetails();
			if (fleet == null) {
				// Task 3 is started whenever the fleet for the trip is still missing locally.
				serviceTask = new TripDetailsWebTask(this, 3);
				serviceTask.execute((Void)null);
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.updateDetails");
		}
	}
	
	protected void deleteTrip() {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
			dbAdapter.open();
			dbAdapter.deleteTrip(tripNumber);
			dbAdapter.close();
			// RESULT_OK tells the caller that the trip list changed.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			Common.logError(e, "TripDetails.deleteTrip");
		}
	}
	
	private void showCantPayDialog() {
		MessageDialog cantPayDialog = MessageDialog.newInstance(20, false);
		cantPayDialog.setMessageId(R.string.dlg_msg_cant_pay);
		cantPayDialog.setTitleId(R.string.dlg_title_trip_payment);
		cantPayDialog.show(getSupportFragmentManager(), "dlg_cant_pay");
	}
	/**
	 * Payment needs fleet data: an empty merchant id means the trip cannot be paid, and a missing
	 * fleet is fetched by task 3 while the user is told to wait.
	 */
	protected void payFare() {
		if (fleet != null && fleet.getMerchantId().length() == 0) {
			showCantPayDialog();
		} else if (fleet == null) {
			//fleet info is not loaded yet, request it
			MessageDialog dialog = MessageDialog.newInstance(12, false);
			dialog.setTitleId(R.string.title_pay_fare);
			dialog.setMessageId(R.string.dlg_msg_missing_fleet_info);
			dialog.show(getSupportFragmentManager(), "dlg_missing_fleet");
			serviceTask = new TripDetailsWebTask(this, 3);
			serviceTask.execute((Void)null);
		} else {
			PaymentInfo paymentInfo = new PaymentInfo();
			paymentInfo.setFare(trip.getFare());
			// Tip uses the fleet's tip percent and the surcharge is its booking fee. payDialog is
			// kept so onDialogAction case 16 can apply a coupon to it.
			paymentInfo.calculateTip(fleet.getTipPercent());
			paymentInfo.setSurcharge(fleet.getBookingFee());
			payDialog = PayFareDialog.newInstance(7, paymentInfo);
			payDialog.show(getSupportFragmentManager(), "dlg_pay_fare");
		}
	}

	protected void updateFleet() {
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
			dbAdapter.open();
			dbAdapter.updateFleet(fleet);
			dbAdapter.close();
		} catch (Exception e) {
			Common.logError(e, "TripDetails.updateFleet");
		}
	}
	private void showCoupons() {
		ArrayList<String> coupons = new ArrayList<String>();
		for (CouponData coupon: Common.getInstance().getCoupons()) {
			coupons.add(coupon.toString());
		}
		// With no coupons, the flag is cleared because no list will report back. The "Check Again"
		// button of dialog 17 starts task 6.
		if (coupons.size() == 0) {
			//provide button to load coupons
			couponPending = false;
			MessageDialog dialog = MessageDialog.newInstance(17, true);
			dialog.setMessageId(R.string.dlg_msg_no_coupons2);
			dialog.setTitleId(R.string.title_my_coupons);
			dialog.setCancelText("OK");
			dialog.setOkText("Check Again");
			dialog.show(getSupportFragmentManager(), "dlg_no_coupons");
		} else {
			// List positions follow the order of Common's coupon list, which case 16 indexes again
			// with the selection.
			ListDialog list = ListDialog.newInstance(16, coupons, false);
			list.setTitleId(R.string.title_my_coupons);
			list.setMessage("Your coupons for this trip:");
			list.show(getSupportFragmentManager(), "dlg_place_types");
		}
	}
	private void showRateDriverDialog() {
		// Clears any earlier comment so a new rating is not sent with stale text.
		comment = "";
		RateDriverDialog dialog = RateDriverDialog.newInstance(8);
		dialog.show(getSupportFragmentManager(), "dlg_rate_driver");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from a child activity is forwarded to the caller with code 2, and this
		// screen closes.
		if (resultCode == RESULT_OK) {
			setResult(2, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (trip == null) {
			super.onBackPressed();
		} else {
			// An unrated trip that is awaiting payment or already paid asks for a rating first.
			// The activity then finishes once the rating is saved.
			if (trip.getDriverRating() < 0 && (trip.isAwaitingPayment() || trip.getPaid() > 0)) {
				finishAfterRating = true;
				showRateDriverDialog();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnCancelTrip:
				// Cancel asks with dialog 0, which talks to the server. Any other state asks with
				// dialog 1, which deletes the local trip only.
				if (trip.isAwaitingPickup()) {
					//confirm cancelling the trip
					MessageDialog confirmCancel = MessageDialog.newInstance(0, true);
					confirmCancel.setMessageId(R.string.msg_cancel_trip);
					confirmCancel.setTitleId(R.string.btn_cancel_trip);
					confirmCancel.setCancelId(R.string.btn_no);
					confirmCancel.setOkId(R.string.btn_yes);
					confirmCancel.show(getSupportFragmentManager(), "dlg_cancel");
				} else {
					MessageDialog confirmDelete = MessageDialog.newInstance(1, true);
					confirmDelete.setMessageId(R.string.msg_delete_trip);
					confirmDelete.setTitleId(R.string.btn_delete_trip);
					confirmDelete.setOkId(android.R.string.yes);
					confirmDelete.show(getSupportFragmentManager(), "dlg_delete");
				}
				break;
			case R.id.btnDetailShowMap:
				Intent mapIntent = new Intent(this, Map.class);
				MapData mapData = new MapData();
				mapData.setStopType(StopType.TRIP);
				mapIntent.putExtra("com.norrador.taxiapp.mapdata", mapData);
				mapIntent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
				// showtrip is set false here. The map is also given the trip number and a TRIP
				// stop type.
				mapIntent.putExtra("com.norrador.taxiapp.showtrip", false);
				startActivity(mapIntent);
				break;
			case R.id.btnRepeatTrip:
				// Starts from the trip's passenger count; onStringResult case 19 replaces it
				// with what the user enters.
				paxCount = trip.getNbrPax();
				RepeatTripDialog.newInstance(2).show(getSupportFragmentManager(), "dlg_repeat");
				break;
			case R.id.btnFleetInfo:
				Intent intent = new Intent(this, FleetInfo.class);
				intent.putExtra("com.norrador.taxiapp.fleetid", trip.getFleetId());
				intent.putExtra("com.norrador.taxiapp.serverip", trip.getServerIp());
				startActivity(intent);
				break;
			case R.id.btnPayForTrip:
				//pay fare for trip
				if (trip.getFare() > 0) {
					payFare();
				} else {
					//fare not known yet: status polls ask the driver while dialog 14 is up
					fareDialogShown = true;
					waitingFareDialog = ProgressDialogFragment.newInstance(14);
					waitingFareDialog.setTitleId(R.string.title_pay_fare);
					waitingFareDialog.setMessageId(R.string.dlg_msg_waiting_fare);
					waitingFareDialog.setPositiveButtonId(R.string.dlg_title_enter_fare);
					waitingFareDialog.show(getSupportFragmentManager(), "dlg_waiting_fare");
				}
				break;
			default:
			}
		} catch (Exception e) {
			Common.logError(e, "TripDetails.onClick");
		}
	}

}
