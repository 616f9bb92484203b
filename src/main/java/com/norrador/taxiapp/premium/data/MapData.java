/*
 * Carries the map screen's settings (site, server, fleet, notes, location code, stop type and two
 * mode flags) between Android components as a Parcel. The parcel constructor and writeToParcel
 * must keep the same field order, with the stop type sent as its int code and each boolean as 1 or
 * 0.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

public class MapData implements Parcelable
{
	/**
	 * Android reads this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new MapDataCreator();
	private String siteName;
	private String serverIp;
	private String fleetId;
	private String notes;
	private String locationCode;
	private StopType stopType;
	private boolean bookingMode;
	private boolean dropForEstimate;

	public MapData()
	{
		siteName = "";
		serverIp = "";
		fleetId = "";
		notes = "";
		locationCode = "";
		// New points default to pickup, booking mode and no drop for an estimate.
		stopType = StopType.PICKUP;
		bookingMode = true;
		dropForEstimate = false;
	}

	/**
	 * A read failure is logged and leaves the later fields at their Java defaults (null or false);
	 * any flag int other than 1 reads as false.
	 */
	MapData(Parcel in)
	{
		try
		{
			siteName = in.readString();
			serverIp = in.readString();
			fleetId = in.readString();
			notes = in.readString();
			locationCode = in.readString();
			// The stop type travels as its int code and is mapped back through StopType.fromCode.
			stopType = StopType.fromCode(in.readInt());
			bookingMode = (in.readInt() == 1);
			dropForEstimate = (in.readInt() == 1);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "MapData(Parcel)");
		}
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setStopType(StopType type)
	{
		stopType = type;
	}

	public void setSiteName(String value)
	{
		siteName = value;
	}

	public void setBookingMode(boolean value)
	{
		bookingMode = value;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String value)
	{
		serverIp = value;
	}

	public void setDropForEstimate(boolean value)
	{
		dropForEstimate = value;
	}

	public String getFleetId()
	{
		return fleetId;
	}

	public void setFleetId(String value)
	{
		fleetId = value;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String value)
	{
		notes = value;
	}

	public String getLocationCode()
	{
		return locationCode;
	}

	public void setLocationCode(String value)
	{
		locationCode = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public StopType getStopType()
	{
		return stopType;
	}

	public boolean isBookingMode()
	{
		return bookingMode;
	}

	public boolean isDropForEstimate()
	{
		return dropForEstimate;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeString(siteName);
			out.writeString(serverIp);
			out.writeString(fleetId);
			out.writeString(notes);
			out.writeString(locationCode);
			// Each value sits at the position the parcel constructor reads it from, so adding a
			// field means changing both methods together.
			out.writeInt(stopType.code);
			if (bookingMode)
			{
				out.writeInt(1);
			}
			else
			{
				out.writeInt(0);
			}
			if (dropForEstimate)
			{
				out.writeInt(1);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "MapData.writeToParcel");
		}
	}
}
