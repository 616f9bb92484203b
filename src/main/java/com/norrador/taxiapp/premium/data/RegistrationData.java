/*
 * Holds a customer's sign-up form: name, phone, email with confirmation, referral details, card
 * details and three flags, plus a checksum of the customer id. setCustomerId keeps the checksum in
 * step with the id, while the parcel constructor copies both as written. The object travels
 * between Android components as a Parcel, so the parcel constructor and writeToParcel must list
 * fields in the same order, and both must change when a field is added.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

public class RegistrationData implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new RegistrationDataCreator();
	private String customerId;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String emailConfirmation;
	private String referredBy;
	private String cardholderName;
	private String cardNumber;
	private String cardExpiry;
	private String cardCvv;
	private String phoneCode;
	private String referralCode;
	/**
	 * Sum of customerId's char values as set by setCustomerId; 0 for a new object.
	 */
	private int customerIdChecksum;
	private boolean activated;
	private boolean newsletter;
	private boolean tosAccepted;

	/**
	 * Every string starts as "" and every flag as false, so getters on a new object return
	 * non-null text until a setter stores null.
	 */
	public RegistrationData()
	{
		customerId = "";
		firstName = "";
		lastName = "";
		phone = "";
		email = "";
		emailConfirmation = "";
		referredBy = "";
		cardholderName = "";
		cardNumber = "";
		cardExpiry = "";
		cardCvv = "";
		phoneCode = "";
		referralCode = "";
		customerIdChecksum = 0;
		activated = false;
		newsletter = false;
		tosAccepted = false;
	}

	/**
	 * Reads in exactly writeToParcel's order; a failure is logged and leaves the remaining fields
	 * at Java defaults (null, 0 or false). Any flag int other than 1 reads as false.
	 */
	RegistrationData(Parcel in)
	{
		try
		{
			customerId = in.readString();
			firstName = in.readString();
			lastName = in.readString();
			phone = in.readString();
			email = in.readString();
			emailConfirmation = in.readString();
			referredBy = in.readString();
			cardholderName = in.readString();
			cardNumber = in.readString();
			cardExpiry = in.readString();
			cardCvv = in.readString();
			phoneCode = in.readString();
			referralCode = in.readString();
			// The checksum comes from the parcel as written and is not recomputed from customerId.
			customerIdChecksum = in.readInt();
			activated = (in.readInt() == 1);
			newsletter = (in.readInt() == 1);
			tosAccepted = (in.readInt() == 1);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "RegistrationData(Parcel)");
		}
	}

	public String getCustomerId()
	{
		return customerId;
	}

	/**
	 * The checksum is recomputed on every call. A null or empty customerId gives 0. "ab" gives 97 +
	 * 98 = 195, the same as "ba", because character order does not count.
	 */
	public void setCustomerId(String value)
	{
		customerId = value;
		// checksum is the sum of the customerId's characters
		customerIdChecksum = 0;
		if (customerId != null)
		{
			if (customerId.length() > 0)
			{
				int length = customerId.length();
				for (int i = 0; i < length; i++)
				{
					customerIdChecksum += customerId.charAt(i);
				}
			}
		}
	}

	public void setActivated(boolean value)
	{
		activated = value;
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

	public void setTosAccepted(boolean value)
	{
		tosAccepted = value;
	}

	/**
	 * trim drops the joining space when one part is empty: "" and "Doe" give "Doe", and both empty
	 * give "".
	 */
	public String getFullName()
	{
		return (firstName + " " + lastName).trim();
	}

	public void setPhone(String value)
	{
		phone = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setEmail(String value)
	{
		email = value;
	}

	public String getEmail()
	{
		return email;
	}

	public void setCardholderName(String value)
	{
		cardholderName = value;
	}

	public String getEmailConfirmation()
	{
		return emailConfirmation;
	}

	public void setEmailConfirmation(String value)
	{
		emailConfirmation = value;
	}

	public void setCardNumber(String value)
	{
		cardNumber = value;
	}

	public String getReferredBy()
	{
		return referredBy;
	}

	public void setCardExpiry(String value)
	{
		cardExpiry = value;
	}

	public String getCardholderName()
	{
		return cardholderName;
	}

	public void setCardCvv(String value)
	{
		cardCvv = value;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	public String getCardExpiry()
	{
		return cardExpiry;
	}

	public String getCardCvv()
	{
		return cardCvv;
	}

	public String getPhoneCode()
	{
		return phoneCode;
	}

	public int getCustomerIdChecksum()
	{
		return customerIdChecksum;
	}

	public boolean isActivated()
	{
		return activated;
	}

	public boolean isTosAccepted()
	{
		return tosAccepted;
	}

	/**
	 * Each boolean is written as 1 or 0 to match the == 1 test on reading; Parcel.writeString
	 * accepts null strings and they read back as null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeString(customerId);
			out.writeString(firstName);
			out.writeString(lastName);
			out.writeString(phone);
			out.writeString(email);
			out.writeString(emailConfirmation);
			out.writeString(referredBy);
			out.writeString(cardholderName);
			out.writeString(cardNumber);
			out.writeString(cardExpiry);
			out.writeString(cardCvv);
			out.writeString(phoneCode);
			out.writeString(referralCode);
			// The stored checksum is written as it is, not recomputed, so it stays whatever
			// setCustomerId or the parcel gave it.
			out.writeInt(customerIdChecksum);
			if (activated)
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
			if (tosAccepted)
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
