package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

/**
 * A taxi fleet as the Fleets table stores it (one field for each fl_ column), plus the service's
 * active flag. Two fleets are equal when their ids are.
 */
public class Fleet
{
	private String id;
	private String name = "";
	private String phone = "";
	private String url = "";
	private String desc = "";
	private String merchantId = "";
	private boolean canBook;
	private boolean isDefault;
	private boolean getRating;
	private double bookingFee;
	private double noshowFee;
	private double transFeeAmt;
	private double transFeePerc;
	private double tipPercent;
	private boolean active = true;

	public Fleet(String id) {
		this.id = id;
	}

	/**
	 * Never returns null; absent keys read as "", false or 0, and a fleet without "IsActive"
	 * counts as active.
	 */
	public static Fleet fromJson(JSONObject jo) {
		Fleet fleet = new Fleet("");
		try {
			fleet.id = jo.optString("FleetId");
			fleet.name = jo.optString("FleetName");
			fleet.phone = jo.optString("Phone");
			fleet.url = jo.optString("Url");
			fleet.desc = jo.optString("Description");
			fleet.merchantId = jo.optString("MerchantId").trim();
			fleet.canBook = jo.optBoolean("CanBook");
			fleet.isDefault = jo.optBoolean("IsDefault");
			fleet.getRating = jo.optBoolean("GetRating");
			fleet.bookingFee = jo.optDouble("BookingFee", 0);
			fleet.noshowFee = jo.optDouble("NoShowFee", 0);
			fleet.transFeeAmt = jo.optDouble("TransFeeAmt", 0);
			fleet.transFeePerc = jo.optDouble("TransFeePerc", 0);
			fleet.tipPercent = jo.optDouble("TipPercent", 0);
			fleet.active = jo.optBoolean("IsActive", true);
		} catch (Exception e) {
			Common.logError(e, "Fleet.fromJson");
		}
		return fleet;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Fleet && String.valueOf(id).equals(((Fleet) o).id);
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	public boolean isActive() { return active; }

	public String getId() { return id; }
	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getPhone() { return phone; }
	public void setPhone(String v) { phone = v; }
	public String getUrl() { return url; }
	public void setUrl(String v) { url = v; }
	public String getDesc() { return desc; }
	public void setDesc(String v) { desc = v; }
	public String getMerchantId() { return merchantId; }
	public void setMerchantId(String v) { merchantId = v; }
	public boolean isCanBook() { return canBook; }
	public void setCanBook(boolean v) { canBook = v; }
	public boolean isDefault() { return isDefault; }
	public void setIsDefault(boolean v) { isDefault = v; }
	public boolean isGetRating() { return getRating; }
	public void setGetRating(boolean v) { getRating = v; }
	public double getBookingFee() { return bookingFee; }
	public void setBookingFee(double v) { bookingFee = v; }
	public double getNoshowFee() { return noshowFee; }
	public void setNoshowFee(double v) { noshowFee = v; }
	public double getTransFeeAmt() { return transFeeAmt; }
	public void setTransFeeAmt(double v) { transFeeAmt = v; }
	public double getTransFeePerc() { return transFeePerc; }
	public void setTransFeePerc(double v) { transFeePerc = v; }
	public double getTipPercent() { return tipPercent; }
	public void setTipPercent(double v) { tipPercent = v; }
}
