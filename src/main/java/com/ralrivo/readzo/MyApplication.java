/*
 * Sets up process-wide services when the app starts: it keeps the application context in a static
 * field and configures the shared image loader with FIFO task order, one size per image in memory,
 * a 1 MiB LRU memory cache and an unlimited disk cache whose file names come from hash codes. It
 * also creates one analytics tracker per TrackerType on first request and reuses it after that.
 */
package com.ralrivo.readzo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

public class MyApplication extends Application
{
	public static int sessionCount = 0;
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	private static Context appContext; // Keep reference to APP context for later use
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// A context set earlier through setAppContext is kept rather than replaced.
    	if(MyApplication.appContext == null) MyApplication.appContext = getApplicationContext();
    	File cacheDir = StorageUtils.getCacheDirectory(MyApplication.appContext, true);
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MyApplication.appContext)
    	.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO)
        .denyCacheImageMultipleSizesInMemory().memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(1048576))
        .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
        .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(MyApplication.appContext)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
    	ImageLoader.getInstance().init(config);
    }

    public static Context getAppContext() { return appContext; }
    public static void setAppContext(Context ctx) { appContext = ctx; }
    
    public enum TrackerType {
    	  APP_TRACKER,
    	  GLOBAL_TRACKER,
    	  ECOMMERCE_TRACKER,
    	}
   
    /**
     * Synchronized so concurrent first calls for a type build one tracker that every caller then
     * shares. The app tracker comes from a property id, the global one from an XML config, and
     * every other type from the ecommerce XML config.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if(trackerId == TrackerType.APP_TRACKER)
            	tracker = analytics.newTracker("UA-XXXXXXXX-X");
            else if(trackerId == TrackerType.GLOBAL_TRACKER)
            	tracker = analytics.newTracker(R.xml.global_tracker);
            else
            	tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }
}
