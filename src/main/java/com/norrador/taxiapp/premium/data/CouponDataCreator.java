/*
 * Lets Android rebuild CouponData from a Parcel through its package-private parcel constructor,
 * and allocate typed arrays, on behalf of CouponData.CREATOR.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

class CouponDataCreator implements Parcelable.Creator
{
	@Override
	public CouponData createFromParcel(Parcel in)
	{
		return createCouponData(in);
	}

	@Override
	public CouponData[] newArray(int size)
	{
		return newCouponArray(size);
	}

	public CouponData createCouponData(Parcel in)
	{
		return new CouponData(in);
	}

	public CouponData[] newCouponArray(int size)
	{
		return new CouponData[size];
	}
}
