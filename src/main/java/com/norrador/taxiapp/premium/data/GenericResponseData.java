/*
 * Parses a JSON reply holding a Success flag and an ErrorMessage. Missing keys read as false and
 * an empty string, and malformed JSON is logged and still returns an object with those same
 * defaults.
 */
package com.norrador.taxiapp.premium.data;

import org.json.JSONObject;

import com.norrador.taxiapp.common.Common;

public class GenericResponseData {
	private boolean success=false;
	private String errorMessage="";
	
	private GenericResponseData() {
	}
	
	public static GenericResponseData parse(String data) {
		GenericResponseData obj = new GenericResponseData();
		try {
			JSONObject jo = new JSONObject(data); 
			obj.success = jo.optBoolean("Success");
			obj.errorMessage = jo.optString("ErrorMessage");
		} catch (Exception e) {
			Common.logError(e, "WSGenericRespData.parseData");
		}
		return obj;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}
}
