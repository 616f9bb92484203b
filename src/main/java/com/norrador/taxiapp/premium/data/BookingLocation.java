/*
 * Holds one booking request as mutable state that screens fill through setters and request code
 * reads back. The pickup and stop Address objects are queried on demand for first line, postal
 * code, coordinates and city/state, giving "" or 0.0 when absent, except that the pickup's first
 * line is copied into addressLine when setAddress runs. The fare estimate and trip data are stored
 * from server text parsed by BookingStatus and TripData. The scheduled time is kept as separate
 * Calendar fields and rebuilt by getDateTime.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.common.Common;

import java.util.Calendar;

/**
 * A booking request: the passenger's name and phone, the pickup address, a separate stop address,
 * the fleet and trip details, and the scheduled date and time as separate int fields.
 */
public class BookingLocation
{
	/**
	 * Full passenger name; getFirstName and getLastName split it at the first space on each call.
	 */
	private String name;
	/**
	 * Pickup address; setAddress keeps addressLine in step with it, so change it only through that
	 * setter.
	 */
	private Address address;
	private Address stopAddress;
	private String phone;
	/**
	 * Null until setQuestionAnswer stores "true" or "false".
	 */
	private String questionAnswer;
	private BookingStatus fareEstimate;
	private boolean asap;
	private TripData tripData;
	/**
	 * Copy of the pickup's first address line, "" when there is none, refreshed only by
	 * setAddress.
	 */
	private String addressLine;
	private String notes;
	private String fleetId;
	private String site;
	private String serverIp;
	private String wcInfo;
	private int paxCount;
	/**
	 * Zero-based as in Calendar.MONTH, so January is stored as 0.
	 */
	private int month;
	private int day;
	private int year;
	private int hour;
	private int minute;

	/**
	 * Defaults are one passenger, ASAP, no pickup, stop or fare estimate, empty text fields and
	 * the current date and time.
	 */
	public BookingLocation(String name, String phone)
	{
		super();
		this.name = name;
		this.phone = phone;
		addressLine = "";
		notes = "";
		fleetId = "";
		site = "";
		serverIp = "";
		wcInfo = "";
		paxCount = 1;
		setDateTime(Calendar.getInstance());
		this.address = null;
		stopAddress = null;
		fareEstimate = null;
		asap = true;
		questionAnswer = null;
	}

	/**
	 * Returns the trimmed text before the first comma, or "" when there is no comma: "Chicago,
	 * IL" gives "Chicago".
	 */
	private String extractCity(String addressLine)
	{
		String city = "";
		if (city != null)
		{
			int comma = addressLine.indexOf(',');
			if (comma != -1)
			{
				city = addressLine.substring(0, comma).trim();
			}
		}
		return city;
	}

	/**
	 * Returns the trimmed text after the first comma. It gives "" when there is no comma or the
	 * comma is the last character: "Chicago, IL" gives "IL".
	 */
	private String extractState(String addressLine)
	{
		String state = "";
		if (state != null)
		{
			int comma = addressLine.indexOf(',');
			if (comma != -1 && comma < addressLine.length() - 1)
			{
				state = addressLine.substring(comma + 1).trim();
			}
		}
		return state;
	}

	/**
	 * Reads the stop's first line on each call rather than caching it as addressLine does for the
	 * pickup; a stop with no lines gives "".
	 */
	public String getStopAddressLine()
	{
		if (stopAddress != null)
		{
			if (stopAddress.getMaxAddressLineIndex() >= 0)
			{
				return stopAddress.getAddressLine(0);
			}
		}
		return "";
	}

	/**
	 * Returns "" when there is no stop or its postal code is null, so callers never get null.
	 */
	public String getStopPostalCode()
	{
		String postalCode = "";
		if (stopAddress != null)
		{
			postalCode = stopAddress.getPostalCode();
			if (postalCode == null)
			{
				postalCode = "";
			}
		}
		return postalCode;
	}

	/**
	 * A missing stop or coordinate yields 0.0, which callers cannot tell apart from a real value
	 * of 0.0 degrees.
	 */
	public double getStopLatitude()
	{
		if (stopAddress != null && stopAddress.hasLatitude())
		{
			return stopAddress.getLatitude();
		}
		return 0.0;
	}

	public double getStopLongitude()
	{
		if (stopAddress != null && stopAddress.hasLongitude())
		{
			return stopAddress.getLongitude();
		}
		return 0.0;
	}

	/**
	 * Splits the name at the first space: "Jane Doe" gives "Jane". A leading space (index 0) returns the
	 * whole string.
	 */
	public String getFirstName()
	{
		int space = name.indexOf(' ');
		if (space > 0)
		{
			return name.substring(0, space);
		}
		return name;
	}

