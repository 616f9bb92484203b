/*
 * Wraps every call the taxi app makes to its web services and turns each server reply into a
 * string, a Bitmap or a ServiceResult. One lazily built instance holds a shared Apache HttpClient
 * used by all the GET calls. Each GET call builds a URL from a base address taken from Common
 * (either the default one or one built from a server IP), logs it, runs it, and returns the body,
 * or an empty string on any error. The customer and card calls instead open their own
 * HttpsURLConnection, POST a form-encoded body and fill a ServiceResult. The shared socketClosed
 * flag is reset by three lookup calls and set by two of them, so isSocketClosed must be read right
 * after one of those calls.
 */
package com.norrador.taxiapp.premium.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b.a.b;
import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.BookingStatus;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.ServiceResult;
import com.norrador.taxiapp.premium.data.UserInfo;
import com.norrador.taxiapp.premium.gcm.GcmHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Every public call catches its own exceptions and logs them through Common.logError, so callers
 * never see a checked failure. They see only an empty string, a null image or an error inside the
 * ServiceResult.
 */
public class WSHelper {
	/**
	 * Created on the first getInstance call and then reused, so all callers share one HttpClient
	 * and one socketClosed flag.
	 */
	private static WSHelper instance;
	private HttpClient httpClient;
	/**
	 * Set to true only when a GET from getSiteAndFleet or getSiteFleet fails with a message
	 * containing "socket closed". It is cleared at the start of those two calls and of
	 * getServicedCities, so it only describes the most recent of them.
	 */
	private boolean socketClosed;
	
	/**
	 * The pooled client's limits are given in milliseconds: 10000 allows 10 s to connect and 40000
	 * allows 40 s of silence while waiting for data. They apply to every GET call below but not to
	 * the HTTPS POSTs, which set their own.
	 */
	private WSHelper() {
		BasicHttpParams conParams = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(conParams, 10000);
		HttpConnectionParams.setSoTimeout(conParams, 40000);
		
		httpClient = new DefaultHttpClient(conParams);
		socketClosed = false;
	}
	
	/**
	 * The instance is built on the first call only, and later calls return that same object.
	 */
	public static WSHelper getInstance() {
		if (instance == null) {
			instance = new WSHelper();
		}

		return instance;
	}
	
	/**
	 * Builds a socket factory for the HTTPS POSTs from a TLS context initialised with nulls. Under
	 * JSSE, null key managers, trust managers and random source mean the platform defaults are
	 * used.
	 */
	private SSLSocketFactory createSocketFactory() {
		SSLSocketFactory sf = null;
		
        try 
        { 
            SSLContext sslContext = SSLContext.getInstance("TLS"); 
            sslContext.init(null, null, null); 
            sf = sslContext.getSocketFactory();
        } 
        catch (Exception e) {
        	// AssertionError is an Error rather than an Exception, so it passes through the catch
        	// (Exception) blocks of addCustomer, deleteCustomer and updateCreditCard to their
        	// callers.
        	throw new AssertionError(e); 
        } 
		
		return sf;
	}
	
	/**
	 * Fetches the URL with a plain HttpURLConnection that keeps the default timeouts. It returns
	 * the decoded Bitmap, or null when the request throws or when BitmapFactory cannot decode the
	 * bytes.
	 */
	public Bitmap downloadImage(String imageUrl) {
		Bitmap image = null; 
		
		try {
			Common.logDebug("Downloading image: " + imageUrl);

			URL url = new URL(imageUrl); 
			HttpURLConnection connection = (HttpURLConnection)url.openConnection(); 
			connection.setDoInput(true); 
			connection.connect(); 
			InputStream input = connection.getInputStream(); 
			image = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.downloadImage");
		}
		
		return image;
	}
	
