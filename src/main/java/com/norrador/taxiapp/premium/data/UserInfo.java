/*
 * Holds a passenger account as plain fields (texts, flags and an epoch-millisecond time), each
 * with a getter and a setter. The constructor and initDefaults set every text to empty and every
 * flag to off, so no text getter returns null unless a setter was given null.
 */
package com.norrador.taxiapp.premium.data;

import java.util.Calendar;

/**
 * The passenger's stored account: one field for each user_ column of the single userInfo row.
 */
public class UserInfo
{
	private String id;
	private String firstName;
	private String lastName;
	private String phone;
	private String email;
	private String ccNbr;
	private String ccType;
	private boolean activated;
	private boolean optedOut;
	private boolean tosAccepted;
	/**
	 * Milliseconds since the epoch. 0 means it was never set, and getRegisteredDate then returns
	 * the epoch instant itself.
	 */
	private long activatedDt;

	public UserInfo() {
		// Every field starts from initDefaults, so a new object is in the same state as one that
		// was reset later.
		initDefaults();
	}

	/**
	 * Empty texts, flags off and no activation date.
	 */
	public void initDefaults() {
		id = "";
		firstName = "";
		lastName = "";
		phone = "";
		email = "";
		ccNbr = "";
		ccType = "";
		activated = false;
		optedOut = false;
		tosAccepted = false;
		activatedDt = 0;
	}

	/**
	 * The passenger's full name, "first last".
	 */
	public String getName() {
		// trim drops the joining space when one part is empty: first "Ann" with last "" gives
		// "Ann", and both parts empty give "".
		return (firstName + " " + lastName).trim();
	}

	public Calendar getRegisteredDate() {
		// A new Calendar in the default zone is made on each call, so a caller that changes it
		// leaves this object untouched.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(activatedDt);
		return c;
	}

	public String getId() { return id; }
	public void setId(String v) { id = v; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String v) { firstName = v; }
	public String getLastName() { return lastName; }
	public void setLastName(String v) { lastName = v; }
	public String getPhone() { return phone; }
	public void setPhone(String v) { phone = v; }
	public String getEmail() { return email; }
	public void setEmail(String v) { email = v; }
	public String getCcNbr() { return ccNbr; }
	public void setCcNbr(String v) { ccNbr = v; }
	public String getCcType() { return ccType; }
	public void setCcType(String v) { ccType = v; }
	public boolean isActivated() { return activated; }
	public void setActivated(boolean v) { activated = v; }
	public boolean isOptedOut() { return optedOut; }
	public void setOptedOut(boolean v) { optedOut = v; }
	public boolean isTosAccepted() { return tosAccepted; }
	public void setTosAccepted(boolean v) { tosAccepted = v; }
	public long getActivatedDt() { return activatedDt; }
	public void setActivatedDt(long v) { activatedDt = v; }
}
