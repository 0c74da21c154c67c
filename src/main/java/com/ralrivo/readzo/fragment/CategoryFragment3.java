/*
 * Shows a category's hot news as blocks of multi-slot rows inside a scroll view, fed from a local
 * repository and from NewsApi pages. loadInitialData fills the articles list from stored news, or
 * clears it and calls fetchPage when fewer than 20 are stored. fetchPage throttles page 0 and
 * guards every request with the shared loading flag. showRows renders the next block after a
 * delay, calling addRow once per row layout, and addRow advances renderedCount through articles.
 * Pull-to-refresh, reaching the bottom and the timed autoReloadTask and reloadCheckTask all lead
 * into fetchPage or loadInitialData.
 */
package com.ralrivo.readzo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.news.NewsApi;
import com.td.util.TimeFormatter;
import com.td.slideactivity.SlideTransition;
import com.td.widget.MyScrollView;
import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.view.MyFragmentInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class CategoryFragment3 extends Fragment implements MyFragmentInterface{
	ViewGroup  rootView;

	
	LinearLayout container;
	SwipeRefreshLayout refreshLayout;
	MyScrollView scrollView;
	Handler handler = new Handler();
	String url = "http://news.example/api/v2/category.php?iCat=1";
	
	/**
	 * Defaults used when the arguments cannot be read; position picks the row pattern in showRows
	 * through position % 5.
	 */
	int categoryId = 1, position = 0;
	/**
	 * Start time of the last request; 0 lets the next page-0 request pass the refreshIntervalMs
	 * throttle at once.
	 */
	long  lastLoadTime = 0 ;
	/**
	 * Last page requested; bottom scrolling increments it and clearArticles puts it back to 0.
	 */
	int page = 0;
	
	
	
	/**
	 * Ids already in articles, used by appendArticles to drop repeats; cleared together with the
	 * list.
	 */
	HashMap<Integer,Boolean> loadedIds = new HashMap<Integer, Boolean>();
	
	LayoutInflater  inflater;

	NewsRepository articleDao;
	
 
	
	/**
	 * Thumbnails are cached both in memory and on disk, so rows rebuilt after a refresh can reuse
	 * loaded images.
	 */
	DisplayImageOptions imageOptions = new  DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	
	int screenHeight = 0, screenWidth = 0;
	/**
	 * Requests page 0 on the UI thread. fetchPage skips the request while a load runs or if the
	 * last load was less than refreshIntervalMs ago.
	 */
	Runnable autoReloadTask = new Runnable(){

		@Override
		public void run() {
			Log.e("Alex2", "auto reload hot news===============");
			fetchPage(0);

		}

	};
	Boolean firstResume = true;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Read only while a size is still 0; with the retained instance the values survive later
		// onCreate calls.
		if(screenHeight == 0 || screenWidth== 0){
			Display display =
				getActivity().getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();  // deprecated
			screenHeight = display.getHeight();  // deprecated
		}
		

		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// If the arguments bundle is absent the exception is caught and the field defaults stay in
		// place.
		try{

			url = getArguments().getString("url");
			categoryId  = getArguments().getInt("id");
			position = getArguments().getInt("position");

			// Clamping keeps position % 5 in 0..4, so showRows always finds a matching pattern.
			if(position < 0) position = 0;

		}catch(Exception e){
			e.printStackTrace();
		}

		// reloadCheckTask closes this repository and opens a new one whenever no rows are shown.
		articleDao = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
		
		
		// Keeps fields such as rootView, articles and renderedCount across activity recreation,
		// which is why onCreateView reuses rootView.
		setRetainInstance(true);
	}


	
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    	
	    	 // A view can have only one parent, so a reused rootView is first detached from the
	    	 // container it was shown in before.
	    	 if(rootView ==  null){ 
	    		 rootView  =  (ViewGroup)inflater.inflate(R.layout.scr_layout_content2, container, false);
	    	}else if(rootView.getParent() != null)
	    		((ViewGroup)rootView.getParent()).removeView(rootView);
	
			

	  		scrollView = (MyScrollView)rootView.findViewById(R.id.scrollview);
	  		this.container = (LinearLayout)rootView.findViewById(R.id.container);
	  		
			refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);

			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					
					// Zeroing lastLoadTime makes fetchPage skip its five-minute throttle, so a
					// manual pull always reloads page 0.
					if(loading) return;

					lastLoadTime = 0;
					fetchPage(0);
					
				}
			});
			refreshLayout.setColorScheme(R.color._blue_bright, R.color._green_light, R.color._orange_light,
					R.color._red_light);
			 

			 
			scrollView.setOnBottomReachedListener(new MyScrollView.OnBottomReachedListener() {
				
				@Override
				public void onBottomReached() {
					
					// ++page raises the field before the call, so the next page number is both
					// stored and requested.
					if(loading) return;

					lastLoadTime -= 4 * 60 * 1000 ;
					fetchPage(++page);
					
				}
			});

			// Runs on every view creation, so the list is rebuilt and both timed tasks are
			// rescheduled each time the view is shown again.
			this.loadInitialData();

			this.fragmentBecameVisiable(0);
			
	        return rootView;
	    }


	  @Override
	public void onResume() {
		super.onResume();
		
		if(firstResume){
			firstResume = false;
 
		}
	}
	  


	@Override
	public void onPause() {
		super.onPause();
		visible = false;
		handler.removeCallbacks(reloadCheckTask);
	}


	/**
	 * Uses the stored first page when it holds at least 20 articles, the number one showRows
	 * pattern consumes; for example 12 stored articles trigger a network load of page 0 instead.
	 */
	final  void loadInitialData(){
		clearArticles();

		appendArticles(articleDao.getHotNews(0));
		


		if(articles.size() < 20){
			clearArticles();
			fetchPage(0);
			// Set after fetchPage so the throttle window starts from this attempt even when
			// fetchPage returned early.
			this.lastLoadTime = System.currentTimeMillis();
		}else{
			showRows();
			
		}

	}


	
	/**
	 * One request at a time. Page 0 is throttled to refreshIntervalMs since lastLoadTime and
	 * resets the list. Results go to PageLoadCallback for that page.
	 */
	final  void fetchPage(int page){
		
		if(loading) return;

		try{
			/**  check if this request is too frequency rate, skip it */
			if((System.currentTimeMillis() - lastLoadTime) < refreshIntervalMs && page == 0)  {
				
				// Hides the spinner and clears loading after 800 ms, matching the delay showRows
				// uses.
				finishLoading();

				return;
			}
		}catch(Exception e){

		}

		loading = true;
		
		/*********** Update start refresh in UI thread  *****************/
		try{
			// If the fragment has no activity the exception is ignored and the request still goes
			// out without the spinner.
			getActivity().runOnUiThread(new StartRefreshRunnable(this));
			
			/***** hide the refresh indicator after 5 seconds **/
			handler.removeCallbacks(stopRefreshTask);
			handler.postDelayed(stopRefreshTask, 5000);

		}catch(Exception e){

		}
		
		// Clearing also resets renderedCount, so the next showRows draws from the first article
		// and replaces the old rows.
		if(page == 0) clearArticles();
		
		lastLoadTime = System.currentTimeMillis();
		
		Log.e("Alex2", "===getdata");
		 
		
		// The callback is built with this page number, tying each response to the page that asked
		// for it.
		NewsApi api = new NewsApi(new PageLoadCallback(this, page), getActivity());
		api.setTimeout(20000);
		
		api.loadHot(page);
		 
		

	}
	
	
	/**
	 * Draws the next block of rows after 800 ms, holding loading true meanwhile so no fetch starts
	 * during the draw. Each pattern's slot counts add up to 20, for example 4+3+2+1+4+1+1+2+2, and
	 * addRow skips any row that cannot be filled completely.
	 */
	final  void showRows(){
		try{
			if(articles.size()  > 0){

				loading = true;
				
				container.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try{
							
							// The block is built in a detached layout and attached in one step, so
							// a partly built block is never visible.
							LinearLayout  cont = new LinearLayout(getActivity());
							cont.setOrientation(LinearLayout.VERTICAL);
							cont.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							/** check for old view, discard it ***/
							

							int oldRenderd = renderedCount;

							if(position % 5 == 1){

								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content2, 3, cont);
								addRow(R.layout.content3, 2, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content5, 1, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content6, 2, cont);
								addRow(R.layout.content6, 2, cont);

							}else if(position % 5 == 0){

								addRow(R.layout.content7, 4, cont);
								addRow(R.layout.content8, 3, cont);
								addRow(R.layout.content3, 2, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content7, 4, cont);
								addRow(R.layout.content5, 1, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content6, 2, cont);
								addRow(R.layout.content6, 2, cont);
							}else if(position % 5 == 2){

								addRow(R.layout.content2, 3, cont);
								addRow(R.layout.content6, 2, cont);
								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content3, 2, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content5, 1, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content6, 2, cont);
							}else if(position % 5 == 3){

								addRow(R.layout.content8, 3, cont);
								addRow(R.layout.content6, 2, cont);
								addRow(R.layout.content7, 4, cont);
								addRow(R.layout.content3, 2, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content7, 4, cont);
								addRow(R.layout.content5, 1, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content6, 2, cont);

							}else if(position % 5 == 4){

								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content2, 3, cont);
								addRow(R.layout.content3, 2, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content1, 4, cont);
								addRow(R.layout.content5, 1, cont);
								addRow(R.layout.content4, 1, cont);
								addRow(R.layout.content6, 2, cont);
								addRow(R.layout.content6, 2, cont);
							}
							
							// An empty block is not attached. When drawing started at article 0,
							// as after a clear, the old rows are removed so the new block replaces
							// them.
							if(cont.getChildCount()>0) {
								 
									cont.invalidate();
									if(oldRenderd == 0  &&  container.getChildCount() > 0) container.removeAllViewsInLayout();
									container.addView(cont);
								 

							}
							

				 
						}catch(Exception e){

						}
						
						// Reached even after a caught exception, so a failed draw still releases
						// the loading flag.
						loading = false;
					}
				}, 800);
				
				
			}
				

		}catch (Exception e) {
			e.printStackTrace();
			loading = false;
			
		}
	}

	
	/**
	 * Fills slotCount slots (at most 4) of one row layout from articles, starting at renderedCount,
	 * then advances renderedCount. Rows are added to the container parameter, not the field.
	 */
	final  void addRow(int layout, int slotCount, final LinearLayout container){

		
		try{
			ViewGroup  rowview = (ViewGroup)inflater.inflate(layout, null);
			
			if(rowview == null) return;

			// A row is added only when at least slotCount articles remain. For example,
			// with 20 articles, renderedCount 16 and slotCount 4, the row is added.
			if(renderedCount + slotCount > articles.size()) return;

			View ll1,ll2, ll3, ll4;

			TextView title1, title2, title3,title4, subtitle1,subtitle2,subtitle3,subtitle4;

			ImageView image1, image2, image3;

			ll1 = rowview.findViewById(R.id.ll1);
			ll2 = rowview.findViewById(R.id.ll2);
			ll3 = rowview.findViewById(R.id.ll3);
			ll4 = rowview.findViewById(R.id.ll4);

			title1 = (TextView)rowview.findViewById(R.id.title1);
			title2 = (TextView)rowview.findViewById(R.id.title2);
			title3 = (TextView)rowview.findViewById(R.id.title3);
			title4= (TextView)rowview.findViewById(R.id.title4);
			

			subtitle1 = (TextView)rowview.findViewById(R.id.subtitle1);
			subtitle2 = (TextView)rowview.findViewById(R.id.subtitle2);
			subtitle3 = (TextView)rowview.findViewById(R.id.subtitle3);
			subtitle4 = (TextView)rowview.findViewById(R.id.subtitle4);
			 

			image1 = (ImageView)rowview.findViewById(R.id.image1);
			image2 = (ImageView)rowview.findViewById(R.id.image2);
			image3 = (ImageView)rowview.findViewById(R.id.image3);

			 
			
 

			// Slots are addressed by index; layouts have up to four text slots but only three
			// images, so a fourth slot never gets a picture.
			TextView[] titles = new TextView[]{title1, title2, title3, title4};
			TextView[] subtitles = new TextView[]{subtitle1, subtitle2, subtitle3, subtitle4};
			ImageView[] images = new ImageView[]{image1, image2, image3};
			View[] liners = new View[]{ll1, ll2, ll3, ll4};

			int start = renderedCount;

			if(start >= articles.size()) return ;
			int end = start +slotCount;

			// After the guard above, end is start + slotCount; the clamp only limits end to the
			// list size.
			if(end   >=  articles.size()) end = articles.size();

			for(int i = 0; i < slotCount; i++){

				int index = i + start;

				TextView titleView = titles[i] ;
				TextView subtitleView = subtitles[i] ;
				ImageView img = i < 3 ? images[i] : null ;
				View liner = liners[i];
				
				if(index < end){
					final Article article = articles.get(index);

					if(titleView != null ){
						titleView.setVisibility(View.VISIBLE);

						titleView.setText( Html.fromHtml(article.getTitle())); 
					}

					if(subtitleView != null ){

						subtitleView.setVisibility(View.VISIBLE);
						subtitleView.setText( TimeFormatter.formatTimeAgo(article.getTimestamp()) );
						
					}

					// An article with an empty thumbnail keeps the image view as the layout
					// inflated it.
					if(img != null &&  !article.getThumbnail().equals("") ){
						
						img.setVisibility(View.VISIBLE);
						
						ImageLoader.getInstance().displayImage(article.getThumbnail(), img, imageOptions);
						
					}
					if(liner != null) {
						
						liner.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// The article is stored before opening, and an empty source url
								// picks Detail2Activity instead of DetailActivity.
								articleDao.insertNews(article);

								// prepare bundle data
								Intent intent = null;

								if(article.getUrlSource().equals("")) intent = new Intent(getActivity(), Detail2Activity.class);
								else 				intent = new Intent(getActivity(), DetailActivity.class);

								intent.putExtra("url_smart", article.getUrlSmart());
								intent.putExtra("url_source", article.getUrlSource());
								intent.putExtra("url_247", article.getUrl247());
								intent.putExtra("title", article.getTitle());
								intent.putExtra("id", article.getId());
								 
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								 
								SlideTransition.startActivity(getActivity(), intent);

							}
						});
					}

				}else{
					if(titleView != null ){
						titleView.setVisibility(View.GONE);
					}

					if(subtitleView != null){
						subtitleView.setVisibility(View.GONE );
					}

					if(img != null){
						img.setVisibility(View.GONE);
					}
				
				}

			} 
 

			// renderedCount moves only here, so the next row starts after this one; for example
			// start 4 with slotCount 3 gives end 7.
			if(this.container != null){
				try{
					container.addView(rowview);
					 
				}catch(Exception e){
					e.printStackTrace();
				}
				
				renderedCount= end;

			}

		}catch(Exception e){
			e.printStackTrace();

		}
	}

	/**
	 * Reloads the data every second while nothing is shown.
	 */
	Runnable reloadCheckTask = new Runnable(){

		@Override
		public void run() {
			// Reopens the repository and reloads whenever no rows are shown. The task reposts
			// itself every 1000 ms until fragmentBecameInVisiable or onPause removes it. Removing
			// first keeps a single pending copy.
			if(container.getChildCount() == 0){
				try{
					articleDao.close();
					articleDao = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
					loadInitialData();
					
				}catch(Exception e){
					
				}
			}
			
			handler.removeCallbacks(reloadCheckTask);
			
			handler.postDelayed(reloadCheckTask, 1000);
			
		}

	};
	Boolean visible = true;
	@Override
	public void fragmentBecameVisiable(int position) {
		
		
	

		String logmsg = "===================fragmentBecameVisiable = "+ position;

		/*
		 *  strategy of hot news
		 *  1. first time, init  with last saved data.
		 *	2. If data expired, and user scoll down, fetch it
		 *	3. after user about to reach the bottom. prefetch the next page
		 */
		if(container.getChildCount() == 0){
			// With nothing shown, the throttle and list are reset so the coming reload fetches
			// fresh data.
			lastLoadTime = 0;
			clearArticles();
		}
		visible = true;

		// Removing before posting keeps one pending copy of each task; the auto reload runs after
		// 1 s, the empty check runs at once.
		handler.removeCallbacks(this.autoReloadTask);
		handler.postDelayed(this.autoReloadTask, 1000);
		Log.e("Alex2", logmsg);

		handler.removeCallbacks(reloadCheckTask);
		handler.post(reloadCheckTask);
		
		
		
		 
		// send analytics
		try{
			 
			// Screen-view analytics; any failure, such as a missing activity, is ignored.
			com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);

			tracker.setScreenName("main/category/hot/magic");
			 
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
			
		}catch(Exception e){

		}
	}
	
	/**
	 * List, render position, page and id set are reset together because addRow indexes articles by
	 * renderedCount and appendArticles filters by loadedIds.
	 */
	private void clearArticles(){
		try{
			articles.clear();
			renderedCount = 0;
			page = 0;
			loadedIds.clear();
			Log.e("Alex", "Clear views============");
		
				
		}catch(Exception e){
			
		}

	}

	/**
	 * Written from the main thread only.
	 */
	Boolean loading = false;

	/**
	 * Adds articles whose id is not yet in loadedIds and returns true if at least one was added.
	 * For example, with id 5 loaded and incoming ids 5, 7, 7, only the first 7 is added and the
	 * result is true.
	 */
	final  boolean appendArticles(ArrayList<Article> articles ){
		
		boolean added = false;
		
		try{
			


			
			for(int i = 0; i  < articles.size(); i++){
				Article article = articles.get(i);
				
				int id = article.getId();

				
				
				// An id with no entry, or with a false entry, counts as new.
				if(!loadedIds.containsKey(id) || !loadedIds.get(id)){
					
					loadedIds.put(id, true);
					this.articles.add(article);
					
					added = true;
					
				}
				
			}			
			
			
			
			
		}catch(Exception e){
		 
		}
		
		return added;
		
	}

	/**
	 * Posted 5 s after a request starts, so the spinner stops even if no response arrives; the hop
	 * to the UI thread lets it run from any thread.
	 */
	Runnable stopRefreshTask = new Runnable(){

		@Override
		public void run() {

			try{
				getActivity().runOnUiThread(new Runnable(){


					@Override
					public void run() {
						
						try{
							refreshLayout.setRefreshing(false);

						}catch(Exception ex){

						}

					}

				});
			}catch(Exception e){

			}
		}

	};

	@Override
	public void fragmentBecameInVisiable(int position) {
		Log.e("Alex2", "on invisible = "+position);
		handler.removeCallbacks(reloadCheckTask);
		handler.removeCallbacks(this.autoReloadTask);
		
	}

	/**
	 * 5 * 60 * 1000 = 300000 ms, the minimum gap between page-0 loads.
	 */
	long refreshIntervalMs = 5*60*1000; ;

	/**
	 * renderedCount is the index of the first article not yet placed in a row.
	 */
	int batchSize = 0, renderedCount = 0;;


	HashMap<Integer, ViewGroup> cachedViews = new HashMap<Integer, ViewGroup>();

	/**
	 * Backing list for the rows; appendArticles fills it without repeats and clearArticles empties
	 * it.
	 */
	ArrayList<Article> articles = new ArrayList<Article>();

	/**
	 * Releases loading 800 ms later rather than at once, and hides the spinner on the UI thread.
	 */
	final void finishLoading(){
		handler.postDelayed(new  Runnable() {

			@Override
			public void run() {
				loading = false;
			}
		}, 800 );



		try{
		 
			getActivity().runOnUiThread(new Runnable(){


				@Override
				public void run() {

					try{
						refreshLayout.setRefreshing(false);

					}catch(Exception ex){
						
					}

				}

			});
		 

		}catch(Exception e){
			
		}
		
		

	}

	/**
	 * The list is copied when called, so later changes by the caller do not reach the save, which
	 * runs 500 ms later on a new background thread.
	 */
	final void saveArticles(final ArrayList<Article> data){
		final ArrayList<Article> copy = new ArrayList<Article>();
		copy.addAll(data);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {


				(new Thread(new Runnable(){


					@Override
					public void run() {
						try{
							if(articleDao == null) return;
							if(copy != null) articleDao.saveNewsList(copy,true);

						}catch(Exception e){

						}
					}

				})).start();

			}
		}, 500);
	}
}
