/*
 * Sets up process-wide services for the app. MultiDex is installed while the base context is
 * attached. onCreate then configures the shared ImageLoader singleton and starts Flurry. The
 * loader's default display options apply to every displayImage call that passes none, such as the
 * station logos in the list adapter.
 */
package com.welbeto.nigarianradio;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NRApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
        new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Must run before any displayImage call. LIFO order loads the most recently requested images
     * first, and only one decoded size per image stays in the memory cache.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(getDisplayOption()).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The launcher icon shows while loading, on failure and for empty URIs. Views are cleared
     * first, so a recycled row never shows an old logo. Corners are rounded to a 22 px radius, and
     * RGB_565 uses two bytes per pixel.
     */
    private DisplayImageOptions getDisplayOption() {
        return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher).showImageOnLoading(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).displayer(new RoundedBitmapDisplayer(22)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Synchronized on this application object; each call asks GoogleAnalytics for a tracker
     * configured by the global_tracker XML.
     */
    synchronized Tracker getTracker() {
        return GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
    }
}
