package com.norrador.taxiapp.premium.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.norrador.taxiapp.premium.data.BookingLocation;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.Fleet;
import com.norrador.taxiapp.premium.data.GenericResponseData;
import com.norrador.taxiapp.premium.data.LocationResponse;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.ServiceResult;
import com.norrador.taxiapp.premium.data.TripData;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WebResponse;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;

/** WSHelper against the dispatch stand-in, each answer read with the app's own parsers. */
@RunWith(RobolectricTestRunner.class)
public class WSHelperTest {
	private final WSHelper ws = WSHelper.getInstance();
	private String host;

	@Before
	public void startService() {
		host = "127.0.0.1:" + DispatchServer.start();
	}

	@Test
	public void siteAndFleetFoundByZip() throws Exception {
		WebResponse resp = WebResponse.parseResponse(ws.getSiteAndFleet("60606"));
		assertEquals(200, resp.getStatus());
		JSONObject site = new JSONObject(resp.getData());
		assertEquals("CHI", site.getString("Site"));
		assertEquals("Metro", Fleet.fromJson(site.getJSONObject("Fleet")).getId());
	}

	@Test
	public void streetIsGeocoded() throws Exception {
		WebResponse resp = WebResponse.parseResponse(ws.getGeocodeAddresses("233 S Wacker Dr", "Chicago", "IL"));
		JSONArray hits = new JSONArray(resp.getData());
		assertEquals(1, hits.length());
		LocationResponse lr = LocationResponse.fromJson(hits.getJSONObject(0));
		assertEquals("60606", lr.getPostalCode());
		assertEquals(41.8789, lr.getLatitude(), 1e-4);
	}

	@Test
	public void fareIsEstimatedFromTheDistance() {
		BookingLocation request = booking();
		request.setFareText(WebResponse.parseResponse(ws.getFareEstimate(request)).getData());
		assertEquals(1.66, request.getStatus().getMiles(), 0.01);
	}

	@Test
	public void bookedTripIsFollowedToCompletion() {
		TripStatusData status = completeTrip(book());
		assertTrue(status.isComplete());
		assertTrue(status.getCabNumber() > 0);
		assertTrue(status.getTripFare() > 0);
	}

	@Test
	public void fareAndTipAreCharged() {
		int trip = book();
		TripStatusData status = completeTrip(trip);
		String first = ws.chargeCustCreateCCTrans(trip, status.getTripFare(), 2.0, 0, 0, host);
		assertTrue(GenericResponseData.parse(WebResponse.parseResponse(first).getData()).isSuccess());
		TripStatusData paid = TripStatusData.parse(WebResponse.parseResponse(ws.getTripStatus(trip, host)).getData());
		assertEquals(status.getTripFare() + 2.0, paid.getTripPaid(), 0.005);
	}

	@Test
	public void customerIsAddedOverHttps() {
		RegistrationData reg = new RegistrationData();
		reg.setFirstName("Ann");
		reg.setLastName("Lee");
		reg.setStreet("3125550199");
		reg.setCity("ann@example.com");
		reg.setEmail("Ann Lee");
		reg.setPhone("4111111111111111");
		reg.setLicenseNumber("12/29");
		reg.setVehicleNumber("123");
		ServiceResult result = ws.addCustomer(reg, RuntimeEnvironment.getApplication());
		assertTrue(result.getErrorMessage(), result.isSuccess());
		String premium = ws.addPremiumCustomer(reg, result.getCustomerId());
		assertTrue(GenericResponseData.parse(WebResponse.parseResponse(premium).getData()).isSuccess());
	}

	@Test
	public void couponIsAddedByCode() throws Exception {
		String reply = ws.checkCouponCode("ride10", "", "3125550111", "Metro", "CHI", host);
		JSONObject jo = new JSONObject(WebResponse.parseResponse(reply).getData());
		assertTrue(jo.getBoolean("WasCreated"));
		assertEquals("10% Off", CouponData.fromJson(jo.getJSONObject("Coupon")).getDiscountText());
	}

	private BookingLocation booking() {
		BookingLocation request = new BookingLocation("Ann Lee", "3125550199");
		request.setAddress(address("233 S Wacker Dr", "Chicago, IL 60606", "60606", 41.8789, -87.6359));
		request.setStopAddress(address("600 E Grand Ave", "Chicago, IL 60611", "60611", 41.8917, -87.6086));
		request.setUnit(host);
		request.setContact("Metro");
		return request;
	}

	private int book() {
		String reply = ws.getReservation(booking(), "", "", "", 0, true, RuntimeEnvironment.getApplication());
		TripData data = TripData.parse(WebResponse.parseResponse(reply).getData());
		assertTrue(data.getErrorMessage(), data.isSuccess());
		return data.getConfirmationNumber();
	}

	private TripStatusData completeTrip(int trip) {
		TripStatusData status = null;
		for (int poll = 0; poll < 10 && (status == null || !status.isComplete()); poll++) {
			status = TripStatusData.parse(WebResponse.parseResponse(ws.getTripStatus(trip, host)).getData());
		}
		return status;
	}

	private static Address address(String street, String cityLine, String zip, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, street);
		a.setAddressLine(1, cityLine);
		a.setPostalCode(zip);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}
}
