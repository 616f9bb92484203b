/*
 * Parcelable creator for RegistrationData. createFromParcel builds one through the
 * RegistrationData Parcel constructor, and newArray returns a typed RegistrationData array of the
 * requested size for unparceling.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

class RegistrationDataCreator implements Parcelable.Creator
{
	public RegistrationData readFromParcel(Parcel source) {  
        return new RegistrationData(source);
    }  
  
    public RegistrationData[] newRegistrationDataArray(int size) { 
        return new RegistrationData[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readFromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newRegistrationDataArray(size);
	}
}
