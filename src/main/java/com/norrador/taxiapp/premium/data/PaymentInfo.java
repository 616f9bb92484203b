/*
 * Holds a ride's fare, tip, surcharge, coupon discount and total, and works out the tip and total
 * from them. Callers set the fare and coupon, then call calculateTip before calculateTotal so the
 * discount sees the new tip; total stays stale until calculateTotal runs. It travels as a Parcel
 * with the coupon embedded as its JSON text.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.common.Common;

import org.json.JSONObject;

public class PaymentInfo implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new PaymentInfoCreator();
	private double fare;
	private double tip;
	private double surcharge;
	private double discount;
	private double total;
	private CouponData coupon;

	public PaymentInfo()
	{
		fare = 0.0;
		tip = 0.0;
		surcharge = 0.0;
		discount = 0.0;
		total = 0.0;
		coupon = null;
	}

	/**
	 * discount and total are restored as written, not recomputed; the coupon is rebuilt from its
	 * JSON through CouponData.fromJson.
	 */
	PaymentInfo(Parcel in)
	{
		try
		{
			fare = in.readDouble();
			tip = in.readDouble();
			surcharge = in.readDouble();
			discount = in.readDouble();
			total = in.readDouble();
			String json = in.readString();
			if (json.length() > 0)
			{
				JSONObject jsonObject = new JSONObject(json);
				coupon = CouponData.fromJson(jsonObject);
			}
			else
			{
				coupon = null;
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "PaymentInfo(Parcel)");
		}
	}

	public int getCouponId()
	{
		if (coupon != null)
		{
			return coupon.getRecordId();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * A rate of 0 or less leaves the current tip unchanged. A rate of 0.15 on a 20.00 fare sets
	 * tip to 3.00, rounded to cents.
	 */
	public void calculateTip(double tipRate)
	{
		if (tipRate > 0.0)
		{
			tip = tipRate * fare;
			tip = Common.roundToCents(tip);
		}
	}

	public void setCoupon(CouponData coupon)
	{
		this.coupon = coupon;
	}

	/**
	 * Discounts apply to fare plus tip, never to the surcharge. With fare 20, tip 3 and surcharge
	 * 2, a $5 coupon gives total 20.00, a $30 coupon is capped at 23 and gives 2.00, and a 0.10
	 * coupon takes 2.30 off for 22.70.
	 */
	public void calculateTotal()
	{
		// discount may be in dollars or percent
		if (coupon == null)
		{
			discount = 0.0;
		}
		else
		{
			double subtotal = fare + tip;
			if (coupon.getAmount() > 0.0)
			{
				if (subtotal < coupon.getAmount())
				{
					discount = subtotal;
				}
				else
				{
					discount = coupon.getAmount();
				}
			}
			else
			{
				discount = subtotal * coupon.getPercent();
				discount = Common.roundToCents(discount);
			}
		}

		total = fare + tip + surcharge - discount;
		// Keeps total at 0 or above whatever the inputs are.
		if (total < 0.0)
		{
			total = 0.0;
		}
	}

	public void setFare(double value)
	{
		fare = value;
	}

	public double getFare()
	{
		return fare;
	}

	public void setTip(double value)
	{
		tip = value;
	}

	public double getTip()
	{
		return tip;
	}

	public void setSurcharge(double value)
	{
		surcharge = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public double getSurcharge()
	{
		return surcharge;
	}

	public double getDiscount()
	{
		return discount;
	}

	public double getTotal()
	{
		return total;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		try
		{
			out.writeDouble(fare);
			out.writeDouble(tip);
			out.writeDouble(surcharge);
			out.writeDouble(discount);
			out.writeDouble(total);
			// an empty string stands for no coupon
			out.writeString(coupon != null ? coupon.toJson().toString() : "");
		}
		catch (Exception ex)
		{
			Common.logError(ex, "PaymentInfo.writeToParcel");
		}
	}
}
