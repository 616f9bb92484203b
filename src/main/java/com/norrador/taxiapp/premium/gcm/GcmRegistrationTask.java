/*
 * Fetches a registration id from com.google.android.gms.c.a on a background thread and saves it
 * through GcmHelper.storeRegistrationId. A failure is only logged and nothing is stored, so a
 * later ensureRegistered call starts another task.
 */
package com.norrador.taxiapp.premium.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;

class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {
	private final Context context;

	GcmRegistrationTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void...params) {
		try {
			String gcmRegistrationId = com.google.android.gms.c.a.a(context)
					.a("YOUR_GCM_SENDER_ID");

			Common.log("Device registered with GCM, id = " + gcmRegistrationId);
			GcmHelper.storeRegistrationId(context, gcmRegistrationId);
		} catch (Exception e) {
			Common.logError(e, "GcmHelper.BackgroundTask.doInBackground");
		}
		return null;
	}
}
