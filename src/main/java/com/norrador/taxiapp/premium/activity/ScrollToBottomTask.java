package com.norrador.taxiapp.premium.activity;

import android.widget.ScrollView;

import com.norrador.taxiapp.odo.R;

/*
 * Runnable class used to scroll the booking information panel to the bottom of the form.
 */
class ScrollToBottomTask implements Runnable {

	final BookTrip trip;
	
	ScrollToBottomTask(BookTrip bTrip) {
		trip = bTrip;
	}
	
	@Override
	public void run() {
		ScrollView scrollView = trip.findViewById(R.id.scrollView1);
		// ScrollView.scrollTo clamps the offset, so the content's bottom lands at the end.
		scrollView.scrollTo(0, scrollView.getChildAt(0).getBottom());
	}

}
