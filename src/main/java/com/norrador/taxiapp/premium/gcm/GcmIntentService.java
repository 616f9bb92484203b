/*
 * Handles incoming GCM intents on the IntentService worker thread and turns a message of type gcm
 * into one status notification. onHandleIntent gets the message type from
 * com.google.android.gms.c.a, passes gcm messages to showNotification, then calls
 * completeWakefulIntent. showNotification reads msg and the three numeric params from the extras.
 * A trip with a fare due produces nothing, any other trip opens TripDetails, and no trip opens
 * Main.
 */
package com.norrador.taxiapp.premium.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.activity.Main;
import com.norrador.taxiapp.premium.activity.TripDetails;

public class GcmIntentService extends IntentService {
    public GcmIntentService() { super("GcmIntentService"); }

    @SuppressWarnings("deprecation")
	private void showNotification(Bundle bundle) {
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        
        Intent notificationIntent;  

		// Get data from message
		String message = bundle.getString("msg");
		String param1String = bundle.getString("param1");
		int tripNbr = 0;
		// A missing or empty param1 leaves tripNbr at 0, which selects the Main branch below. The
		// same defaulting to 0 applies to param2 and param3.
		if (param1String != null && param1String.length() > 0) {
			tripNbr = Integer.parseInt(param1String);
		}
		String param2String = bundle.getString("param2");
		double fareDue = 0;
		if (param2String != null && param2String.length() > 0) {
			fareDue = Double.parseDouble(param2String);
		}
		String param3String = bundle.getString("param3");
		double paid = 0;
		if (param3String != null && param3String.length() > 0) {
			paid = Double.parseDouble(param3String);
		}
		
		if (message == null) {
			message = "Check trip status for update";
		}
		
		// For example, param1 "42" with no param2 opens TripDetails for trip 42. Adding param2
		// "12.50" returns with no notification. With no param1, the notification opens Main and
		// sets Common.showPendingTripMap.
		if (tripNbr > 0) {
			// No notification while a fare is due
			if (fareDue > 0) {
				return;
			}
			
			stackBuilder.addParentStack(TripDetails.class);
			notificationIntent = new Intent(this, TripDetails.class);
			notificationIntent.putExtra("com.norrador.taxiapp.tripnbr", tripNbr);
			notificationIntent.putExtra("com.norrador.taxiapp.showmap", true);
			notificationIntent.putExtra("com.norrador.taxiapp.forceupdate", true);
			notificationIntent.putExtra("com.norrador.taxiapp.paid", paid);
			stackBuilder.addNextIntent(notificationIntent);
		} else {
			stackBuilder.addParentStack(Main.class);
			notificationIntent = new Intent(this, Main.class);
			stackBuilder.addNextIntent(notificationIntent);
			// Set when the notification is built, not when it is tapped.
			Common.showPendingTripMap=true;
		}
    	
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the same target and
        // replaces its extras, so the latest trip's extras win.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
        	    0,
        	    PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		builder.setSmallIcon(R.drawable.icon_40).setContentTitle("Push Notification")
        	.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
		// The fixed id 1 replaces any earlier notification from this service instead of adding
		// another.
		mNotificationManager.notify(1, builder.build());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
	Bundle bundle = intent.getExtras();
	com.google.android.gms.c.a gcm = com.google.android.gms.c.a.a(this);
	String messageType = gcm.a(intent);

	// The send_error and deleted_messages types are matched but take no action. Only gcm messages
	// reach showNotification.
	if (!bundle.isEmpty()) {
		if ("send_error".equals(messageType)) {
		} else if ("deleted_messages".equals(messageType)) {
		} else if ("gcm".equals(messageType)) {
			// Show notification
			if (bundle.getString("msg") == null) {
			}
			showNotification(bundle);
			Common.log("GcmIntentService Received: " + bundle.toString());
		}
	}
	// This is reached for every message type, including the ignored ones and an empty bundle.
	GcmBroadcastReceiver.completeWakefulIntent(intent);  
    }
}
