package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.common.Common;

import java.util.Calendar;

/**
 * A booking stop holding the raw typed text, a geocoded address, a separate stop address, and the
 * scheduled date and time as separate int fields.
 */
public class BookingLocation
{
	private String rawAddress;
	private Address address;
	private Address stopAddress;
	private String label;
	private String validatedText;
	private BookingStatus status;
	private boolean valid;
	private TripData serviceLevel;
	private String addressLine;
	private String description;
	private String contact;
	private String specialInstructions;
	private String unit;
	private String wcInfo;
	private int sequence;
	private int month;
	private int day;
	private int year;
	private int hour;
	private int minute;

	public BookingLocation(String address, String label)
	{
		super();
		rawAddress = address;
		this.label = label;
		addressLine = "";
		description = "";
		contact = "";
		specialInstructions = "";
		unit = "";
		wcInfo = "";
		sequence = 1;
		// The schedule defaults to the current time when the object is created.
		setDateTime(Calendar.getInstance());
		this.address = null;
		stopAddress = null;
		status = null;
		valid = true;
		validatedText = null;
	}

	/**
	 * Returns the trimmed text before the first comma, or "" when there is no comma: "12 Main St,
	 * Springfield" gives "12 Main St".
	 */
	private String extractStreet(String addressLine)
	{
		String street = "";
		if (street != null)
		{
			int comma = addressLine.indexOf(',');
			if (comma != -1)
			{
				street = addressLine.substring(0, comma).trim();
			}
		}
		return street;
	}

	/**
	 * Returns the trimmed text after the first comma. It gives "" when there is no comma or the
	 * comma is the last character: "12 Main St, Springfield" gives "Springfield".
	 */
	private String extractCityLine(String addressLine)
	{
		String cityLine = "";
		if (cityLine != null)
		{
			int comma = addressLine.indexOf(',');
			if (comma != -1 && comma < addressLine.length() - 1)
			{
				cityLine = addressLine.substring(comma + 1).trim();
			}
		}
		return cityLine;
	}

	/**
	 * Returns the first address line of the stop, or "" when there is no stop or it has no lines.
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
	 * 0.0 stands for a missing coordinate, so it cannot be told apart from a real zero.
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
	 * Splits at the first space: "123 Main St" gives "123". A leading space (index 0) returns the
	 * whole string.
	 */
	public String getFirstWord()
	{
		int space = rawAddress.indexOf(' ');
		if (space > 0)
		{
			return rawAddress.substring(0, space);
		}
		return rawAddress;
	}

	/**
	 * Returns "" when there is no space, or when the space is first or last.
	 */
	public String getRemainder()
	{
		int space = rawAddress.indexOf(' ');
		if (space > 0 && space < rawAddress.length() - 1)
		{
			return rawAddress.substring(space + 1);
		}
		return "";
	}

	public void clearStatus()
	{
		status = null;
	}

	public String getRawAddress()
	{
		return rawAddress;
	}

	public void setStopAddress(Address value)
	{
		stopAddress = value;
	}

	/**
	 * The month is stored zero-based as Calendar gives it, so getDateTime must pass it back
	 * unchanged.
	 */
	public void setDateTime(Calendar time)
	{
		month = time.get(Calendar.MONTH);
		day = time.get(Calendar.DAY_OF_MONTH);
		year = time.get(Calendar.YEAR);
		hour = time.get(Calendar.HOUR_OF_DAY);
		minute = time.get(Calendar.MINUTE);
	}

	public void setRawAddress(String value)
	{
		rawAddress = value;
	}

	public void setValid(boolean value)
	{
		valid = value;
	}

	public void setSequence(int value)
	{
		sequence = value;
	}

	public String getLabel()
	{
		return label;
	}

	/**
	 * addressLine is cached here from the first address line. Set the address only through this
	 * method so the two stay in step.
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

	public void setLabel(String value)
	{
		label = value;
	}

	/**
	 * Stored as the text "true" or "false". The field stays null until this is called.
	 */
	public void setQuestionAnswer(boolean value)
	{
		validatedText = String.valueOf(value);
	}

	public String getNotes()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	public String getContact()
	{
		return contact;
	}

	public void setContact(String value)
	{
		contact = value;
	}

	public String getSpecialInstructions()
	{
		return specialInstructions;
	}

	public void setSpecialInstructions(String value)
	{
		specialInstructions = value;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String value)
	{
		unit = value;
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
		status = BookingStatus.fromString(s);
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setReservationResponse(String value)
	{
		serviceLevel = TripData.parse(value);
	}

	public Address getAddress()
	{
		return address;
	}

	public Address getStopAddress()
	{
		return stopAddress;
	}

	public BookingStatus getStatus()
	{
		return status;
	}

	public TripData getServiceLevel()
	{
		return serviceLevel;
	}

	public String getValidatedText()
	{
		return validatedText;
	}

	public boolean isValid()
	{
		return valid;
	}

	public String getAddressLine()
	{
		return addressLine;
	}

	public String getStreet()
	{
		return extractStreet(Common.getCityState(address));
	}

	public String getCityLine()
	{
		return extractCityLine(Common.getCityState(address));
	}

	public String getUnitDetail()
	{
		return Common.getCityState(address);
	}

	public String getStopStreet()
	{
		return extractStreet(Common.getCityState(stopAddress));
	}

	public String getStopCityLine()
	{
		return extractCityLine(Common.getCityState(stopAddress));
	}

	/**
	 * Two spaces precede the WC tag. trim removes them when description is empty.
	 */
	public String getDisplayName()
	{
		String name = description;
		if (wcInfo.length() > 0)
		{
			name += "  WC INFO - " + wcInfo;
		}
		return name.trim();
	}

	/**
	 * A year of 0 means no date and returns null. A new Calendar is built on each call, and its
	 * seconds and milliseconds come from the current time because set does not clear them.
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
