/*
 * Parcelable creator for PaymentInfo. createFromParcel builds one through the PaymentInfo Parcel
 * constructor, and newArray returns a typed PaymentInfo array of the requested size.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

class PaymentInfoCreator implements Parcelable.Creator 
{
	public PaymentInfo readFromParcel(Parcel source) {  
        return new PaymentInfo(source);
    }  
  
    public PaymentInfo[] newPaymentInfoArray(int size) { 
        return new PaymentInfo[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return readFromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newPaymentInfoArray(size);
	}
}
