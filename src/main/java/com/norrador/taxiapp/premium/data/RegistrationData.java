package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

/**
 * Registration form data. The Parcel constructor reads the fields in the same order writeToParcel
 * writes them, so change both together.
 */
public class RegistrationData implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new RegistrationDataCreator();
	private String username;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String state;
	private String zip;
	private String email;
	private String phone;
	private String licenseNumber;
	private String vehicleNumber;
	private String companyName;
	private String referralCode;
	private int usernameChecksum;
	private boolean termsAccepted;
	private boolean newsletter;
	private boolean promoOptIn;

	/**
	 * Strings start empty and flags start false, so getters never return null before a setter
	 * runs.
	 */
	public RegistrationData()
	{
		username = "";
		firstName = "";
		lastName = "";
		street = "";
		city = "";
		state = "";
		zip = "";
		email = "";
		phone = "";
		licenseNumber = "";
		vehicleNumber = "";
		companyName = "";
		referralCode = "";
		usernameChecksum = 0;
		termsAccepted = false;
		newsletter = false;
		promoOptIn = false;
	}

	RegistrationData(Parcel in)
	{
		try
		{
			username = in.readString();
			firstName = in.readString();
			lastName = in.readString();
			street = in.readString();
			city = in.readString();
			state = in.readString();
			zip = in.readString();
			email = in.readString();
			phone = in.readString();
			licenseNumber = in.readString();
			vehicleNumber = in.readString();
			companyName = in.readString();
			referralCode = in.readString();
			// The checksum comes from the parcel as written and is not recomputed from username.
			usernameChecksum = in.readInt();
			termsAccepted = (in.readInt() == 1);
			newsletter = (in.readInt() == 1);
			promoOptIn = (in.readInt() == 1);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "RegistrationData(Parcel)");
		}
	}

	public String getUsername()
	{
		return username;
	}

	/**
	 * The checksum is recomputed on every call. A null or empty username gives 0. "ab" gives 97 +
	 * 98 = 195, the same as "ba", because character order does not count.
	 */
	public void setUsername(String value)
	{
		username = value;
		// checksum is the sum of the username's characters
		usernameChecksum = 0;
		if (username != null)
		{
			if (username.length() > 0)
			{
				int length = username.length();
				for (int i = 0; i < length; i++)
				{
					usernameChecksum += (int)username.charAt(i);
				}
			}
		}
	}

	public void setTermsAccepted(boolean value)
	{
		termsAccepted = value;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String value)
	{
		firstName = value;
	}

	public void setNewsletter(boolean value)
	{
		newsletter = value;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String value)
	{
		lastName = value;
	}

	public void setPromoOptIn(boolean value)
	{
		promoOptIn = value;
	}

	/**
	 * Trimming covers an empty part: "" and "Lee" give "Lee", not " Lee".
	 */
	public String getFullName()
	{
		return (firstName + " " + lastName).trim();
	}

	public void setStreet(String value)
	{
		street = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getStreet()
	{
		return street;
	}

	public void setCity(String value)
	{
		city = value;
	}

	public String getCity()
	{
		return city;
	}

	public void setEmail(String value)
	{
		email = value;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String value)
	{
		state = value;
	}

	public void setPhone(String value)
	{
		phone = value;
	}

	public String getZip()
	{
		return zip;
	}

	public void setLicenseNumber(String value)
	{
		licenseNumber = value;
	}

	public String getEmail()
	{
		return email;
	}

	public void setVehicleNumber(String value)
	{
		vehicleNumber = value;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getLicenseNumber()
	{
		return licenseNumber;
	}

	public String getVehicleNumber()
	{
		return vehicleNumber;
	}

	public String getCompanyName()
	{
		return companyName;
	}

	public int getUsernameChecksum()
	{
		return usernameChecksum;
	}

	public boolean isTermsAccepted()
	{
		return termsAccepted;
	}

	public boolean isPromoOptIn()
	{
		return promoOptIn;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeString(username);
			out.writeString(firstName);
			out.writeString(lastName);
			out.writeString(street);
			out.writeString(city);
			out.writeString(state);
			out.writeString(zip);
			out.writeString(email);
			out.writeString(phone);
			out.writeString(licenseNumber);
			out.writeString(vehicleNumber);
			out.writeString(companyName);
			out.writeString(referralCode);
			out.writeInt(usernameChecksum);
			// Each flag is written as 1 or 0. The reader treats only 1 as true.
			if (termsAccepted)
			{
				out.writeInt(1);
			}
			else
			{
				out.writeInt(0);
			}
			if (newsletter)
			{
				out.writeInt(1);
			}
			else
			{
				out.writeInt(0);
			}
			if (promoOptIn)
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
			Common.logError(ex, "RegistrationData.writeToParcel");
		}
	}
}
