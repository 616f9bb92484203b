/*
 * Each run starts at most one background request for the trip screen: a coupon refresh when fares
 * are enabled and a refresh is due, otherwise a status check when the trip is due. It then
 * reschedules statusRunnable two seconds later.
 */
package com.norrador.taxiapp.premium.activity;

import com.norrador.taxiapp.common.Common;

class TripDetailsPollRunnable implements Runnable {
	final TripDetails details;

	TripDetailsPollRunnable(TripDetails d) {
		details = d;
	}
	
	@Override
	public void run() {
		if (details.fareEnabled && Common.getInstance().shouldRefresh()) {
			details.serviceTask = new TripDetailsWebTask(details, 6);
			details.serviceTask.execute((Void)null);
		} else if (details.trip.isDueForUpdate(details.fareDialogShown, false)) {
			details.statusTask = new TripDetailsWebTask(details, 1);
			details.statusTask.execute((Void)null);
		}
		details.handler.postDelayed(details.statusRunnable, 1000 * 2);
	}
}
