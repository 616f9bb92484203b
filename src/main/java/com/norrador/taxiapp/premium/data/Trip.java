package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.common.Common;

import java.util.Calendar;
import java.util.Locale;

/**
 * A booked trip as the Trips table stores it: one field for each trp_ column. Coordinates are
 * degrees times 1E6, dates are epoch milliseconds, and a due date of 0 means an ASAP trip.
 */
public class Trip
{
	private int nbr;
	private String name = "";
	private String phone = "";
	private String site = "";
	private String serverIp = "";
	private String pkupStreet = "";
	private String pkupCityState = "";
	private String pkupZip = "";
	private String dropStreet = "";
	private String dropCityState = "";
	private String fleetId = "";
	private long bookDt = System.currentTimeMillis();
	private long dueDt;
	private long lastUpdateDt;
	private String notes = "";
	private String status = "";
	private int updateFreq;
	private double cost;
	private double fare;
	private double paid;
	private double bookingFee;
	private boolean complete;
	private int pkupLat;
	private int pkupLon;
	private int dropLat;
	private int dropLon;
	private int cabNbr;
	private int cabLat;
	private int cabLon;
	private int cabDirection;
	private int cabSpeed;
	private int cabType;
	private String cabDispTxt = "";
	private String cabEta = "";
	private int driverRating = -1;
	private String transId = "";
	private int nbrPax = 1;

	/**
	 * Clears what the next status reply fills in, so the trip stored under a new number is polled
	 * again at once.
	 */
	public void prepareNewTrip() {
		lastUpdateDt = 0;
		status = "";
		cost = 0;
		fare = 0;
		paid = 0;
		complete = false;
		cabNbr = cabLat = cabLon = cabDirection = cabSpeed = cabType = 0;
		cabDispTxt = "";
		cabEta = "";
		driverRating = -1;
		transId = "";
	}

	/**
	 * Copies a status reply into the columns DbAdapter.updateTrip rewrites. The cab text is the
	 * cab number and the ETA column holds "ETA|driver|photo URL".
	 */
	public void applyStatus(TripStatusData sd) {
		if (Common.hasText(sd.getFleetId())) fleetId = sd.getFleetId();
		if (sd.getTripLatitude() != 0 || sd.getTripLongitude() != 0) {
			pkupLat = sd.getTripLatitude();
			pkupLon = sd.getTripLongitude();
		}
		status = sd.getStatus();
		cost = sd.getTripCost();
		fare = sd.getTripFare();
		paid = sd.getTripPaid();
		complete = sd.isComplete();
		cabNbr = sd.getCabNumber();
		cabLat = sd.getCabLatitude();
		cabLon = sd.getCabLongitude();
		cabDirection = sd.getCabDirection();
		cabSpeed = sd.getCabSpeed();
		cabType = sd.getCabType();
		cabDispTxt = cabNbr > 0 ? String.valueOf(cabNbr) : "";
		cabEta = sd.getDriverSummary();
		lastUpdateDt = System.currentTimeMillis();
	}

	/**
	 * The booking request that repeats this trip.
	 */
	public BookingLocation getBookingLocation() {
		BookingLocation request = new BookingLocation(name, phone);
		Address pickup = new Address(Locale.getDefault());
		pickup.setAddressLine(0, pkupStreet);
		pickup.setAddressLine(1, (pkupCityState + " " + pkupZip).trim());
		pickup.setPostalCode(pkupZip);
		pickup.setLatitude(pkupLat / 1E6);
		pickup.setLongitude(pkupLon / 1E6);
		request.setAddress(pickup);
		if (hasDropAddress()) {
			Address drop = new Address(Locale.getDefault());
			drop.setAddressLine(0, dropStreet);
			drop.setAddressLine(1, dropCityState);
			drop.setLatitude(dropLat / 1E6);
			drop.setLongitude(dropLon / 1E6);
			request.setStopAddress(drop);
		}
		request.setSite(site);
		request.setServerIp(serverIp);
		request.setFleetId(fleetId);
		request.setNotes(notes);
		request.setPaxCount(nbrPax);
		request.setAsap(isNow());
		if (!isNow()) request.setDateTime(getPickupTime());
		return request;
	}

	public boolean hasTripNumber() { return nbr > 0; }

	/**
	 * Only current trips are polled, every updateFreq seconds (30 when unknown) on the live map
	 * and half as often elsewhere; a passenger waiting for the fare gets at most 5 seconds.
	 */
	public boolean isDueForUpdate(boolean fareWaiting, boolean liveMap) {
		if (!isCurrent()) return false;
		long interval = (updateFreq > 0 ? updateFreq : 30) * 1000L;
		if (!liveMap) interval *= 2;
		if (fareWaiting) interval = Math.min(interval, 5000);
		return System.currentTimeMillis() - lastUpdateDt >= interval;
	}

