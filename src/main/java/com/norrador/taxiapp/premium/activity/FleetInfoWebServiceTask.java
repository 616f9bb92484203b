/*
 * Fetches fleet details for the FleetInfo activity's fleetId and serverIp in the background,
 * caches them in the local fleet table and shows the first fleet returned. onPreExecute shows a
 * progress dialog, and doInBackground returns the raw response, or "" on any exception.
 * onPostExecute dismisses the dialog and, on status 200 with at least one fleet, merges the fleets
 * into the database before setting fleetInfo.fleet and calling updateView. Empty, non-200 or
 * empty-list responses leave the screen unchanged and show no message.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.cache.WSHelper;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.ProgressDialogFragment;

import java.util.ArrayList;

/*
 * AsyncTask to handle web service operations to retrieve fleet information.
 */
class FleetInfoWebServiceTask extends AsyncTask<Void, Void, String> {

	final FleetInfo fleetInfo;
	private ProgressDialogFragment progressDialog = null;
	
	public FleetInfoWebServiceTask(FleetInfo aFleetInfo) {
		fleetInfo = aFleetInfo;
	}

	protected String callWebService(Void... params) {
		String response = "";

		try {
			WSHelper wsh = WSHelper.getInstance();
			response = wsh.getFleetInfo(fleetInfo.fleetId,  fleetInfo.serverIp);
		}
		catch (Exception ex) {
			Common.logError(ex, "FleetInfo.WebServiceTask.doInBackground");
		}
		
		return response;
	}
	
	protected void handleResponse(String response) {
		try {
			
			// Null when onPreExecute threw before the dialog was created.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (response.length() > 0) {
				WebResponse wsResp = WebResponse.parseResponse(response);

				if (wsResp.getStatus() == 200) {
					ArrayList<Fleet> list = Common.parseFleets(wsResp.getData());

					if (list.size() > 0) {					
						DbAdapter dba = DbAdapter.getInstance(fleetInfo.getApplicationContext());
		        	    ArrayList<Fleet> dbList;
				        	    
						dba.open();
		        	    
		        	    dbList = dba.getFleets();
		        	    
		        	    // Each parsed fleet is updated if an equal one is already stored;
		        	    // otherwise it is added.
		        	    for (Fleet f : list) {
		        	    	if (dbList.contains(f)) {
		        	    		dba.updateFleet(f);
		        	    	}
		        	    	else {
		        	    		dba.addFleet(f);
		        	    	}
		        	    }
				        
				        dba.close();
						
						// The first parsed fleet becomes the one shown, and it is set only after
						// the database has been closed.
						fleetInfo.fleet = list.get(0);
						fleetInfo.updateView();
					}
				}
			}
		}
		catch (Exception ex) {
			Common.logError(ex, "");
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
		try {			
			progressDialog = ProgressDialogFragment.newInstance(1);
			progressDialog.setMessageText("Getting fleet information...");
			progressDialog.show(fleetInfo.getSupportFragmentManager(), "dlg_progress");
		}
		catch (Exception ex) {
			Common.logError(ex, "FleetInfo.WebServiceTask.onPreExecute");
		}
	}
}
