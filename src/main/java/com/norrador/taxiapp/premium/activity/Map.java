/*
 * Runs a map screen that either picks a pickup or drop address or follows a booked trip, chosen by
 * the stop type in the incoming MapData. onCreate reads the intent extras and sets the
 * address-entry state. onResume builds the map, registers with GpsChecker and schedules
 * refreshTask. Typed addresses are geocoded through StatusService with callback attached, and
 * dialog, text and payment results come back through the listener methods keyed by numeric dialog
 * ids, often starting a MapWebServiceTask held in activeTask. Pickup, drop and cab markers live in
 * fields and lists that setMapZoom fits the camera around, and trip screens redraw through
 * updateTripStatus.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.GpsChecker;
import com.norrador.taxiapp.premium.cache.LocationCallback;
import com.norrador.taxiapp.premium.cache.StatusService;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.LocationCache;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.MapMarker;
import com.norrador.taxiapp.premium.data.PaymentInfo;
import com.norrador.taxiapp.premium.data.PinKind;
import com.norrador.taxiapp.premium.data.RecentAddress;
import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premium.data.StopType;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.CabInfoDialog;
import com.norrador.taxiapp.premium.dialog.ChooseAddrDialog;
import com.norrador.taxiapp.premium.dialog.ChoosePlaceDialog;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.EnterTextDialog;
import com.norrador.taxiapp.premium.dialog.ListDialog;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.PayFareDialog;
import com.norrador.taxiapp.premium.dialog.PaymentResultListener;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;
import com.norrador.taxiapp.premium.dialog.StringResultListener;
import com.norrador.taxiapp.premium.forms.ImageCacheFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Map extends FragmentActivity implements TextWatcher, View.OnClickListener, DialogActionListener,
    StringResultListener, PaymentResultListener, LocationCallback, com.google.android.gms.maps.j,
    com.google.android.gms.maps.k, com.google.android.gms.maps.l {

    /**
     * Volatile, so writes on one thread are seen on others. cancelRequested is set by
     * cancelPendingTasks and by the progress dialogs 0 and 2, and it is cleared before a new Done
     * lookup or a find-me request. addressEntryMode decides whether Done geocodes the typed fields
     * or uses selectedAddress.
     */
    protected volatile boolean cancelRequested, addressEntryMode, returnResult,
	    fareDialogPending, pickupPending, mapReady, zoomLocked, locationFixed;
    /**
     * Holds the stop type, booking mode, fleet id, site name, server address and notes. It is read
     * from the intent in onCreate, or defaulted when absent, and replaced from the result intent
     * when request 1 returns OK.
     */
    protected MapData mapData;
    protected Trip trip;
    protected UserInfo userInfo;
    protected Button doneButton;
    protected String street, city, state;
    /**
     * selectedAddress is what Done returns or books with. It starts as pickupAddress or
     * dropAddress and is replaced by geocode, recent, airport or list choices. Dialog 5's plain
     * typed-address choice sets it to null outside returnResult mode.
     */
    protected Address pickupAddress, dropAddress, selectedAddress;
    /**
     * Results of the last geocode, listed by showChooseAddrDlg. Choices in dialogs 5 and 6 index
     * into its address list, and a "more" action passes it back to geocode.
     */
    protected SearchResults savedAddresses;
    protected StatusService geocoder;
    /**
     * Each new request overwrites activeTask, so cancelPendingTasks can only cancel the most
     * recent one. tripStatusTask and vehicleLookupTask are cancelled there too when set.
     */
    protected MapWebServiceTask tripStatusTask, activeTask, vehicleLookupTask;
    protected GoogleMap googleMap;
    protected ProgressDialogFragment progressDialog;
    protected CabInfoDialog cabInfoDialog;
    /**
     * refreshTask is posted 500 ms after onResume except on drop screens, and removed in onPause
     * and cancelPendingTasks.
     */
    protected Handler handler = new Handler();
    Runnable refreshTask = new MapUpdateTask(this);
    MapCallbackHandler callback;
    /**
     * cabMarkers holds every cab MapMarker currently added. cabMarkerIds holds only the b() value
     * of the newest cab marker added with bringIntoView, and the marker click handler uses it to
     * tell cab markers apart.
     */
    protected ArrayList<MapMarker> cabMarkers;
    protected ArrayList<String> cabMarkerIds;
    /**
     * gpsRequestTime is stamped when the GPS fix dialog opens, and onLocationChanged measures its
     * 20 second cutoff from it.
     */
    protected long lastLookupTime, gpsRequestTime;
    protected float mapZoom;
    protected ArrayList<RecentAddress> recentAddresses;
    /**
     * Bitmap cache of 10 entries stored on ImageCacheFragment; onCreate reuses a cache already
     * held there and creates one only when the fragment has none.
     */
    protected android.support.v4.util.LruCache<String, android.graphics.Bitmap> iconCache;
    private Location currentLocation;
    private MapMarker pickupMarker, dropMarker;
    private Marker myLocationMarker;
    private Circle accuracyCircle;
    private LinearLayout parentLayout;
    private TextView tripStatusText;
    private Button completeTripButton, msgToDriverButton, trackMeButton, trackCabButton;
    private View tripTrackLayout;
    /**
     * applyCoupon marks that the coupon list was opened from the payment dialog, so a chosen
     * coupon is also pushed into paymentDialog. needsLocation tells onResume to start GPS once the
     * map exists.
     */
    private boolean applyCoupon, menuOpen, needsLocation;
    private Calendar tripDate;
    private PayFareDialog paymentDialog;
    private CouponData selectedCoupon;
	
	/**
	 * Copies the current trip to a new trip number in the local database, opening and closing the
	 * adapter around the single call. Errors are only logged, so callers cannot tell whether the
	 * copy happened.
	 */
	protected void copyToNewTrip(int newTripNbr) {
		
		try {
			DbAdapter db = DbAdapter.getInstance(getApplicationContext());
			db.open();
			db.copyToNewTrip(trip, newTripNbr);
			db.close();

			// The in-memory trip's last update time is reset to 0 only after the copy succeeds. If
			// the copy throws, the old time is kept.
			trip.setLastUpdateDt(0L);
		}
		catch (Exception e) {
			Common.logError(e, "Map.copyToNewTrip");
		}
	}
	/**
	 * Switches the layout to trip mode and loads the trip named by the tripnbr extra, defaulting
	 * to trip 0. It applies any fare or paid amount passed in, rebuilds the pickup and drop
	 * Address objects from the stored trip and copies fleet, server and site into mapData. It ends
	 * by setting up the trip buttons.
	 */
	private void loadTrip(Intent intent) {

        setTitle(R.string.title_trip_details);
        findViewById(R.id.layoutMapAddress).setVisibility(View.GONE);
        findViewById(R.id.layoutMapTrip).setVisibility(View.VISIBLE);
        // The showtrip extra defaults to true, so the trip info button is hidden only when a
        // caller passes false explicitly.
        if (!intent.getBooleanExtra("com.norrador.taxiapp.showtrip", true)) {
        	findViewById(R.id.btnMapTripInfo).setVisibility(View.GONE);
        }
        else {
        	findViewById(R.id.btnMapTripInfo).setOnClickListener(this);
        }
        tripStatusText = findViewById(R.id.txtMapTripStatus);
        completeTripButton = findViewById(R.id.btnMapCompleteTrip);
        completeTripButton.setOnClickListener(this);
        msgToDriverButton = findViewById(R.id.btnMapMsgToDriver);
        msgToDriverButton.setOnClickListener(this);
        tripTrackLayout = findViewById(R.id.layoutMapTrack);
        trackMeButton = findViewById(R.id.btnMapTrackMe);
        trackMeButton.setOnClickListener(this);
        trackCabButton = findViewById(R.id.btnMapTrackCab);
        trackCabButton.setOnClickListener(this);
        // Car-service builds relabel the track-cab button; the click handling is the same either
        // way.
        if (Common.isCarService()) {
        	trackCabButton.setText(R.string.btn_car);
        }
        double fare = intent.getDoubleExtra("com.norrador.taxiapp.fare", 0D);
        double paid = intent.getDoubleExtra("com.norrador.taxiapp.paid", 0D);
        DbAdapter db = DbAdapter.getInstance(getApplicationContext());
        db.open();
        trip = db.getTrip(intent.getIntExtra("com.norrador.taxiapp.tripnbr", 0));
        // Only positive amounts override the stored trip. The database write happens only when at
        // least one was given, so opening the screen without these extras changes nothing on disk.
        if (fare > 0) {
        	trip.setFare(fare);
        }
        if (paid > 0) {
        	trip.setPaid(paid);
        }
        if (fare > 0 || paid > 0) {
        	db.updateTrip(trip);
        }
        userInfo = db.getUserInfo();
        mapData.setFleetId(trip.getFleetId());
        db.close();
        pickupAddress = new Address(Locale.getDefault());
        pickupAddress.setAddressLine(0, trip.getPkupStreet());
        pickupAddress.setAddressLine(1, trip.getPkupCityState());
        // Trip coordinates are stored scaled by a million: a stored 40712776 becomes 40.712776
        // degrees here.
        pickupAddress.setLatitude(trip.getPkupLat() / 1E6);
        pickupAddress.setLongitude(trip.getPkupLon() / 1E6);
        pickupAddress.setPostalCode(trip.getPkupZip());
        selectedAddress = pickupAddress;
        // Without a drop address on the trip, dropAddress is null and setUpMapIfNeeded adds no
        // drop pin.
        if (trip.hasDropAddress()) {
            dropAddress = new Address(Locale.getDefault());
            dropAddress.setAddressLine(0, trip.getDropStreet());
            dropAddress.setAddressLine(1, trip.getDropCityState());
            dropAddress.setLatitude(trip.getDropLat() / 1E6);
            dropAddress.setLongitude(trip.getDropLon() / 1E6);
        }
        else {
            dropAddress = null;
        }
        mapData.setFleetId(trip.getFleetId());
        mapData.setServerIp(trip.getServerIp());
        mapData.setSiteName(trip.getSite());
        tripStatusText.setText(trip.getStatus());
        // For a user who is not activated the pay button is hidden. Otherwise it is relabelled as
        // pay, and updateTripButtons then shows or hides it by trip.canPay().
        if (completeTripButton != null && !userInfo.isActivated()) {
        	completeTripButton.setVisibility(View.INVISIBLE);
        }
        else {
    		completeTripButton.setText(R.string.btn_pay);
    	}
        // A non-null tag on trackMeButton selects "track me" mode. The two track buttons swap this
        // tag as a pair, and updateTripButtons and updateTripStatus read it.
        trackMeButton.setTag(trip);
        updateTripButtons();
	}
	/**
	 * Validates the typed street, city and state in that order and shows a toast for the first
	 * blank one, so only one message appears per attempt. Valid input is stored in fields for
	 * later use by dialog 5 and the "more" lookups, a progress dialog with id 0 is shown, and an
	 * asynchronous geocode is started with callback. actionIsResult becomes returnResult, which
	 * makes finishMapIt hand the address back and close instead of placing a pin.
	 */
	private void doMapIt(String stLine, String city, String state, boolean actionIsResult) {

		try {
			if (stLine.trim().length() == 0) {
				Toast.makeText(this, R.string.msg_map_no_address, Toast.LENGTH_LONG).show();
				return;
			}
			else if (city.trim().length() == 0) {
				Toast.makeText(this, R.string.msg_map_no_city, Toast.LENGTH_LONG).show();
				return;
			}
			else if (state.trim().length() == 0) {
				Toast.makeText(this, R.string.msg_map_no_state, Toast.LENGTH_LONG).show();
				return;
			}
			this.street = stLine;
			this.city = city;
			this.state = state;
			// Dialog id 0 routes its action to onDialogAction, which only sets cancelRequested.
			progressDialog = ProgressDialogFragment.newInstance(0);
			progressDialog.setTitleId(R.string.dlg_title_map_it);
			progressDialog.setMessageId(R.string.dlg_msg_mapping_addr);
			progressDialog.setIconId(R.drawable.maptaxi);
			progressDialog.show(getSupportFragmentManager(), "dlg_map_it");
			// The StatusService instance is fetched lazily and kept, so later "more" requests from
			// dialogs 5 and 6 reuse the same geocoder.
			if (geocoder == null) {
				geocoder = StatusService.getInstance();
			}
			returnResult = actionIsResult;
			geocoder.geocode(this, stLine, city, state, null, callback);
		}
		catch (Exception e) {
			Common.logError(e, "Map.doMapIt");
		}
	}
	/**
	 * Reverse geocodes currentLocation behind progress dialog 2. Cancelling that dialog sets
	 * cancelRequested and calls geocoder.cancel(). The result arrives through callback, not
	 * through a return value.
	 */
	private void getCurrentAddress() {

		try {
			if (geocoder == null) {
				geocoder = StatusService.getInstance();
			}
			progressDialog = ProgressDialogFragment.newInstance(2);
			progressDialog.setMessageId(R.string.dlg_msg_rev_geocode);
            progressDialog.setTitleId(R.string.dlg_title_gps_fix);
            progressDialog.setIconId(R.drawable.maptaxi);
            progressDialog.show(getSupportFragmentManager(), "dlg_find_me");
            // The location must be handed to the geocoder before reverseGeocode, which takes no
            // coordinates of its own.
            geocoder.setLocation(currentLocation);
            geocoder.reverseGeocode(this, callback);
		}
		catch (Exception e) {
			Common.logError(e, "Map.getCurrentAddress");
		}
	}
	/**
	 * Hides the soft keyboard using parentLayout's window token. It runs on every click and on map
	 * taps so the keyboard does not cover the map.
	 */
	private void hideKeyboard() {

		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(parentLayout.getWindowToken(), 0);
		}
		catch (Exception e) {
			Common.logError(e, "Map.hideKeyboard");
		}
	}
	/**
	 * Builds the map only while googleMap is null. If the fragment yields no map, nothing is
	 * registered and mapReady stays false; the next onResume tries again.
	 */
	private void setUpMapIfNeeded() {

		try {
			if (googleMap == null) {

		        googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).b();
		        if (googleMap != null) {
		        	
		        	// The casts pick which interface overload registers this activity, so the
		        	// activity receives all three kinds of map callback.
		        	googleMap.a((com.google.android.gms.maps.j)this);
		        	googleMap.a((com.google.android.gms.maps.k)this);
		        	googleMap.a((com.google.android.gms.maps.l)this);
		        	// Pins are added in a fixed order: pickup, then drop, then the trip's cab.
		        	addPickupMarker();
		            if (dropAddress != null && dropAddress.hasLatitude() && dropAddress.hasLongitude()) {
		            	// An Address with no lines reports a max index of -1, so the drop pin then
		            	// gets a null description.
		            	if (dropAddress.getMaxAddressLineIndex() >= 0) {
		            		addMapMarker(new MapMarker("", dropAddress.getAddressLine(0), dropAddress.getLatitude(),
		            				dropAddress.getLongitude(), PinKind.DROP), false);
		            	}
		            	else {
		            		addMapMarker(new MapMarker("", null, dropAddress.getLatitude(),
		            				dropAddress.getLongitude(), PinKind.DROP), false);
		            	}
		            }
		            if (trip != null) {
		            	// Cab coordinates use the same scale as the trip's stops. The marker is
		            	// skipped when either field of the built point is zero, which is how an
		            	// unset cab position reads.
		            	LatLng latLng = new LatLng(trip.getCabLat() / 1E6, trip.getCabLon() / 1E6);
		            	if (latLng.a != 0 && latLng.b != 0) {
		            		// Once a driver is assigned, the pickup pin is removed so the map
		            		// shows the cab instead.
		            		if (trip.isDriverAssigned()) {
		            			clearPickupMarker();
		            		}
		            		MapMarker marker = new MapMarker(trip.getCabDispTxt(), trip.getCabEta(),
		            				latLng.a, latLng.b, PinKind.CAB);
		            		marker.setHeading(trip.getCabDirection());
		            		// The cab's speed is stored in the marker's accuracy slot.
		            		// onLocationChanged only moves a marker whose accuracy value exceeds
		            		// 4, and updateTripStatus skips redraws while any cab marker's value
		            		// is below 30.
		            		marker.setAccuracy(trip.getCabSpeed());
		            		marker.setCategory(trip.getCabType(), trip.getFleetId());
		            		addMapMarker(marker, true);							
		            	}
		            }
		            // mapReady is set before the wide initial camera move; setMapZoom later
		            // replaces that view once any marker exists.
		            mapReady = true;
		            // start zoomed out over the continental US
	            	googleMap.a(CameraUpdateFactory.newLatLngZoom(new LatLng(39.8282, -98.5795), 4f));
		            googleMap.a(new MapCameraListener(this));
		        }
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.setUpMapIfNeeded");
		}
	}
	/**
	 * Loads the airport and station cache on first use. List dialog 26 then uses the chosen index
	 * with LocationCache.getAddress, so the names must stay in the cache's order.
	 */
	private void showAirportDialog() {

		LocationCache lc = LocationCache.getInstance();
		if (!lc.isLoaded()) {
			lc.load(getApplicationContext());
		}
		ListDialog dlg = ListDialog.newInstance(26, lc.getNames(), false);
    	dlg.setTitleId(R.string.dlg_title_airports_train);
    	dlg.setMessageId(R.string.dlg_msg_select_loc);
        dlg.show(getSupportFragmentManager(), "dlg_airports_list");
	}
	/**
	 * Builds one string per coupon in the same order as Common's coupon list, because dialog 22
	 * looks the coupon up by that position. With no coupons it shows dialog 21 instead, whose OK
	 * button is labelled to check again, and clears applyCoupon.
	 */
	private void showCoupons() {

		ArrayList<String> coupons = new ArrayList<String>();
		for (CouponData coupon : Common.getInstance().getCoupons()) {
			coupons.add(coupon.toString());
		}
		if (coupons.size() == 0) {
			applyCoupon = false;
			MessageDialog dlg = MessageDialog.newInstance(21, true);
			dlg.setMessageId(R.string.dlg_msg_no_coupons2);
			dlg.setTitleId(R.string.title_my_coupons);
			dlg.setCancelText("OK");
			dlg.setOkText("Check Again");
			dlg.show(getSupportFragmentManager(), "dlg_no_coupons");
		}
		else {
			ListDialog dlg = ListDialog.newInstance(22, coupons, false);
	    	dlg.setTitleId(R.string.title_my_coupons);
	    	dlg.setMessage("Your coupons for this trip:");
	        dlg.show(getSupportFragmentManager(), "dlg_place_types");
	    }
	}
	private void showNotesDialog() {

		// Dialog 23 returns the typed notes through onStringResult, which trims them into mapData
		// and the note view.
		EnterTextDialog dlg = EnterTextDialog.newInstance(23);
		dlg.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		dlg.setMessageId(R.string.dlg_msg_notes);
		dlg.setTitleId(R.string.dlg_title_notes);
		// Prefilled with the current notes, so saving again edits them rather than starting from
		// blank.
		dlg.setEnteredText(mapData.getNotes());
		dlg.show(getSupportFragmentManager(), "dlg_enter_notes");
	}
	/**
	 * Items are added in recentAddresses order, so the index returned by dialog 13 selects the
	 * same element.
	 */
	private void showRecentAddresses() {

		ChooseAddrDialog dlg = ChooseAddrDialog.newInstance(13);
        dlg.setTitleId(R.string.dlg_title_recent_addresses);
        for (RecentAddress ra : recentAddresses) {
        	dlg.addItem(ra.toString());
        }
        dlg.show(getSupportFragmentManager(), "dlg_choose_recent_addr");
	}
	/**
	 * In booking mode the list is opened as request 1 with the trip date; otherwise it is request
	 * 3 with mapData, whose OK result onActivityResult passes straight back to this screen's
	 * caller.
	 */
	private void openLocationList() {

		Intent intent = new Intent(this, SearchListActivity.class);
		if (mapData.isBookingMode()) {
			intent.putExtra("com.norrador.taxiapp.date", tripDate);
			startActivityForResult(intent, 1);
		}
		else {
			intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
			startActivityForResult(intent, 3);
		}
	}
	/**
	 * Sets the pay, message and tracking controls from the trip state. It reads userInfo, trip and
	 * the views bound in loadTrip, so it is only valid on trip screens.
	 */
	private void updateTripButtons() {
		
        // Complete trip button
        if (userInfo.isActivated()) {
            if (trip.canPay()) {
                completeTripButton.setVisibility(View.VISIBLE);
            }
            else {
            	completeTripButton.setVisibility(View.INVISIBLE);
            }
        }
        // Msg to driver button
        boolean buttonsVisible = false;
        // Message and track controls appear only for an open trip with a positive update frequency.
        // Tracking replaces messaging once a driver is assigned.
        if (trip.getUpdateFreq() > 0 && trip.isCurrent()) {
            buttonsVisible = true;
            if (trip.isDriverAssigned()) {
            	msgToDriverButton.setVisibility(View.GONE);
            	tripTrackLayout.setVisibility(View.VISIBLE);
            	// The blue background and white text mark the active tracking mode, chosen by
            	// whichever track button holds the tag.
            	if (trackMeButton.getTag() != null) {
                    trackMeButton.setBackgroundResource(R.drawable.btn_blue_bg);
                    trackCabButton.setBackgroundResource(R.drawable.btn_white_bg);
                    trackMeButton.setTextColor(Color.WHITE);
                    trackCabButton.setTextColor(Color.BLACK);
                }
                else {
                    trackMeButton.setBackgroundResource(R.drawable.btn_white_bg);
                    trackCabButton.setBackgroundResource(R.drawable.btn_blue_bg);
                    trackMeButton.setTextColor(Color.BLACK);
                    trackCabButton.setTextColor(Color.WHITE);
                }
            }
            else {
                msgToDriverButton.setVisibility(View.VISIBLE);
                // Clearing the tag re-enables the message dialog, since the click handler opens it
                // only when the tag is null.
                msgToDriverButton.setTag(null);
                tripTrackLayout.setVisibility(View.GONE);
            }
        }
        else {
            msgToDriverButton.setVisibility(View.INVISIBLE);
            tripTrackLayout.setVisibility(View.GONE);
        }
        // The whole button row collapses only when neither the message or tracking controls nor
        // the pay button are visible.
        if (!buttonsVisible && completeTripButton.getVisibility() == View.INVISIBLE) {
        	findViewById(R.id.layoutMapTripBtns).setVisibility(View.GONE);
        }
        else {
        	findViewById(R.id.layoutMapTripBtns).setVisibility(View.VISIBLE);
        }
	}
	/**
	 * Clearing needsLocation keeps onResume from restarting GPS after a deliberate stop.
	 */
	void stopLocationService() {
		
		needsLocation = false;
		GpsChecker.getInstance().stop();
	}
	/**
	 * Sets cancelRequested, drops the pending refresh and cancels each task that exists with
	 * interruption allowed. It is called before leaving the screen or handing the address on.
	 */
	private void cancelPendingTasks() {
		
		cancelRequested = true;
		handler.removeCallbacks(refreshTask);
		if (tripStatusTask != null) {
			tripStatusTask.cancel(true);
		}
		if (activeTask != null) {
			activeTask.cancel(true);
		}
		if (vehicleLookupTask != null) {
			vehicleLookupTask.cancel(true);
		}
	}
	
	/**
	 * Only onTextChanged reacts to edits; the other two TextWatcher callbacks are empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	/**
	 * Pending work is cancelled before the normal back handling. A failure while cancelling is
	 * logged and does not block leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		
		try {
			cancelPendingTasks();
		}
		catch (Exception e) {
			Common.logError(e, "Map.onBackPressed");
		}
		super.onBackPressed();
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }
    /**
     * Find-me clears cancelRequested, marks location as needed and starts GpsChecker. Because this
     * activity is registered in onResume, the result comes back through onServiceConnected and
     * onLocationChanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean handled = true;
    	switch (item.getItemId()) {
    	case R.id.menu_find_me:
    		cancelRequested = false;
    		needsLocation = true;
    		GpsChecker.getInstance().start(getApplicationContext(), false);
    		break;
    	case R.id.menu_recent_list:
    		showRecentAddresses();
    		break;
    	default:
    		handled = super.onOptionsItemSelected(item);
    		break;
    	}
    	return handled;
    }
	/**
	 * Dispatches every button handled by this screen. The keyboard is hidden first for all of
	 * them, and any exception is logged instead of propagating.
	 */
	@Override
	public void onClick(View v) {
		
		try {
			hideKeyboard();
			boolean success = true;
			switch (v.getId()) {

			case R.id.btnMapDone:
				// While the fields are being edited, Done geocodes them instead of returning
				// anything; the geocode result later leads to finishMapIt.
				if (addressEntryMode) {
					String stLine = ((EditText)findViewById(R.id.txtMapAddress)).getText().toString();
					String city = ((EditText)findViewById(R.id.txtMapCity)).getText().toString();
					String state = ((EditText)findViewById(R.id.txtMapState)).getText().toString();
					cancelRequested = false;
					doMapIt(stLine, city, state, false);
					break;
				}
				if (selectedAddress == null) {
					showInfoDialog(8, R.string.dlg_title_addr_lookup,
							R.string.dlg_msg_no_addr);
					break;
				}
				// Outside booking mode the selected address and mapData go back to the caller and
				// the screen finishes.
				if (!mapData.isBookingMode()) {
					cancelPendingTasks();
					Intent intent = new Intent();
					intent.putExtra("com.norrador.taxiapp.addr", selectedAddress);
		            intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
					setResult(RESULT_OK, intent);
					finish();
				}
				// must have site name and fleet id for booking
				else if (mapData.getSiteName().length() > 0 && mapData.getFleetId().length() > 0) {
	        		cancelPendingTasks();
					Intent intent = new Intent(this, BookTrip.class);
					intent.putExtra("com.norrador.taxiapp.addr", selectedAddress);
		            intent.putExtra("com.norrador.taxiapp.mapdata", mapData);
		            intent.putExtra("com.norrador.taxiapp.date", tripDate);
	                startActivityForResult(intent, 1);
				}
				else {
					showInfoDialog(9, R.string.dlg_title_no_site,
							R.string.dlg_msg_no_site);
					success = false;
				}
				// success is false only in the missing-site branch, so the recent list is also
				// updated after returning a result or starting BookTrip.
				if (success) {

					// update list of recent addresses
					RecentAddress ra = new RecentAddress(selectedAddress);
					DbAdapter db = DbAdapter.getInstance(getApplicationContext());
					db.open();
					// Matching relies on RecentAddress equality. A known address is marked used
					// and updated in place, while a new one goes to the front of the in-memory
					// list and into the database.
					if (recentAddresses.contains(ra)) {
						RecentAddress record = recentAddresses.get(recentAddresses.indexOf(ra));
						record.markUsed();
						db.updateRecentAddress(record);
					}
					else {
						recentAddresses.add(0, ra);
						db.addRecentAddress(ra);
					}
					db.close();
				}
				break;
				
			case R.id.btnMapPlaces:
				ChoosePlaceDialog dlg = ChoosePlaceDialog.newInstance(25);
				// The special places entry is offered only on pickup screens; nearby search needs
				// either a chosen address or a drop screen.
				dlg.setShowVanderbilt(Common.hasSpecialPlaces() && mapData.getStopType() == StopType.PICKUP);
				dlg.setShowRecent(true);
				dlg.setShowNearBy(selectedAddress != null || mapData.getStopType() == StopType.DROP);
		        dlg.setShowAirports(Common.hasAirports());
		        dlg.show(getSupportFragmentManager(), "dlg_choose_place");
		        break;
				
			case R.id.btnMapNoteToDriver:
			case R.id.txtMapNoteToDriver:
				showNotesDialog();
				break;
				
			case R.id.btnMapTripInfo:
				Intent intent = new Intent(this, TripDetails.class);
                intent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
                intent.putExtra("com.norrador.taxiapp.showmap", false);
                startActivityForResult(intent, 2);
				break;
				
			case R.id.btnMapCompleteTrip:
				// A known fare skips the waiting dialog and opens payment at once.
				if (trip.getFare() > 0) {
					payFare();
				}
				else {
					// The fare is not known yet: while dialog 3 is up, status polls ask the driver
					// for it, and the user may enter it instead.
					fareDialogPending = true;
					progressDialog = ProgressDialogFragment.newInstance(3);
					progressDialog.setTitleId(R.string.dlg_title_trip_payment);
					progressDialog.setMessageId(R.string.dlg_msg_waiting_fare);
					progressDialog.setPositiveButtonId(R.string.dlg_title_enter_fare);
					progressDialog.show(getSupportFragmentManager(), "dlg_waiting_fare");
				}
				break;
				
			case R.id.btnMapMsgToDriver:
				
				// The tag is null whenever updateTripButtons shows this button, so the message
				// dialog opens only then.
				if (msgToDriverButton.getTag() == null) {
	                EnterTextDialog msgDlg = EnterTextDialog.newInstance(19);
	                msgDlg.setInputType(InputType.TYPE_CLASS_TEXT |
	                		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	                msgDlg.setMessage("Enter text to send to driver.  Note, driver will not be able to respond to this message.");
	                msgDlg.setTitle("Message to Driver");
	                msgDlg.show(getSupportFragmentManager(), "dlg_msg_to_drv");
				}
				break;
				
			case R.id.btnMapTrackMe:
				// The two track buttons behave as a radio pair: tapping the active one does
				// nothing, and switching redraws with updateTripStatus without a database write or
				// fleet lookup.
				if (trackMeButton.getTag() == null) {
					trackCabButton.setTag(null);
					trackMeButton.setTag(trip);
					updateTripStatus(false, false);
				}
				break;
				
			case R.id.btnMapTrackCab:
				if (trackCabButton.getTag() == null) {
					trackCabButton.setTag(trip);
					trackMeButton.setTag(null);
					updateTripStatus(false, false);
				}
				break;
			case R.id.imgMenu:
				// menuOpen is set by onPrepareOptionsMenu and cleared by onOptionsMenuClosed, so
				// the menu image works as a toggle.
				if (menuOpen) {
					closeOptionsMenu();
				}
				else {
					openOptionsMenu();
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.onClick");
		}
	}
    /**
     * Resets every field explicitly, then sets up the screen for the stop type in mapData.
     * Listeners, the recent address list and userInfo are loaded only for pickup and drop screens;
     * trip screens get theirs in loadTrip. Any failure is logged and leaves the screen partly set
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_map);
            parentLayout = findViewById(R.id.layoutMapParent);
            doneButton = findViewById(R.id.btnMapDone);
            findViewById(R.id.imgMenu).setVisibility(View.VISIBLE);
        	findViewById(R.id.imgMenu).setOnClickListener(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            returnResult = false;
            pickupPending = false;
            fareDialogPending = false;
            zoomLocked = false;
            mapReady = false;
            locationFixed = false;
            selectedAddress = null;
            geocoder = null;
            street = city = state = "";
            savedAddresses = null;
            trip = null;
            tripStatusTask = vehicleLookupTask = null;
            googleMap = null;
            progressDialog = null;
            currentLocation = null;
            pickupMarker = dropMarker = null;
            myLocationMarker = null;
            cabMarkers = new ArrayList<>();
            accuracyCircle = null;
            pickupAddress = dropAddress = null;
            callback = new MapCallbackHandler(this);
            tripStatusText = null;
            completeTripButton = msgToDriverButton = null;
            lastLookupTime = gpsRequestTime = 0;
            recentAddresses = new ArrayList<>(10);
            cabMarkerIds = new ArrayList<>();
            applyCoupon = menuOpen = needsLocation = false;
            selectedCoupon = null;

    		Intent intent = getIntent();
            mapData = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
            tripDate = (Calendar)intent.getSerializableExtra("com.norrador.taxiapp.date");
            // Without a mapData extra a default MapData is used, and its stop type decides which
            // branch below runs.
            if (mapData == null){
            	mapData = new MapData();
            }
            if (mapData.getStopType() == StopType.PICKUP) {
                setTitle(R.string.title_map_pickup);
                findViewById(R.id.layoutMapTrip).setVisibility(View.GONE);
                pickupAddress = intent.getParcelableExtra("com.norrador.taxiapp.pkupaddr");
                if (pickupAddress != null) {
                	selectedAddress = pickupAddress;
                    setAddressFields(pickupAddress, false);
                    // A pickup with coordinates is ready to use, so Done is labelled as done; one
                    // without coordinates starts in entry mode with the map-it label. In booking
                    // mode the label is left unchanged.
                    if (pickupAddress.hasLatitude() && pickupAddress.hasLongitude()) {
                    	addressEntryMode = false;
                        if (!mapData.isBookingMode()) {
                        	doneButton.setText(R.string.btn_done);
                        }
                    }
                    else {
                    	addressEntryMode = true;
                        if (!mapData.isBookingMode()) {
                        	doneButton.setText(R.string.btn_map_it);
                        }
                    }
                }
                else {
                	addressEntryMode = true;
                	// Booking with no pickup given marks the pickup as pending and asks for a GPS
                	// fix, which onResume starts once the map exists.
                	if (mapData.isBookingMode()) {
                		pickupPending = true;
                    	needsLocation = true;
                	}
                }
                if (!mapData.isBookingMode()) {
                	findViewById(R.id.layoutMapNoteToDriver).setVisibility(View.GONE);
                }
                dropAddress = intent.getParcelableExtra("com.norrador.taxiapp.dropaddr");
            }
            else if (mapData.getStopType() == StopType.DROP) {
                setTitle(R.string.title_map_drop);
                findViewById(R.id.layoutMapTrip).setVisibility(View.GONE);
                findViewById(R.id.layoutMapNoteToDriver).setVisibility(View.GONE);
                pickupAddress = intent.getParcelableExtra("com.norrador.taxiapp.pkupaddr");
                if (pickupAddress != null) {
                    setAddressFields(pickupAddress, true); // leave pickup street set to blank
                }
                dropAddress = intent.getParcelableExtra("com.norrador.taxiapp.dropaddr");
                if (dropAddress != null) {
                	selectedAddress = dropAddress;
                    setAddressFields(dropAddress, false);
                    addressEntryMode = false;
                    if (!mapData.isBookingMode()) {
                    	doneButton.setText(R.string.btn_done);
                    }
                }
                else {
                	addressEntryMode = true;
                    if (!mapData.isBookingMode()) {
                    	doneButton.setText(R.string.btn_map_it);
                    }
                }
            }
            else if (mapData.getStopType() == StopType.TRIP) {
            	loadTrip(intent);
            }
            // Text watchers are added after the fields were filled above, so that prefill does not
            // switch the screen back into entry mode.
            if (mapData.getStopType() != StopType.TRIP) {
	    		doneButton.setOnClickListener(this);
	    		findViewById(R.id.btnMapPlaces).setOnClickListener(this);
	    		findViewById(R.id.btnMapNoteToDriver).setOnClickListener(this);
	    		findViewById(R.id.txtMapNoteToDriver).setOnClickListener(this);
		    	((EditText)findViewById(R.id.txtMapAddress)).addTextChangedListener(this);
	    		((EditText)findViewById(R.id.txtMapCity)).addTextChangedListener(this);
	    		((EditText)findViewById(R.id.txtMapState)).addTextChangedListener(this);
		    	// get list of recent addresses
		        DbAdapter db = DbAdapter.getInstance(getApplicationContext());
		        db.open();
		        db.populateRecentAddressList(recentAddresses);
		        userInfo = db.getUserInfo();
		        db.close();
            }
            // Reusing the fragment's cache keeps downloaded icons across activity instances that
            // share the fragment manager.
            ImageCacheFragment cacheFragment = ImageCacheFragment.getOrAdd(getSupportFragmentManager());
            iconCache = cacheFragment.cache;
			if (iconCache == null) {
				iconCache = new android.support.v4.util.LruCache<>(10);
				cacheFragment.cache = iconCache;
			}
            
        }
        catch (Exception e) {
            Common.logError(e, "Map.onCreate");
        }
    }
	/**
	 * Routes dialog button actions by dialog id. Across the list dialogs, actionId 3 means an item
	 * was chosen, with value as its index, and actionId 4 asks for more results.
	 */
	@Override
	public void onDialogAction(int dlgId, int actionId, int value) {
		
		try {
			switch (dlgId) {
			case 0: // map it progress
				cancelRequested = true;
				break;

			case 1: // GPS fix
				// GPS stops for any action on the fix dialog. Action 0 reverse geocodes the best
				// fix so far, and action 1 only refits the camera.
				stopLocationService();
				if (actionId == 0) {
					if (currentLocation != null) {
						getCurrentAddress();
					}
				}
				else if (actionId == 1) {
					setMapZoom();
				}
				break;
				
			case 2: // find me progress
				cancelRequested = true;
				if (geocoder != null) {
					geocoder.cancel();
				}
				break;
			
			case 3:
				// Clearing fareDialogPending ends fare polling whichever button was used. Only
				// action 0 opens the numeric fare dialog 18.
				fareDialogPending = false;
				if (actionId == 0) {
					EnterTextDialog dlg = EnterTextDialog.newInstance(18);
		            dlg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		            dlg.setTitleId(R.string.dlg_title_enter_fare);
		            dlg.show(getSupportFragmentManager(), "dlg_enter_fare");
				}
				break;

			case 5:
				if (actionId == 3) {
					// Value 0 is the address exactly as typed. With returnResult it is returned
					// without coordinates as street plus "city, state"; otherwise entry mode ends
					// with no selected address.
					if (value == 0) {
						if (returnResult) {
							selectedAddress = new Address(Locale.getDefault());
							selectedAddress.setAddressLine(0, street);
							selectedAddress.setAddressLine(1, city + ", " + state);
							setResult(RESULT_OK, new Intent().putExtra("com.norrador.taxiapp.addr", selectedAddress));
							finish();
						}
						else {
							addressEntryMode = false;
							selectedAddress = null;
							if (!mapData.isBookingMode()) {
								doneButton.setText(R.string.btn_done);
							}
						}
					}
					else if (value <= savedAddresses.getCount()) {
						selectedAddress = savedAddresses.getAddresses().get(value - 1);
						finishMapIt();
					}
				}
				else if (actionId == 4) {
					
					progressDialog = ProgressDialogFragment.newInstance(0);
					progressDialog.setTitleId(R.string.dlg_title_map_it);
					progressDialog.setMessageId(R.string.dlg_msg_mapping_addr);
		            progressDialog.setIconId(R.drawable.maptaxi);
		            progressDialog.show(getSupportFragmentManager(), "dlg_map_it");
		            // The previous results are passed back so the geocoder can continue the same
		            // search.
		            geocoder.geocode(this, street, city, state, savedAddresses, callback);
				}
				break;
				
			case 6:
				if (actionId == 3) {
					// Unlike dialog 5, this list has no typed-address entry, so value indexes the
					// saved results directly from 0.
					if (value < savedAddresses.getCount()) {
						selectedAddress = savedAddresses.getAddresses().get(value);
						finishMapIt();
					}
				}
				else if (actionId == 4) {
					
					progressDialog = ProgressDialogFragment.newInstance(0);
					progressDialog.setTitleId(R.string.dlg_title_map_it);
					progressDialog.setMessageId(R.string.dlg_msg_mapping_addr);
		            progressDialog.setIconId(R.drawable.maptaxi);
		            progressDialog.show(getSupportFragmentManager(), "dlg_map_it");
		            geocoder.geocode(this, street, city, state, savedAddresses, callback);
				}
				break;
				
			case 13: // recent addresses
				// Out-of-range indexes are ignored, so a stale dialog cannot select past the end
				// of the list.
				if (actionId == 3 && value < recentAddresses.size()) {
					selectedAddress = recentAddresses.get(value).getAddress();
					finishMapIt();
				}
				break;
				
			case 21: // no coupons
				if (actionId == 0) {
					// "Check Again" fetches coupons again with a progress dialog.
					activeTask = new MapWebServiceTask(this, 9);
					activeTask.silent = false;
					activeTask.execute((Void)null);
				}
				break;
			
			case 22: // coupon list
				if (actionId == 3) {
					CouponData coupon = Common.getInstance().getCoupons().get(value);
					// A coupon is refused only when both its amount and the fare are positive and
					// it exceeds the fare: a 15.00 coupon on a 12.00 fare is refused, while 10.00
					// is kept.
					if (coupon.getAmount() > 0 && trip.getFare() > 0
							&& coupon.getAmount() > trip.getFare()) {
						showInfoDialog(-1, R.string.title_my_coupons,
								R.string.dlg_msg_cant_use_coupon);
					}
					else {
						selectedCoupon = coupon;
						if (applyCoupon) {
							paymentDialog.setCoupon(coupon);
						}
						updateTripButtons();
					}
				}
				// applyCoupon is cleared after any action on the coupon list, so a later choice
				// made outside payment does not touch paymentDialog.
				applyCoupon = false;
				break;
			
			case 25: // place selector
				if (actionId == 3) {
					// The place selector's values are 0 for the location list, 1 for recent
					// addresses, 2 for a place name and 3 for airports; any other value does
					// nothing.
					switch (value) {
					case 0:
						openLocationList();
						break;
					case 1: // recent
						showRecentAddresses();
						break;
					case 2: // by name
						EnterTextDialog dlg = EnterTextDialog.newInstance(27);
			            dlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			            dlg.setTitleId(R.string.dlg_title_places);
			            if (mapData.getStopType() == StopType.DROP) {
			                dlg.setMessageId(R.string.dlg_msg_place_name);
			            }
			            else {
			            	dlg.setMessageId(R.string.dlg_msg_place_name_or_blank);
			            }
			            dlg.show(getSupportFragmentManager(), "dlg_place_name");
						break;
					case 3: // airport
						showAirportDialog();
						break;
					}
				}
				break;
				
			case 26: // airport list
				if (actionId == 3) {
					// An index with no cached address is ignored and the current selection stays.
					Address addr = LocationCache.getInstance().getAddress(value);
					if (addr != null) {
						selectedAddress = addr;
						finishMapIt();
					}
				}
				break;
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.onDialogAction");
		}
	}
	/**
	 * Without a trip, each fix refits the map and the search stops once a fix is under 31 m or 20
	 * s have passed since gpsRequestTime. For example a 45 m fix at 12 s keeps searching, while a
	 * 28 m fix at 5 s stops and reverse geocodes. With a trip, fixes under 25 m move the cab
	 * marker for "track me" mode.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		Common.logDebug("LocChanged: " + location.toString());
		if (trip == null) {
			currentLocation = location;
			setMapZoom();
			long duration = System.currentTimeMillis() - gpsRequestTime;
			if (currentLocation.getAccuracy() < 31.0f || duration > 20000L) {
			    stopLocationService();
			    progressDialog.dismiss();
			    getCurrentAddress();
			}
		}
		else if (location.getAccuracy() < 25f) {
			MapMarker cab;
			// The first cab marker is reused. With none, one is built from the device position and
			// the pickup pin is removed, matching an assigned-driver view.
			if (cabMarkers.size() > 0) {
				cab = cabMarkers.get(0);
			}
			else {
				cab = new MapMarker(trip.getCabDispTxt(), trip.getCabEta(), location.getLatitude(),
        				location.getLongitude(), PinKind.CAB);
				cab.setHeading((int)location.getBearing());
				cab.setCategory(trip.getCabType(), trip.getFleetId());
            	addMapMarker(cab, true);
				clearPickupMarker();
			}
			// Only a marker whose accuracy value is above 4 is moved. With zoomLocked, the camera
			// refits only when the map check on the cab position returns false; without it, every
			// accepted fix refits.
			if (cab.getAccuracy() > 4) {
				cab.setPosition(location.getLatitude(), location.getLongitude());
				cab.setBearing(location.getBearing());
				if (zoomLocked) {
					if (!googleMap.b().a().e.a(cab.getLatLng())) {
						setMapZoom();
					}
				}
				else {
					setMapZoom();
				}
			}
		}
	}
	/**
	 * Tapping the map only hides the keyboard.
	 */
	@Override
	public void a(LatLng point) {
		hideKeyboard();
	}
    /**
     * Opens the cab info dialog for a marker whose b() value is in cabMarkerIds and returns true.
     * Any other marker, or an error, returns false. The marker's snippet is split on '|' into ETA,
     * driver name and photo URL: "ETA|NAME" fills the first two and leaves the photo unset, and a
     * third part also turns on the progress indicator.
     */
    @Override
    public boolean a(Marker marker) {

    	try {
    		if (cabMarkerIds.contains(marker.b())) {
    			
    			cabInfoDialog = CabInfoDialog.newInstance();
    			cabInfoDialog.setCabNumber(marker.d());
    			String snippet = marker.e();
   				if (snippet != null) {
   					String[] info = snippet.split("\\|");
	   				if (info.length > 0) {
	   					cabInfoDialog.setEta(info[0]);
	   					if (info.length > 1) {
	   						cabInfoDialog.setDriverName(info[1]);
	   					}
	   					if (info.length > 2) {
		   					cabInfoDialog.setPhotoUrl(info[2]);
		   					cabInfoDialog.setShowProgress(true);
	   					}
	   				}
   				}
                cabInfoDialog.show(getSupportFragmentManager(), "dlg_cab_info");
                // The photo download task starts only after the dialog is shown and only when a
                // URL was set.
                if (cabInfoDialog.getPhotoUrl().length() > 0) {
                	new MapDownloadImageTask(this).execute((Void)null);
                }
                return true;
            }
    	}
    	catch (Exception e) {
    		Common.logError(e, "Map.onMarkerClick");
    	}
        return false;
    }
	@Override
	public void b(Marker marker) {
	}
    /**
     * Uses the position from the marker's c() value as currentLocation, creating a "Manual"
     * Location when none exists, then reverse geocodes it.
     */
    @Override
    public void c(Marker marker) {

		try {
			if (currentLocation == null) {
			    currentLocation = new Location("Manual");
			}
			currentLocation.setLatitude(marker.c().a);
			currentLocation.setLongitude(marker.c().b);
			getCurrentAddress();
		}
		catch (Exception e) {
			Common.logError(e, "Map.onMarkerDragEnd");
		}
    }
	@Override
	public void d(Marker marker) {
	}
	/**
	 * requestCode 1 redraws from the result only when it is OK, request 2 handles trip details,
	 * and request 3 forwards an OK result to this screen's caller. A redraw reloads mapData and
	 * the trip from the returned intent, then refits the map for an advance trip or a cab en
	 * route, and otherwise closes the screen.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		try {
			boolean updateMap = true;
			
			if (requestCode == 1) {
				updateMap = (resultCode == RESULT_OK);
			}
			else if (requestCode == 2) {
				// Request 2 comes from trip details. OK closes this screen too; result 2 turns
				// the pending trip map flag off; otherwise the trip is re-read, or the screen closes when
				// there is none.
				if (resultCode == RESULT_OK) {
					finish();
					updateMap = false;
				}
				else if (resultCode == 2) {
					Common.showPendingTripMap = false;
				}
				else if (trip == null) {
					finish();
					updateMap = false;
				}
				else {
					// The trip is re-read from the database so edits made in trip details show on
					// the next status update.
					DbAdapter db = DbAdapter.getInstance(getApplicationContext());
		            db.open();
		            trip = db.getTrip(trip.getNbr());
		            db.close();
					updateMap = false;
				}
			}
			else {
				if (requestCode == 3 && resultCode == RESULT_OK) {
					setResult(RESULT_OK, intent);
					finish();
				}
				updateMap = false;
			}
			if (updateMap) {
		        mapData = intent.getParcelableExtra("com.norrador.taxiapp.mapdata");
		        loadTrip(intent);
		        if (trip != null && (!trip.isNow() || trip.isCabEnRoute())) {
		            setMapZoom();
		        }
		        else {
		        	finish();
		        }
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.onActivityResult");
		}
    }
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuOpen = false;
	}
	/**
	 * Records whether GPS was running in needsLocation so onResume can restart it, then
	 * unregisters, stops GPS and removes the refresh runnable.
	 */
	@Override
    protected void onPause() {

		try {
			GpsChecker gps = GpsChecker.getInstance();
			gps.unregister(this);
			needsLocation = gps.isRunning();
			gps.stop();
			handler.removeCallbacks(refreshTask);
		}
		catch (Exception e) {
			Common.logError(e, "Map.onPause");
		}
		super.onPause();
	}
	/**
	 * Trip screens return false, so no menu appears. Otherwise the recent entry shows only when
	 * addresses exist and find-me only once the map exists.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		
		try {
			if (mapData.getStopType() == StopType.TRIP) {
				return false;
			}
	        MenuItem mi = menu.findItem(R.id.menu_recent_list);
	        if (mi != null) {
	            if (recentAddresses.size() == 0) {
	                mi.setVisible(false);
	            }
	            else {
	                mi.setVisible(true);
	            }
	        }
	        mi = menu.findItem(R.id.menu_find_me);
	        if (mi != null) {
	            if (googleMap == null) {
	                mi.setVisible(false);
	            }
	            else {
	                mi.setVisible(true);
	            }
	        }
		}
		catch (Exception e) {
			Common.logError(e, "Map.onPrepareOptionsMenu");
		}
		// menuOpen is set whenever preparation gets past the trip check, even if lookups inside
		// threw.
		menuOpen = true;
		return true;
	}
    /**
     * The map is set up before the GPS check, because GPS starts only when googleMap exists and
     * needsLocation is set. The callback is registered before starting so early fixes reach this
     * activity.
     */
    @Override
    protected void onResume() {

        super.onResume();
        setUpMapIfNeeded();
        try {
            GpsChecker gps = GpsChecker.getInstance();
	        gps.register(this);
	        if (googleMap != null && needsLocation) {
	            gps.start(getApplicationContext(), true);
	        }
	        if (mapData.getStopType() != StopType.DROP) {
	        	// start refresh task for map updates
	            handler.postDelayed(refreshTask, 500L);
	        }
	        // Trip screens redraw right away and write the trip to the database; the fleet lookup
	        // is not requested here.
	        if (mapData.getStopType() == StopType.TRIP) {
	        	updateTripStatus(true, false);
	        }
        }
        catch (Exception e) {
            Common.logError(e, "Map.onResume");
        }
    }
	/**
	 * Handles text from the input dialogs by id. Each case catches its own errors, so for example
	 * a non-numeric fare is logged and nothing changes.
	 */
	@Override
	public void onStringResult(int dlgId, String inputText) {

        switch(dlgId) {

        case 19: // message to driver
        	
            try {
                String msgText = inputText.trim();
                // Blank messages are ignored; non-blank ones start task 8 with the trimmed text in
                // passengerMessage.
                if (msgText.length() > 0) {
	            	activeTask = new MapWebServiceTask(this, 8);
	                activeTask.passengerMessage = msgText;
	                activeTask.execute((Void)null);
                }
            }
            catch (Exception e) {
                Common.logError(e, "Map.onInputDialogDone");
            }
	        break;

        case 18: // fare
		
        	try {
	            double fare = 0;
	            // Empty input and a parsed value of zero both end with a toast. A valid entry such
	            // as "12.5" is rounded by Common.roundToCents, saved with the trip and leads
	            // straight into payFare.
	            if (inputText.length() > 0) {
	                fare = Double.parseDouble(inputText);
	                fare = Common.roundToCents(fare);
	            }
	            if (fare == 0) {
	                Toast.makeText(this, R.string.msg_no_fare, Toast.LENGTH_LONG).show();
	                return;
	            }
	            trip.setFare(fare);
	            updateTripStatus(true, false);
	            payFare();
        	}
        	catch (Exception e) {
        		Common.logError(e, "Map.onInputDialogDone");
        	}
        	break;
        
        case 27: // place name
        	
        	try {
        		inputText = inputText.trim();
            	// Drop screens require a place name, while pickup screens allow a blank one. The
            	// trimmed text goes to task 2 through passengerMessage, behind progress dialog 17.
            	if (mapData.getStopType() == StopType.DROP && inputText.length() == 0) {
	            	Toast.makeText(this, R.string.msg_no_place_name, Toast.LENGTH_LONG).show();
	            	return;
            	}
            	progressDialog = ProgressDialogFragment.newInstance(17);
                progressDialog.setTitleId(R.string.dlg_title_place_lookup);
                progressDialog.setMessageId(R.string.dlg_msg_finding_places);
                progressDialog.setIconId(R.drawable.maptaxi);
                progressDialog.show(getSupportFragmentManager(), "dlg_prog_places");
                activeTask = new MapWebServiceTask(this, 2);
                activeTask.passengerMessage = inputText;
                activeTask.execute((Void)null);
           }
        	catch (Exception e) {
        		Common.logError(e, "Map.onInputDialogDone");
        	}
            break;
            
        case 23: // driver notes
        	
        	try {
	            mapData.setNotes(inputText.trim());
	            TextView notes = findViewById(R.id.txtMapNoteToDriver);
	            notes.setText(mapData.getNotes());
        	}
        	catch (Exception e) {
        		Common.logError(e, "Map.onInputDialogDone");
        	}
            break;
        }
	}
	@Override
	public void onPaymentResult(int dlgId, int buttonId, PaymentInfo paymentInfo) {
		
		// Button 0 submits the payment through task 10. Button 1 opens the coupon list with
		// applyCoupon set, so the chosen coupon is applied to the open payment dialog.
		if (buttonId == 0) {
			hideKeyboard();
			activeTask = new MapWebServiceTask(this, 10);
            activeTask.paymentInfo = paymentInfo;
			activeTask.execute((Void)null);
		}
		else if (buttonId == 1) {
			applyCoupon = true;
			showCoupons();
		}
	}
	@Override
	public Activity getActivity() {
		return this;
	}
	/**
	 * Runs only without a trip. A last known location under 40 m is used at once: the map is
	 * refit, GPS stops and the address is looked up. Otherwise the non-cancelable GPS dialog 1
	 * opens and gpsRequestTime is stamped for onLocationChanged's time limit.
	 */
	@Override
	public void onServiceConnected() {
		
		if (trip == null) {
			currentLocation = GpsChecker.getInstance().getLastLocation();
			if (currentLocation != null) {
				Common.logDebug("Map.onServiceConnected: current loc set...");
				if (currentLocation.getAccuracy() < 40.0f) {
					Common.logDebug("...using current loc.");
					setMapZoom();
				    stopLocationService();
				    getCurrentAddress();
				    return;
				}
			}
			progressDialog = ProgressDialogFragment.newInstance(1);
			progressDialog.setMessageId(R.string.dlg_msg_gps_fix);
			progressDialog.setPositiveButtonId(R.string.btn_close_enough);
			progressDialog.setNegativeButtonId(R.string.btn_cancel);
			progressDialog.setCancelable(false);
			progressDialog.setCentered(false);
			progressDialog.show(getSupportFragmentManager(), "dlg_gps_fix");
			gpsRequestTime = System.currentTimeMillis();
		}
	}
    /**
     * Any edit to street, city or state returns the screen to entry mode, so Done geocodes again;
     * outside booking the button is relabelled to map it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    	addressEntryMode = true;
        if (!mapData.isBookingMode()) {
            doneButton.setText(R.string.btn_map_it);
        }
    }
    /**
     * Adds a marker of the given kind only when the map exists and the MapMarker has a position.
     * Pickup and drop each keep at most one pin, replacing the earlier one, while cab pins
     * accumulate in cabMarkers. bringIntoView does not move the camera; it only resets
     * cabMarkerIds to the new cab.
     */
    protected void addMapMarker(MapMarker mapMarker, boolean bringIntoView) {
		
		try {
			if (googleMap != null && mapMarker.hasPosition()) {
	            MarkerOptions options;

	            switch (mapMarker.getKind()) {
	
				case DROP:
		            // Drop markers have default color of red.
		        	if (dropMarker != null) {
		        		// The earlier drop pin's Marker gets its a() call and the field is cleared
		        		// before the new pin is added.
		        		dropMarker.getMarker().a();
		        		dropMarker = null;
		        	}
	                options = new MarkerOptions();
	        		options.position(mapMarker.getLatLng());
	        		options.a(getResources().getString(R.string.lbl_map_drop_addr));
	        		String dropDescription = mapMarker.getDescription();
	        		if (dropDescription != null && dropDescription.length() > 0) {
		        		options.b(dropDescription);
	        		}
	        		options.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
	        		// Only the pin matching the screen's stop type gets options.a(true).
	        		if (mapData.getStopType() == StopType.DROP) {
	        			options.a(true);
	        		}
		        	dropMarker = mapMarker;
					dropMarker.setMarker(googleMap.addMarker(options));
					break;

				case PICKUP:
					// Pickup markers have default color of green.
					if (pickupMarker != null) {
						pickupMarker.getMarker().a();
						pickupMarker = null;
					}
		            options = new MarkerOptions();
		    		options.position(mapMarker.getLatLng());
		    		options.a(getResources().getString(R.string.lbl_map_pickup_addr));
	        		String pickupDescription = mapMarker.getDescription();
	        		if (pickupDescription != null && pickupDescription.length() > 0) {
		        		options.b(pickupDescription);
	        		}
		    		options.icon(BitmapDescriptorFactory.defaultMarker(120.0f));
	        		if (mapData.getStopType() == StopType.PICKUP) {
	        			options.a(true);
	        		}
	        		pickupMarker = mapMarker;
					pickupMarker.setMarker(googleMap.addMarker(options));
					break;
					
				case CAB:
		            options = new MarkerOptions();
		        	options.position(mapMarker.getLatLng());
		        	// An empty cab title falls back to the generic cab location label.
		        	if (mapMarker.getTitle().length() == 0) {
		        		options.a(getResources().getString(R.string.lbl_map_cab_loc));
		        	}
		        	else {
		        		options.a(mapMarker.getTitle());
		        	}
	        		String cabDescription = mapMarker.getDescription();
	        		if (cabDescription != null && cabDescription.length() > 0) {
		        		options.b(cabDescription);
	        		}
		        	options.a(0.5f, 0.5f);
		        	// Categories 2 and 102 share the black car icon, 3 and 103 use minivans, 100
		        	// and 101 have their own cars, and any other category gets the yellow car.
		        	switch (mapMarker.getCategory()) {
		        	case 2:
	        			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_black_45));
		        		break;
		        	case 3:
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.minivan_45));
		        		break;
		        	case 100:
		        		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_redtop_45));
		        		break;
		        	case 101:
						options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pfleet_45));
		        		break;
		        	case 102:
	        			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_black_45));
		        		break;
		        	case 103:
		        		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.minivan_redtop_45));
		        		break;
					default:
		        		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_yellow_45));
					}
		        	options.a(mapMarker.getRotation());
		            Marker cabMarker = googleMap.addMarker(options);
		        	mapMarker.setMarker(cabMarker);
		        	cabMarkers.add(mapMarker);
		        	// Only the newest cab marker added this way stays in cabMarkerIds, so tapping
		        	// an older cab marker no longer opens the info dialog.
		        	if (bringIntoView) {
			        	cabMarkerIds.clear();
		        		cabMarkerIds.add(cabMarker.b());
		        	}
					break;
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.addMapMarker");
		}
	}
	/**
	 * Adds the pickup pin only when pickupAddress has both coordinates; an address with no lines
	 * gets a null description.
	 */
	protected void addPickupMarker() {
		
		if (pickupAddress != null && pickupAddress.hasLatitude() && pickupAddress.hasLongitude()) {
        	if (pickupAddress.getMaxAddressLineIndex() >= 0) {
        		addMapMarker(new MapMarker("", pickupAddress.getAddressLine(0), pickupAddress.getLatitude(),
        				pickupAddress.getLongitude(), PinKind.PICKUP), false);
        	}
        	else {
        		addMapMarker(new MapMarker("", null, pickupAddress.getLatitude(),
        				pickupAddress.getLongitude(), PinKind.PICKUP), false);
        	}
        }
	}
	/**
	 * Removes the first cab marker once per original entry, so the list ends empty even as indexes
	 * shift. cabMarkerIds is left as it is.
	 */
	protected void clearCabMarkers() {

		try {
			int count = cabMarkers.size();
			for (int i = 0; i < count; i++) {
				cabMarkers.get(0).getMarker().a();
				cabMarkers.remove(0);
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.clearCabMarkers");
		}
	}
	protected void clearPickupMarker() {
		
		if (pickupMarker != null) {
			pickupMarker.getMarker().a();
			pickupMarker = null;
		}
	}
	/**
	 * Applies selectedAddress to the form. With returnResult it sends the address back and closes.
	 * Otherwise it pins it, removes cab pins, refits the map and leaves entry mode, and for
	 * pickups it either clears site and fleet or checks service at the address.
	 */
	protected void finishMapIt() {

		try {
			// The fields are filled before addressEntryMode is cleared below, because setText
			// fires onTextChanged, which would switch entry mode back on.
			setAddressFields(selectedAddress, false);
			if (returnResult) {
				setResult(RESULT_OK, new Intent().putExtra("com.norrador.taxiapp.addr", selectedAddress));
				finish();
			}
			else {
				// An address without coordinates gets no pin and no camera change, but entry mode
				// still ends.
				if (selectedAddress.hasLatitude() && selectedAddress.hasLongitude()) {
		        	String addressLine;
		        	if (selectedAddress.getMaxAddressLineIndex() >= 0) {
		        		addressLine = selectedAddress.getAddressLine(0);
		        	}
		        	else {
		        		addressLine = "";
		        	}
		        	if (mapData.getStopType() == StopType.PICKUP) {
		        		addMapMarker(new MapMarker("", addressLine, selectedAddress.getLatitude(),
		        				selectedAddress.getLongitude(), PinKind.PICKUP), false);
		        	}
		        	else {
		        		addMapMarker(new MapMarker("", addressLine, selectedAddress.getLatitude(),
		        				selectedAddress.getLongitude(), PinKind.DROP), false);
		        	}
		        	clearCabMarkers();
					setMapZoom();
				}
				addressEntryMode = false;
	            if (!mapData.isBookingMode()) {
	            	doneButton.setText(R.string.btn_done);
	            }
	            if (mapData.getStopType() == StopType.PICKUP) {
	            	if (selectedAddress.getPostalCode() == null
	            			|| selectedAddress.getPostalCode().length() <= 0) {
	            		// A pickup with no postal code clears site name and fleet id. The Done button
	            		// needs both to be non-empty before booking, so this blocks booking until
	            		// another address is chosen.
	            		mapData.setSiteName("");
	            		mapData.setFleetId("");
	            	}
	            	else {
	                	// check service availability for the pickup address
	            		progressDialog = ProgressDialogFragment.newInstance(0);
		        		if (Common.isCarService()) {
		        			progressDialog.setMessageId(R.string.dlg_msg_check_service_cars);
		        		}
		        		else {
		        			progressDialog.setMessageId(R.string.dlg_msg_check_service);
		        		}
		                progressDialog.setTitleId(R.string.dlg_title_check_service);
		                progressDialog.setIconId(R.drawable.maptaxi);
		                progressDialog.show(getSupportFragmentManager(), "dlg_check_service");
		                // Task 4 runs the service check behind progress dialog 0.
		                activeTask = new MapWebServiceTask(this, 4);
		                activeTask.execute((Void)null);
	            	}
	            }
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.finishMapIt");
		}
	}
	/**
	 * Opens payment only when mapData has a fleet id and that fleet is stored locally; if it is
	 * not found, no dialog opens. The payment info combines the trip fare, a tip from the fleet's
	 * tip percent, the fleet booking fee as a surcharge and any coupon chosen earlier.
	 */
	protected void payFare() {

		if (mapData.getFleetId().length() == 0) {
			showInfoDialog(14, R.string.title_pay_fare,
					R.string.dlg_msg_missing_fleet_info);
		}
		else {
			DbAdapter db = DbAdapter.getInstance(getApplicationContext());
			db.open();
			Fleet fleet = db.getFleet(mapData.getFleetId());
			db.close();
			if (fleet != null) {
				// A fleet without a merchant id cannot take in-app payment, so an info dialog
				// is shown instead.
				if (fleet.getMerchantId().length() == 0) {
					showInfoDialog(24, R.string.dlg_title_trip_payment,
							R.string.dlg_msg_cant_pay);
				}
				else {
					PaymentInfo payInfo = new PaymentInfo();
					payInfo.setFare(trip.getFare());
					payInfo.calculateTip(fleet.getTipPercent());
					payInfo.setSurcharge(fleet.getBookingFee());
					if (selectedCoupon != null) {
						payInfo.setCoupon(selectedCoupon);
					}
					paymentDialog = PayFareDialog.newInstance(10, payInfo);
					paymentDialog.show(getSupportFragmentManager(), "dlg_pay_fare");
				}
			}
		}
	}
	protected void setAddressFields(Address address, boolean keepStreet) {
        
    	try {
        	// With keepStreet set, the street field is left untouched, so a drop screen does not
        	// inherit the pickup street.
        	if (address.getMaxAddressLineIndex() >= 0 && !keepStreet) {
	        	String stLine = address.getAddressLine(0);
	        	if (stLine != null) {
	        		((EditText)findViewById(R.id.txtMapAddress)).setText(stLine);
	        	}
        	}
        	String cityState = Common.getCityState(address);
    		String[] pair = cityState.split(",");
    		((EditText)findViewById(R.id.txtMapCity)).setText(pair[0].trim());
    		((EditText)findViewById(R.id.txtMapState)).setText(pair[1].trim());
    	}
    	catch (Exception e) {
    		Common.logError(e, "Map.setAddressFields");
    	}
	}
	/**
	 * Fits the camera around the cab, drop and pickup pins. Without a trip, while GPS is running
	 * and a location is known, it also draws the device position with an accuracy circle and
	 * marker; otherwise it removes those overlays. With at least one point it animates over 500 ms
	 * and unlocks zoom.
	 */
	protected void setMapZoom() {
		
		int locationCount = 0;
		LatLngBounds.Builder builder = LatLngBounds.b();
		try {
			for (MapMarker marker : cabMarkers) {
				locationCount++;
				builder.include(marker.getLatLng());
            }
            if (dropMarker != null) {
                locationCount++;
                builder.include(dropMarker.getLatLng());
            }
            if (pickupMarker != null) {
                locationCount++;
                builder.include(pickupMarker.getLatLng());
            }
			int zoomLevel;
			GpsChecker gps = GpsChecker.getInstance();
			if (gps.isRunning() && currentLocation != null && trip == null) {
				LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				builder.include(latLng);
				float accuracy = currentLocation.getAccuracy();
				// Zoom follows fix accuracy: 2000 m gives 13, 800 m gives 14 and 300 m gives 16.
				if (accuracy > 1500) {
					zoomLevel = 13;
				}
				else if (accuracy > 500) {
					zoomLevel = 14;
				}
				else {
					zoomLevel = 16;
				}
				// draw accuracy circle around current location
				CircleOptions circleOptions = new CircleOptions();
				circleOptions.center(latLng);
				circleOptions.radius(currentLocation.getAccuracy());
				circleOptions.a(0x5500BBEE);
				circleOptions.a(2f);
				if (accuracyCircle != null) {
					accuracyCircle.a();
					accuracyCircle = null;
				}
				accuracyCircle = googleMap.addCircle(circleOptions);
				// draw icon at current lat/lon
	            MarkerOptions options = new MarkerOptions();
	        	options.position(latLng);
	        	options.a("My Location");
	        	options.icon(BitmapDescriptorFactory.defaultMarker(210.0f));
	        	if (myLocationMarker != null) {
	        		myLocationMarker.a();
					myLocationMarker = null;
	        	}
	        	myLocationMarker = googleMap.addMarker(options);
	        	// With a GPS fix the count is forced to 1, so the camera zooms at the
	        	// accuracy-based level instead of fitting the bounds.
	        	locationCount = 1;
			}
			else {
				if (accuracyCircle != null) {
					accuracyCircle.a();
					accuracyCircle = null;
				}
				if (myLocationMarker != null) {
					myLocationMarker.a();
					myLocationMarker = null;
				}
				zoomLevel = 16;
			}
			// The bounds are built only after at least one point was included; with none, the
			// camera is left unchanged.
			if (locationCount > 0) {
				mapReady = true;
				zoomLocked = false; // unlock zoom when you change the marker positions
				LatLngBounds bounds = builder.a();
				if (locationCount == 1) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.c(), zoomLevel),
							500, null);
				}
				else {
					double latRange = Math.abs(bounds.a.a - bounds.b.a);
					double lonRange = Math.abs(bounds.a.b - bounds.b.b);
					// Both spans must be under 0.0075 degrees to zoom on a single point: spans of
					// 0.004 and 0.006 zoom in at zoomLevel, while a 0.02 span fits the bounds with
					// 75 px padding.
					if (latRange < 0.0075 && lonRange < 0.0075) {
						// if map points are close together, center on the bounds and set zoom level
						Common.logDebug(
								"Map.setMapZoom: points close together, zooming in on center...");
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.c(), zoomLevel),
								500, null);
					}
					else {
						googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
								75), 500, null);
					}
				}
			}
		}
		catch (Exception e) {
			Common.logError(e, "Map.setMapZoom");
		}
	}
    /**
     * Lists the saved geocode results in order as dialog 6, so a chosen index maps straight to the
     * list. Each entry is prefixed with its feature name when there is one, and the more option is
     * shown when further results exist.
     */
    protected void showChooseAddrDlg() {

		try {
			if (savedAddresses == null) {
				savedAddresses = new SearchResults();
			}
			ChooseAddrDialog dlg = ChooseAddrDialog.newInstance(6);
			if (savedAddresses.hasMore()) {
				dlg.setShowMore(true);
			}
	        for (Address address : savedAddresses.getAddresses()) {
	        	String description = address.getFeatureName();
	        	if (description == null || description.length() == 0) {
	        		dlg.addItem(Common.formatAddress(address));
	        	}
	        	else {
	        		dlg.addItem(description + " - " + Common.formatAddress(address));
	        	}
	        }
	        dlg.show(getSupportFragmentManager(), "dlg_choose_addr");
		}
		catch (Exception e) {
			Common.logError(e, "Map.showChooseAddrDlg");
		}
	}
	/**
	 * Plain message dialog with the given id; its result arrives through onDialogAction, and ids
	 * with no case there are ignored.
	 */
	protected void showInfoDialog(int dlgId, int titleId, int messageId) {
    	
    	MessageDialog infoDlg = MessageDialog.newInstance(dlgId, false);
    	infoDlg.setMessageId(messageId);
    	infoDlg.setTitleId(titleId);
    	infoDlg.show(getSupportFragmentManager(), "dlg_ok");
    }
	/**
	 * Optionally saves the trip and resolves its fleet, then decides whether device GPS is needed.
	 * It redraws the cab from trip data unless GPS tracking holds a cab marker with a low accuracy
	 * value, and finally refreshes the status text and buttons.
	 */
	protected void updateTripStatus(boolean needsDbUpdate, boolean getFleetInfo) {
		
		boolean accurateLocation = true;
		
		try {
			if (needsDbUpdate) {
				DbAdapter db = DbAdapter.getInstance(getApplicationContext());
	            db.open();
	            db.updateTrip(trip);
	            if (getFleetInfo) {
	            	Fleet fleet = db.getFleet(trip.getFleetId());
	            	// For a fleet code not in the local store, the fleet id is cleared and task
	            	// 6 is started to fetch it.
	            	if (fleet == null) {
	            		mapData.setFleetId("");
	    				activeTask = new MapWebServiceTask(this, 6);
	    				activeTask.execute((Void)null);
	            	}
	            	else {
						mapData.setFleetId(fleet.getId());
	            	}
	            }
		        db.close();
			}
			// Device GPS runs only in "track me" mode with a driver assigned. If it is off, it
			// starts only when location is enabled on the device; in every other mode it is
			// stopped.
			if (trip.isDriverAssigned() && trackMeButton.getTag() != null) {
				GpsChecker gps = GpsChecker.getInstance();
				// verify location is accurate before drawing it
				if (gps.isRunning()) {
					for (MapMarker marker : cabMarkers) {
						if (marker.getAccuracy() < 30) {
							accurateLocation = false;
						}
					}
				}
				else if (GpsChecker.isLocationEnabled(getApplicationContext())) {
					needsLocation = true;
					gps.start(getApplicationContext(), false);
				}
			}
			else {
				stopLocationService();
			}
			// The trip's cab position replaces all cab markers, and pickup is hidden once a driver
			// is assigned or restored while none is.
			if (accurateLocation && trip.isReady()) {
				if (trip.isDriverAssigned()) {
					clearPickupMarker();
				}
				else if (pickupMarker == null) {
					addPickupMarker();
				}
				clearCabMarkers();
				MapMarker marker = new MapMarker(trip.getCabDispTxt(), trip.getCabEta(),
						trip.getCabLat() / 1E6, trip.getCabLon() / 1E6, PinKind.CAB);
				marker.setHeading(trip.getCabDirection());
				marker.setAccuracy(trip.getCabSpeed());
				marker.setCategory(trip.getCabType(), trip.getFleetId());
				addMapMarker(marker, true);
				setMapZoom();
			}
			if (tripStatusText != null) {
				tripStatusText.setText(trip.getStatus());
			}
	        updateTripButtons();
		}
		catch (Exception e) {
			Common.logError(e, "Map.updateTripStatus");
		}
	}
}
