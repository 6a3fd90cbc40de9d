// Stand-in for Facebook's Audience Network SDK, which is not rebuilt here: why an ad did not load.
package com.facebook.ads;

public class AdError {

	public static final AdError NO_FILL = new AdError("No fill");

	private final String errorMessage;

	private AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
