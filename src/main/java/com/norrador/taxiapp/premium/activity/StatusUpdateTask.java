/*
 * Checks the Main activity's trips once per run and starts a status request for the first current
 * trip that is due for an update, so at most one request starts per run. While at least one
 * current trip is seen, it posts mainActivity.refreshRunnable again after 5000 ms. A null trip
 * list or no current trips ends the polling.
 */
package com.norrador.taxiapp.premium.activity;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.data.Trip;

import java.util.Iterator;

class StatusUpdateTask implements Runnable {
	final Main mainActivity;
	
	StatusUpdateTask(Main mainAct) {
		mainActivity = mainAct;
	}
	
	@Override
	public void run() {
		try {
			Trip trip;
			boolean keepPolling = false;
			
			if (mainActivity.trips != null) {
				Iterator<Trip> iter = mainActivity.trips.iterator();
				
				keepPolling = false;
				while (iter.hasNext()) {
					trip = iter.next();
					if (trip.isCurrent()) {
						// The loop stops at the first due trip. A current trip that is not yet due
						// still keeps polling alive.
						if (trip.isDueForUpdate(false, false)) {
							(new MainWebServiceTask(mainActivity, trip, 1))
								.execute((Void)null);
							keepPolling = true;
							break;
						}
						else {
							keepPolling = true;
						}
					}
				}
				
				// If we have pending trips then we need to continue 
				// checking their status periodically.
				if (keepPolling) {
					// Check again in 5 seconds
					mainActivity.handler.postDelayed(mainActivity.refreshRunnable, 5000);
				}
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "Main.updateStatusTask.run");
		}
	}	
}
