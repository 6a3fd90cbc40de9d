// Stand-in for Facebook's Audience Network SDK, which is not rebuilt here: a banner view that no ad
// ever fills; loadAd reports no fill to its listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

	private AdListener listener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) {
			// Called at once here; the real SDK answers later, after a network request.
			listener.onError(this, AdError.NO_FILL);
		}
	}
}
