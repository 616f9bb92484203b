/*
 * Parcelable creator for PricingData. createFromParcel builds one through the PricingData Parcel
 * constructor, and newArray returns a typed PricingData array of the requested size.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

class PricingDataCreator implements Parcelable.Creator
{
	public PricingData readFromParcel(Parcel source) {  
        return new PricingData(source);
    }  
  
    public PricingData[] newPricingDataArray(int size) { 
        return new PricingData[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readFromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newPricingDataArray(size);
	}
}
