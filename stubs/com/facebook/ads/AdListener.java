// Stand-in for Facebook's Audience Network SDK, which is not rebuilt here: how a banner reports its load.
package com.facebook.ads;

public interface AdListener {

	/**
	 * The real listener also declares onAdClicked and onLoggingImpression.
	 */
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);
}