	/**
	 * Sends the registration form by HTTPS POST to the AddCustomer endpoint under
	 * Common.getServiceUrl(). The result carries the parsed reply on HTTP 200, and an error text
	 * in every other case.
	 */
	public ServiceResult addCustomer(RegistrationData request, Context context) {
		ServiceResult result = new ServiceResult();
		
		try {
			Common.logDebug("Https: adding customer...");

			URL url = new URL(Common.getServiceUrl() + "AddCustomer");
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        // These connection limits are 15 s to connect and 45 s to read. They are set on this
	        // connection only and are separate from the pooled client's limits.
	        connection.setConnectTimeout(15000);
	        connection.setDoOutput(true);
	        connection.setReadTimeout(45000);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setSSLSocketFactory(createSocketFactory());

	        // Asking for the output stream opens the connection, so the method, headers and socket
	        // factory above must all be set before this line.
	        OutputStream out = connection.getOutputStream();
	        // Card fields are encrypted with this public key before they are sent
	        b encoder = new b("MIIBCgKCAQEA5WLBNclff3V86gHfPWyd/TKdwdok0RSsbYiZgioeBPNEN/yq2LHSMpzlf9jwN8q0i2EnfHYm9Sm4JcgBm2/XdB3yUQwi73hQeMX/f7zbkktmajFHdYHX1UMmZF0wylV1g8a4LYgSNNxqPetywu2azvFqAUSIujmVcgHkHKBT6aQjQL8d9SFqkydsTwDreB+5hCQ4UAlp9m0MIgS25sH3faOKfdS9YWqPtsudaOavRo3+Fa/FlefmIPIpvB2XQRyjwBXwKn63nFrl+Kmp26iUxggWwKNoTsv4QcYhwuZQ3+DjQZITpXLANBIgWUHT+bokVtT+DGglIPlOSVYkHEMyVQIDAQAB");
	        // Every value is URL-encoded so that characters such as & or = inside a name cannot
	        // split the form: a first name "A&B" is sent as "A%26B". The three card values pass
	        // through encoder.a first, and its output is URL-encoded like the rest.
	        String requestData = String.format(Locale.US, 
					"firstName=%s&lastName=%s&phone=%s&email=%s" + 
					"&ccName=%s&ccNbr=%s&ccExpDate=%s&ccCVV=%s", 
					URLEncoder.encode(request.getFirstName(), "UTF-8"), 
					URLEncoder.encode(request.getLastName(), "UTF-8"), 
					URLEncoder.encode(request.getPhone(), "UTF-8"),
					URLEncoder.encode(request.getEmail(), "UTF-8"),
					URLEncoder.encode(request.getCardholderName(), "UTF-8"), 
					URLEncoder.encode(encoder.a(request.getCardNumber()), "UTF-8"),
					URLEncoder.encode(encoder.a(request.getCardExpiry()), "UTF-8"),
					URLEncoder.encode(encoder.a(request.getCardCvv()), "UTF-8"));
			// The body is sent as UTF-8 bytes, which matches the charset used by URLEncoder above.
			byte[] encodedData = requestData.getBytes("UTF-8");

			out.write(encodedData);
	        out.close();

	        // getResponseCode completes the request and waits for the reply. Only exactly 200
	        // counts as success, so any other 2xx code still takes an error branch.
	        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
		        InputStream in = connection.getInputStream();
		        result.readResponse(in);
	        }
	        else if (connection.getResponseMessage() != null) {
	        	// The error text prefers the server's status message. If no status message came
	        	// back, a generic text is used instead.
	        	result.setError("Error connecting to registration server: " + connection.getResponseMessage());
	        }
			else {
				result.setError("An error occurred while trying to connect to the registration server.");
			}
		}
		catch (Exception ex) {
			// This error text covers failures anywhere above, including encoding, connecting,
			// writing and reading. It replaces any error text set earlier in the method.
			result.setError("An error occurred while creating connection to the registration server.");
			Common.logError(ex, "WSHelper.addCustomer");
		}
		
