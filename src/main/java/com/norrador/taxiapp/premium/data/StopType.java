package com.norrador.taxiapp.premium.data;

import java.util.TreeMap;

/**
 * Stop kinds with fixed integer codes. fromCode looks a code up in a map built once when the enum
 * loads and returns null for an unknown code.
 */
public enum StopType
{
	PICKUP(0),
	DROP(1),
	TRIP(2);
	
	final int code;
	private static TreeMap codeMap;
	
	static {
		codeMap = new TreeMap();
		for (StopType stop : values()) {
			codeMap.put(stop.code, stop);
		}
	}
	
	StopType(int value) {
		code = value;
	}
	
	static StopType fromCode(int value) {
		return (StopType) codeMap.get(value);
	}
}
