package com.welbeto.nigarianradio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AppUtils {

	/**
	 * Station links and advert scripts come percent-encoded in the station data.
	 *
	 * @return the URL-decoded (UTF-8) text
	 */
	public static String getDecodedUrl(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is never reached.
			throw new IllegalStateException(e);
		}
	}
}
