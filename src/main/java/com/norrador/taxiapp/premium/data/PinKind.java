package com.norrador.taxiapp.premium.data;

/**
 * <p>Kinds of pin to be displayed on a map.</p>
 */
public enum PinKind
{
	/**
	 * These constants carry no explicit code, unlike StopType. Only their name and ordinal
	 * identify them.
	 */
	PICKUP,
	DROP,
	CAB;
}