		return result;
	}
	
	/**
	 * Uses the same POST pattern as addCustomer, but the body holds only the URL-encoded custId,
	 * sent to the DeleteCustomer endpoint.
	 */
	public ServiceResult deleteCustomer(String custId, Context context) {
		ServiceResult result = new ServiceResult();
		
		try {
			Common.logDebug("Https: deleting customer...");

			URL url = new URL(Common.getServiceUrl() + "DeleteCustomer");
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        connection.setConnectTimeout(15000);
	        connection.setDoOutput(true);
	        connection.setReadTimeout(45000);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setSSLSocketFactory(createSocketFactory());

	        OutputStream out = connection.getOutputStream();
	        String requestData = String.format(Locale.US, "custId=%s", URLEncoder.encode(custId, "UTF-8"));
			byte[] encodedData = requestData.getBytes("UTF-8");

			out.write(encodedData);
	        out.close();

	        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
		        InputStream in = connection.getInputStream();
		        result.readResponse(in);
	        }
	        else if (connection.getResponseMessage() != null) {
	        	result.setError("Error connecting to web server: " + connection.getResponseMessage());
	        }
			else {
				result.setError("An error occurred while trying to connect to the web server.");
			}
		}
		catch (Exception ex) {
			result.setError("An error occurred while creating connection to the web server.");
			Common.logError(ex, "WSHelper.deleteCustomer");
		}
		
		return result;
	}
	
	/**
	 * Uses the default phone-service base. With Locale.US, %f always writes a dot and six
	 * decimals, so a latitude of 40.5 is sent as "40.500000".
	 */
	public String getReverseGeocode(double lat, double lon) {
		String results = "";

		try {
			String url = String.format(Locale.US, "%sGetReverseGeocodeAddresses?lat=%f&lon=%f", 
					Common.getDefaultPhoneServiceUrl(), lat, lon);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			// BasicResponseHandler returns the body as a string for 2xx replies and throws for a
			// status of 300 or above. Such a reply therefore ends in the catch block, and the
			// method returns "".
			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getReverseGeocode");
		}

		return results;
	}
	
	/**
	 * Builds the charge request with the fare, tip and discount written with six decimals and with
	 * the platform fixed to android_premium. The reply body is returned, or "" on failure.
	 */
	public String chargeCustCreateCCTrans(int tripNumber, double fare, double tip, double discount, int couponId, String serverIp) {
		String results = "";
		
		try {
			// The URL is built on the per-server base first. String.replace then rewrites every
			// "iPhone" it finds, and since the other parameters are numbers or fixed text, only
			// the base address can be changed.
			String url = String.format(Locale.US, "%sChargeCustomerFromPhone?tripNbr=%d&fare=%f&tip=%f&discount=%f" + 
					"&couponId=%d&platform=android_premium", 
					Common.getPhoneServiceUrl(serverIp), tripNumber, fare, tip, discount, couponId);
			// Charges go to the Braintree service path instead of the iPhone one
			url = url.replace("iPhone", "Braintree");
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.chargeCustCreateCCTrans");
		}
		
		return results;
	}
	
	/**
	 * Asks the server for the trip's base to cancel the booking identified by confirmationNumber,
	 * and returns the raw reply text.
	 */
	public String cancelTrip(int confirmationNumber, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sCancelTrip?confirmationNumber=%d&platform=android_premium", 
					Common.getPhoneServiceUrl(serverIp), confirmationNumber);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.cancelTrip");
		}
		
		return results;
	}
	
	/**
	 * Only the free-text message is URL-encoded, because the trip number is written by %d and
	 * needs no escaping.
	 */
	public String sendDriverMsg(int tripNumber, String msg, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sSendMsgToDriver?tripNbr=%d&msg=%s&platform=android_premium", 
					Common.getPhoneServiceUrl(serverIp), tripNumber, URLEncoder.encode(msg, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.sendDriverMsg");
		}
		
		return results;
	}
	
	/**
	 * Registers the customer on the default service by packing the fields into one JSON object.
	 * The whole JSON text is then URL-encoded into the single data query parameter, and the phone
	 * number fills both the Phone and PhoneId keys.
	 */
	public String addPremiumCustomer(RegistrationData request, String custId) {
		String results = "";

		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("Name", request.getFullName());
			dataJson.put("Email", request.getEmail());
			dataJson.put("Phone", request.getPhone());
			dataJson.put("ReferredBy", request.getReferredBy());
			dataJson.put("CustId", custId);
			dataJson.put("PhoneId", request.getPhone());
			dataJson.put("BuildId", "ODO");
			
			String url = String.format(Locale.US, "%sAddPremiumCustomerJson?data=%s", 
					Common.getDefaultPhoneServiceUrl(), URLEncoder.encode(dataJson.toString(), "UTF-8"));
			Common.logDebug(url);

			HttpGet httpGet = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(httpGet, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.addPremiumCustomer");
		}
		
		return results;
	}
	
	/**
	 * Address text fields are URL-encoded. Postal codes and the fleet id go into the URL as given,
	 * and the pickup and destination coordinates are written with six decimals.
	 */
	public String getFareEstimate(BookingLocation request) {
		String results = "";

		try {
			String url = String.format(Locale.US, "%sRequestEstimate?fleetID=%s" + 
					"&pkupStreet=%s&pkupCity=%s&pkupState=%s&pkupZip=%s&pkupLat=%f&pkupLon=%f" + 
					"&destStreet=%s&destCity=%s&destState=%s&destZip=%s&destLat=%f&destLon=%f", 
					Common.getPhoneServiceUrl(request.getServerIp()), request.getFleetId(), 
					URLEncoder.encode(request.getAddressLine(), "UTF-8"), URLEncoder.encode(request.getCity(), "UTF-8"), 
					URLEncoder.encode(request.getState(), "UTF-8"), request.getPostalCode(), request.getLatitude(), request.getLongitude(), 
					URLEncoder.encode(request.getStopAddressLine(), "UTF-8"), URLEncoder.encode(request.getStopCity(), "UTF-8"), 
					URLEncoder.encode(request.getStopState(), "UTF-8"), request.getStopPostalCode(), 
					request.getStopLatitude(), request.getStopLongitude());
			Common.logDebug(url);

			HttpGet httpGet = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(httpGet, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getFareEstimate");
		}
		
		return results;
	}
	
	/**
	 * Books a trip with the InsertTripWithExtra call. Customer, push-token, passenger and coupon
	 * details travel as JSON in the extra parameter, and the names and addresses are upper-cased
	 * with Locale.US before encoding.
	 */
	public String getReservation(BookingLocation request, String pickupLocId, String custId, String email, int couponId, boolean corp, Context context) {
		String results = "";

		try {
			Common.logDebug("Getting cab reservation from web service...");

			// Defaults to the current time. This default is kept for ASAP trips and for scheduled
			// trips whose year is 0.
			Calendar dt = Calendar.getInstance();

			// Scheduled trips with a set date use the booking's date and time
			if (!request.isAsap() && request.getYear() != 0) {
				dt = request.getDateTime();
			}

			// %tD writes month/day/two-digit year and %tR writes 24-hour hours:minutes, both taken
			// from the same Calendar. The result is then URL-encoded as the when parameter.
			String dateTime = String.format(Locale.US, "%tD %tR", dt, dt);
			double distance = 0.0;
			// When there is no fare estimate, the trip is sent with a distance of 0.0.
			BookingStatus estimate = request.getFareEstimate();
			String coupon = "";

			if (estimate != null) {
				distance = estimate.getMiles();
			}

			// A couponId of 0 or below is sent as an empty CouponId rather than as a number.
			if (couponId > 0) {
				coupon = Integer.toString(couponId);
			}

			JSONObject dataJson = new JSONObject();
			dataJson.put("CustId", custId);
			dataJson.put("PassEmail", email);
			// The push token comes from GcmHelper, which is why this call needs a Context.
			dataJson.put("PushToken", GcmHelper.getRegistrationId(context));
			dataJson.put("NbrPass", request.getPaxCount());
			dataJson.put("BuildId", "ODO");
			dataJson.put("CouponId", coupon);

			String extra = dataJson.toString();

			// isNow is written by %b as "true" or "false" from isAsap. The platform is
			// "android_premium" when corp is true and "android" otherwise.
			String url = String.format(Locale.US, "%sInsertTripWithExtra?fleetID=%s" + 
					"&firstName=%s&lastName=%s&phone=%s&extra=%s&notes=%s&when=%s&isNow=%b" + 
					"&pkupLoc=%s&pkupStreet=%s&pkupCity=%s&pkupState=%s&pkupZip=%s" + 
					"&pkupLat=%f&pkupLon=%f&destStreet=%s&destCity=%s&destState=%s" + 
					"&destZip=%s&destLat=%f&destLon=%f&distance=%f&platform=%s", 
					Common.getPhoneServiceUrl(request.getServerIp()), request.getFleetId(), 
					URLEncoder.encode(request.getFirstName().toUpperCase(Locale.US), "UTF-8"), URLEncoder.encode(request.getLastName().toUpperCase(Locale.US), "UTF-8"), 
					URLEncoder.encode(request.getPhone(), "UTF-8"), URLEncoder.encode(extra, "UTF-8"), URLEncoder.encode(request.getNotesWithWcInfo(), "UTF-8"), URLEncoder.encode(dateTime, "UTF-8"), request.isAsap(), 
					URLEncoder.encode(pickupLocId, "UTF-8"), URLEncoder.encode(request.getAddressLine().toUpperCase(Locale.US), "UTF-8"), 
					URLEncoder.encode(request.getCity().toUpperCase(Locale.US), "UTF-8"), URLEncoder.encode(request.getState().toUpperCase(Locale.US), "UTF-8"), 
					request.getPostalCode(), request.getLatitude(), request.getLongitude(), 
					URLEncoder.encode(request.getStopAddressLine().toUpperCase(Locale.US), "UTF-8"), URLEncoder.encode(request.getStopCity().toUpperCase(Locale.US), "UTF-8"), 
					URLEncoder.encode(request.getStopState().toUpperCase(Locale.US), "UTF-8"), 
					request.getStopPostalCode(), request.getStopLatitude(), request.getStopLongitude(), 
					distance, (corp)?"android_premium":"android");
			
			// The answer parameter is added only when the booking carries an answer, so a booking
			// without one sends no answer key at all.
			if (request.getQuestionAnswer() != null) {
				url += String.format(Locale.US, "&answer=%s", request.getQuestionAnswer());
			}
			
			Common.logDebug(url);

			HttpGet httpGet = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(httpGet, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getReservation");
		}

		return results;
	}
	
	/**
	 * Sends customer and site details as one URL-encoded JSON data parameter. PhoneId holds only
	 * the digits of the stored phone, and RegisteredDate is formatted by Common.formatDateTime.
	 */
	public String getCoupons(UserInfo userInfo, String fleetId, String siteId, String serverIp) {
		String results = "";
		
		try {
			JSONObject dataJson = new JSONObject();
			dataJson.put("CustId", userInfo.getId());
			dataJson.put("PhoneId", Common.extractDigits(userInfo.getPhone()));
			dataJson.put("FleetId", fleetId);
			dataJson.put("SiteId", siteId);
			dataJson.put("RegisteredDate", Common.formatDateTime(userInfo.getRegisteredDate()));
			dataJson.put("BuildId", "ODO");
			
			// A null serverIp selects the default service base. Any other value builds the base
			// from that IP.
			String baseUrl = (serverIp == null)? Common.getDefaultPhoneServiceUrl() : Common.getPhoneServiceUrl(serverIp);
			// The format string has a single %s after the base URL, so only the JSON is placed in
			// the URL.
			String url = String.format(Locale.US, "%sGetCouponsJson?data=%s", 
					baseUrl, 
					URLEncoder.encode(dataJson.toString(), "UTF-8"), 
					URLEncoder.encode(fleetId, "UTF-8"), 
					URLEncoder.encode(siteId, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getCoupons");
		}
		
		return results;
	}
	
	/**
	 * Picks one of two place searches and returns the raw reply, or "" on failure.
	 */
	public String getPlaces(String placeType, double lat, double lon, int rangeInMeters) {
		String results = "";

		try {
			String url = "";

			// A non-empty placeType is sent as an encoded name search without a radius. An empty
			// placeType uses GetPlaces with rangeInMeters as the radius.
			if (placeType.length() > 0) {
				url = String.format(Locale.US, "%sGetPlacesByName?name=%s&lat=%f&lon=%f", 
						Common.getDefaultPhoneServiceUrl(), 
						URLEncoder.encode(placeType, "UTF-8"), lat, lon);
			} 
			else {
				url = String.format(Locale.US, "%sGetPlaces?placeType=%s&lat=%f&lon=%f&radius=%d", 
						Common.getDefaultPhoneServiceUrl(), placeType, lat, lon, rangeInMeters);
			} 

			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getReverseGeocode");
		}

		return results;
	}
	
	/**
	 * Uses the default base when serverIp is null. The encoded sites text is sent under the custId
	 * key.
	 */
	public String getSiteCoupons(String sites, String serverIp) {
		String results = "";
		
		try {
			String baseUrl = (serverIp == null)? Common.getDefaultPhoneServiceUrl() : 
				Common.getPhoneServiceUrl(serverIp);
			String url = String.format(Locale.US, "%sGetSiteCoupons?custId=%s", 
					baseUrl, URLEncoder.encode(sites, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getCoupons");
		}
		
		return results;
	}
	
	/**
	 * Returns the raw list of free vehicles near a point, or "" on failure.
	 */
	public String getAvailVehicles(String fleetId, String zip, double lat, double lon, int rangeInMeters, String serverIp) {
		String results = "";
		
		try {
			String url = "";
			
			// For fleets that Common.isRedCabCode accepts, one query covers three fleet codes and
			// the passed fleetId is not sent. The comma-joined list is encoded as "R%2CP%2CK".
			if (Common.isRedCabCode(fleetId)) {
				url = String.format(Locale.US, "%sAvailVehForFleets?fleetIds=%s&zip=%s&lat=%f&lon=%f&radius=%d",
						Common.getPhoneServiceUrl(serverIp), 
						URLEncoder.encode("R,P,K", "UTF-8"),
						zip, lat, lon, rangeInMeters);
			}
			else {
				url = String.format(Locale.US, "%sAvailVehForLoc?fleetId=%s&zip=%s&lat=%f&lon=%f&radius=%d",
						Common.getPhoneServiceUrl(serverIp), fleetId, zip, 
						lat, lon, rangeInMeters);
			}
			
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getAvailVehicles");
		}
		
		return results;
	}
	
	/**
	 * Forward geocoding on the default base: street, city and state are each URL-encoded.
	 */
	public String getGeocodeAddresses(String street, String city, String st) {
		String results = "";

		try {
			String url = String.format(Locale.US, "%sGetGeocodeAddresses?street=%s&city=%s&state=%s", 
					Common.getDefaultPhoneServiceUrl(), URLEncoder.encode(street, "UTF-8"), URLEncoder.encode(city, "UTF-8"), URLEncoder.encode(st, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getGeocodeAddr");
		}
		
		return results;
	}
	
	/**
	 * All five identifiers are URL-encoded, so a null in any of them makes URLEncoder throw, and
	 * the method returns "".
	 */
	public String checkCouponCode(String code, String custId, String phoneId, String fleetId, String siteId, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sCheckCouponCode?code=%s&custId=%s&phoneId=%s&fleetId=%s&siteId=%s", 
					Common.getPhoneServiceUrl(serverIp), 
					URLEncoder.encode(code, "UTF-8"), 
					URLEncoder.encode(custId, "UTF-8"), 
					URLEncoder.encode(phoneId, "UTF-8"), 
					URLEncoder.encode(fleetId, "UTF-8"), 
					URLEncoder.encode(siteId, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.checkCouponCode");
		}
		
		return results;
	}
	
	/**
	 * Sends the rating and comment and ignores the reply body. A failed request, including a
	 * status of 300 or above, is only logged, and the caller gets no signal.
	 */
	public void rateDriver(int tripNumber, int rating, double lat, double lon, String message, String serverIp) {
		try {
			String url = String.format(Locale.US, 
					"%sRateDriver?tripNbr=%d&rating=%d&lat=%f&lon=%f&comments=%s&platform=android_premium", 
					Common.getPhoneServiceUrl(serverIp), tripNumber, rating, lat, lon, URLEncoder.encode(message, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);

			httpClient.execute(request, new BasicResponseHandler());
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.sendDriverRating");
		}
	}
	
	/**
	 * Uses the same HTTPS POST as addCustomer but sends custId with the card fields to
	 * UpdateCreditCard. On a non-200 reply it also reads the error body after setting the status
	 * text.
	 */
	public ServiceResult updateCreditCard(RegistrationData request, Context context) {
		ServiceResult result = new ServiceResult();
		
		try {
			Common.logDebug("Https: updating cc info...");

			URL url = new URL(Common.getServiceUrl() + "UpdateCreditCard");
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        connection.setConnectTimeout(15000);
	        connection.setDoOutput(true);
	        connection.setReadTimeout(45000);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setSSLSocketFactory(createSocketFactory());

	        OutputStream out = connection.getOutputStream();
	        // Card fields are encrypted with this public key before they are sent
	        b encoder = new b("MIIBCgKCAQEA5WLBNclff3V86gHfPWyd/TKdwdok0RSsbYiZgioeBPNEN/yq2LHSMpzlf9jwN8q0i2EnfHYm9Sm4JcgBm2/XdB3yUQwi73hQeMX/f7zbkktmajFHdYHX1UMmZF0wylV1g8a4LYgSNNxqPetywu2azvFqAUSIujmVcgHkHKBT6aQjQL8d9SFqkydsTwDreB+5hCQ4UAlp9m0MIgS25sH3faOKfdS9YWqPtsudaOavRo3+Fa/FlefmIPIpvB2XQRyjwBXwKn63nFrl+Kmp26iUxggWwKNoTsv4QcYhwuZQ3+DjQZITpXLANBIgWUHT+bokVtT+DGglIPlOSVYkHEMyVQIDAQAB");
	        String requestData = String.format(Locale.US, 
					"custId=%s&ccName=%s&ccNbr=%s&ccExpDate=%s&ccCVV=%s", 
					URLEncoder.encode(request.getCustomerId(), "UTF-8"), 
					URLEncoder.encode(request.getCardholderName(), "UTF-8"), 
					URLEncoder.encode(encoder.a(request.getCardNumber()), "UTF-8"), 
					URLEncoder.encode(encoder.a(request.getCardExpiry()), "UTF-8"), 
					URLEncoder.encode(encoder.a(request.getCardCvv()), "UTF-8"));
			byte[] encodedData = requestData.getBytes("UTF-8");

			out.write(encodedData);
	        out.close();

	        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
		        InputStream in = connection.getInputStream();
		        result.readResponse(in);
	        }
	        else {
	        	if (connection.getResponseMessage() != null) {
	        		result.setError("Error connecting to registration server: " + connection.getResponseMessage());
	        	}
	    		else {
	    			result.setError("An error occurred while trying to connect to the registration server.");
	    		}
	        	
	        	// The error stream is passed to readError after setError, so whatever readError
	        	// records is applied on top of the status text set just above.
	        	result.readError(connection.getErrorStream());
	        }
		}
		catch (Exception ex) {
			result.setError("An error occurred while creating connection to the web server.");
			Common.logError(ex, "WSHelper.updateCC");
		}
		
		return result;
	}
	
	/**
	 * Polls the trip's server for the current status of a booking and returns the raw reply text.
	 */
	public String getTripStatus(final int confirmationNumber, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sGetTripStatus?confirmationNumber=%d&platform=android_premium", 
					Common.getPhoneServiceUrl(serverIp), confirmationNumber);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getTripStatus");
		}
		
		return results;
	}
	
	/**
	 * The zipcode goes into the URL without encoding, so it is expected to hold only URL-safe
	 * characters such as digits.
	 */
	public String getSiteAndFleet(String zipcode) {
		String results = "";
		
		try {
			// Cleared before the request so that a stale true from an earlier call cannot survive
			// a success.
			socketClosed = false;
			
			String url = String.format(Locale.US, "%sGetSiteAndFleet?zip=%s", Common.getDefaultPhoneServiceUrl(), zipcode);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			// String.valueOf turns a null message into the text "null", so an exception without a
			// message does not throw here and simply leaves the flag false.
			if (String.valueOf(ex.getMessage()).toLowerCase(Locale.US).contains("socket closed")) {
				socketClosed = true;
			}
			
			Common.logError(ex, "WSHelper.getSiteAndFleet");
		}
		
		return results;
	}
	
	/**
	 * Fetches fleet details from the given server, with fleetId placed in the URL as given.
	 */
	public String getFleetInfo(String fleetId, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sGetFleetInfo?fleetId=%s", Common.getPhoneServiceUrl(serverIp), fleetId);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getFleetInfo");
		}
		
		return results;
	}
	
	/**
	 * Only the location id is URL-encoded. The fleet id is inserted as given.
	 */
	public String getLocationInfo(String fleetId, String location, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sGetLocationInfo?fleetID=%s&locID=%s", 
					Common.getPhoneServiceUrl(serverIp), fleetId, URLEncoder.encode(location, "UTF-8"));
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getLocationInfo");
		}
		
		return results;
	}
	
	/**
	 * Reflects only the most recent getSiteAndFleet, getSiteFleet or getServicedCities call, so it
	 * must be read after one of them has finished.
	 */
	public boolean isSocketClosed() {
		return socketClosed;
	}
	
	public String getServicedCities() {
		String results = "";
		
		try {
			// The flag is cleared here, but this method's catch block never sets it, so after this
			// call isSocketClosed always returns false.
			socketClosed = false;
			
			String url = String.format(Locale.US, "%sGetServicedCities?buildId=%s", 
					Common.getDefaultPhoneServiceUrl(), "ODO");
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getServicedCities");
		}
		
		return results;
	}
	
	/**
	 * Sends the single fleetId under the plural fleetIds key.
	 */
	public String getPricingMatrix(String fleetId, String serverIp) {
		String results = "";
		
		try {
			String url = String.format(Locale.US, "%sGetPricingMatrix?fleetIds=%s", 
					Common.getPhoneServiceUrl(serverIp), fleetId);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.getPricingMatrix");
		}
		
		return results;
	}
	
	/**
	 * The site name is URL-encoded but the zip is not. A failure whose message mentions a closed
	 * socket sets the flag, like getSiteAndFleet.
	 */
	public String getSiteFleet(String serverIp, String siteName, String zip) {
		String results = "";
		
		try {
			socketClosed = false;
			
			String url = String.format(Locale.US, "%sGetSiteFleet?site=%s&zip=%s", 
					Common.getPhoneServiceUrl(serverIp), URLEncoder.encode(siteName, "UTF-8"), zip);
			Common.logDebug(url);

			HttpGet request = new HttpGet(url);
			BasicResponseHandler handler = new BasicResponseHandler();

			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		}
		catch (Exception ex) {
			if (String.valueOf(ex.getMessage()).toLowerCase(Locale.US).contains("socket closed")) {
				socketClosed = true;
			}
			
			Common.logError(ex, "WSHelper.getSiteFleet");
		}
		
		return results;
	}
	
	/**
	 * Calls TestConnection on the default base and returns its body. An empty string means the
	 * request failed or the server returned an empty body.
	 */
	public String testConnection() {
		String results = "";
		
		try {
			Common.logDebug("Testing web service connection...");
			
			// This format call passes no Locale, but it has only a %s placeholder, so the result
			// does not depend on the device locale.
			HttpGet request = new HttpGet(String.format("%sTestConnection", Common.getDefaultPhoneServiceUrl()));
			BasicResponseHandler handler = new BasicResponseHandler();
			
			results = httpClient.execute(request, handler);
			Common.logDebug(results);
		} 
		catch (Exception ex) {
			Common.logError(ex, "WSHelper.testWSConnection");
		}
		
		return results;
	}
}
