// Stand-in for Google's AdMob SDK, which is not rebuilt here: an ad request that asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
