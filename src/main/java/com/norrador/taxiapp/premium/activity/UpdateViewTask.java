/*
 * Copies the current booking's fields into BookTrip's views and, when a car type is required,
 * rebuilds the pricing table from m_carTypes. The table keeps its first child and gets one
 * inflated row per PricingData. The row for the previously selected fleet is highlighted again and
 * becomes the new m_selectedRow. The run ends with updateFareEstimate, so the fare is refreshed on
 * every redraw.
 */
package com.norrador.taxiapp.premium.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.data.PricingData;

/**
 * Rebuilds the booking form from BookTrip.m_currentBooking. It does nothing when there is no current
 * booking, and any exception is logged rather than thrown.
 */
class UpdateViewTask implements Runnable {
	final BookTrip bookTrip;
	
	UpdateViewTask(BookTrip bTrip) {
		bookTrip = bTrip;
	}
	
	@Override
	public void run() {
		try {
			if (BookTrip.m_currentBooking != null) {
	        	if (bookTrip.m_needsCarType) {
	        		// A null or empty car-type list shows the no-pricing panel instead of the
	        		// table.
	        		if (bookTrip.m_carTypes == null || bookTrip.m_carTypes.size() == 0) {
	            		// No pricing data is available, so pricing cannot be displayed.
	            		bookTrip.findViewById(R.id.layoutNoPricing).setVisibility(View.VISIBLE);
	            		bookTrip.findViewById(R.id.layoutPricing).setVisibility(View.GONE);
	            	}
	            	else {
	            		bookTrip.findViewById(R.id.layoutNoPricing).setVisibility(View.GONE);
	            		bookTrip.findViewById(R.id.layoutPricing).setVisibility(View.VISIBLE);
	            		
	            		TableLayout table = bookTrip.findViewById(R.id.tablePricingMatrix);
	        			// Removes every child after the first, so repeated runs do not stack rows.
	        			table.removeViews(1, table.getChildCount() - 1);
	        			
	        			// The old selected row is about to be discarded, so its fleet id is saved
	        			// to find the matching new row.
	        			String savedFleetId = null;
	        			if (bookTrip.m_selectedRow != null) {
	        				savedFleetId = ((PricingData)bookTrip.m_selectedRow.getTag()).fleetId;
	        			}
	        			
	        			LayoutInflater inflater = LayoutInflater.from(bookTrip);

	        			for (PricingData pd : bookTrip.m_carTypes) {
	        				View row = inflater.inflate(R.layout.row_pricing, table, false);
	        				TableLayout.LayoutParams layout = (TableLayout.LayoutParams)row.getLayoutParams();
	        				// Only the bottom margin changes, to 8 pixels; the inflated left, top
	        				// and right margins are kept.
	        				layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, 8); 
	        				row.setLayoutParams(layout);
	        				row.setTag(pd);
	        				
	        				ImageView imgView = row.findViewById(R.id.imgRowCar);
	        				// Only fleets P and R get a specific image; any other fleet keeps the
	        				// layout's default.
	        				if (pd.fleetId.equals("P")) {
	        					imgView.setImageResource(R.drawable.car_pfleet_45);
	        				}
	        				else if (pd.fleetId.equals("R")) {
	        					imgView.setImageResource(R.drawable.car_redtop_45);
	        				}
	        				
	        				TextView txtView = row.findViewById(R.id.txtRowCarType);
	        				txtView.setText(pd.getVehicleName());
	        				txtView = row.findViewById(R.id.txtRowStartAmt);
	        				txtView.setText(Common.formatCurrency(pd.dropCharge));
	        				txtView = row.findViewById(R.id.txtRowRates);
	        				txtView.setText(pd.getRateText());
	        				
	        				// equals against a null saved id is false, so no row is highlighted
	        				// when nothing was selected.
	        				if (pd.fleetId.equals(savedFleetId)) {
	        					row.setBackgroundColor(bookTrip.m_highlightColor);
	        					bookTrip.m_selectedRow = (TableRow)row;
	        				}
	        				
	        				// BookTrip receives touches on every row, which is how a row gets
	        				// selected.
	        				row.setOnTouchListener(bookTrip);
	        				
	        				table.addView(row);
	        			}
	            	}
	        	}
	        	else {
	        		bookTrip.findViewById(R.id.layoutNoPricing).setVisibility(View.GONE);
	        		bookTrip.findViewById(R.id.layoutPricing).setVisibility(View.GONE);
	        	}
	        	
	        	// The coupon views are optional; when they are present, the button label switches
	        	// between btn_set and btn_clear depending on whether a coupon is chosen.
	        	if (bookTrip.m_couponView != null) {
	        		if (bookTrip.m_selectedCoupon == null) {
	        			bookTrip.m_couponView.setText("");
	        			bookTrip.m_couponButton.setText(R.string.btn_set);
	        		}
	        		else {
	        			bookTrip.m_couponView.setText(bookTrip.m_selectedCoupon.getDiscountText());
	        			bookTrip.m_couponButton.setText(R.string.btn_clear);
	        		}
	        	}
	        	
	        	bookTrip.m_nameView.setText(BookTrip.m_currentBooking.getName());
	        	bookTrip.m_phoneView.setText(Common.formatPhoneNumber(BookTrip.m_currentBooking.getPhone()));
	        	bookTrip.m_pickupView.setText(BookTrip.m_currentBooking.getAddressLine());
	        	
	        	// The city/state line is hidden rather than shown blank when the booking has none.
	        	if (BookTrip.m_currentBooking.getCityState().length() > 0) {
					bookTrip.m_pickupDetailView.setText(BookTrip.m_currentBooking.getCityState());
					bookTrip.m_pickupDetailView.setVisibility(View.VISIBLE);
				}
	        	else {
	        		bookTrip.m_pickupDetailView.setVisibility(View.GONE);
	        	}
	        	
	        	if (BookTrip.m_currentBooking.isAsap()) {
	        		bookTrip.m_whenView.setText(R.string.txt_now);
	        	}
	        	else {
	        		bookTrip.m_whenView.setText(Common.formatDateTime(BookTrip.m_currentBooking.getDateTime()));
	        	}
	        	
	        	if (BookTrip.m_currentBooking.getNotes().length() > 0) {
					bookTrip.m_notesView.setText(BookTrip.m_currentBooking.getNotes());
				}
	        	else {
	        		bookTrip.m_notesView.setText(" ");
	        	}
	        	
	        	// Concatenating with "" turns the int count into text, so setText does not treat
	        	// the number as a resource id.
	        	bookTrip.m_paxView.setText("" + BookTrip.m_currentBooking.getPaxCount());
	        	
	        	if (bookTrip.m_wheelchairView != null) {
	        		bookTrip.m_wheelchairView.setText(BookTrip.m_currentBooking.getWcInfo());
	        	}
	        	
	        	bookTrip.updateFareEstimate();
	        }
		}
		catch (Exception ex) {
			Common.logError(ex, "BookTrip.updateViewTask.run");
		}
	}
}
