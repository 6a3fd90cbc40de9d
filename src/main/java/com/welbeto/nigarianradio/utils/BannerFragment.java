package com.welbeto.nigarianradio.utils;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Keeps one Facebook Audience Network banner for each ad index of the station list.
 */
public class BannerFragment implements AdListener {

	private static final String PLACEMENT_ID = "YOUR_FACEBOOK_PLACEMENT_ID";
	private static final String TAG = "BannerFragment";

	private Context mContext;
	private SparseArray<AdView> mAdViews = new SparseArray<>();
	/**
	 * Set by the first banner of any index that loads. Nothing here resets it, not even a later
	 * error.
	 */
	private boolean isLoaded;
	/**
	 * Lazy singleton: the first caller's Context is kept for the life of the process.
	 */
	private static BannerFragment mInstance = null;

	/**
	 * Calls after the first ignore their Context.
	 */
	public static BannerFragment getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BannerFragment(context);
		}
		return mInstance;
	}

	private BannerFragment(Context context) {
		mContext = context;
	}

	/**
	 * The banner for an index is made and loaded on first use and kept after that.
	 */
	public View getAdView(int index) {
		AdView adView = mAdViews.get(index);
		if (adView == null) {
			adView = new AdView(mContext, PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
			// One listener serves every banner, so isLoaded cannot tell which banner loaded.
			adView.setAdListener(this);
			mAdViews.put(index, adView);
			adView.loadAd();
		}
		return adView;
	}

	/**
	 * @return true once a banner has loaded
	 */
	public boolean isLoaded() {
		return isLoaded;
	}

	@Override
	public void onAdLoaded(Ad ad) {
		isLoaded = true;
	}

	@Override
	public void onError(Ad ad, AdError adError) {
		// Only logged: the banner stays cached under its index and is not loaded again.
		Log.v(TAG, "Banner not loaded: " + adError.getErrorMessage());
	}
}
