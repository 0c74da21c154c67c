/*
 * Shows a list of hot news articles, filled first from the local NewsRepository and then fetched
 * page by page through NewsApi. Loads start on pull-to-refresh, on scrolling to the last row, when
 * fewer than 20 articles are cached, and 800 ms after the fragment becomes visible. The fragment's
 * items list, the loadedIds dedup map, page, loading and lastLoadTime are shared by these paths.
 * The adapter shows a filtered copy of items, and tapping a row stores the article and opens a
 * detail screen.
 */
package com.ralrivo.readzo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.news.NewsApi;
import com.td.slideactivity.SlideTransition;
import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MainActivity;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.view.MyFragmentInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class CategoryFragment2 extends Fragment implements
		MyFragmentInterface {
	LayoutInflater inflater;
	CategoryAdapter adapter;
	Handler handler = new Handler();
	String url = "http://api.example/api/v2/category.php?iCat=1";
	int categoryId = 1;
	int position = 0;
	/**
	 * Time of the last started load; a value of 0 lets the next page-0 load through the
	 * cacheDuration window.
	 */
	long lastLoadTime = 0;
	/**
	 * Index of the last page requested; scrolling to the end increments it and clearItems resets
	 * it to 0.
	 */
	int page = 0;
	/**
	 * Ids already in items, so addNewItems skips duplicates across pages and the store.
	 */
	HashMap<Integer, Boolean> loadedIds = new HashMap<Integer, Boolean>();
	/**
	 * Kept across onCreateView calls so the list and its data survive the view being destroyed and
	 * recreated.
	 */
	ViewGroup rootView;

	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	NewsRepository store;
	ListView listView;
	SwipeRefreshLayout refreshLayout;
	int screenHeight = 0, screenWidth = 0;

	Runnable initRunnable = new Runnable() {
		@Override
		public void run() {
			loadInitialData();
		}
	};

	/**
	 * Posted 800 ms after the fragment becomes visible; it loads on a new thread so the UI thread
	 * is not blocked.
	 */
	Runnable reloadRunnable = new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {					
					// Clearing the flag lets this load start even if an earlier one has not reset
					// it, but loadPage's cache window can still skip it.
					loading = false;
					loadPage(0);
				}
			}).start();
			
		}
	};
	/**
	 * The first resume follows onCreateView, which has just bound the list, so only later resumes
	 * rebind.
	 */
	Boolean firstResume = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		if (screenHeight == 0 || screenWidth == 0) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// If arguments are missing the exception is caught and the field defaults are kept; a
		// negative position is clamped to 0.
		try {
			url = this.getArguments().getString("url");
			categoryId = this.getArguments().getInt("id");
			position = this.getArguments().getInt("position");
			if (position < 0) {
				position = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		store = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.scr_layout_content_list, container, false);
			refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					// Zeroing lastLoadTime makes a user refresh bypass the cacheDuration check in
					// loadPage.
					if (!loading) {
						lastLoadTime = 0;
						loadPage(0);
					}
				}
			});

			// Configure the refreshing colors
			refreshLayout.setColorScheme(
					R.color._blue_bright,
					R.color._green_light, R.color._orange_light,
					R.color._red_light);
			listView = (ListView) rootView.findViewById(R.id.list);
			adapter = new CategoryAdapter();
			listView.setAdapter(adapter);
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True once the last row is visible, for example rows 15 to 19 of 20 visible
					// gives 15 + 5 == 20, which requests page + 1.
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& totalItemCount != 0 && !loading) {
						lastLoadTime = 0;
						loadPage(++page);
					}
				}
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					Article newsItem = CategoryFragment2.this.adapter.getNewsItem(position);
					// The tapped article is written to the store before the detail screen opens.
					store.insertNews(newsItem);
					Intent intent;
					// Articles with an empty source URL open Detail2Activity, all others
					// DetailActivity.
					if (newsItem.getUrlSource().equals("")) {
						intent = new Intent(getActivity(), Detail2Activity.class);
					} else {
						intent = new Intent(getActivity(), DetailActivity.class);
					}
					
					intent.putExtra("url_smart", newsItem.getUrlSmart());
					intent.putExtra("url_source", newsItem.getUrlSource());
					intent.putExtra("url_247", newsItem.getUrl247());
					intent.putExtra("title", newsItem.getTitle());
					intent.putExtra("id", newsItem.getId());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					SlideTransition.startActivity(getActivity(), intent);
				}
			});

			
			// Binds cached data at once, then schedules the delayed reload.
			loadInitialData();
			fragmentBecameVisiable(0);			
		} else if (rootView.getParent() != null) {
			// The cached view may still be attached to a previous container.
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();			
		if (firstResume) {
			firstResume = false;
		} else {
			// Rebinding rows on a later resume refreshes read marks taken from readArticleIds.
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling pending runnables stops a reload from firing while the fragment is paused.
		visible = false;
		handler.removeCallbacks(reloadRunnable);
		handler.removeCallbacks(initRunnable);
	}

	/**
	 * Shows the cached first page when it has at least 20 articles; otherwise it clears the list
	 * and fetches page 0 from the network, for example when only 12 are cached.
	 */
	void loadInitialData() {		
		clearItems();
		addNewItems(store.getHotNews(0));	
		if (items.size() < 20) {
			//Forcing load if there`s not enough items.
			clearItems();
			loadPage(0);
			// Setting this after loadPage means the reload posted by fragmentBecameVisiable 800 ms
			// later falls inside the 8-minute window and is skipped.
			lastLoadTime = System.currentTimeMillis();	
		} else {
			adapter.setItems(items);
		}	
	}

	/**
	 * Returns at once while a load is running, and skips a page-0 load when the last one started
	 * less than cacheDuration ago, for example 3 minutes earlier. Otherwise it shows the spinner,
	 * clears items for page 0, and starts a NewsApi request whose LoadCallback gets the page
	 * number.
	 */
	final void loadPage(final int page) {
		if(loading)
			return;
		if (System.currentTimeMillis() - lastLoadTime < cacheDuration && page == 0) {
			finishRefreshing();
			return;
		}
		loading = true;
		try {
			getActivity().runOnUiThread(
					new ShowRefreshRunnable(CategoryFragment2.this));
			handler.removeCallbacks(hideRefreshRunnable);
			// The spinner is hidden after 5 s even though the request may run up to its 20 s
			// timeout.
			handler.postDelayed(hideRefreshRunnable, 5000);
		} catch (Exception e) {
		}
		if (page == 0) {
			clearItems();
		}
		lastLoadTime = System.currentTimeMillis();
		// Stamping the time before the request keeps repeated page-0 calls from starting a second
		// load.
		Log.e("Dev2", "===getdata");
	    NewsApi api = new NewsApi(new LoadCallback(CategoryFragment2.this, page), getActivity());
		api.setTimeout(20000);
		api.loadHot(page);		
	}

	@Override
	public void fragmentBecameVisiable(int position) {
		visible = true;
		handler.removeCallbacks(reloadRunnable);
		handler.postDelayed(reloadRunnable, 800);
		Log.e("Dev2", "===================fragmentBecameVisiable = " + position);
		try {
			com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity()
					.getApplication())
					.getTracker(MyApplication.TrackerType.APP_TRACKER);
			tracker.setScreenName("main/category/hot/list");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}

	@Override
	public void fragmentBecameInVisiable(int position) {
		handler.removeCallbacks(reloadRunnable);
	}
	Boolean visible = true;
	Boolean loading = false;
	ArrayList<Article> items = new ArrayList<Article>();
	/**
	 * Page-0 loads started within this many milliseconds of lastLoadTime are skipped.
	 */
	long cacheDuration = 480000;// 8 minutes
	/**
	 * Resets all paging state together so page, itemCount, items and loadedIds stay consistent.
	 */
	private void clearItems() {
		try {
			items.clear();
			itemCount = 0;
			page = 0;
			loadedIds.clear();
		} catch (Exception e) {
		}
	}

	int retryCount = 0;
	int itemCount = 0;
	/**
	 * Appends only articles whose id is not yet marked loaded, keeping their order, and returns
	 * whether any were added. With ids 1 and 2 loaded, [2, 3] adds 3 and returns true, while [1,
	 * 2] returns false.
	 */
	final boolean addNewItems(ArrayList<Article> newItems) {
		boolean added = false;
		try {
			for (int i = 0; i < newItems.size(); i++) {
				Article article = newItems.get(i);
				if (!loadedIds.containsKey(article.getId())
						|| loadedIds.get(article.getId()) == false) {
					loadedIds.put(article.getId(), true);
					items.add(article);
					added = true;
				}
			}
			return added;
		} catch (Exception e) {
		}
		return added;
	}	

	/**
	 * The loading flag is cleared 800 ms later, so scroll events arriving right after a load
	 * cannot start another one at once.
	 */
	final void finishRefreshing() {
		handler.postDelayed(new Runnable() {
			public void run() {
				loading = false;
			}
		}, 800);
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						refreshLayout.setRefreshing(false);
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Hides the spinner without touching the loading flag; loadPage posts it as a 5 s fallback.
	 */
	Runnable hideRefreshRunnable = new Runnable() {
		public void run() {
			try {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							refreshLayout.setRefreshing(false);
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * The list is copied first, so later clearing of the fragment's items does not change what is
	 * saved; the save runs 500 ms later on its own thread.
	 */
	final void saveItems(ArrayList<Article> items) {		
		final ArrayList<Article> copy = new ArrayList<Article>();
		copy.addAll(items);
		handler.postDelayed(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						try {
							store.saveNewsList(copy, true);
						} catch (Exception e) {
						}
					}
				}).start();
			}
		}, 500);		
	}

	/**
	 * Holds the views of both row layouts, the header layout and the normal item layout, so
	 * getView can switch between them without looking them up again.
	 */
	static final class ViewHolder {
		TextView titleView;
		TextView descView;
		ImageView thumbView;
		TextView headerTitleView;
		TextView authorView;
		TextView viewsView;
		TextView headerDescView;
		ImageView headerThumbView;
		View headerLayout;
		View itemLayout;		
		View readMark;		
	}

	/**
	 * Keeps its own list, separate from the fragment's items, so read articles can be left out.
	 */
	final class CategoryAdapter extends BaseAdapter {
		/**
		 * items
		 */
		ArrayList<Article> items = new ArrayList<Article>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return getNewsItem(position);
		}

		public Article getNewsItem(int position) {
			return items.get(position);
		}
				
		/**
		 * Sets the shown items, leaving out read news when that preference is on.
		 * 
		 * @param objects
		 */
		public void setItems(ArrayList<Article> objects) {
			try {
				// Hide read news.
				items.clear();
				// The preference defaults to true. Read articles are recorded in readArticleIds
				// and left out. If every article is read, all of them are shown, so a non-empty
				// input never gives an empty list.
				if (PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean("hiddenReadNews", true)) {
					for (int i = 0; i < objects.size(); i++) {
						if (objects.get(i).getDownload() == 1
								|| MainActivity.readArticleIds.containsKey(objects.get(i)
										.getId())) {
							MainActivity.readArticleIds.put(objects.get(i).getId(), true);
						} else {
							Log.e("Dev", "addddddddddddddd");
							items.add(objects.get(i));
						}
					}
					if (items.size() == 0) {
						items.addAll(objects);
					}
				} else {
					items.addAll(objects);
				}
			} catch (Exception e) {
			}

			// Notifying on the UI thread lets setItems be called from background threads such as
			// the load runnables.
			try {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.scr_news_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.name);
				holder.descView = (TextView) convertView.findViewById(R.id.des);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb);
				holder.headerTitleView = (TextView) convertView
						.findViewById(R.id.name_header);
				holder.headerDescView = (TextView) convertView
						.findViewById(R.id.des_header);
				holder.headerThumbView = (ImageView) convertView
						.findViewById(R.id.thumb_header);
				holder.headerLayout = convertView.findViewById(R.id.header_layout);
				holder.itemLayout = convertView.findViewById(R.id.item_layout);				
				holder.readMark = convertView.findViewById(R.id.read);			
				holder.authorView = (TextView) convertView.findViewById(R.id.author);							
				holder.viewsView = (TextView) convertView.findViewById(R.id.views);	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Article article = items.get(position);
			// Only the first row can use the header layout with the full thumbnail; even then, a
			// thumbnail path containing /0.jpg, /1.jpg or /2.jpg falls back to a normal row.
			if (position > 0 || article.getThumbnail().contains("/0.jpg") || article.getThumbnail().contains("/1.jpg") || article.getThumbnail().contains("/2.jpg")) {
				holder.headerLayout.setVisibility(View.GONE);
				holder.itemLayout.setVisibility(View.VISIBLE);				
				holder.titleView.setText(Html.fromHtml(article.getTitle()).toString());
				holder.descView.setText(article.getDescription());

				// Clearing the bitmap stops a recycled row from showing its previous image while
				// the new one loads.
				holder.thumbView
						.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(article.getThumbnail(),
						holder.thumbView, imageOptions);

			} else {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.setVisibility(View.GONE);
				holder.headerTitleView.setText(Html.fromHtml(article.getTitle()).toString());
				Log.e("Dev2", article.getTitle());
				holder.headerDescView.setText(article.getDescription());

				holder.headerThumbView.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(article.getThumbnailFull(),
						holder.headerThumbView, imageOptions);
			}
			
			// Downloaded articles are recorded as read, so setItems can leave them out later.
			if (article.getDownload() == 1) {
				MainActivity.readArticleIds.put(article.getId(), true);
			}
			
			if (article.getDownload() == 1 || MainActivity.readArticleIds.containsKey(article.getId())) {
				holder.readMark.setVisibility(View.VISIBLE);
			} else {
				holder.readMark.setVisibility(View.GONE);
			}
			
			holder.viewsView.setText(article.getViews());
			holder.authorView.setText(article.getAuthor());

			return convertView;
		}
	}
}
