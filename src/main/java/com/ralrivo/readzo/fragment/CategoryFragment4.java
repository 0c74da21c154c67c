/*
 * A category news screen that keeps an in-memory article list, fills it from the local
 * NewsRepository or from the network through NewsApi, and renders it as stacks of inflated blocks.
 * initData seeds the list from repository page 0 and falls back to a network fetch when fewer than
 * 20 articles are found. loadPage is guarded by the shared loading flag and a five-minute window
 * for page 0, and it passes a ListCallback built with this fragment and the page to NewsApi.
 * showArticles picks a block pattern from position % 5, and addBlock takes articles starting at
 * articleOffset. While the fragment is visible, the handler runs updateTask every second and runs
 * refreshTask once.
 */
package com.ralrivo.readzo.fragment;

import android.app.Activity;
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
import com.td.slideactivity.SlideTransition;
import com.td.util.TimeFormatter;
import com.td.widget.MyScrollView;
import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MainActivity;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.view.MyFragmentInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class CategoryFragment4 extends Fragment implements
		MyFragmentInterface {

	/**
	 * One queue shared by refreshTask, updateTask, stopRefreshTask and the delayed loading reset;
	 * removing a task before posting it keeps only one copy pending.
	 */
	Handler handler = new Handler();

	/* fragment variables */
	String url = "http://news.example/api/v2/category.php?iCat=1";
	int categoryId = 1;
	/**
	 * Read from the arguments and clamped to at least 0 in onCreate, so position % 5 always
	 * matches one of the five patterns in showArticles.
	 */
	int position = 0;

	// layout resources

	/**
	 * Main view of everything
	 */
	ViewGroup rootView;

	/**
	 * Contains list of news to show in grid view
	 */
	LinearLayout container;

	/**
	 * used for load more
	 */
	long lastLoadTime = 0;
	/**
	 * Index of the last page requested from the network; a bottom reach increments it before
	 * loading, and clearArticles sets it back to 0.
	 */
	int page = 0;
	/**
	 * Ids already present in articles; addArticles skips any id mapped to true, so repeats across
	 * pages and sources are dropped.
	 */
	HashMap<Integer, Boolean> loadedIds = new HashMap<Integer, Boolean>();

	/**
	 * Options for image display
	 */
	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();

	/**
	 * LayoutInflater - used for inflate layout from XML
	 */
	LayoutInflater inflater;

	/**
	 * Screen Height and screen width - avoid calculate
	 */
	int screenHeight = 0;
	/**
	 * Zero means the screen has not been measured yet; onCreate reads both dimensions only while
	 * either one is still zero.
	 */
	int screenWidth = 0;

	/**
	 * refresh new
	 */
	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Posted one second after the fragment becomes visible; if the last load was less than
			// five minutes ago, loadPage only clears the loading state.
			loadPage(0);
		}
	};

	Boolean firstResume = true;
	long cacheTime = 0;

	/**
	 * Articles in display order; entries below articleOffset have already been placed into blocks.
	 */
	ArrayList<Article> articles = new ArrayList<Article>();
	/**
	 * 300000 ms is five minutes; a page-0 request within this span of lastLoadTime is skipped.
	 */
	long cacheExpiryMillis = 300000;
	int pendingCount = 0;
	/**
	 * Index of the next article addBlock takes; clearArticles resets it to 0. When showArticles
	 * starts with 0, it replaces the container's content instead of appending to it.
	 */
	int articleOffset = 0;
	HashMap<Integer, ViewGroup> viewCache = new HashMap<Integer, ViewGroup>();

	public CategoryFragment4() {

	}

	/**
	 * Check news fragment
	 */
	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// An empty container means nothing has been rendered yet, so the repository is
			// reopened and initData runs again; any failure is ignored and retried on the next
			// tick.
			if (container.getChildCount() == 0) {
				try {
					articleDb.close();
					articleDb = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
					initData();
				} catch (Exception e) {

				}
			}
			// Reschedules itself every second until onPause or fragmentBecameInVisiable removes
			// it.
			handler.removeCallbacks(updateTask);
			handler.postDelayed(updateTask, 1000);
		}
	};

	/**
	 * Resets list, offset, page and seen ids so the next batch starts from article 0; views
	 * already in the container stay until showArticles replaces them.
	 */
	private void clearArticles() {

		try {
			articles.clear();
			articleOffset = 0;
			page = 0;
			loadedIds.clear();
			Log.e("Alex", "Clear views============");

		} catch (Exception e) {

		}

	}

	Boolean visible = true;
	/**
	 * load from cached directly, other update from network
	 */
	NewsRepository articleDb;

	// SwipeRefreshLayout ===================================
	SwipeRefreshLayout refreshLayout;

	/**
	 * Blocks overlapping loads: loadPage and showArticles set it, and it is cleared at the end of
	 * rendering or 800 ms after finishLoading.
	 */
	Boolean loading = false;

	/**
	 * Backup stop for the refresh spinner, which loadPage posts five seconds after it starts one.
	 */
	Runnable stopRefreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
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

	MyScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (screenHeight == 0 || screenWidth == 0) {
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		this.inflater = (LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);

		// If the arguments are missing, the exception is logged and the remaining fields keep
		// their defaults.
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
		// Opened per fragment instance; updateTask may close it and open a new one.
		articleDb = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across view recreation. It must be detached from any old parent,
		// because a view can have only one parent.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.scr_layout_content2, container,
					false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		scrollView = (MyScrollView) rootView.findViewById(R.id.scrollview);
		this.container = (LinearLayout) rootView.findViewById(R.id.container);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Setting lastLoadTime to 0 puts a manual pull outside the five-minute window, so
				// page 0 is always fetched again.
				if (!loading) {
					lastLoadTime = 0;
					loadPage(0);
				}
			}
		});
		refreshLayout.setColorScheme(R.color._blue_bright,
				R.color._green_light, R.color._orange_light, R.color._red_light);
		scrollView.setOnBottomReachedListener(new MyScrollView.OnBottomReachedListener() {
			@Override
			public void onBottomReached() {
				// Only a load that actually starts increments page, so the first bottom reach
				// after page 0 asks for page 1.
				if (!loading) {
					lastLoadTime = 0;
					loadPage(++page);
				}
			}
		});
		// Runs on every view creation, so a recreated view is rebuilt from the repository.
		initData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (firstResume) {
			firstResume = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the periodic tasks; fragmentBecameVisiable posts them again.
		this.visible = false;
		handler.removeCallbacks(refreshTask);
		handler.removeCallbacks(updateTask);
	}

	/**
	 * Reads repository page 0. With fewer than 20 articles (one network page), the partial list is
	 * dropped and page 0 is fetched from the network; lastLoadTime is then stamped so refreshTask
	 * within five minutes does nothing. With 20 or more, the articles are rendered directly.
	 */
	void initData() {
		clearArticles();
		addArticles(articleDb.getTopNews(0));
		if (articles.size() < 20) {
			this.clearArticles();
			this.loadPage(0);
			lastLoadTime = System.currentTimeMillis();
		} else {
			this.showArticles();
		}
	}

	/**
	 * Loads a page unless a load is running. For page 0 with a last load 60 s ago, 60000 < 300000,
	 * so only finishLoading runs. Otherwise it shows the spinner, clears articles for page 0, and
	 * asks NewsApi for 20 items of that page with a 20 s timeout.
	 */
	void loadPage(final int page) {
		if (!loading) {
			if (System.currentTimeMillis() - this.lastLoadTime < cacheExpiryMillis
					&& page == 0) {
				finishLoading();
			} else {
				loading = true;
				try {
					// View calls go through the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								refreshLayout.setRefreshing(true);
							} catch (Exception e) {

							}
						}
					});
					handler.removeCallbacks(stopRefreshTask);
					handler.postDelayed(stopRefreshTask, 5000);
				} catch (Exception e) {
				}
				// A fresh page 0 must replace the old list, or the old articles would stay ahead
				// of the new ones.
				if (page == 0) {
					clearArticles();
				}
				this.lastLoadTime = System.currentTimeMillis();
				NewsApi newsApi = new NewsApi(new ListCallback(this,
						page), getActivity());
				newsApi.setTimeout(20000);
				newsApi.loadNew(20, page, 0);
			}
		}

	}

	/**
	 * Does nothing when the list is empty. Otherwise it marks loading and, 800 ms later, builds
	 * one vertical batch of blocks and appends it to the container.
	 */
	void showArticles() {
		try {
		if (articles.size() > 0) {
			loading = true;
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// Offset before this batch; 0 means the first batch since a clear, so
						// earlier batches are removed before this one is added.
						int oldOffset = articleOffset;

						// Each of the five patterns has slots for 20 articles in total, one
						// network page; for example 4+3+2+1+4+1+1+2+2 here. A block whose slots
						// exceed the articles left is skipped, so a short page fills only the
						// leading blocks.
						if (position % 5 == 1) {
							addBlock(R.layout.content1, 4, layout);
							addBlock(R.layout.content2, 3, layout);
							addBlock(R.layout.content3, 2, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content1, 4, layout);

							addBlock(R.layout.content5, 1, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content6, 2, layout);
							addBlock(R.layout.content6, 2, layout);

						} else if (position % 5 == 0) {
							addBlock(R.layout.content7, 4, layout);
							addBlock(R.layout.content8, 3, layout);
							addBlock(R.layout.content3, 2, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content7, 4, layout);

							addBlock(R.layout.content5, 1, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content6, 2, layout);
							addBlock(R.layout.content6, 2, layout);

						} else if (position % 5 == 2) {
							addBlock(R.layout.content2, 3, layout);
							addBlock(R.layout.content6, 2, layout);
							addBlock(R.layout.content1, 4, layout);
							addBlock(R.layout.content3, 2, layout);

							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content1, 4, layout);

							addBlock(R.layout.content5, 1, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content6, 2, layout);

						} else if (position % 5 == 3) {
							addBlock(R.layout.content8, 3, layout);
							addBlock(R.layout.content6, 2, layout);
							addBlock(R.layout.content7, 4, layout);
							addBlock(R.layout.content3, 2, layout);

							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content7, 4, layout);

							addBlock(R.layout.content5, 1, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content6, 2, layout);

						} else if (position % 5 == 4) {
							addBlock(R.layout.content1, 4, layout);
							addBlock(R.layout.content2, 3, layout);
							addBlock(R.layout.content3, 2, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content1, 4, layout);

							addBlock(R.layout.content5, 1, layout);
							addBlock(R.layout.content4, 1, layout);

							addBlock(R.layout.content6, 2, layout);
							addBlock(R.layout.content6, 2, layout);

						}

						// A batch where no block was filled changes nothing, so the old content
						// stays on screen.
						if (layout.getChildCount() > 0) {
							layout.invalidate();
							if (oldOffset == 0) {
								if (container.getChildCount() > 0) {
									container.removeAllViewsInLayout();
								}
							}
							container.addView(layout);
						}

					} catch (Exception ex) {

					}
					// Cleared even after an exception, so later bottom reaches can load again.
					loading = false;
				}
			}, 800);
		}	} catch (Exception ex) {
			loading = false;
			ex.printStackTrace();
		}
	}

	/**
	 * Fills up to slotCount slots from articleOffset. slotCount must be 1 to 4 to fit the slot arrays,
	 * and only the first three slots have an image view. A click stores the article and opens its
	 * detail screen.
	 */
	void addBlock(final int layout_id, final int slotCount,
			LinearLayout layout) {
		try {
			final ViewGroup block_view = (ViewGroup) this.inflater.inflate(
					layout_id, null);
			if (block_view != null) {

				// A block is filled only when at least slotCount articles remain. With 20 articles
				// and offset 16, a 4-slot block is filled.
				if (articleOffset + slotCount > articles.size()) {
					return;
				}

				View ll1 = block_view.findViewById(R.id.ll1);
				View ll2 = block_view.findViewById(R.id.ll2);
				View ll3 = block_view.findViewById(R.id.ll3);
				View ll4 = block_view.findViewById(R.id.ll4);

				TextView t1 = (TextView) block_view.findViewById(R.id.title1);
				TextView t2 = (TextView) block_view.findViewById(R.id.title2);
				TextView t3 = (TextView) block_view.findViewById(R.id.title3);
				TextView t4 = (TextView) block_view.findViewById(R.id.title4);
				TextView st1 = (TextView) block_view
						.findViewById(R.id.subtitle1);
				TextView st2 = (TextView) block_view
						.findViewById(R.id.subtitle2);
				TextView st3 = (TextView) block_view
						.findViewById(R.id.subtitle3);
				TextView st4 = (TextView) block_view
						.findViewById(R.id.subtitle4);

				ImageView img1 = (ImageView) block_view
						.findViewById(R.id.image1);
				ImageView img2 = (ImageView) block_view
						.findViewById(R.id.image2);
				ImageView img3 = (ImageView) block_view
						.findViewById(R.id.image3);

				TextView[] arrT = { t1, t2, t3, t4 };
				TextView[] arrSt = { st1, st2, st3, st4 };
				ImageView[] arrImg = { img1, img2, img3, null };
				View[] ll = { ll1, ll2, ll3, ll4 };
				// Because of the check above, end is start + slotCount; with offset 16 and 4
				// slots, articles 16 through 19 fill the block.
				int start = articleOffset;
				if (start < articles.size()) {
					int end = start + slotCount;
					end = (end >= articles.size() ? articles.size() : end);
					for (int i = 0; i < slotCount; i++) {
						int index = i + start;
						final TextView titleView = arrT[i];
						final TextView subtitleView = arrSt[i];
						final ImageView img = arrImg[i];
						View itemLayout = ll[i];
						if (index < end) {
							final Article article = articles.get(index);
							// If formatting fails, the subtitle is shown empty.
							String timeString = "";
							try {
								timeString = TimeFormatter.formatTimeAgo(article
										.getTimestamp());
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (titleView != null) {
								titleView.setVisibility(View.VISIBLE);
								titleView.setText(Html.fromHtml(article.getTitle()));
							}
							if (subtitleView != null) {
								subtitleView.setVisibility(View.VISIBLE);
								subtitleView.setText(timeString);
							}
							if (img != null) {
								// An empty thumbnail leaves the image view with the visibility set
								// in its layout.
								if (!article.getThumbnail().equals("")) {
									img.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(article.getThumbnail(), img,
											imageOptions);
								}
							}

							if (itemLayout != null) {
								itemLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Saves the article to the repository first. An empty
										// source URL opens Detail2Activity and any other opens
										// DetailActivity, and both get the same extras.
										articleDb.insertNews(article);
										Intent intent = null;
										if (article.getUrlSource().equals("")) {
											intent = new Intent(getActivity(),
													Detail2Activity.class);
										} else {
											intent = new Intent(getActivity(),
													DetailActivity.class);
										}
										intent.putExtra("url_smart",
												article.getUrlSmart());
										intent.putExtra("url_source",
												article.getUrlSource());
										intent.putExtra("url_247",
												article.getUrl247());
										intent.putExtra("title",
												article.getTitle());
										intent.putExtra("id", article.getId());
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										SlideTransition.startActivity(getActivity(), intent);
									}
								});
							}

						} else {

							if (titleView != null)
								titleView.setVisibility(View.GONE);
							if (subtitleView != null)
								subtitleView.setVisibility(View.GONE);
							if (img != null)
								img.setVisibility(View.GONE);
						}
					}
					// The block goes into the batch layout, not the container. The offset moves
					// past its articles even if adding the view failed, so they are not shown
					// again.
					if (container != null) {
						try {
							layout.addView(block_view);
						} catch (Exception e) {
							e.printStackTrace();
						}

						articleOffset = end;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void fragmentBecameVisiable(int fragmentPosition) {
		// An empty container resets lastLoadTime and the list, so refreshTask one second later
		// does a real network load of page 0 instead of being skipped.
		visible = true;
		if (container.getChildCount() == 0) { // special case here
			lastLoadTime = 0;
			this.clearArticles();
		}
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 1000);
		handler.removeCallbacks(updateTask);
		// updateTask runs once right away and then every second.
		handler.post(updateTask);
		try {
			// Tracking
			com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity()
					.getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
			// Set screen name.
			tracker.setScreenName("main/category/new/magic");
			// Send a screen view.
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ex) {

		}
	}

	/**
	 * @param articleList
	 * @return true if at least one new article was added
	 */
	boolean addArticles(ArrayList<Article> articleList) {
		boolean result = false;
		try {
			for (int i = 0; i < articleList.size(); i++) {
				Article article = articleList.get(i);
				// Recording the id at once also drops repeats within the same list; a null list is
				// caught and returns false.
				if (!loadedIds.containsKey(article.getId())
						|| !loadedIds.get(article.getId())) {
					loadedIds.put(article.getId(), true);
					articles.add(article);
					result = true;
				}
			}

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Clears the loading flag after a short delay and stops the refresh indicator.
	 */
	void finishLoading() {
		// loading stays true for another 800 ms, so bottom reaches during that span are ignored.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loading = false;
			}
		}, 800);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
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
	 * cache items, to let MainActivity display
	 * 
	 * @param articleList
	 */
	static void sendToMainActivity(final ArrayList<Article> articleList) {
		MainActivity.cacheItems(articleList);
	}

	@Override
	public void fragmentBecameInVisiable(int fragmentPosition) {
		handler.removeCallbacks(updateTask);
		handler.removeCallbacks(refreshTask);
	}

}
