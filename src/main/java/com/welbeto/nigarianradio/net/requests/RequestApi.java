/*
 * Holds the station API's base address and its image path prefix, plus a lazily created shared
 * instance that keeps the first Context passed to getInstance.
 */
package com.welbeto.nigarianradio.net.requests;

import android.content.Context;

public class RequestApi {

	public static final String BASE_URL = "https://station-api.example/";
	public static final String GET_IMAGE_SUB_URL = "uploads/";

	Context mContext;
	public static RequestApi apiInstance = null;

	public static RequestApi getInstance(Context context) {
		if (apiInstance == null) {
			apiInstance = new RequestApi(context);
		}
		return apiInstance;
	}

	private RequestApi(Context context) {
		mContext = context;
	}

}
