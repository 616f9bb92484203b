// Stand-in for the taxi dispatch web service that WSHelper calls: the phone service
// (Phone_websvcs/iPhone), its charge path (Phone_websvcs/Braintree) and the premium customer
// service (Premium_websvcs/Service.asmx). Each answer is computed from the request, the state kept
// here (trips, customers, coupons) and the data file dispatch/dispatch.txt. DispatchServer carries
// the requests to it.
package dispatch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dispatch {
	static final class Place {
		String name, street, city, state, zip, code, question;
		double lat, lon;
	}

	static final class Cab {
		String fleet, driver;
		int number, type, direction, speed;
		double lat, lon;
		Trip trip;
	}

	static final class Trip {
		int number, step, rating;
		String fleet, name, phone, custId, phoneId, notes, answer, status = "", comments = "";
		double pkupLat, pkupLon, destLat, destLon, distance, fare, paid;
		boolean now, complete;
		long when;
		Cab cab;
		List<String> messages = new ArrayList<>();
	}

	static final class Customer {
		String id, first, last, phone, email, phoneId = "", ccName, ccNbr, ccExp, ccCvv, account, pin;
		boolean premium;
	}

	static final class Coupon {
		int id;
		String[] row;
		List<String> owners = new ArrayList<>();
		long expires;
		boolean used;
	}

	/** A nested JSON value that the writer copies as it is. */
	static final class Raw {
		final String json;
		Raw(String json) { this.json = json; }
	}

	private static final double MPH = 20; // average cab speed in town
	private final Map<String, String[]> zips = new LinkedHashMap<>(), fleets = new LinkedHashMap<>(),
			rates = new LinkedHashMap<>(), codes = new LinkedHashMap<>();
	private final List<Place> places = new ArrayList<>();
	private final List<Cab> cabs = new ArrayList<>();
	private final Map<Integer, Trip> trips = new HashMap<>();
	private final Map<String, Customer> customers = new HashMap<>();
	private final List<Coupon> coupons = new ArrayList<>();
	private final Random random = new Random();
	private int nextTrip = 410001, nextCustomer = 1001, nextCoupon = 1;

	Dispatch() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				Dispatch.class.getResourceAsStream("/dispatch/dispatch.txt"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|", -1);
			String[] row = java.util.Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
				case "ZIP": zips.put(row[0], row); break;
				case "FLEET": fleets.put(row[0], row); break;
				case "RATE": rates.put(row[0], row); break;
				case "COUPON": codes.put(row[0].toUpperCase(Locale.US), row); break;
				case "CAB":
					Cab c = new Cab();
					c.fleet = row[0]; c.number = Integer.parseInt(row[1]); c.type = Integer.parseInt(row[2]);
					c.driver = row[3]; c.lat = Double.parseDouble(row[4]); c.lon = Double.parseDouble(row[5]);
					cabs.add(c);
					break;
				case "PLACE":
					Place p = new Place();
					p.name = row[0]; p.street = row[1]; p.city = row[2]; p.state = row[3]; p.zip = row[4];
					p.lat = Double.parseDouble(row[5]); p.lon = Double.parseDouble(row[6]);
					p.code = row[7]; p.question = row[8];
					places.add(p);
					break;
				default: break;
			}
		}
		in.close();
	}

	/** Answers one call; host is the address the client used for this server. */
	synchronized String handle(String method, Map<String, String> q, String host) {
		switch (method) {
			case "TestConnection": return ok(result(true, ""));
			case "GetServicedCities": return servicedCities();
			case "GetSiteAndFleet": return siteAndFleet(q.get("zip"), host);
			case "GetSiteFleet": return siteFleet(q.get("site"), q.get("zip"));
			case "GetFleetInfo": return fleetInfo(q.get("fleetId"));
			case "GetPricingMatrix": return pricing(q.get("fleetIds"));
			case "GetGeocodeAddresses": return geocode(q.get("street"), q.get("city"), q.get("state"));
			case "GetReverseGeocodeAddresses": return reverseGeocode(num(q, "lat"), num(q, "lon"));
			case "GetPlacesByName": return placesByName(q.get("name"), num(q, "lat"), num(q, "lon"));
			case "GetPlaces": return placesNear(num(q, "lat"), num(q, "lon"), num(q, "radius"));
			case "GetLocationInfo": return locationInfo(q.get("locID"));
			case "AvailVehForLoc": return vehicles(q.get("fleetId"), num(q, "lat"), num(q, "lon"), num(q, "radius"));
			case "AvailVehForFleets": return vehicles(q.get("fleetIds"), num(q, "lat"), num(q, "lon"), num(q, "radius"));
			case "RequestEstimate": return estimate(q);
			case "InsertTripWithExtra": return insertTrip(q);
			case "GetTripStatus": return tripStatus((int) num(q, "confirmationNumber"), host);
			case "CancelTrip": return cancelTrip((int) num(q, "confirmationNumber"));
			case "SendMsgToDriver": return driverMessage((int) num(q, "tripNbr"), q.get("msg"));
			case "TripRecord": return tripRecord((int) num(q, "tripNbr"));
			case "RateDriver": return rateDriver((int) num(q, "tripNbr"), (int) num(q, "rating"), q.get("comments"));
			case "ChargeCustomerFromPhone": return charge(q);
			case "GetCouponsJson":
				Map<String, String> d = parseFlat(q.get("data"));
				return ok(couponList(d.get("CustId"), d.get("PhoneId")));
			case "GetSiteCoupons": return ok(couponList(q.get("custId"), null));
			case "CheckCouponCode": return checkCoupon(q.get("code"), q.get("custId"), q.get("phoneId"));
			case "AddPremiumCustomerJson": return addPremium(parseFlat(q.get("data")));
			case "AddCustomer": return addCustomer(q);
			case "UpdateCreditCard": return updateCard(q);
			case "DeleteCustomer": return deleteCustomer(q.get("custId"));
			default: return null;
		}
	}

	// ---- sites, fleets, prices

	private String servicedCities() {
		List<String> cities = new ArrayList<>();
		for (String[] z : zips.values()) {
			String city = z[1] + ", " + z[2];
			if (!cities.contains(city)) cities.add(city);
		}
		StringBuilder b = new StringBuilder("[");
		for (String c : cities) b.append(b.length() > 1 ? "," : "").append(quote(c));
		return ok(b.append(']').toString());
	}

	private String siteAndFleet(String zip, String host) {
		String[] z = zips.get(zip);
		if (z == null) return fail(404, "No service for postal code " + zip);
		String[] served = z[4].split(",");
		// A zip served by one fleet names it; otherwise the client asks for the site's fleet list
		String fleet = served.length == 1 ? fleetJson(fleets.get(served[0])) : "{}";
		return ok(obj("Site", z[3], "ServerIP", host, "Fleet", new Raw(fleet)));
	}

	private String siteFleet(String site, String zip) {
		String[] z = zips.get(zip);
		if (z == null || !z[3].equals(site)) return fail(404, "No fleets for site " + site + " and postal code " + zip);
		StringBuilder b = new StringBuilder("[");
		for (String id : z[4].split(",")) b.append(b.length() > 1 ? "," : "").append(fleetJson(fleets.get(id)));
		return ok(b.append(']').toString());
	}

	private String fleetInfo(String id) {
		String[] f = fleets.get(id);
		return f == null ? fail(404, "Unknown fleet " + id) : ok("[" + fleetJson(f) + "]");
	}

	private static String fleetJson(String[] f) {
		return obj("FleetId", f[0], "FleetName", f[1], "Phone", f[2], "Url", f[3], "Description", f[4],
				"MerchantId", f[5], "BookingFee", d(f[6]), "NoShowFee", d(f[7]), "TipPercent", d(f[8]) / 100, // the app takes it as a fraction of the fare (PaymentInfo.calculateTip)
				"FleetNumber", Integer.parseInt(f[9]), "CanBook", "Y".equals(f[10]), "GetRating", "Y".equals(f[11]),
				"IsDefault", f[0].equals("Metro"), "IsActive", true);
	}

	private String pricing(String ids) {
		StringBuilder b = new StringBuilder("[");
		for (String id : String.valueOf(ids).split(",")) {
			String[] r = rates.get(id.trim());
			if (r == null) continue;
			b.append(b.length() > 1 ? "," : "").append(obj("FleetId", r[0], "DropCharge", d(r[1]),
					"MileRate", d(r[2]), "TimeRate", d(r[3]), "DistanceTimeSetting", Integer.parseInt(r[4])));
		}
		return b.length() == 1 ? fail(404, "No pricing for " + ids) : ok(b.append(']').toString());
	}

	/** Fare of a ride of the given miles with the fleet's (or car type's) rates. */
	private double fare(String fleet, double miles) {
		String[] r = rates.containsKey(fleet) ? rates.get(fleet) : rates.values().iterator().next();
		double fare = d(r[1]) + d(r[2]) * miles + d(r[5]);
		if ("1".equals(r[4])) fare += d(r[3]) * miles / MPH;
		return Math.round(fare * 100) / 100.0;
	}

	// ---- addresses and places

	private String geocode(String street, String city, String state) {
		Matcher m = Pattern.compile("^\\s*(\\d+)?\\s*(.*)$").matcher(norm(street));
		m.matches();
		String number = m.group(1), name = m.group(2);
		List<Place> hits = new ArrayList<>();
		if (name.isEmpty()) return ok("[]");
		for (Place p : places) {
			String[] ps = norm(p.street).split(" ", 2);
			if (!(" " + ps[1] + " ").contains(" " + name + " ")) continue;
			if (!blank(city) && !p.city.equalsIgnoreCase(city.trim())) continue;
			if (!blank(state) && !p.state.equalsIgnoreCase(state.trim())) continue;
			if (number == null) { hits.add(p); continue; }
			// one answer per street and city: the table's nearest house number, with the typed one
			Place same = null;
			for (Place h : hits) if (norm(h.street).endsWith(ps[1]) && h.city.equals(p.city)) same = h;
			int n = Integer.parseInt(number);
			if (same != null && Math.abs(houseNumber(same) - n) <= Math.abs(Integer.parseInt(ps[0]) - n)) continue;
			hits.remove(same);
			hits.add(p);
		}
		StringBuilder b = new StringBuilder("[");
		for (Place p : hits) {
			String s = number == null ? p.street : number + " " + p.street.split(" ", 2)[1];
			b.append(b.length() > 1 ? "," : "").append(placeJson(p, s, s.equals(p.street)));
		}
		return ok(b.append(']').toString());
	}

	private String reverseGeocode(double lat, double lon) {
		List<Place> near = nearest(lat, lon, 300, false);
		if (near.isEmpty()) {
			near = nearest(lat, lon, 2000, false);
			if (near.size() > 1) near = near.subList(0, 1);
		}
		return ok(placeList(near, 5));
	}

	private String placesByName(String name, double lat, double lon) {
		List<Place> hits = new ArrayList<>();
		for (Place p : nearest(lat, lon, Double.MAX_VALUE, true)) {
			if (p.name.toLowerCase(Locale.US).contains(String.valueOf(name).trim().toLowerCase(Locale.US))) hits.add(p);
		}
		return ok(placeList(hits, 10));
	}

	private String placesNear(double lat, double lon, double radius) {
		return ok(placeList(nearest(lat, lon, radius, true), 10));
	}

	private String locationInfo(String code) {
		for (Place p : places) {
			if (!p.code.isEmpty() && p.code.equalsIgnoreCase(String.valueOf(code).trim())) return ok(placeJson(p, p.street, true));
		}
		return ok(obj("MatchedText", ""));
	}

	private List<Place> nearest(double lat, double lon, double meters, boolean named) {
		List<Place> list = new ArrayList<>();
		for (Place p : places) {
			if ((!named || !p.name.isEmpty()) && meters(lat, lon, p.lat, p.lon) <= meters) list.add(p);
		}
		list.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.lat, p.lon)));
		return list;
	}

	private static String placeList(List<Place> list, int max) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < list.size() && i < max; i++) {
			b.append(i > 0 ? "," : "").append(placeJson(list.get(i), list.get(i).street, true));
		}
		return b.append(']').toString();
	}

	/** exact: the table's own address, else a house number placed at the nearest one on its street */
	private static String placeJson(Place p, String street, boolean exact) {
		return obj("Name", exact ? p.name : "", "Street", street, "City", p.city, "State", p.state, "PostalCode", p.zip,
				"Latitude", p.lat, "Longitude", p.lon, "MatchedText", exact && !p.code.isEmpty() ? p.code : street,
				"Description", exact && !p.name.isEmpty() ? p.name : street);
	}

	private Place placeAt(double lat, double lon) {
		List<Place> near = nearest(lat, lon, 150, false);
		return near.isEmpty() ? null : near.get(0);
	}

	// ---- cabs and trips

	private String vehicles(String fleetIds, double lat, double lon, double radius) {
		List<String> ids = java.util.Arrays.asList(String.valueOf(fleetIds).split(","));
		double range = radius > 0 ? radius : 8000;
		StringBuilder b = new StringBuilder("[");
		for (Cab c : cabs) {
			if (c.trip != null || !ids.contains(c.fleet) || meters(lat, lon, c.lat, c.lon) > range) continue;
			b.append(b.length() > 1 ? "," : "").append(obj("FleetId", c.fleet, "VehicleNbr", c.number,
					"Direction", c.direction, "Speed", c.speed, "VehStatus", "Available", "Latitude", c.lat,
					"Longitude", c.lon, "VehType", c.type));
		}
		return ok(b.append(']').toString());
	}

	private String estimate(Map<String, String> q) {
		String fleet = q.get("fleetID");
		if (!fleets.containsKey(fleet) && !rates.containsKey(fleet)) return fail(404, "Unknown fleet " + fleet);
		if (num(q, "destLat") == 0 && num(q, "destLon") == 0) return fail(400, "A drop address is needed for an estimate");
		double miles = miles(num(q, "pkupLat"), num(q, "pkupLon"), num(q, "destLat"), num(q, "destLon"));
		double fare = fare(fleet, miles);
		return ok(obj("Miles", round(miles), "Minutes", round(miles / MPH * 60),
				"Estimate", String.format(Locale.US, "$%.2f - $%.2f", fare, fare * 1.15)));
	}

	private String insertTrip(Map<String, String> q) {
		String fleet = q.get("fleetID");
		String[] f = fleets.get(fleet);
		if (f == null && !rates.containsKey(fleet)) return ok(obj("Success", false, "ErrorMessage", "Unknown fleet " + fleet));
		if (f == null) f = fleets.values().iterator().next(); // a car type books with the default fleet
		String[] zone = zips.get(q.get("pkupZip"));
		if (fleets.containsKey(fleet) && zone != null && !java.util.Arrays.asList(zone[4].split(",")).contains(fleet))
			return ok(obj("Success", false, "ErrorMessage", f[1] + " cannot provide service at this pickup address."));
		if (blank(q.get("phone")) || (blank(q.get("firstName")) && blank(q.get("lastName"))))
			return ok(obj("Success", false, "ErrorMessage", "A name and a phone number are needed to book."));
		if (num(q, "pkupLat") == 0 && num(q, "pkupLon") == 0)
			return ok(obj("Success", false, "ErrorMessage", "The pickup address has no position."));
		Place at = placeAt(num(q, "pkupLat"), num(q, "pkupLon"));
		if (at != null && !at.question.isEmpty() && blank(q.get("answer")))
			return ok(obj("Success", false, "HasQuestion", true, "Question", at.question));
		Map<String, String> extra = parseFlat(q.get("extra"));
		Trip t = new Trip();
		t.number = nextTrip++;
		t.fleet = fleet;
		t.name = (q.getOrDefault("firstName", "") + " " + q.getOrDefault("lastName", "")).trim();
		t.phone = q.get("phone");
		t.custId = extra.getOrDefault("CustId", "");
		t.phoneId = digits(t.phone);
		t.notes = q.get("notes");
		t.answer = q.get("answer");
		t.pkupLat = num(q, "pkupLat"); t.pkupLon = num(q, "pkupLon");
		t.destLat = num(q, "destLat"); t.destLon = num(q, "destLon"); t.distance = num(q, "distance");
		t.now = !"false".equals(q.get("isNow"));
		try {
			t.when = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).parse(q.get("when")).getTime();
		}
		catch (Exception ex) {
			t.when = System.currentTimeMillis();
		}
		trips.put(t.number, t);
		String[] r = rates.get(fleet);
		return ok(obj("Success", true, "ConfirmationNumber", t.number, "Company", f[1], "PhoneNumber", f[2],
				"VehicleLocationUpdateFreq", 15, "Surcharge", r == null ? 0 : d(r[5])));
	}

	/** Each poll moves the trip one step: dispatching, cab assigned, en route, arrived, picked up, complete. */
	private String tripStatus(int number, String host) {
		Trip t = trips.get(number);
		if (t == null) return fail(404, "Trip " + number + " not found");
		String eta = "";
		if (t.complete) {
			// the last status stands
		}
		else if (!t.now && t.when - System.currentTimeMillis() > 30 * 60000L) {
			t.status = String.format(Locale.US, "Scheduled for %tD %<tR", t.when);
		}
		else switch (t.step++) {
			case 0:
				t.status = "Dispatching";
				break;
			case 1:
				t.cab = freeCab(t);
				if (t.cab == null) { t.step = 1; t.status = "Waiting for a cab"; break; }
				t.cab.trip = t;
				t.status = "Cab " + t.cab.number + " assigned";
				break;
			case 2:
				moveCab(t.cab, (t.cab.lat + t.pkupLat) / 2, (t.cab.lon + t.pkupLon) / 2);
				t.status = "Cab en route";
				break;
			case 3:
				moveCab(t.cab, t.pkupLat, t.pkupLon);
				t.status = "Cab arrived";
				break;
			case 4:
				boolean drop = t.destLat != 0 || t.destLon != 0;
				moveCab(t.cab, drop ? (t.pkupLat + t.destLat) / 2 : t.pkupLat, drop ? (t.pkupLon + t.destLon) / 2 : t.pkupLon);
				t.status = "Picked up";
				break;
			default:
				boolean hasDrop = t.destLat != 0 || t.destLon != 0;
				if (hasDrop) moveCab(t.cab, t.destLat, t.destLon);
				t.cab.speed = 0;
				t.cab.trip = null;
				if (t.fare == 0) t.fare = tripFare(t);
				t.complete = true;
				t.status = "Complete";
				break;
		}
		if (t.cab != null && t.step <= 3 && !t.complete) {
			eta = Math.max(1, Math.round(miles(t.cab.lat, t.cab.lon, t.pkupLat, t.pkupLon) / MPH * 60)) + " min";
		}
		Cab c = t.cab;
		return ok(obj("CabNumber", c == null ? 0 : c.number, "TripLatitude", e6(t.pkupLat), "TripLongitude", e6(t.pkupLon),
				"CabLatitude", c == null ? 0 : e6(c.lat), "CabLongitude", c == null ? 0 : e6(c.lon),
				"CabDirection", c == null ? 0 : c.direction, "CabSpeed", c == null ? 0 : c.speed,
				"CabType", c == null ? 0 : c.type, "FleetID", t.fleet, "Status", t.status, "ETA", eta,
				"DriverName", c == null ? "" : c.driver,
				"DriverPicURL", c == null ? "" : "http://" + host + "/Phone_websvcs/iPhone/DriverPhoto?cab=" + c.number,
				"IsComplete", t.complete, "TripCost", t.fare, "TripFare", t.fare, "TripPaid", t.paid, "NewTripNbr", 0));
	}

	private double tripFare(Trip t) {
		boolean hasDrop = t.destLat != 0 || t.destLon != 0;
		return fare(t.fleet, hasDrop ? miles(t.pkupLat, t.pkupLon, t.destLat, t.destLon) : t.distance);
	}

	private Cab freeCab(Trip t) {
		Cab best = null;
		for (Cab c : cabs) {
			if (c.trip != null) continue;
			boolean own = c.fleet.equals(t.fleet), bestOwn = best != null && best.fleet.equals(t.fleet);
			if (best == null || (own && !bestOwn) || (own == bestOwn
					&& meters(c.lat, c.lon, t.pkupLat, t.pkupLon) < meters(best.lat, best.lon, t.pkupLat, t.pkupLon))) best = c;
		}
		return best;
	}

	private static void moveCab(Cab c, double lat, double lon) {
		if (lat != c.lat || lon != c.lon) {
			c.direction = (int) Math.round((Math.toDegrees(Math.atan2((lon - c.lon) * Math.cos(Math.toRadians(lat)), lat - c.lat)) + 360) % 360);
		}
		c.speed = (lat != c.lat || lon != c.lon) ? 25 : 0;
		c.lat = lat;
		c.lon = lon;
	}

	private String cancelTrip(int number) {
		Trip t = trips.get(number);
		if (t == null) return ok(result(false, "Trip " + number + " not found."));
		if (t.complete || t.step > 4) return ok(result(false, "The trip can no longer be cancelled."));
		if (t.cab != null) t.cab.trip = null;
		t.complete = true;
		t.status = "Cancelled";
		return ok(result(true, ""));
	}

	private String driverMessage(int number, String msg) {
		Trip t = trips.get(number);
		if (t == null) return ok(result(false, "Trip " + number + " not found."));
		t.messages.add(msg); // kept with the trip for the driver it gets
		// the passenger asks for the fare: once the ride has begun the driver enters it
		if ("4MyCabFare".equals(msg) && t.step > 4 && t.fare == 0) t.fare = tripFare(t);
		return ok(result(true, ""));
	}

	/** What the service keeps of a trip: the passenger's messages, the rating and the amount paid. */
	private String tripRecord(int number) {
		Trip t = trips.get(number);
		return t == null ? fail(404, "Trip " + number + " not found")
				: ok(obj("Messages", String.join("\n", t.messages), "Rating", t.rating, "Comments", t.comments, "Paid", t.paid));
	}

	private String rateDriver(int number, int rating, String comments) {
		Trip t = trips.get(number);
		if (t == null || t.cab == null) return ok(result(false, "Trip " + number + " has no driver to rate."));
		t.rating = rating;
		t.comments = String.valueOf(comments);
		return ok(result(true, ""));
	}

	private String charge(Map<String, String> q) {
		Trip t = trips.get((int) num(q, "tripNbr"));
		if (t == null) return ok(result(false, "Trip " + q.get("tripNbr") + " not found."));
		if (t.fare == 0) return ok(result(false, "The trip has no fare yet."));
		if (t.paid > 0) return ok(result(false, "The trip has already been paid."));
		int couponId = (int) num(q, "couponId");
		if (couponId > 0) {
			Coupon c = coupon(couponId);
			if (c == null || c.used) return ok(result(false, "The coupon can no longer be used."));
			c.used = true;
		}
		t.paid = Math.round((num(q, "fare") + num(q, "tip") - num(q, "discount")) * 100) / 100.0;
		return ok(result(true, ""));
	}

	// ---- coupons and customers

	private Coupon coupon(int id) {
		for (Coupon c : coupons) if (c.id == id) return c;
		return null;
	}

	private Coupon issue(String[] row, String... owners) {
		Coupon c = new Coupon();
		c.id = nextCoupon++;
		c.row = row;
		c.expires = System.currentTimeMillis() + Long.parseLong(row[6]) * 86400000L;
		for (String o : owners) if (!blank(o)) c.owners.add(o);
		coupons.add(c);
		return c;
	}

	private List<Coupon> held(String custId, String phoneId) {
		List<Coupon> list = new ArrayList<>();
		for (Coupon c : coupons) {
			if (c.used || c.expires < System.currentTimeMillis()) continue;
			if ((!blank(custId) && c.owners.contains(custId)) || (!blank(phoneId) && c.owners.contains(phoneId))) list.add(c);
		}
		return list;
	}

	private String couponList(String custId, String phoneId) {
		StringBuilder b = new StringBuilder("[");
		for (Coupon c : held(custId, phoneId)) b.append(b.length() > 1 ? "," : "").append(couponJson(c));
		return b.append(']').toString();
	}

	private static String couponJson(Coupon c) {
		String[] r = c.row;
		return obj("RecordId", c.id, "Description", r[1], "FleetName", r[2], "Amount", d(r[3]), "Percent", d(r[4]),
				"MinimumRideAmount", d(r[5]), "ExpiresDate", "/Date(" + c.expires + ")/");
	}

	private String checkCoupon(String code, String custId, String phoneId) {
		String[] row = codes.get(String.valueOf(code).trim().toUpperCase(Locale.US));
		if (row == null) return ok(obj("WasCreated", false, "Message", "Coupon code " + code + " is not valid."));
		for (Coupon c : held(custId, phoneId)) {
			if (c.row == row) return ok(obj("WasCreated", false, "Message", "You already have this coupon."));
		}
		return ok(obj("WasCreated", true, "Coupon", new Raw(couponJson(issue(row, custId, phoneId))), "Message", ""));
	}

	private String addPremium(Map<String, String> d) {
		Customer c = customers.get(d.get("CustId"));
		if (c == null) return ok(result(false, "Customer " + d.get("CustId") + " is not registered."));
		if (!c.premium) {
			c.premium = true;
			c.phoneId = digits(d.getOrDefault("PhoneId", ""));
			for (String[] row : codes.values()) if ("Y".equals(row[7])) issue(row, c.id, c.phoneId);
		}
		return ok(result(true, ""));
	}

	private String addCustomer(Map<String, String> q) {
		if (blank(q.get("firstName")) || blank(q.get("lastName"))) return customerResult(null, "First and last name are required.");
		if (blank(q.get("ccNbr")) || blank(q.get("ccExpDate")) || blank(q.get("ccCVV"))) return customerResult(null, "The card number, expiry date and CVV are required.");
		Customer c = new Customer();
		c.id = "C" + nextCustomer++;
		c.first = q.get("firstName"); c.last = q.get("lastName"); c.phone = q.get("phone"); c.email = q.get("email");
		c.account = String.format(Locale.US, "%08d", 70000000 + nextCustomer);
		c.pin = String.format(Locale.US, "%04d", random.nextInt(10000));
		setCard(c, q);
		customers.put(c.id, c);
		return customerResult(c, "");
	}

	private String updateCard(Map<String, String> q) {
		Customer c = customers.get(q.get("custId"));
		if (c == null) return customerResult(null, "Customer " + q.get("custId") + " not found.");
		if (blank(q.get("ccNbr")) || blank(q.get("ccExpDate")) || blank(q.get("ccCVV"))) return customerResult(null, "The card number, expiry date and CVV are required.");
		setCard(c, q);
		c.pin = String.format(Locale.US, "%04d", random.nextInt(10000));
		return customerResult(c, "");
	}

	/** The card fields come encrypted with a key whose private half this stand-in lacks: they are kept as sent. */
	private static void setCard(Customer c, Map<String, String> q) {
		c.ccName = q.get("ccName"); c.ccNbr = q.get("ccNbr"); c.ccExp = q.get("ccExpDate"); c.ccCvv = q.get("ccCVV");
	}

	private String deleteCustomer(String id) {
		Customer c = customers.remove(id);
		if (c == null) return customerResult(null, "Customer " + id + " not found.");
		for (Coupon k : coupons) k.owners.remove(c.id);
		return customerResult(c, "");
	}

	private static String customerResult(Customer c, String error) {
		return obj("Success", c != null, "CustomerId", c == null ? "" : c.id, "AccountNumber", c == null ? "" : c.account,
				"Pin", c == null ? "" : c.pin, "ErrorMessage", error);
	}

	// ---- helpers

	private static String ok(String data) {
		return obj("ResponseStatus", "200", "ResponseDescription", "OK", "ResponseData", data, "OtherServerIPs", new Raw("[]"));
	}

	private static String fail(int status, String description) {
		return obj("ResponseStatus", String.valueOf(status), "ResponseDescription", description, "ResponseData", "",
				"OtherServerIPs", new Raw("[]"));
	}

	private static String result(boolean success, String error) {
		return obj("Success", success, "ErrorMessage", error);
	}

	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			b.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':');
			b.append(v instanceof Raw ? ((Raw) v).json : v instanceof Number || v instanceof Boolean ? v.toString() : quote(String.valueOf(v)));
		}
		return b.append('}').toString();
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.append('"').toString();
	}

	/** Reads a flat JSON object of strings, numbers and booleans, as WSHelper sends in data= and extra=. */
	static Map<String, String> parseFlat(String json) {
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(String.valueOf(json));
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : m.group(3);
			Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(v);
			StringBuffer sb = new StringBuffer();
			while (u.find()) {
				String c = u.group(1) != null ? String.valueOf((char) Integer.parseInt(u.group(1), 16)) : u.group(2);
				u.appendReplacement(sb, Matcher.quoteReplacement(c));
			}
			map.put(m.group(1), u.appendTail(sb).toString());
		}
		return map;
	}

	private static double num(Map<String, String> q, String key) {
		try {
			return Double.parseDouble(q.get(key).trim());
		}
		catch (Exception ex) {
			return 0;
		}
	}

	private static double d(String s) { return s.isEmpty() ? 0 : Double.parseDouble(s); }
	private static double round(double v) { return Math.round(v * 100) / 100.0; }
	private static int e6(double deg) { return (int) Math.round(deg * 1000000); }
	private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
	private static String digits(String s) { return String.valueOf(s).replaceAll("\\D", ""); }
	private static String norm(String s) { return String.valueOf(s).toUpperCase(Locale.US).replaceAll("[^A-Z0-9 ]", "").replaceAll("\\s+", " ").trim(); }
	private static int houseNumber(Place p) { return Integer.parseInt(p.street.split(" ", 2)[0]); }

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		return meters(lat1, lon1, lat2, lon2) / 1609.344;
	}
}
