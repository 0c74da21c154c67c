/*
 * Shows one news category as stacked rows of article cards, built from a local NewsRepository and
 * refilled through NewsApi when too few articles are stored, on pull-to-refresh or on reaching the
 * bottom of the scroll. The flow runs reload → loadPage → NewsApi callback → save and re-read on a
 * worker thread → addItems → showRows → fillRow. These steps share the items list, offset, page,
 * loadedIds and the isLoading flag. isLoading blocks new loads and is cleared after a delay by
 * finishLoad, by showRows or by the null-result branch. Handler tasks start a refresh when the
 * fragment becomes visible and are removed on pause or hide.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.news.LoadCompleteCallback;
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

public final class CategoryFragment extends Fragment implements MyFragmentInterface {
	/**
	 * This Handler is bound to the Looper of the thread that constructs the fragment. It runs
	 * every delayed task here: the pull refresh, the retry, stopping the spinner and the delayed
	 * isLoading resets.
	 */
	Handler handler = new Handler();

	ViewGroup rootView;
	SwipeRefreshLayout swipeRefresh;
	LinearLayout container;
	MyScrollView scrollView;

	LayoutInflater inflater;
	/**
	 * onCreate replaces this default with the "url" argument. loadPage passes it to NewsApi
	 * together with the page index.
	 */
	String url = "http://news.example/api/v2/category.php?iCat=1";
	int categoryId = 1;
	/**
	 * showRows picks its row pattern by position % 5. onCreate clamps the value to zero or more,
	 * so the modulo never goes negative.
	 */
	int position = 0;

	// Reopens the database and reloads while nothing is shown and no load or build runs;
	// reschedules itself every second
	Runnable retryTask = new Runnable() {
		@Override
		public final void run() {
			if (container.getChildCount() == 0 && !isLoading) {
				try {
					database.close();
					database = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
					reload();
				} catch (Exception ex) {}
			}
			// Removing before reposting keeps at most one pending copy of this task, even when
			// post() has already queued one.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000L);
		}
	};

	/**
	 * A page-0 load that starts within cacheMillis of this time is skipped. Refresh and
	 * bottom-reached set it to 0 to force a request.
	 */
	long lastLoadTime = 0L;
	/**
	 * Index of the next page to request on bottom-reached. It is pre-incremented there and reset
	 * to 0 by clearItems.
	 */
	int page = 0;
	/**
	 * Ids of articles already in items, so addItems drops duplicates that come back from later
	 * pages or from database re-reads.
	 */
	HashMap<Integer, Boolean> loadedIds = new HashMap<Integer, Boolean>();
	NewsRepository database;
	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();

	int screenHeight = 0;
	int screenWidth = 0;

	Runnable reloadTask = new Runnable() {
		@Override
		public final void run() {
			reload();
		}
	};

	Runnable pullRefreshTask = new Runnable() {
		@Override
		public final void run() {
			loadPage(0);
		}
	};

	Boolean isActive = true;
	ArrayList<Article> items = new ArrayList<Article>();
	/**
	 * 480000 ms is 8 minutes. For example, a page-0 load 3 minutes after the last one (180000 <
	 * 480000) is skipped.
	 */
	long cacheMillis = 480000L;

	int rowCount = 0;
	/**
	 * Index of the first item in items not yet placed in a row. fillRow advances it and clearItems
	 * resets it to 0.
	 */
	int offset = 0;
	HashMap<Integer, ViewGroup> viewCache = new HashMap<Integer, ViewGroup>();

	//region Fragment events
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (screenHeight == 0 || screenWidth == 0) {
			android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		try {
			// If the argument Bundle is missing, getArguments() returns null and the call throws.
			// The exception is caught, so the fields keep the values they already hold.
			this.url = getArguments().getString("url");
			this.categoryId = getArguments().getInt("id");
			this.position = getArguments().getInt("position");
			if (position < 0) position = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The repository is opened here and reopened by retryTask. All later reads and writes go
		// through this field.
		database = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
	}

	Boolean isVisible = true;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			// The view is inflated once and reused. On later calls it is detached from its old
			// parent, if it still has one, because a view can have only one parent.
			rootView = (ViewGroup) inflater.inflate(R.layout.scr_layout_content2, container, false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		scrollView = (MyScrollView) rootView.findViewById(R.id.scrollview);
		this.container = (LinearLayout) rootView.findViewById(R.id.container);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				// A refresh during a running load is ignored. Otherwise lastLoadTime is zeroed so
				// the cache window in loadPage cannot skip the request.
				if (!CategoryFragment.this.isLoading) {
					lastLoadTime = 0L;
					loadPage(0);
				}
			}
		});
		swipeRefresh.setColorScheme(R.color._blue_bright, R.color._green_light, R.color._orange_light, R.color._red_light);

		scrollView.setOnBottomReachedListener(new MyScrollView.OnBottomReachedListener() {
			@Override
			public final void onBottomReached() {
				if (CategoryFragment.this.isLoading) {
					return;
				}
				lastLoadTime = 0L;
				// page is incremented before the call, so an ignored call inside loadPage still
				// moves the counter forward.
				loadPage(++page);
			}
		});

		// The stored list is shown or refetched on every view creation, including when the
		// inflated view is reused.
		reload();
		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
		isVisible = false;
		// isVisible is set to false and all three repeating or delayed load tasks are cancelled,
		// so no reload runs against a paused fragment.
		handler.removeCallbacks(pullRefreshTask);
		handler.removeCallbacks(reloadTask);
		handler.removeCallbacks(retryTask);
	}

	/**
	 * Reads page 0 from the database. Because every row pattern in showRows uses 20 items, fewer
	 * than 20 cannot fill a block. For example, with 12 stored articles the list is cleared and
	 * fetched from the network instead. With 20 or more, the rows are built straight away.
	 */
	final void reload() {
		clearItems();
		addItems(database.getNewsByCatId(categoryId, 0));

		if (items.size() < 20) {
			clearItems();
			loadPage(0);
			lastLoadTime = System.currentTimeMillis();
		} else {
			showRows();
		}
	}
	//endregion

	Boolean isLoading = false;

	/**
	 * Requests one page through NewsApi. The result is saved to the database, and that page is
	 * read back for display. The call does nothing while isLoading is set.
	 */
	final void loadPage(final int page) {
		if (isLoading) return;
		if (System.currentTimeMillis() - lastLoadTime < cacheMillis && page == 0) {
			finishLoad();
			return;
		}
		// isLoading is set before the request, so a second refresh, scroll or retry cannot start
		// an overlapping load.
		isLoading = true;
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					try {
						swipeRefresh.setRefreshing(true);
					} catch (Exception ex) {
					}
				}
			});

			// The spinner is hidden after 5 seconds whatever the request does; the task is
			// reposted so only the latest deadline counts.
			handler.removeCallbacks(stopRefreshTask);
			handler.postDelayed(stopRefreshTask, 5000L);
		} catch (Exception ex) {
		}

		// A page-0 load replaces the list, so the old items, offset and ids are dropped before the
		// new result arrives.
		if (page == 0) {
			clearItems();
		}
		lastLoadTime = System.currentTimeMillis();
		NewsApi api = new NewsApi(new LoadCompleteCallback() {
			@Override
			public final void complete(final ArrayList<Article> newItems) {
				// A null result ends the load: isLoading clears 800 ms later. Nothing hides the
				// spinner here except the pending stopRefreshTask.
				if (newItems == null) {
					handler.postDelayed(new Runnable() {
						@Override
						public final void run() { isLoading = false; }
					}, 800L);
					return;
				}

				new Thread(new Runnable() {
					@Override
					public final void run() {
						// The insert runs off the handler thread. The page is then read back from
						// the database on the handler thread, and rows are built only if addItems
						// found new ids; otherwise the load ends.
						database.saveNewsList(newItems, false);
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// The page is read back from the database by category and page
								// index rather than from newItems. What is shown is therefore
								// whatever the repository returns for that page.
								if (addItems(database.getNewsByCatId(categoryId, page))) {
									handler.postDelayed(new Runnable() {
										@Override
										public final void run() {
											showRows();
										}
									}, 100L);
								} else {
									finishLoad();
								}
							}
						}, 100L);
					}
				}).start();
			}
		}, getActivity());
		api.setTimeout(20000);
		api.loadPage(this.url, page);
	}

	/**
	 * Builds one block of rows from the unplaced items 800 ms later and appends it to container.
	 * isLoading stays true for that delay, so no load starts while the block is built.
	 */
	final void showRows() {
		try {
			if (items.size() > 0) {
				isLoading = true;
				container.postDelayed(new Runnable() {
					@Override
					public final void run() {
						try {
							LinearLayout llcontainer = new LinearLayout(getActivity());
							llcontainer.setOrientation(LinearLayout.VERTICAL);
							llcontainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							// offset is captured before fillRow moves it. A value of 0 means this
							// block starts the list, so the rows shown earlier are removed before
							// it is added.
							int _offset = offset;

							// Every pattern uses exactly 20 items, for example 4+3+2+1+4+1+1+2+2 =
							// 20. Because fillRow needs as many items as it uses, the last row
							// appears once 20 items are held.
							if (position % 5 == 0) {
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content2, 3, llcontainer);
								fillRow(R.layout.content3, 2, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content5, 1, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
							} else if (position % 5 == 1) {
								fillRow(R.layout.content7, 4, llcontainer);
								fillRow(R.layout.content8, 3, llcontainer);
								fillRow(R.layout.content3, 2, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content7, 4, llcontainer);
								fillRow(R.layout.content5, 1, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
							} else if (position % 5 == 2) {
								fillRow(R.layout.content2, 3, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content3, 2, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content5, 1, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
							} else if (position % 5 == 3) {
								fillRow(R.layout.content8, 3, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
								fillRow(R.layout.content7, 4, llcontainer);
								fillRow(R.layout.content3, 2, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content7, 4, llcontainer);
								fillRow(R.layout.content5, 1, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
							} else if (position % 5 == 4) {
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content2, 3, llcontainer);
								fillRow(R.layout.content3, 2, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content1, 4, llcontainer);
								fillRow(R.layout.content5, 1, llcontainer);
								fillRow(R.layout.content4, 1, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
								fillRow(R.layout.content6, 2, llcontainer);
							}

							// A block with no rows is not added. This happens when fewer items
							// remain than the first row of the pattern needs.
							if (llcontainer.getChildCount() > 0) {
								llcontainer.invalidate();
								if (_offset == 0 && container.getChildCount() > 0) {
									container.removeAllViewsInLayout();
								}
								container.addView(llcontainer);
							}
						} catch (Exception ex) {
						}
						// This runs whether the build succeeded or threw, so a failed build cannot
						// leave loads blocked.
						isLoading = false;
					}
				}, 800L);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isLoading = false;
		}
	}

	/**
	 * Builds one row from the next showCount items starting at offset. A row is added only when
	 * at least as many items remain as it needs: with 10 items, offset 6 and showCount 4, 6 + 4 <=
	 * 10 holds, so the row is added; with offset 7 it is skipped and offset stays put.
	 */
	final void fillRow(int layoutId, final int showCount, LinearLayout llcontainer) {
		try {
			// Inflating with a null root gives a row without parent layout params. llcontainer
			// supplies its own when the row is added.
			ViewGroup view = (ViewGroup) inflater.inflate(layoutId, null);
			if (view != null && offset + showCount <= items.size()) {
				View layout1 = view.findViewById(R.id.ll1);
				View layout2 = view.findViewById(R.id.ll2);
				View layout3 = view.findViewById(R.id.ll3);
				View layout4 = view.findViewById(R.id.ll4);

				TextView title1 = (TextView) view.findViewById(R.id.title1);
				TextView title2 = (TextView) view.findViewById(R.id.title2);
				TextView title3 = (TextView) view.findViewById(R.id.title3);
				TextView title4 = (TextView) view.findViewById(R.id.title4);

				TextView subtitle1 = (TextView) view.findViewById(R.id.subtitle1);
				TextView subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
				TextView subtitle3 = (TextView) view.findViewById(R.id.subtitle3);
				TextView subtitle4 = (TextView) view.findViewById(R.id.subtitle4);

				ImageView img1 = (ImageView) view.findViewById(R.id.image1);
				ImageView img2 = (ImageView) view.findViewById(R.id.image2);
				ImageView img3 = (ImageView) view.findViewById(R.id.image3);

				int rowOffset = offset;
				TextView[] titles = new TextView[]{title1, title2, title3, title4};
				TextView[] subtitles = new TextView[]{subtitle1, subtitle2, subtitle3, subtitle4};
				// A row has only three image slots, so a fourth item gets no image.
				ImageView[] images = new ImageView[]{img1, img2, img3, null};
				View[] layouts = new View[]{layout1, layout2, layout3, layout4};
				if (rowOffset < items.size()) {
					// With the guard above, offset + showCount never exceeds the list size, so
					// rowEnd equals offset + showCount.
					int rowEnd = rowOffset + showCount >= items.size() ? items.size() : rowOffset + showCount;
					for (int i = 0; i < showCount; i++) {
						int pos = i + rowOffset;
						TextView title = titles[i];
						TextView subtitle = subtitles[i];
						ImageView img = images[i];
						View itemLayout = layouts[i];
						if (pos < rowEnd) {
							final Article article = items.get(pos);
							String timeAgo = "";
							try {
								timeAgo = TimeFormatter.formatTimeAgo(article.getTimestamp());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (title != null) {
								title.setVisibility(View.VISIBLE);
								title.setText(Html.fromHtml(article.getTitle()));
							}
							if (subtitle != null) {
								subtitle.setVisibility(View.VISIBLE);
								subtitle.setText(timeAgo);
							}
							// An empty thumbnail leaves the image view in its layout-defined
							// visibility; only non-empty thumbnails are loaded and shown.
							if (img != null && !article.getThumbnail().equals("")) {
								img.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(article.getThumbnail(), img, imageOptions);
							}
							if (itemLayout != null) {
								itemLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public final void onClick(View v) {
										// The clicked article is stored again before leaving. An
										// empty source URL opens Detail2Activity, and any other
										// value opens DetailActivity. Both receive the same
										// extras.
										database.insertNews(article);
										Intent intent = null;
										if (article.getUrlSource().equals("")) {
											intent = new Intent(CategoryFragment.this.getActivity(), Detail2Activity.class);
										} else {
											intent = new Intent(CategoryFragment.this.getActivity(), DetailActivity.class);

										}
										intent.putExtra("url_smart", article.getUrlSmart());
										intent.putExtra("url_source", article.getUrlSource());
										intent.putExtra("url_247", article.getUrl247());
										intent.putExtra("title", article.getTitle());
										intent.putExtra("id", article.getId());
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										SlideTransition.startActivity(CategoryFragment.this.getActivity(), intent);
									}
								});
							}
						} else {
							if (title != null) {
								title.setVisibility(View.GONE);
							}
							if (subtitle != null) {
								subtitle.setVisibility(View.GONE);
							}
							if (img != null) {
								img.setVisibility(View.GONE);
							}
						}
					}

					//render the row got data
					if (container != null) {
						try {
							llcontainer.addView(view);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// offset advances even if addView threw, because the catch above does not
						// stop this assignment. The next row therefore starts after this one's
						// items.
						offset = rowEnd;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//region Fragment interactions
	@Override
	public final void fragmentBecameVisiable(int currentVisible) {
		isVisible = true;
		if (container.getChildCount() == 0) {
			lastLoadTime = 0L;
			clearItems();
		}
		handler.removeCallbacks(pullRefreshTask);
		handler.postDelayed(pullRefreshTask, 1000L);
		handler.removeCallbacks(retryTask);
		handler.post(retryTask);

		try {
			// Sends a screen view named after the category id. Any failure getting or using the
			// tracker is ignored.
			Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
			tracker.setScreenName("main/category/" + this.categoryId + "/magic");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ex) {

		}
	}

	@Override
	public final void fragmentBecameInVisiable(int currentVisible) {
		handler.removeCallbacks(pullRefreshTask);
		handler.removeCallbacks(retryTask);
	}
	//endregion

	private void clearItems() {
		try {
			items.clear();
			offset = 0;
			page = 0;
			loadedIds.clear();
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends articles whose ids are not yet in loadedIds and returns whether any were added. For
	 * example, with id 5 loaded, [5, 7] adds 7 and returns true, while [5] returns false. A null
	 * list throws inside the try and returns false.
	 */
	final boolean addItems(ArrayList<Article> _items) {
		boolean needChange = false;
		try {
			for (int i = 0; i < _items.size(); i++) {
				Article article = _items.get(i);
				if (!loadedIds.containsKey(article.getId()) || loadedIds.get(article.getId()) != true) {
					loadedIds.put(article.getId(), true);
					items.add(article);
					needChange = true;
				}
			}
		} catch (Exception ex) {
		}
		return needChange;
	}

	/**
	 * Only hides the spinner on the UI thread; isLoading is left unchanged.
	 */
	Runnable stopRefreshTask = new Runnable() {
		@Override
		public final void run() {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						try {
							swipeRefresh.setRefreshing(false);
						} catch (Exception ex) {}
					}
				});
			} catch (Exception ex) {}
		}
	};

	/**
	 * Ends a load with nothing to build. The spinner is hidden at once, and isLoading clears 800
	 * ms later, which briefly blocks new loads.
	 */
	final void finishLoad() {
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() { isLoading = false; }
		}, 800L);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					try {
						swipeRefresh.setRefreshing(false);
					} catch (Exception ex) {}
				}
			});
		} catch (Exception ex) {}
	}

	/**
	 * Static pass-through that hands a list to MainActivity.cacheItems.
	 */
	static void forwardToMain(ArrayList<Article> newItems) {
		MainActivity.cacheItems(newItems);
	}
}