	/**
	 * "Jane Doe Smith" gives "Doe Smith"; a name with no space, a leading space or only a trailing
	 * space, such as "Jane ", gives "".
	 */
	public String getLastName()
	{
		int space = name.indexOf(' ');
		if (space > 0 && space < name.length() - 1)
		{
			return name.substring(space + 1);
		}
		return "";
	}

	public void clearFareEstimate()
	{
		fareEstimate = null;
	}

	public String getName()
	{
		return name;
	}

	public void setStopAddress(Address value)
	{
		stopAddress = value;
	}

	public void setDateTime(Calendar time)
	{
		month = time.get(Calendar.MONTH);
		day = time.get(Calendar.DAY_OF_MONTH);
		year = time.get(Calendar.YEAR);
		hour = time.get(Calendar.HOUR_OF_DAY);
		minute = time.get(Calendar.MINUTE);
	}

	public void setName(String value)
	{
		name = value;
	}

	public void setAsap(boolean value)
	{
		asap = value;
	}

	public void setPaxCount(int value)
	{
		paxCount = value;
	}

	public String getPhone()
	{
		return phone;
	}

	/**
	 * The first line is taken only when the Address has at least one line (max index 0 or more);
	 * null or an Address with no lines sets addressLine to "".
	 */
	public void setAddress(Address value)
	{
		if (value != null && value.getMaxAddressLineIndex() >= 0)
		{
			addressLine = value.getAddressLine(0);
		}
		else
		{
			addressLine = "";
		}
		address = value;
	}

	public void setPhone(String value)
	{
		phone = value;
	}

	public void setQuestionAnswer(boolean value)
	{
		questionAnswer = String.valueOf(value);
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String value)
	{
		notes = value;
	}

	public String getFleetId()
	{
		return fleetId;
	}

	public void setFleetId(String value)
	{
		fleetId = value;
	}

	public String getSite()
	{
		return site;
	}

	public void setSite(String value)
	{
		site = value;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String value)
	{
		serverIp = value;
	}

	public String getWcInfo()
	{
		return wcInfo;
	}

	public void setWcInfo(String value)
	{
		wcInfo = value;
	}

	public int getYear()
	{
		return year;
	}

	public void setFareText(String s)
	{
		fareEstimate = BookingStatus.fromString(s);
	}

	public int getPaxCount()
	{
		return paxCount;
	}

	public void setReservationResponse(String value)
	{
		tripData = TripData.parse(value);
	}

	public Address getAddress()
	{
		return address;
	}

	public Address getStopAddress()
	{
		return stopAddress;
	}

	public BookingStatus getFareEstimate()
	{
		return fareEstimate;
	}

	public TripData getTripData()
	{
		return tripData;
	}

	public String getQuestionAnswer()
	{
		return questionAnswer;
	}

	public boolean isAsap()
	{
		return asap;
	}

	public String getAddressLine()
	{
		return addressLine;
	}

	/**
	 * City and state both come from the same Common.getCityState text split at its first comma, so
	 * getCity, getState and getCityState agree.
	 */
	public String getCity()
	{
		return extractCity(Common.getCityState(address));
	}

	public String getState()
	{
		return extractState(Common.getCityState(address));
	}

	public String getCityState()
	{
		return Common.getCityState(address);
	}

	public String getStopCity()
	{
		return extractCity(Common.getCityState(stopAddress));
	}

	public String getStopState()
	{
		return extractState(Common.getCityState(stopAddress));
	}

	/**
	 * Two spaces precede the WC tag. trim removes them when notes is empty.
	 */
	public String getNotesWithWcInfo()
	{
		String text = notes;
		if (wcInfo.length() > 0)
		{
			text += "  WC INFO - " + wcInfo;
		}
		return text.trim();
	}

	/**
	 * Rebuilds a Calendar from the stored fields, returning null only when year is 0. Seconds and
	 * milliseconds are not set, so they keep the current time's values; month 0 and day 15 give
	 * January 15.
	 */
	public Calendar getDateTime()
	{
		Calendar selectedTime;
		if (year == 0)
		{
			selectedTime = null;
		}
		else
		{
			selectedTime = Calendar.getInstance();
			selectedTime.set(year, month, day, hour, minute);
		}
		return selectedTime;
	}

	public String getPostalCode()
	{
		String postalCode = "";
		if (address != null)
		{
			postalCode = address.getPostalCode();
			if (postalCode == null)
			{
				postalCode = "";
			}
		}
		return postalCode;
	}

	public double getLatitude()
	{
		if (address != null && address.hasLatitude())
		{
			return address.getLatitude();
		}
		return 0.0;
	}

	public double getLongitude()
	{
		if (address != null && address.hasLongitude())
		{
			return address.getLongitude();
		}
		return 0.0;
	}
}