	public boolean isCurrent() { return !complete; }
	/** No fare yet, so the cab has not finished the ride; the trip can still be cancelled. */
	public boolean isAwaitingPickup() { return !complete && fare == 0; }
	public boolean isAwaitingPayment() { return fare > 0 && paid == 0; }
	/** Pay can be asked for once a cab has the trip; with no fare yet the driver is asked for it first. */
	public boolean canPay() { return paid == 0 && (fare > 0 || isCabEnRoute()); }
	/** Nothing paid and no fare known yet: the driver is asked for the fare. */
	public boolean isPaymentDue() { return fare == 0 && paid == 0; }
	public double getAmountDue() { return Math.max(fare - paid, 0); }
	public boolean hasNoShowFee() { return "No Show".equalsIgnoreCase(status); }
	public boolean isNow() { return dueDt == 0; }
	public boolean isDriverAssigned() { return cabNbr > 0; }
	public boolean isCabEnRoute() { return cabNbr > 0 && !complete; }
	public boolean isReady() { return cabLat != 0 && cabLon != 0; }
	public boolean isDeletable() { return complete; }
	public boolean hasDropAddress() { return Common.hasText(dropStreet); }
	public boolean hasPickupLocation() { return pkupLat != 0 && pkupLon != 0; }

	public void markCancelled() {
		status = "Cancelled";
		complete = true;
	}

	public String getPickupAddress() {
		return Common.hasText(pkupCityState) ? pkupStreet + ", " + pkupCityState : pkupStreet;
	}

	public Calendar getBookedTime() { return toCalendar(bookDt); }
	public Calendar getPickupTime() { return toCalendar(isNow() ? bookDt : dueDt); }

	private static Calendar toCalendar(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public int getNbr() { return nbr; }
	public void setNbr(int v) { nbr = v; }
	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getPhone() { return phone; }
	public void setPhone(String v) { phone = v; }
	public String getSite() { return site; }
	public void setSite(String v) { site = v; }
	public String getServerIp() { return serverIp; }
	public void setServerIp(String v) { serverIp = v; }
	public String getPkupStreet() { return pkupStreet; }
	public void setPkupStreet(String v) { pkupStreet = v; }
	public String getPkupCityState() { return pkupCityState; }
	public void setPkupCityState(String v) { pkupCityState = v; }
	public String getPkupZip() { return pkupZip; }
	public void setPkupZip(String v) { pkupZip = v; }
	public String getDropStreet() { return dropStreet; }
	public void setDropStreet(String v) { dropStreet = v; }
	public String getDropCityState() { return dropCityState; }
	public void setDropCityState(String v) { dropCityState = v; }
	public String getFleetId() { return fleetId; }
	public void setFleetId(String v) { fleetId = v; }
	public long getBookDt() { return bookDt; }
	public void setBookDt(long v) { bookDt = v; }
	public long getDueDt() { return dueDt; }
	public void setDueDt(long v) { dueDt = v; }
	public long getLastUpdateDt() { return lastUpdateDt; }
	public void setLastUpdateDt(long v) { lastUpdateDt = v; }
	public String getNotes() { return notes; }
	public void setNotes(String v) { notes = v; }
	public String getStatus() { return status; }
	public void setStatus(String v) { status = v; }
	public int getUpdateFreq() { return updateFreq; }
	public void setUpdateFreq(int v) { updateFreq = v; }
	public double getCost() { return cost; }
	public void setCost(double v) { cost = v; }
	public double getFare() { return fare; }
	public void setFare(double v) { fare = v; }
	public double getPaid() { return paid; }
	public void setPaid(double v) { paid = v; }
	public double getBookingFee() { return bookingFee; }
	public void setBookingFee(double v) { bookingFee = v; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean v) { complete = v; }
	public int getPkupLat() { return pkupLat; }
	public void setPkupLat(int v) { pkupLat = v; }
	public int getPkupLon() { return pkupLon; }
	public void setPkupLon(int v) { pkupLon = v; }
	public int getDropLat() { return dropLat; }
	public void setDropLat(int v) { dropLat = v; }
	public int getDropLon() { return dropLon; }
	public void setDropLon(int v) { dropLon = v; }
	public int getCabNbr() { return cabNbr; }
	public void setCabNbr(int v) { cabNbr = v; }
	public int getCabLat() { return cabLat; }
	public void setCabLat(int v) { cabLat = v; }
	public int getCabLon() { return cabLon; }
	public void setCabLon(int v) { cabLon = v; }
	public int getCabDirection() { return cabDirection; }
	public void setCabDirection(int v) { cabDirection = v; }
	public int getCabSpeed() { return cabSpeed; }
	public void setCabSpeed(int v) { cabSpeed = v; }
	public int getCabType() { return cabType; }
	public void setCabType(int v) { cabType = v; }
	public String getCabDispTxt() { return cabDispTxt; }
	public void setCabDispTxt(String v) { cabDispTxt = v; }
	public String getCabEta() { return cabEta; }
	public void setCabEta(String v) { cabEta = v; }
	public int getDriverRating() { return driverRating; }
	public void setDriverRating(int v) { driverRating = v; }
	public String getTransId() { return transId; }
	public void setTransId(String v) { transId = v; }
	public int getNbrPax() { return nbrPax; }
	public void setNbrPax(int v) { nbrPax = v; }
}
