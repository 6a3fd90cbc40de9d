package com.welbeto.nigarianradio.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Keeps one AdMob banner for each ad index of the station list.
 */
public class GoogleAdsHelper {

	private static final String AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

	private Context mContext;
	private SparseArray<AdView> mAdViews = new SparseArray<>();
	/**
	 * Lazy singleton: the first caller's Context is kept for the life of the process.
	 */
	private static GoogleAdsHelper mInstance = null;

	/**
	 * Calls after the first ignore their Context.
	 */
	public static GoogleAdsHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleAdsHelper(context);
		}
		return mInstance;
	}

	private GoogleAdsHelper(Context context) {
		mContext = context;
	}

	/**
	 * The banner for an index is made and loaded on first use and kept after that.
	 */
	public View getAdView(int index) {
		AdView adView = mAdViews.get(index);
		if (adView == null) {
			// No AdListener is set, so no load state is tracked here, unlike in BannerFragment.
			adView = new AdView(mContext);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			// Size and unit id have to be set before loadAd, which fails without them.
			adView.loadAd(new AdRequest.Builder().build());
			mAdViews.put(index, adView);
		}
		return adView;
	}
}
