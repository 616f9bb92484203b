/*
 * Keeps the GCM registration id in a private preferences file, paired with the app's versionCode.
 * getRegistrationId returns the stored id only if it was saved under the current versionCode, and
 * an empty string otherwise. ensureRegistered starts a GcmRegistrationTask when that result is
 * empty, and the task calls storeRegistrationId to save the new id with the current version.
 * checkPlayServices returns true only when f.a(activity) returns 0.
 */
package com.norrador.taxiapp.premium.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norrador.taxiapp.common.Common;
import com.google.android.gms.common.f;

public class GcmHelper {

	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String id = prefs.getString("registration_id", "");
		if (id.isEmpty()) {
			Common.log("Registration not found.");
			return "";
		}
		// A registration stored under another app version is not reused
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// For example, an id saved under version 5 while the app is now at 6 returns an empty
		// string, so ensureRegistered registers again.
		if (registeredVersion != currentVersion) {
			Common.log("App version changed.");
			return "";
		}
		return id;
	}

	public static boolean checkPlayServices(Activity activity) {
		int resultCode = f.a(activity);
		if (resultCode != 0) {
			if (f.b(resultCode)) {
				f.a(resultCode, activity, 9000).show();
			} else {
				Common.log("This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public static void ensureRegistered(Context context) {
		if (getRegistrationId(context).isEmpty()) {
			registerInBackground(context);
		}
	}

	static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Common.log("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// commit writes synchronously, so both keys are on disk together before this returns. An
		// id is therefore only ever read back next to the version it was stored with.
		editor.commit();
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// This exception is not caught by getRegistrationId or storeRegistrationId, so it
			// reaches their callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences("gcm_settings", Context.MODE_PRIVATE);
	}

	private static void registerInBackground(Context context) {
		new GcmRegistrationTask(context)
				.execute((Void) null, (Void) null, (Void) null);
	}
}
