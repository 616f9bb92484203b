// Stand-in for Google Play services availability (GooglePlayServicesUtil; not served by any
// registry): a plain stand-in that reports the services as available, so push registration
// runs; no device check, no network.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class f {
	private f() {
	}

	/** Availability code: 0 means available, which the stand-in always answers. */
	public static int a(Context context) {
		// Always 0, where GooglePlayServicesUtil checks the device and may return an error code.
		return 0;
	}

	/** True when a dialog can be shown for the code: the stand-in has one for every failure. */
	public static boolean b(int code) {
		return code != 0;
	}

	/** A plain dialog telling of the failure code. */
	public static Dialog a(int code, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (code " + code + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
