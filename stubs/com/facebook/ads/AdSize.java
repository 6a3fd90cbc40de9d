// Stand-in for Facebook's Audience Network SDK, which is not rebuilt here: the banner size.
package com.facebook.ads;

public final class AdSize {

	public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
