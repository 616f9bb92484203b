/*
 * Holds one fleet's pricing, a drop charge plus mile and time rates, read from server JSON and
 * carried between Android components as a Parcel. Instances sort by fleet id ignoring case, and
 * format their rates and vehicle name for display.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

import java.util.Locale;

import org.json.JSONObject;

public class PricingData implements Parcelable, Comparable
{
	public static final Parcelable.Creator CREATOR = new PricingDataCreator();
	public String fleetId;
	public float dropCharge;
	public float mileRate;
	public float timeRate;
	public int distanceTimeSetting;

	/**
	 * Empty, so instances come only from fromJson or a Parcel.
	 */
	private PricingData()
	{
	}

	PricingData(Parcel in)
	{
		try
		{
			fleetId = in.readString();
			dropCharge = in.readFloat();
			mileRate = in.readFloat();
			timeRate = in.readFloat();
			distanceTimeSetting = in.readInt();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "PricingData(Parcel)");
		}
	}

	/**
	 * item must not be null. Missing keys give "" for fleetId and 0 for the numbers; doubles are
	 * narrowed to float.
	 */
	public static PricingData fromJson(JSONObject item)
	{
		PricingData pricingData = new PricingData();
		pricingData.fleetId = item.optString("FleetId");
		pricingData.dropCharge = (float)item.optDouble("DropCharge", 0.0);
		pricingData.mileRate = (float)item.optDouble("MileRate", 0.0);
		pricingData.timeRate = (float)item.optDouble("TimeRate", 0.0);
		pricingData.distanceTimeSetting = item.optInt("DistanceTimeSetting");
		return pricingData;
	}

	public int compareByFleetId(PricingData other)
	{
		return fleetId.compareToIgnoreCase(other.fleetId);
	}

	/**
	 * Maps the fleet codes R, P and K to display names; any other code gives "".
	 */
	public String getVehicleName()
	{
		String name = "";
		if (fleetId.equals("R"))
		{
			name = "Taxi";
		}
		else if (fleetId.equals("P"))
		{
			name = "Sedan";
		}
		else if (fleetId.equals("K"))
		{
			name = "Black";
		}
		return name;
	}

	/**
	 * timeRate is shown divided by 60: mileRate 2.5 and timeRate 30 give "$2.50 & $0.50" when
	 * distanceTimeSetting is 1, otherwise "$2.50 or $0.50".
	 */
	public String getRateText()
	{
		if (distanceTimeSetting == 1)
		{
			return String.format(Locale.US, "$%.2f & $%.2f", mileRate, (timeRate / 60));
		}
		else
		{
			return String.format(Locale.US, "$%.2f or $%.2f", mileRate, (timeRate / 60));
		}
	}

	/**
	 * Casts without a check, so comparing with anything but a PricingData throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object other)
	{
		return compareByFleetId((PricingData)other);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeString(fleetId);
			out.writeFloat(dropCharge);
			out.writeFloat(mileRate);
			out.writeFloat(timeRate);
			out.writeInt(distanceTimeSetting);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "PricingData.writeToParcel");
		}
	}
}
