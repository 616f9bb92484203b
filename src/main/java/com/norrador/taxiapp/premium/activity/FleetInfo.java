/*
 * Shows one fleet's name, phone, web address and description. onCreate reads the fleet id and
 * server address from the intent extras and loads the fleet from the local database, then fills
 * the screen. onResume starts a FleetInfoWebServiceTask when no fleet was found and both extras
 * are non-empty. A dialog answer with action 2 (cancelled) stops that task and closes the screen.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.cache.DbAdapter;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.dialog.DialogActionListener;

public class FleetInfo extends FragmentActivity implements DialogActionListener
{
	/**
	 * Stays null when the id extra is missing or the database has no match. While it is null,
	 * updateView blanks every field and onResume may start the fetch.
	 */
	Fleet fleet;
	String fleetId;
	String serverIp;

	private FleetInfoWebServiceTask fetchTask;

	/**
	 * True only when both extras are present and non-empty, so an empty server address blocks the
	 * fetch even when the id is set.
	 */
	private boolean hasRequiredExtras()
	{
		if ((fleetId == null) || (serverIp == null)) return false;
		if ((fleetId.length() == 0) || (serverIp.length() == 0)) return false;
		return true;
	}

	@Override
	public void onDialogAction(int dlgId, int action, int value)
	{
		switch (action)
		{
		// Action 2 is the cancel code, and it is handled for any dialog id. Every other action is
		// ignored.
		case 2:
			fetchTask.cancel(true);
			this.finish();
		}
	}
	
	protected void updateView()
	{
		try
		{
			TextView txtView = findViewById(R.id.txtFleetName);
			if (txtView != null)
			{
				if (fleet == null)
				{
					txtView.setText("");
				}
				else
				{
					txtView.setText(fleet.getName());
				}
			}
			txtView = findViewById(R.id.txtFleetPhone);
			if (txtView != null)
			{
				if (fleet == null)
				{
					txtView.setText("");
				}
				else
				{
					txtView.setText(Common.formatPhoneNumber(fleet.getPhone()));
				}
			}
			txtView = findViewById(R.id.txtFleetURL);
			if (txtView != null)
			{
				if (fleet == null)
				{
					txtView.setText("");
				}
				else
				{
					txtView.setText(fleet.getUrl());
				}
			}
			txtView = findViewById(R.id.txtFleetDesc);
			if (txtView != null)
			{
				if (fleet == null)
				{
					txtView.setText("");
				}
				else
				{
					txtView.setText(fleet.getDesc());
				}
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "FleetInfo.updateView");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
	        	setContentView(R.layout.activity_fleet_info);
	
	        	Intent i = getIntent();
        		fleetId = i.getStringExtra("com.norrador.taxiapp.fleetid");
        		serverIp = i.getStringExtra("com.norrador.taxiapp.serverip");
	
        		// An empty or missing id skips the database, which leaves fleet null;
        		// hasRequiredExtras then blocks the fetch as well.
        		if ((fleetId == null) || (fleetId.length() == 0))
        		{
        			fleet = null;
        		}
        		else
        		{
	        		// The adapter is open only around this single read. If getFleet throws, close
	        		// and updateView are skipped and the error is only logged.
	        		DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
	        		dbAdapter.open();
	        		fleet = dbAdapter.getFleet(fleetId);
	        		dbAdapter.close();
        		}
			updateView();
        }
        catch (Exception e)
        {
			Common.logError(e, "FleetInfo.onCreate");
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
        		// Checked on every resume, so while fleet is still null each resume creates and
        		// starts a new task.
        		if ((fleet == null) && hasRequiredExtras())
        		{
	        		fetchTask = new FleetInfoWebServiceTask(this);
	    			// The cast passes a single null Void argument rather than an empty varargs
	    			// array.
	    			fetchTask.execute((Void)null);
        		}
        }
        catch (Exception e)
        {
			Common.logError(e, "FleetInfo.onResume");
        }
        super.onResume();
    }
}
