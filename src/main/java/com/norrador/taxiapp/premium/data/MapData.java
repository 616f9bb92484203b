package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

/**
 * Map point. The Parcel constructor reads the fields in the same order writeToParcel writes them,
 * so keep both in step.
 */
public class MapData implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new MapDataCreator();
	private String title;
	private String address;
	private String city;
	private String state;
	private String postalCode;
	private StopType pointType;
	private boolean enabled;
	private boolean highlighted;

	public MapData()
	{
		title = "";
		address = "";
		city = "";
		state = "";
		postalCode = "";
		// New points default to pickup, enabled and not highlighted.
		pointType = StopType.PICKUP;
		enabled = true;
		highlighted = false;
	}

	/**
	 * If an exception is thrown, it is logged and the remaining fields stay null or false.
	 */
	MapData(Parcel in)
	{
		try
		{
			title = in.readString();
			address = in.readString();
			city = in.readString();
			state = in.readString();
			postalCode = in.readString();
			// The stop type travels as its integer code and is mapped back through
			// StopType.fromCode.
			pointType = StopType.fromCode(in.readInt());
			enabled = (in.readInt() == 1);
			highlighted = (in.readInt() == 1);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "MapData(Parcel)");
		}
	}

	public String getSiteName()
	{
		return title;
	}

	public void setPointType(StopType type)
	{
		pointType = type;
	}

	public void setTitle(String value)
	{
		title = value;
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public String getServerIp()
	{
		return address;
	}

	public void setAddress(String value)
	{
		address = value;
	}

	public void setHighlighted(boolean value)
	{
		highlighted = value;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String value)
	{
		city = value;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String value)
	{
		state = value;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String value)
	{
		postalCode = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public StopType getStopType()
	{
		return pointType;
	}

	public boolean isBookingMode()
	{
		return enabled;
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeString(title);
			out.writeString(address);
			out.writeString(city);
			out.writeString(state);
			out.writeString(postalCode);
			out.writeInt(pointType.code);
			// Booleans are written as 1 or 0. The reader treats only 1 as true.
			if (enabled)
			{
				out.writeInt(1);
			}
			else
			{
				out.writeInt(0);
			}
			if (highlighted)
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
