/*
 * Parses a web service's JSON reply into description, status, data text and a list of alternate
 * server IPs. A new object starts as a failure, status 400 with a connect-failure message, and
 * parseResponse keeps those defaults for a blank reply.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.common.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebResponse
{
	private String description;
	private String data;
	private int status;
	private ArrayList otherServerIps;

	private WebResponse()
	{
		description = "Failed to connect to web service.";
		data = "";
		status = 400;
		otherServerIps = new ArrayList(2);
	}

	public static WebResponse parseResponse(String response)
	{
		WebResponse output = new WebResponse();
		try
		{
			if (response.trim().length() > 0)
			{
				JSONObject jsonResponse = new JSONObject(response);
				output.description = jsonResponse.optString("ResponseDescription");
				// A missing or non-numeric status throws and is logged, leaving status 400 and
				// data "" even though the description has already been replaced.
				output.status = Integer.parseInt(jsonResponse.optString("ResponseStatus"));
				output.data = jsonResponse.optString("ResponseData");
				JSONArray jsonIps = jsonResponse.optJSONArray("OtherServerIPs");
				if (jsonIps != null)
				{
					for (int i = 0; i < jsonIps.length(); i++)
					{
						output.otherServerIps.add(jsonIps.getString(i));
					}
				}
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "WebResponse.parseResponse");
		}
		return output;
	}

	public String getData()
	{
		return data;
	}

	public int getStatus()
	{
		return status;
	}

	public ArrayList getOtherServerIps()
	{
		return otherServerIps;
	}
}
