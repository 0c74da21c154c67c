/*
 * Runs the main news screen. It builds a tab pager from the categories selected in the local
 * database and registers the device for GCM push messages, polling on a background thread and
 * reporting the id to the server. It fetches an ad unit id and shows a banner, and keeps articles
 * in a static map that is written to the database every 30 seconds and on destroy. On resume after
 * more than 10 minutes in the background it restarts itself, and on destroy it may reload the
 * channel list from the server when auto-sort is on and the interval has passed.
 */
package com.ralrivo.readzo;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.td.news.JsonResponseHandler;
import com.td.news.NewsApi;
import com.td.util.AppPrefs;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;
import com.ralrivo.readzo.service.NotifyDailyService;
import com.ralrivo.readzo.view.MyFragmentInterface;
import com.ralrivo.readzo.view.Tab;
import com.ralrivo.readzo.view.TabPagerAdapter;
import com.ralrivo.readzo.view.TabsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Read and reset in onResume; when true the activity finishes and starts itself again with the
	 * same intent.
	 */
	public static boolean restartRequested = false;
	/**
	 * Emptied on every onCreate, so it only holds ids added since the activity was last created.
	 */
	public static HashMap<Integer, Boolean> readArticleIds = new HashMap<Integer, Boolean>();
	/**
	 * Articles waiting to be written to the database, keyed by id, so a later article with the
	 * same id replaces the earlier one; filled by cacheItems and drained by savePendingItems.
	 */
	public static HashMap<Integer, Article> itemsById = new HashMap<Integer,Article>();
    /**
     * Set true in onResume and false only in onDestroy; onPause does not reset it.
     */
    public static boolean isResumed = false;

	ViewPager viewPager;
	NewsRepository database;
	AppPrefs preferences;
	ArrayList<Channel> channels = new ArrayList<Channel>();
	TabsFragment tabsFragment;
	/**
	 * 4 * 60 * 60 * 1000 * 3 = 43,200,000 ms, twelve hours; the product is computed in int and
	 * stays below the int limit of 2,147,483,647.
	 */
	long autoSortIntervalMs = 4 * 60 * 60 * 1000 * 3;
	boolean startupPending = true;
	/**
	 * Created while the activity is constructed, so its posts run on the main thread; it carries
	 * hideProgressTask and the ad reloads from the server response.
	 */
	Handler uiHandler = new Handler();
	TabPagerAdapter pagerAdapter;
	View progressBar;
	ViewGroup adContainer;
	
    /**
     * Hides the progress bar; any exception, such as a null progressBar, is swallowed so the
     * delayed post cannot crash the screen.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public final void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try{ progressBar.setVisibility(View.GONE); }catch(Exception ex){};
                    }
                });
            } catch(Exception ex){}
        }
    };
    
	String packageName = "";
	String androidId = "";
	/**
	 * Seconds the registration thread has waited; reset in onCreate before the thread starts and
	 * then only changed by that thread.
	 */
	int gcmWaitSeconds = 0;

    Handler periodicHandler = new Handler();
    /**
     * Writes the cached articles only when more than 10 are waiting, e.g. 11 get saved while 10
     * keep waiting, then schedules itself again in 30 seconds; removing callbacks first keeps a
     * single pending copy. onDestroy stops the loop.
     */
    Runnable cleanupTask = new Runnable() {
        @Override
        public final void run() {
        	if(itemsById.entrySet().size() > 10) { savePendingItems();}
        	periodicHandler.removeCallbacks(cleanupTask);
        	periodicHandler.postDelayed(cleanupTask, 30 * 1000);
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = new AppPrefs(this);
		
		// Load visible categories
        try {
    		// If opening the database throws, the outer catch skips both the channel load and the
    		// whole GCM block, leaving only the fixed tabs.
    		database = new NewsRepository(DatabaseFactory.getInstance(this));
    		channels.addAll(database.getSelectedCats());
    		try {
        		final NewsApi api = new NewsApi(new JsonResponseHandler(), this);
				int currentapiVersion = Build.VERSION.SDK_INT;
				// Both device checks throw into the inner catch, so GCM registration is skipped
				// below API level 8 or without the com.google.android.gsf package while channels
				// stay loaded.
				if (currentapiVersion < Build.VERSION_CODES.FROYO) {
					throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + currentapiVersion + ")");
				}
	            final PackageManager packageManager = getPackageManager();
	            try { packageManager.getPackageInfo("com.google.android.gsf", 0); } 
	            catch (PackageManager.NameNotFoundException e) { throw new UnsupportedOperationException("Device does not have package com.google.android.gsf"); }

	    		GCMRegistrar.checkManifest(this);
    			
				try {packageName = getApplicationContext().getPackageName();}catch(Exception ex) {}
				try {androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); } catch(Exception ex) {}
				if(androidId == null) androidId = "";
				if(packageName == null) packageName = "";
				
		    	// An id already stored by GCMRegistrar is saved under "regid" at once; with none,
		    	// a registration request is started and its result is picked up by the polling
		    	// thread.
		    	String regId =  GCMRegistrar.getRegistrationId(this);
				if (regId.equals("") || regId == null) {
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				}
				if(regId != null && !regId.equals("")) { preferences.putValue("regid", regId); }
				
				gcmWaitSeconds = 0;
				// Poll for the registration id for up to 120 seconds, then send it to the server
				new Thread(new Runnable() {
					@Override
					public void run() {
				    	String rid =  "";
						while (rid.equals("")) {
							rid =  GCMRegistrar.getRegistrationId(MainActivity.this);
							try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
			            	gcmWaitSeconds ++;
			                if (gcmWaitSeconds >= 120) {break;}
						}
						if (!rid.equals("")) {
							if(androidId == null) androidId = "";
							preferences.putValue("regid", rid);
							api.register(androidId, rid, packageName);
						}
					}
				}).start();
    		}
    		catch(Exception ex) {ex.printStackTrace(); }
        } catch(Exception ex){ex.printStackTrace(); }
        readArticleIds.clear();

		setContentView(R.layout.activity_main);
		{
	        progressBar = findViewById(R.id.progressbar);
	        // The bar is hidden one second after creation whatever the state of loading; removing
	        // callbacks first drops any earlier pending hide.
	        if(uiHandler != null) {
	        	uiHandler.removeCallbacks(hideProgressTask);
		        uiHandler.postDelayed(hideProgressTask, 1000);
	        }
	        adContainer = (ViewGroup) findViewById(R.id.adLeo);
			viewPager = (ViewPager) findViewById(R.id.pager);
			FragmentManager fm = getSupportFragmentManager();
			tabsFragment = (TabsFragment) fm.findFragmentById(R.id.tabs);
			
			// The "layout_view" preference chooses how the pager's fragments lay out, with a
			// resource default when it is unset.
			String layoutMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("layout_view", getString(R.string.layout_view_default));
			pagerAdapter = new TabPagerAdapter(fm, buildTabs(), layoutMode);
	    	viewPager.setAdapter(pagerAdapter);
			tabsFragment.setViewPager(viewPager);

			// Register for daily notification
	        NotifyDailyService.scheduleDailyAlarm(this.getApplicationContext());
	        // The first cleanup runs at once on the next loop pass, then every 30 seconds.
	        periodicHandler.removeCallbacks(cleanupTask);
	        periodicHandler.post(cleanupTask);
	        
	        // Get AD ID
	        periodicHandler.post(loadAdTask);
			NewsApi api = new NewsApi(new JsonResponseHandler() {
	    	    @Override
	    	    public final void onParsed(JSONObject object) {try {
	                if (object.has("aid")) {
	                    String aid = object.getString("aid");
	                    // The ad of an id stored earlier is already loading; only a new id loads again.
	                    boolean changed = !aid.equals(MainActivity.this.preferences.getValue("aid"));
	                    MainActivity.this.preferences.putValue("aid", aid);
	                    // An empty id is still stored, which makes later runs of loadAdTask do
	                    // nothing.
	                    if(!aid.equals("") && changed) uiHandler.post(loadAdTask);
	                }
	            } catch (Exception e) { }}

				@Override
				public final void onDone() { super.onDone(); }
			}, this);
	        api.loadAd(getApplicationContext().getPackageName());
		}
	}
    /**
     * Does nothing while no ad id is stored; otherwise builds a fresh banner on the UI thread and
     * puts it in the container. The container stays hidden until the ad loads or opens, and is
     * hidden again with the pager redrawn when loading fails.
     */
    Runnable loadAdTask = new Runnable() {
        @Override
        public final void run()
        {
            if(!preferences.getValue("aid").equals("")) {
                //Load Ad
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("7F3216895A6224CC62B23D475038FEA0").build();
                                AdView adview = new AdView(MainActivity.this);
                                adview.setAdUnitId(MainActivity.this.preferences.getValue("aid"));
                                adview.setAdSize(AdSize.g);
                                adContainer.setVisibility(View.VISIBLE);
                                // A new id's ad replaces the one loaded before.
                                adContainer.removeAllViews();
                                adContainer.addView(adview);
                                adview.loadAd(adRequest);
                                // Hidden right after the load starts so the banner space only
                                // appears once onAdLoaded or onAdOpened fires.
                                adContainer.setVisibility(View.GONE);
                                adview.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        adContainer.setVisibility(View.VISIBLE);
                                        super.onAdLoaded();
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        adContainer.setVisibility(View.VISIBLE);
                                        super.onAdOpened();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                        try {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    adContainer.setVisibility(View.GONE);
                                                    viewPager.invalidate();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        super.onAdFailedToLoad(errorCode);
                                    }
                                });

                            }catch (Exception ex) {}
                        }
                    });
                } catch (Exception e) {}
            }
        }
    };
	
	/**
	 * Two fixed tabs, one tab per selected channel, then two fixed tabs with the last one grey.
	 * Colours cycle over five entries by the tab's index: with three channels the indexes 0 to 5
	 * get colours 0, 1, 2, 3, 4, 0 and the final tab is grey. Fixed tabs carry an empty url and id
	 * -1.
	 */
	private ArrayList<Tab> buildTabs() {
		ArrayList<Tab> tabs = new ArrayList<Tab>();
		tabs.add(new Tab("Bài viết\nmới", Color.parseColor(TabPagerAdapter.colors[tabs.size() % 5]), "", -1, "")); // All article
		tabs.add(new Tab("ReadZo\nđề xuất", Color.parseColor(TabPagerAdapter.colors[tabs.size() % 5]), "", -1, ""));
		
		for(int i=0; i<channels.size(); i++) {
			// " - " in a channel name becomes a line break so the tab label spans two lines.
			tabs.add(new Tab(channels.get(i).getName().replace(" - ", "\n"), Color.parseColor(TabPagerAdapter.colors[tabs.size() % 5]), channels.get(i).getUrl(), channels.get(i).getCatId(),""));
		}
		tabs.add(new Tab("Đã đọc", Color.parseColor(TabPagerAdapter.colors[tabs.size() % 5]), "", -1, "")); // All read articles
		tabs.add(new Tab("Cài đặt", Color.parseColor("#C0C0C0"), "", -1,""));
		return tabs;
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		// Cached articles are written before teardown so they survive the activity.
		savePendingItems();
		super.onDestroy();
        isResumed = false;
        periodicHandler.removeCallbacks(cleanupTask);
    	// Check auto_sort
    	try{
    		// A missing timestamp counts as never reloaded; a non-numeric one throws here and the
    		// catch below skips the auto-sort check.
    		String lastTime = preferences.getValue("auto_sort_lasttime");
    		long lastCheck = lastTime.equals("") ? 0 : Long.parseLong(lastTime);
    		
    		// Reloads only when more than twelve hours have passed and "auto_sort" is "1"; e.g. a
    		// last reload 13 hours ago with auto_sort "1" triggers it.
    		if(System.currentTimeMillis() - lastCheck > autoSortIntervalMs && preferences.getValue("auto_sort").equals("1")) {
    			
				NewsApi api = new NewsApi(new JsonResponseHandler() {
	    	        @Override
	    	        public final void onParsed(JSONObject object) {try {
	    	        		// The timestamp moves only on status 200, so a failed reply is retried
	    	        		// on the next destroy.
	    	        		if(object.getInt("status") == 200){
	    	        				try { preferences.putValue("auto_sort_lasttime", String.valueOf(System.currentTimeMillis())); }catch(Exception ex){}
		    	        			JSONArray jsonCats = object.getJSONArray("data");
	    	        				Channel cat;
	    	        				for (int i = 0; i < jsonCats.length(); i++)
	    	        				{
	    	        					JSONObject channelJson = jsonCats.getJSONObject(i);
	    							
	    	        					cat = new Channel();
	    	        					cat.setName(channelJson.getString("name"));
	    	        					try 
	    							    {
	    	        						// Drops the first two characters of "new_icon", reads
	    	        						// the rest as a hexadecimal code point and keeps the
	    	        						// first char of its UTF-16 form; if this fails the
	    	        						// icon text is not set but the channel is still saved.
	    	        						String hex = channelJson.getString("new_icon").substring(2);
	    	        						cat.setIconText(String.valueOf(Character.toChars(Integer.parseInt(hex, 16))[0]));
	    								} catch (Exception ex) { ex.printStackTrace(); }
	    							
	    								try{cat.setCatId(channelJson.getInt("cat_id"));} catch (Exception ex) { ex.printStackTrace(); }
	    							
	    								try{cat.setActive(channelJson.getInt("active"));}catch(Exception ex) { ex.printStackTrace(); }
	    							
	    								try{cat.setSelected(channelJson.getInt("selected"));}catch(Exception ex) { ex.printStackTrace(); }
	    							
	    								// Sort order is the position in the reply, so the channels
	    								// keep the server's order.
	    								cat.setSortOrder(i);
	    								// A missing url throws out of the loop into the outer
	    								// catch, so channels before it are saved and the rest are
	    								// skipped.
	    								cat.setUrl(channelJson.getString("url"));
	    								// A failed save is logged and the loop goes on with the
	    								// next channel.
	    								try{	database.saveCat(cat);}catch(Exception ex){ex.printStackTrace();}
	    	        				}
	    	        		}
	        	        
	                } catch (Exception e) { }}

					@Override
					public final void onDone(){super.onDone();}
				}, this);
	    		api.loadChannels();
    		}
    	}catch(Exception ex){}
	}

	@Override
	protected void onResume() {
		super.onResume();
        isResumed = true;
		// Reload if last pause event > 10 minutes
		try{
			// "onpause" is written in onPause; a missing or empty value makes parseLong throw,
			// which skips the restart check.
			long lastCheck = Long.parseLong(preferences.getValue("onpause"));
			// 10 * 60 * 1000 = 600,000 ms, ten minutes since the last pause.
			if(System.currentTimeMillis() > (lastCheck + 10 * 60 * 1000))
				restartRequested = true;
		} catch(Exception ex){}
		
		if(MainActivity.restartRequested) {
			MainActivity.restartRequested = false;
			// Finishing and starting the same intent gives a fresh instance that runs onCreate
			// again; the rest of this onResume still runs on the old instance.
			this.finish();
			this.startActivity(this.getIntent());
		}
		
		try{
			// instantiateItem returns the fragment for the current page, creating it if needed,
			// and it is told that it became visible.
			int currentPosition = viewPager.getCurrentItem();
			MyFragmentInterface fragment = (MyFragmentInterface) pagerAdapter.instantiateItem(viewPager, currentPosition);
			// Commits a fragment added here before the pager's first layout, so the pager reuses it.
			pagerAdapter.finishUpdate(viewPager);
			fragment.fragmentBecameVisiable(currentPosition);
		}catch(Exception ex){ ex.printStackTrace(); }
	}

	@Override
	protected void onPause() {
		preferences.putValue("onpause", String.valueOf(System.currentTimeMillis()));
		super.onPause();
	}

	/**
	 * Opens the repository again if onCreate could not, so a flush from onDestroy or the cleanup
	 * loop still has a database.
	 */
	final void savePendingItems() {
    	try{
    		if(database == null){
    			database = new NewsRepository(DatabaseFactory.getInstance(this));
    		} 
    		
	    	// Copies the entries first and removes them from the map once saved, so the map is never
	    	// changed while it is being iterated and a failed save keeps them.
	    	ArrayList<Article> items = new ArrayList<Article>();
	    	Iterator it = itemsById.entrySet().iterator();
	        // Collects every cached article by its key before anything is saved.
	        while (it.hasNext()) { int id = ((Integer)((Map.Entry)it.next()).getKey()).intValue(); items.add(itemsById.get(id)); }

	    	database.saveNewsList(items, false);

	    	// Entries leave the map only after saveNewsList returns; if it throws, all of them
	    	// stay for the next flush.
	    	for(int i=0; i<items.size(); i+=1) { itemsById.remove(items.get(i).getId()); }
    	}catch(Exception ex){ex.printStackTrace();}
	}

  	/**
  	 * Adds or replaces articles by id in the shared map; they reach the database on the next flush
  	 * that finds more than 10 waiting, or on destroy.
  	 */
  	public static void cacheItems(ArrayList<Article> articles) {
  		for(int i=0; i<articles.size(); i++){
  			Article item = articles.get(i);
  			itemsById.put(item.getId(), item);
  		}
  	}
}
