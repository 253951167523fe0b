package com.bellalix.data;

import org.json.JSONObject;

/**
 * A Google web service's JSON answer, with the object the caller handed to the call.
 */
public class GoogleApiResponseObject {

	private final JSONObject response;
	/**
	 * Whatever was passed to makeCall, possibly null. It is handed back unchanged to the callback.
	 */
	private final Object callBackObj;

	public GoogleApiResponseObject(JSONObject response, Object callBackObj) {
		this.response = response;
		this.callBackObj = callBackObj;
	}

	public JSONObject getResponse() {
		return response;
	}

	public Object getCallBackObj() {
		return callBackObj;
	}
}
