// Stand-in for Facebook's Audience Network SDK, which is not rebuilt here: what an ad listener is told about.
package com.facebook.ads;

public interface Ad {
}
