/*
 * Home screen that lists the user's trips and starts bookings. On each resume it loads the account
 * and trip list from the local database and rebuilds the current and previous trip rows. It then
 * either opens the map once for a pending trip or schedules StatusUpdateTask after 500 ms; onPause
 * removes that callback. Booking flows carry state in fields: selectedTrip, bookingDate and
 * paxCount are set before a dialog is shown and read when its answer arrives in onDialogAction,
 * onStringResult or onDateSet. Touching a row opens the map for an active trip and the details
 * screen for any other trip.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.StopType;
import com.norrador.taxiapp.premium.data.Trip;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.dialog.DateTimeResultListener;
import com.norrador.taxiapp.premium.dialog.DateTimeDialog;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;
import com.norrador.taxiapp.premium.dialog.MessageDialog;
import com.norrador.taxiapp.premium.dialog.RepeatTripDialog;
import com.norrador.taxiapp.premium.dialog.StringResultListener;

import java.util.ArrayList;
import java.util.Calendar;

public class Main extends FragmentActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        DateTimeResultListener,
        DialogActionListener,
        StringResultListener
{
	/**
	 * The refresh runnable is posted 500 ms after each resume and removed in onPause, so it is
	 * queued only while the screen is in front.
	 */
	Handler handler = new Handler();
	Runnable refreshRunnable = new StatusUpdateTask(this);
	
	UserInfo account;

	/**
	 * Untyped list from DbAdapter.getTrips that is replaced on each resume. Its elements are cast
	 * to Trip when the rows are built.
	 */
	protected ArrayList trips;
	/**
	 * The trip being repeated. When it is null, the date chosen in onDateSet starts a new booking
	 * on Map instead of opening BookTrip.
	 */
	protected Trip selectedTrip;
	/**
	 * The first current trip, in reversed row order, that awaits pickup or payment. It is reset to
	 * null on each resume before the rows are rebuilt.
	 */
	protected Trip pendingTrip;
	/**
	 * Chosen booking time, passed as the date extra to BookTrip or Map. It is null when a repeat
	 * is booked for now.
	 */
	protected Calendar bookingDate;
	/**
	 * Passenger count for a repeat, taken from the tapped trip or parsed from a string result with
	 * a minimum of 1.
	 */
	protected int paxCount;

	/**
	 * Coupons are reset before Map opens with trip-stop data and the trip number. A null trip
	 * throws inside the try and is only logged.
	 */
	private void showTripMap(final Trip trip)
	{
		try
		{
	        Common.getInstance().resetCoupons();
	
        	Intent mapIntent = new Intent(this, Map.class);
        	MapData mapData = new MapData();
        	mapData.setStopType(StopType.TRIP);
        	mapIntent.putExtra("com.norrador.taxiapp.mapdata", mapData);
        	mapIntent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
        	startActivity(mapIntent);
		}
        catch (Exception e)
        {
        		Common.logError(e, "Main.showMap");
        }
	}
	
	/**
	 * Needs selectedTrip to be non-null. bookingDate may be null, which is how the "now" choice
	 * reaches BookTrip.
	 */
	private void openBookTrip()
	{
		Intent bookTripIntent = new Intent(this, BookTrip.class);
		bookTripIntent.putExtra("com.norrador.taxiapp.tripnbr", selectedTrip.getNbr());
		bookTripIntent.putExtra("com.norrador.taxiapp.date", bookingDate);
		startActivity(bookTripIntent);
	}
	
	private void updateTripList()
	{
		try
		{
	        if (trips != null)
	        {
	        		trips.clear();
	        		trips = null;
	        }
	        DbAdapter dbAdp = DbAdapter.getInstance(getApplicationContext());
	        dbAdp.open();
	        trips = dbAdp.getTrips();
	        dbAdp.close();
		}
		catch (SQLiteException e)
		{
			MessageDialog dlg = MessageDialog.newInstance(0, false);
			dlg.setMessageId(R.string.dlg_msg_db_open_failed);
			dlg.setTitleId(R.string.dlg_title_app_error);
			dlg.show(getSupportFragmentManager(), "dlg_ok");
		}
		catch (Exception e)
        {
        		Common.logError(e, "Main.updateTripList");
        }
	}

	@Override
	public void onDialogAction(int dlgId, int action, int value)
	{
		try
		{
			switch (dlgId)
			{
			// Dialog 1 is RepeatTripDialog. Option 0 books at once with no date; option 1 opens
			// DateTimeDialog 4, whose answer arrives in onDateSet.
			case 1:
				if (action == 3)
				{
					if (value == 0)
					{
						bookingDate = null;
						openBookTrip();
					}
					else if (value == 1)
					{
						// Reuses an earlier chosen date as the picker's starting value, or else
						// starts from the current time.
						if (bookingDate == null) bookingDate = Calendar.getInstance();
						DateTimeDialog dateTimeDialog = DateTimeDialog.newInstance(4, bookingDate);
						dateTimeDialog.show(getSupportFragmentManager(), "dlg_date_time");
					}
				}
				break;
				
			// Any action from dialog 3 opens the map for pendingTrip.
			case 3:
				showTripMap(pendingTrip);
				break;
			}
		}
		catch (Exception e)
		{
	        Common.logError(e, "Main.onDialogAction");
		}
	}

	@Override
	public void onStringResult(int requestId, String value)
	{
		switch (requestId)
		{
		// Request 5 carries the passenger count as text. Blank, non-numeric or non-positive input
		// gives 1: " 3 " gives 3, while "0" and "abc" give 1. The repeat dialog opens either way.
		case 5:
			{
				paxCount = 1;
				String text = value.trim();
				if (text.length() > 0)
				{
					try
					{
						paxCount = Integer.parseInt(text);
						if (paxCount <= 0) paxCount = 1;
					}
					catch (Exception ignore)
					{
					}
				}
				DialogFragment repeatDialog = RepeatTripDialog.newInstance(1);
				repeatDialog.show(getSupportFragmentManager(), "dlg_repeat");
			}
			break;
		}
	}

	@Override
	public void onDateSet(int requestId, Calendar cal)
	{
		// The date is stored first so it reaches either screen. With no selected trip it starts a
		// new booking on Map; otherwise BookTrip repeats the selected trip.
		bookingDate = cal;
		if (selectedTrip == null)
		{
			Intent mapIntent = new Intent(this, Map.class);
			mapIntent.putExtra("com.norrador.taxiapp.date", cal);
			startActivity(mapIntent);
		}
		else
		{
			openBookTrip();
		}
	}

	protected void populateTripLayouts()
	{
        try
        {
    			LinearLayout table = findViewById(R.id.layoutMainCurrentTrips);
    			LinearLayout prevTable = findViewById(R.id.layoutMainPreviousTrips);
    			// Both tables are cleared first so that rebuilding on every resume does not
    			// duplicate rows.
    			table.removeAllViews();
    			prevTable.removeAllViews();
    			
    			if (trips != null)
    			{
	    	        LayoutInflater inflater = LayoutInflater.from(this);
	    	        // Walks the list backwards, so trips [A, B, C] appear as rows C, B, A. This
	    	        // also makes pendingTrip the qualifying trip nearest the end of the list.
	    	        for (int i = trips.size()-1; i >= 0; i--)
	    	        {
	    	        		Trip trip = (Trip)trips.get(i);
	
	    	        		View rowView;
	    	            
	    	            if (trip.isCurrent())
	    	            {
	    		            // Inflated with the destination table as parent only for layout
	    		            // parameters; addView attaches the row after it is set up.
	    		            rowView = inflater.inflate(R.layout.li_trip, table, false);
	    	            }
	    	            else
	    	            {
		    		        rowView = inflater.inflate(R.layout.li_trip, prevTable, false);
	    	            }
	
		            	// Both the row and its repeat button carry the Trip as their tag, and
		            	// onTouch and onClick read it back from there.
		            	rowView.setTag(trip);
	
	            		TextView txtView = rowView.findViewById(R.id.txtTripListAddr);
	            		if (txtView != null) txtView.setText(trip.getPickupAddress());
	
	            		txtView = rowView.findViewById(R.id.txtTripListBookDT);
	            		if (txtView != null)
	            		{
	            			// Trips awaiting pickup show their pickup time; all others show their
	            			// booking time.
	            			if (trip.isAwaitingPickup())
	            				txtView.setText(Common.formatDateTime(trip.getPickupTime()));
	            			else
	            				txtView.setText(Common.formatDateTime(trip.getBookedTime()));
	            		}
	            		
	            		Button btnRepeat = rowView.findViewById(R.id.btnRepeat);
		            	btnRepeat.setOnClickListener(this);
		            	btnRepeat.setTag(trip);
		    			
	    	            rowView.setOnTouchListener(this);
	    	            if (trip.isCurrent())
	    	            {
	    	            	table.addView(rowView);
	    	            }
	    	            else
	    	            {
	    	            	prevTable.addView(rowView);
	    	            }
	    	            
	    	            // Only the first match is kept, which relies on onResume resetting
	    	            // pendingTrip before this runs.
	    	            if ((pendingTrip == null) && trip.isCurrent() && (trip.isAwaitingPickup() || trip.isAwaitingPayment()))
	    	            {
	    	            	pendingTrip = trip;
	    	            }
	    	        }
    			}
        }
        catch (Exception e)
        {
        		Common.logError(e, "Main.populateTripLayouts");
        }
	}

	@Override
	public void onClick(View v)
	{
        try
        {
        		switch (v.getId())
        		{
    	    	// Book later clears selectedTrip, so onDateSet sends the chosen date to Map as a
    	    	// new booking.
    	    	case R.id.layoutBookLater:
    				selectedTrip = null;
    				if (bookingDate == null) bookingDate = Calendar.getInstance();

    				DateTimeDialog dlg = DateTimeDialog.newInstance(4, bookingDate);
    				dlg.show(getSupportFragmentManager(), "dlg_date_time");
    	        	break;

    	    	case R.id.layoutBookNow:
    	    		startActivity(new Intent(this,Map.class));
    	        	break;

            	case R.id.btnMyInfo:
            		startActivity(new Intent(this,Register.class));
            		break;
    			
        		case R.id.btnRepeat:
        			if (v.getTag() != null)
        			{
        				// The trip and its passenger count are kept for the dialog 1 answer.
        				selectedTrip = (Trip) v.getTag();
        				paxCount = selectedTrip.getNbrPax();
        				DialogFragment repeatDialog = RepeatTripDialog.newInstance(1);
            			repeatDialog.show(getSupportFragmentManager(), "dlg_repeat");
        			}
            		break;
        		}
        }
        catch (Exception e)
        {
        		Common.logError(e, "Main.onClick");
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        try
        {
        		selectedTrip = null;
        		bookingDate = null;

        		setContentView(R.layout.activity_main);
		findViewById(R.id.layoutBookLater).setOnClickListener(this);
		findViewById(R.id.layoutBookNow).setOnClickListener(this);
			findViewById(R.id.btnMyInfo).setOnClickListener(this);
        }
        catch (Exception e)
        {
        		Common.logError(e, "Main.onCreate");
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trips != null)
		{
			trips.clear();
			trips = null;
		}
	}

	@Override
	protected void onPause()
	{
        try
        {
        		// Drops any refresh still queued so it does not run while the screen is hidden.
        		handler.removeCallbacks(refreshRunnable);
        }
        catch (Exception e)
        {
        	Common.logError(e, "Main.onPause");
        }
    	super.onPause();
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();

        try
        {
	        DbAdapter dbAdp = DbAdapter.getInstance(getApplicationContext());
	        dbAdp.open();
        	account = dbAdp.getUserInfo();
        	dbAdp.close();
        	
        	// An account that is not activated gets default values. A null account throws, is
        	// logged, and skips the trip list and the refresh.
        	if (!account.isActivated()) account.initDefaults();
	        
	        // Cleared before the rows are rebuilt so that populateTripLayouts picks the pending
	        // trip afresh.
	        pendingTrip = null;
	        updateTripList();
	        populateTripLayouts();

	        // When Common.showPendingTripMap is set and a trip is pending, the flag is cleared first so this
	        // runs once. The pickup time is set to 0, and the map opens instead of the refresh
	        // starting.
	        if (Common.showPendingTripMap && (pendingTrip != null))
	        {
	        		Common.showPendingTripMap = false;
	        		pendingTrip.setDueDt(0L);
	        		showTripMap(pendingTrip);
	        }
	        else
	        {
	            handler.postDelayed(refreshRunnable, 500);
	        }
        }
        catch (Exception e)
        {
        		Common.logError(e, "Main.onResume");
        }
   }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
        try
        {
        		// Returning true on ACTION_DOWN is what lets this row receive the later UP or
        		// CANCEL events. The row gets a highlight colour while pressed.
        		if (event.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			v.setBackgroundColor(0xFF005090);
        			return true;
        		}
        		else if (event.getAction() == MotionEvent.ACTION_UP)
        		{
        			v.setBackgroundColor(getResources().getColor(R.color.table_bg_color));

        			// Acting only when the finger lifts inside the row lets a drag off the row
        			// abandon the tap.
        			if (Common.isPointWithinView(v, event.getX(), event.getY()))
        			{
        				if (v.getTag() != null)
        				{
        					Trip trip = (Trip)v.getTag();
        					// Current trips awaiting pickup or payment go to the map. Every other
        					// trip opens TripDetails with its number after the coupons are reset.
        					if (trip.isCurrent() && (trip.isAwaitingPickup() || trip.isAwaitingPayment()))
        					{
        						showTripMap(trip);
        					}
        					else
        					{
        						Common.getInstance().resetCoupons();

        						Intent tripDetailsIntent = new Intent(this, TripDetails.class);
        						tripDetailsIntent.putExtra("com.norrador.taxiapp.tripnbr", trip.getNbr());
        						startActivity(tripDetailsIntent);
        					}
        				}
        			}
        			// Called on every UP, whether or not it lands inside the row.
        			v.performClick();
        			return true;
        		}
        		else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        		{
        			v.setBackgroundColor(getResources().getColor(R.color.table_bg_color));
        			return true;
        		}
        }
        catch (Exception e)
        {
        		Common.logError(e, "Main.onTouch");
        }
        // Other actions such as MOVE, and any exception, fall through to false.
        return false;
	}
}
