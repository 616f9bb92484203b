/*
 * Gathers static helpers for formatting numbers, currency, dates and addresses, for HSV color
 * shading, for building service URLs, for fixed brand flags and for logging. Logging feeds an
 * in-memory text buffer that keeps the newest entry first and is capped at 20000 characters. A
 * singleton, created on the first getInstance call, holds the coupon list and the timestamp behind
 * shouldRefresh. resetCoupons clears both, so the next shouldRefresh returns true. Each brand flag
 * compares the fixed string "Metro" with a literal, so its result never changes at run time.
 */
package com.norrador.taxiapp.common;

import android.graphics.Color;
import android.location.Address;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;

import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Fleet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class Common {
	
	public static boolean showPendingTripMap = false;
	public static String phoneNumber;
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Common instance = null;
	/**
	 * Holds time-stamped log lines, newest first; logMessage prepends to it and trims it to 20000
	 * characters.
	 */
	private static String logBuffer = "";
	/**
	 * Filled by loadCoupons; getCoupons hands out this same list object, so callers see and share
	 * later changes.
	 */
	private ArrayList<CouponData> coupons = new ArrayList<CouponData>(5);	
	/**
	 * Zero means no check yet. Otherwise it holds the time, in milliseconds since the epoch, at
	 * which shouldRefresh last returned true.
	 */
	private long lastCheckTime = 0;
	
	private Common() {
	}
	
	/**
	 * Scales the HSV value (brightness) by 1 - amount and clamps it at 0, keeping hue and
	 * saturation; the result is fully opaque. For example, value 0.8 with amount 0.25 gives 0.6,
	 * and any amount of 1 or more gives black.
	 */
	public static int darkenColor(int c, double amount) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		hsv[2] = (float) Math.max(hsv[2] * (1 - amount), 0);
		return Color.HSVToColor(hsv);
	}
	
	public static Common getInstance()
	{
	      if(instance == null)
	      {
	         instance = new Common();
	      }
	      
	      return instance;
	}

	/**
	 * Uses Locale.US so the decimal mark is a period whatever the device locale; 3.14159 gives
	 * "3.14".
	 */
	public static String formatDecimal(double value) {
		return String.format(Locale.US, "%.2f", value);
	}
	
	/**
	 * Keeps the last six characters of the decimal form and does not pad shorter values: 1234567
	 * gives "234567" and 42 gives "42". For a long negative value, the minus sign is dropped along
	 * with the leading digits.
	 */
	public static String lastSixDigits(int value) {
		String result = String.valueOf(value);
		if (result.length() > 6)
			result = result.substring(result.length() - 6);
		return result;
	}
	
	public static String formatAddress(Address address) {
		StringBuilder builder = new StringBuilder();

		try {
			if (address != null && address.getMaxAddressLineIndex() >= 0) {
				builder.append(address.getAddressLine(0));
				
				if (address.getMaxAddressLineIndex() > 0)
					builder.append(", ").append(getCityState(address));
			}
		} catch (Exception ex) {
			logError(ex, "Common.getAddressCity");
		}
		return builder.toString();
	}

	public static String toJsonDate(java.util.Calendar date) {
		if (date == null) return "";
		// %tQ writes milliseconds since the epoch and %tz writes the zone offset, giving the form
		// "/Date(<milliseconds><+hhmm or -hhmm>)/".
		return String.format("/Date(%tQ%tz)/", date, date);
	}

	public static Calendar parseJsonDate(String source) {
		// Accepts text such as "/Date(1500000000000-0500)/". Group 2 captures the millisecond
		// count, which may start with '-', and group 3 captures the optional offset such as
		// "-0500". The offset only sets the zone used to read fields; the instant comes from the
		// milliseconds alone.
		Pattern pattern = Pattern.compile("\\/(Date\\((-?.*?)([+-].*)?\\))\\/");
		Matcher matcher = pattern.matcher(source);
		// Precondition: the whole source must fit the pattern. Otherwise the group call below
		// throws IllegalStateException, which is not caught here.
		matcher.matches();
		// Group 3 is set only for a '+' or '-' offset. When it is absent the zone id becomes
		// "GMTnull", which TimeZone.getTimeZone resolves to GMT.
		String timeZone = matcher.group(3);
		// Replacing the whole match with group 2 leaves only the millisecond digits, for example
		// "1500000000000".
		source = matcher.replaceAll("$2");
		Calendar date = new GregorianCalendar();
		date.setTimeZone(TimeZone.getTimeZone("GMT" + timeZone));
		date.setTimeInMillis(Long.valueOf(source));
		return date;
	}
	
	/**
	 * Writes to the Android error log and to the in-memory buffer; the inner catch keeps a failure
	 * while logging from reaching the caller.
	 */
	public static void logError(Exception ex, String where) {
		try {
			String message = "Error in " + where + ": " + ex.toString();
			Log.e("4MyCabPremium", message);
			logMessage(message);
		} catch (Exception err) {
			Log.e("4MyCabPremium", "Error in Common.logError");
		}
	}
	
	/**
	 * Treats x and y as coordinates relative to the view, with strict bounds, so edges count as
	 * outside. In a 100-pixel-wide view, x = 0 and x = 100 both give false, while x = 50 gives
	 * true when y is also inside.
	 */
	public static boolean isPointWithinView(View view, float x, float y) {
		boolean result = false;
		try {
			int w = view.getWidth();
			int h = view.getHeight();
			if (x > 0 && x < w && y > 0 && y < h)
				result = true; 
		} catch (Exception ex) {
			logError(ex, "Common.pointWithinView");
		}
		return result;
	}

	/**
	 * Multiplies the HSV value by 1 + amount and caps it at 1. Value 0.6 with amount 0.5 gives
	 * 0.9, and value 0.8 gives 1.
	 */
	public static int lightenColor(int c, double amount) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		hsv[2] = (float) Math.min(hsv[2] * (1 + amount), 1);
		return Color.HSVToColor(hsv);
	}
	
	/**
	 * The fixed host is only a fallback; getPhoneServiceUrl prefers the taxiapp.host system
	 * property when it is set.
	 */
	public static String getDefaultPhoneServiceUrl() {
		return getPhoneServiceUrl("203.0.113.10");
	}
	
	/**
	 * Locale.US fixes the period as decimal mark: 12.5 gives "$12.50" and -3 gives "$-3.00".
	 */
	public static String formatCurrency(double value) {
		return String.format(Locale.US, "$%.2f", value);
	}
	
	public static String getCityState(Address address) {
		String result = "";
		try {
			if (address != null && address.getMaxAddressLineIndex() > 0) {
				result = address.getAddressLine(1);
				if (result != null) {
					String zip = address.getPostalCode();
					if (zip != null && zip.length() > 0) {
						int pos = result.indexOf(zip);
						// Cuts the postal code and the one separator character before it. For
						// example, "Springfield, IL 62701" becomes "Springfield, IL". If the code
						// starts the line, the text after it is kept, so "62701 Springfield, IL"
						// becomes "Springfield, IL" too.
						if (pos != -1) result = pos > 0 ? result.substring(0, pos - 1) : result.substring(zip.length()).trim();
					}
				} else
					result = "";
			}
		} catch (Exception ex) {
			logError(ex, "Common.getCityState");
		}
		return result;
	}

	public static String formatPhoneNumber(String number) {
		// A null number gives an empty string and is not passed to PhoneNumberUtils.
		if (number != null) return PhoneNumberUtils.formatNumber(number);
		else return "";
	}
	
	/**
	 * Produces the ISO year-month-day date, two spaces, then the hour on a 12-hour clock, the
	 * minutes and an upper-case AM or PM marker. A null date gives an empty string.
	 */
	public static String formatDateTime(java.util.Calendar date) {
		if (date == null) return "";
		else return String.format(Locale.US, "%tF  %tI:%tM %Tp", date, date, date, date);
	}
	
	/**
	 * Rounds by formatting to two decimals and parsing the text back, so 2.678 gives 2.68.
	 * Locale.US keeps the period that parseDouble expects.
	 */
	public static double roundToCents(double number) {
		return Double.parseDouble(String.format(Locale.US, "%.2f", number));
	}
	
	/**
	 * The host comes from the taxiapp.host system property when set, otherwise from the fixed
	 * default; the path ends with a slash.
	 */
	public static String getServiceUrl() {
		return "https://" + System.getProperty("taxiapp.host", "taxiservice.example") + "/Premium_websvcs/Service.asmx/";
	}
	
	public static String getPhoneServiceUrl(String host) {
		return String.format("http://%s/Phone_websvcs/iPhone/", System.getProperty("taxiapp.host", host));
	}
	
	/**
	 * Keeps, in order, every character that Character.isDigit accepts, so "A-12 b3" gives "123". A
	 * null value throws NullPointerException.
	 */
	public static String extractDigits(String value) {
		StringBuffer buf = new StringBuffer();
		int length = value.length();
		for (int i = 0; i < length; i++)
			if (Character.isDigit(value.charAt(i)))
				buf.append(value.charAt(i));
		return buf.toString();
	}
	
	/**
	 * isMetro compares two equal literals and returns true, so the single-name array is returned.
	 */
	public static String[] getRegionNames() {
		return isMetro() ? new String[] { "Chicago and Vicinity" } :
			null;
	}
	
	public static String getRegionCode() {
		return isMetro() ? "Metro" : null;
	}
	
	/**
	 * Tests for a substring of "R,P,K", so "R", "P" and "K" match, as would "P,K" or an empty
	 * string. The test runs only when isRedTopOrSelect is true, and with the fixed string that
	 * flag is false.
	 */
	public static boolean isRedCabCode(String cabCode) {
		return isRedTopOrSelect() ? "R,P,K".contains(cabCode) : false;
	}
	
	/**
	 * Compares the fixed string "Metro" with each brand literal; only the "Metro" branch matches,
	 * so that listing's URL is returned.
	 */
	public static String getPlayStoreUrl() {
		String result = null;
		if ("Metro".equals("Generic")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp";
		} else if ("Metro".equals("Harbor")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.commodorecab";
		} else if ("Metro".equals("Coastal")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.bnl";
		} else if ("Metro".equals("Metro")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.odo";
		} else if ("Metro".equals("Summit")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.redtoppremium";
		} else if ("Metro".equals("Peak")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.redselect";
		} else if ("Metro".equals("CityRide")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.taxitaximobile";			
		} else if ("Metro".equals("LakeRide")) {
			result = "https://play.google.com/store/apps/details?id=com.norrador.taxiapp.ycmobile";				
		}
		return result;
	}
	
	public static void placeholder(String message) {
	}
	
	/**
	 * Each brand flag from here on compares "Metro" with a literal. isMetro, hasAirports and
	 * hasSpecialPlaces return true; the others return false.
	 */
	public static boolean isHarbor() {
		return "Metro".equals("Harbor");
	}
	
	/**
	 * Puts "HH:mm:ss " and the message on top of the buffer, with a newline before the earlier
	 * text, then cuts everything past 20000 characters so the oldest lines drop first.
	 */
	public static void logMessage(String message) {
		Calendar now = Calendar.getInstance();
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(String.format("%tT ", now));
			builder.append(message);
			if (logBuffer.length() > 0) builder.append('\n').append(logBuffer);
			if (builder.length() > 20000) builder.delete(20000, builder.length());
			logBuffer = builder.toString();
		} catch (Exception ex) {
			Log.e("4MyCabPremium", "Error in Common.logMessage");
		} 
	}
	
	public static boolean isMetro() {
		return "Metro".equals("Metro");
	}
	
	public static boolean isRedSelect() {
		return "Metro".equals("Peak");
	}
	
	public static boolean isRedTopOrSelect() {
		return "Metro".equals("Summit") || isRedSelect();
	}
	
	public static boolean isCarService() {
		return "Metro".equals("Peak");
	}
	
	public static boolean isPriceMatrixEnabled() {
		return "Metro".equals("Summit") || "Metro".equals("Peak");
	}
	
	public static boolean hasAirports() {
		return "Metro".equals("Metro");
	}
	
	public static boolean hasSpecialPlaces() {
		return "Metro".equals("Metro");
	}
	
	public static boolean isRegistrationMandatory() {
		return !"Metro".equals("Metro");
	}
	
	public static boolean hasText(String s) {
		return s != null && s.length() > 0;
	}
	
	/**
	 * Sends the message to the Android info log and also keeps it in the buffer; logInfo and
	 * logDebug write only to the Android log.
	 */
	public static void log(String message) {
		Log.i("4MyCabPremium", message);
		logMessage(message);
	}
	
	public static void logInfo(String message) {
		Log.i("4MyCabPremium", message);
	}
	
	public static void logDebug(String message) {
		Log.d("4MyCabPremium", message);
	}
	
	/**
	 * Parses source as a JSON array and appends each non-null CouponData. The list is cleared only
	 * after the array parses, so malformed text leaves existing coupons in place. A failure on a
	 * later element leaves the earlier ones added. A null or empty source changes nothing, even
	 * with clearFirst set.
	 */
	public void loadCoupons(String source, boolean clearFirst) {
		try {
			if (source != null && source.length() > 0) {
				JSONArray array = new JSONArray(source);
				if (clearFirst) coupons.clear();
				for (int i = 0, j = array.length(); i < j; i++) {
					CouponData cpn = CouponData.fromJson(array.getJSONObject(i));
					if (cpn != null) coupons.add(cpn);
				}
			}
		} catch (Exception ex) {
			logError(ex, "Common.parseCouponData");
		}
	}	
	
	public ArrayList<CouponData> getCoupons() {
		return coupons;
	}
	
	/**
	 * Zeroing lastCheckTime makes the next shouldRefresh call return true.
	 */
	public void resetCoupons() {
		coupons.clear();
		lastCheckTime = 0;
	}
	
	/**
	 * Returns true on the first call, and whenever more than 600000 ms (10 minutes) have passed
	 * since the last true result, and records the time when it does. A call exactly 10 minutes
	 * later returns false; one a millisecond after that returns true.
	 */
	public boolean shouldRefresh() {
		boolean result = false;
		long now = System.currentTimeMillis();
		if (lastCheckTime == 0) {
			lastCheckTime = now;
			result = true;
		}
		else if (now - lastCheckTime > 1000*60*10) {
			lastCheckTime = now;
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns a raw list of Fleet objects, keeping only those whose isActive is true. A null
	 * response, malformed JSON or a failure part way is logged and ends parsing, and the fleets
	 * added so far are returned.
	 */
	public static ArrayList parseFleets(String serviceResponse) {
		ArrayList result = new ArrayList();
		try {
			if (serviceResponse.trim().length() > 0) {
				JSONArray array = new JSONArray(serviceResponse);
				for (int i = 0, j = array.length(); i < j; i++) {
					Fleet fleet = Fleet.fromJson(array.getJSONObject(i));
					if (fleet.isActive())
						result.add(fleet);
				}
			}
		} catch (Exception ex) {
			Common.logError(ex, "Common.parseFleets");
		}
		return result;
	}
	
	
}
