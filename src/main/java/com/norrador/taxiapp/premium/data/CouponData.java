/*
 * Holds one discount coupon, either a fixed dollar amount or a fraction of the ride, with a
 * minimum ride amount and an optional expiry. fromJson builds it from server JSON and toJson turns
 * it back, while CouponDataCreator carries it between Android components as a Parcel. The parcel
 * form writes the expiry as "yyyy-MM-dd HH:mm" text, with "" for no expiry. The parcel constructor
 * must read fields in the same order writeToParcel writes them.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CouponData implements Parcelable
{
	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new CouponDataCreator();
	private int recordId;
	private String description;
	private String fleetName;
	private double amount;
	private double percent;
	private double minimumRideAmount;
	/**
	 * Null means the coupon has no expiry.
	 */
	private Calendar expiresDate;

	private CouponData()
	{
		recordId = 0;
		description = "";
		fleetName = "";
		amount = 0.0;
		percent = 0.0;
		minimumRideAmount = 0.0;
		expiresDate = null;
	}

	/**
	 * Reads fields in writeToParcel's order. If a read or the date parse fails, the error is
	 * logged and every field not yet read keeps its Java default (0 or null). The expiry comes
	 * back without seconds, since only minutes were written.
	 */
	CouponData(Parcel in)
	{
		try
		{
			recordId = in.readInt();
			description = in.readString();
			fleetName = in.readString();
			amount = in.readDouble();
			percent = in.readDouble();
			minimumRideAmount = in.readDouble();
			String expires = in.readString();
			if (expires.length() == 0)
			{
				expiresDate = null;
			}
			else
			{
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				expiresDate = Calendar.getInstance();
				expiresDate.setTime(format.parse(expires));
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponData(Parcel)");
		}
	}

	/**
	 * Returns null for a null item or when RecordId, Description or FleetName is missing, since
	 * getInt and getString throw; the optional amounts default to 0.0 and a missing ExpiresDate
	 * leaves no expiry.
	 */
	public static CouponData fromJson(JSONObject item)
	{
		if (item != null)
		{
			try
			{
				CouponData couponData = new CouponData();
				couponData.recordId = item.getInt("RecordId");
				couponData.description = item.getString("Description");
				couponData.fleetName = item.getString("FleetName");
				couponData.amount = item.optDouble("Amount", 0.0);
				couponData.percent = item.optDouble("Percent", 0.0);
				couponData.minimumRideAmount = item.optDouble("MinimumRideAmount", 0.0);
				String expires = item.optString("ExpiresDate");
				if (expires.length() > 0)
				{
					couponData.expiresDate = Common.parseJsonDate(expires);
				}
				return couponData;
			}
			catch (Exception ex)
			{
				Common.logError(ex, "CouponData.parseData");
			}
		}
		return null;
	}

	public JSONObject toJson()
	{
		JSONObject item = new JSONObject();
		try
		{
			item.put("RecordId", recordId);
			item.put("Description", description);
			item.put("FleetName", fleetName);
			item.put("Amount", amount);
			item.put("Percent", percent);
			item.put("MinimumRideAmount", minimumRideAmount);
			item.put("ExpiresDate", Common.toJsonDate(expiresDate));
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponDatq.toJSON");
		}
		return item;
	}

	/**
	 * A positive amount wins over percent. Percent is a fraction rounded to a whole percent, so 0.29
	 * shows as "29% Off". Returns "" when neither amount nor percent is positive.
	 */
	public String getDiscountText()
	{
		String text = "";
		if (amount > 0.0)
		{
			text = String.format(Locale.US, "$%.2f Off", amount);
		}
		else if (percent > 0.0)
		{
			text = String.format(Locale.US, "%d%% Off", Math.round(100.0 * percent));
		}
		return text;
	}

	public int getRecordId()
	{
		return recordId;
	}

	public String getFleetName()
	{
		return fleetName;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public double getAmount()
	{
		return amount;
	}

	public double getPercent()
	{
		return percent;
	}

	public double getMinimumRideAmount()
	{
		return minimumRideAmount;
	}

	/**
	 * Joins the discount, minimum amount, expiry date (as yyyy-MM-dd) and description with " | ",
	 * skipping parts that are zero, null or empty, e.g. "10% Off | Minimum Amount: $15.00". The
	 * minimum amount uses the default locale, unlike getDiscountText.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getDiscountText());
		if (minimumRideAmount > 0.0)
		{
			buffer.append(String.format(" | Minimum Amount: $%.2f", minimumRideAmount));
		}
		if (expiresDate != null)
		{
			buffer.append(String.format(" | Exp: %tF", expiresDate));
		}
		if (description.length() > 0)
		{
			buffer.append(" | ");
			buffer.append(description);
		}
		return buffer.toString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeInt(recordId);
			out.writeString(description);
			out.writeString(fleetName);
			out.writeDouble(amount);
			out.writeDouble(percent);
			out.writeDouble(minimumRideAmount);
			if (expiresDate == null)
			{
				out.writeString("");
			}
			else
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				out.writeString(format.format(expiresDate.getTime()));
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponData.writeToParcel");
		}
	}
}
