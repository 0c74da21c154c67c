/*
 * Shows a paged list of news for one category, filled first from the local store and otherwise
 * from the network. loadInitialData takes stored page 0 and falls back to loadPage(0) when fewer
 * than 20 articles are stored. Pull-to-refresh, reaching the end of the list and becoming visible
 * all call loadPage, which is gated by the loading flag and by a five-minute rule for page 0.
 * Articles pass through addNewItems, which drops ids already in loadedIds, into the fragment's
 * items list; the adapter's replaceItems then copies that list, hiding read articles. Tapping a
 * row stores the article and opens a detail screen, and the shared MainActivity.readArticleIds
 * drives the read marks.
 */
package com.ralrivo.readzo.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.td.news.NewsApi;
import com.td.slideactivity.SlideTransition;
import com.td.util.TimeFormatter;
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

/**
 * Implements MyFragmentInterface, so visibility changes arrive through fragmentBecameVisiable and
 * fragmentBecameInVisiable.
 */
public final class NewCategoryFragment extends Fragment implements MyFragmentInterface {
  /**
   * Built without a Looper argument, so it posts to the thread that constructs the fragment; the
   * delayed refresh, spinner and loading-flag runnables all go through it.
   */
  Handler handler = new Handler();
  ViewGroup rootView;
  LayoutInflater inflater;
  String url = "http://tin247.com/api/v2/category.php?iCat=1";
  int categoryId = 1;
  int position = 0;
  /**
   * Wall-clock millis when the last load started. The refresh and scroll listeners set it to 0,
   * which always lets the next page-0 request pass the five-minute check in loadPage.
   */
  long lastRefreshTime = 0;
  /**
   * Index of the last requested page; the scroll listener pre-increments it and clearItems resets
   * it to 0.
   */
  int page = 0;

  /**
   * Ids already appended to items; addNewItems checks it to keep duplicates out across pages, and
   * clearItems empties it.
   */
  HashMap<Integer, Boolean> loadedIds = new HashMap<>();
  /**
   * Shared image options: memory and disk caching, EXIF orientation, ARGB_8888 bitmaps and
   * power-of-two downsampling.
   */
  DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

  int screenHeight = 0;
  int screenWidth = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (screenHeight == 0 || screenWidth == 0) {
      Display display = getActivity().getWindowManager().getDefaultDisplay();

      screenWidth = display.getWidth();
      screenHeight = display.getHeight();
    }
    inflater = (LayoutInflater) getActivity()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A null argument bundle throws at the first read, is printed, and leaves every default in
    // place; a negative position becomes 0.
    try {
      url = getArguments().getString("url");
      categoryId = getArguments().getInt("id");
      position = getArguments().getInt("position");
      if (position < 0) position= 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The repository wraps the database from DatabaseFactory; loadInitialData and the row click
    // handler use it.
    store = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
  }

  /**
   * Runs loadInitialData; onPause removes any pending post of it.
   */
  Runnable initDataRunnable = new Runnable() {
    @Override
    public void run() {
      loadInitialData();

    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is built once per fragment instance and kept in rootView. On later calls the cached
    // view is detached from its old parent so it can be returned again, since a view that still
    // has a parent cannot be added to a new one.
    if (rootView == null) {
      rootView = (ViewGroup) inflater.inflate(R.layout.scr_layout_content_list, container, false);
      refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
      refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh while a load runs is ignored; otherwise lastRefreshTime is zeroed so the
            // five-minute check in loadPage cannot skip this request from the user.
            if (!loading) {
              lastRefreshTime = 0;
              loadPage(0);
            }
        }
      });
      refreshLayout.setColorScheme(R.color._blue_bright, R.color._green_light, R.color._orange_light, R.color._red_light);
      listView = (ListView) rootView.findViewById(R.id.list);
      adapter = new NewListAdapter();
      listView.setAdapter(adapter);
      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // Load the next page once the end of the list is reached
          if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !loading) {
            // Example: with 20 rows and rows 12 to 19 visible, 12 + 8 == 20, so page goes from 0
            // to 1 and loadPage(1) runs; the loading flag then stops repeats while that page is
            // fetched.
            lastRefreshTime = 0;
            loadPage(++page);
          }
        }
      });
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
          // The tapped article is written to the store before the detail screen opens.
          Article article = adapter.getArticle(position);
          store.insertNews(article);
          Intent intent;
          // getUrlSource() must not be null. An empty source URL opens Detail2Activity, any other
          // opens DetailActivity.
          if (article.getUrlSource().equals("")) {
            intent = new Intent(getActivity(), Detail2Activity.class);
          } else {
            intent = new Intent(getActivity(), DetailActivity.class);
          }
          // Both detail screens receive the three URL variants, the title and the id under these
          // keys.
          intent.putExtra("url_smart", article.getUrlSmart());
          intent.putExtra("url_source", article.getUrlSource());
          intent.putExtra("url_247", article.getUrl247());
          intent.putExtra("title", article.getTitle());
          intent.putExtra("id", article.getId());
          // With SINGLE_TOP, a detail screen already at the top of the stack takes the intent
          // instead of a new copy being stacked.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          SlideTransition.startActivity(getActivity(), intent);
        }
      });
      // The first build fills the list at once, from the store or from the network.
      loadInitialData();
    } else if (rootView.getParent() != null) {
      ((ViewGroup) rootView.getParent()).removeView(rootView);
    }
    return rootView;
  }

  NewsRepository store;
  @Override
  public void onResume() {
    super.onResume();
    try {
      // Redraws rows so the read marks follow MainActivity.readArticleIds. Any failure is
      // ignored.
      adapter.notifyDataSetChanged();
    } catch (Exception e) {
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pending refresh and initial-load posts are dropped so nothing new starts while the fragment
    // is paused.
    resumed = false;
    handler.removeCallbacks(refreshRunnable);
    handler.removeCallbacks(initDataRunnable);
  }

  /**
   * Posted 800 ms after the fragment becomes visible, on a new thread; loadPage sends its view
   * work to the UI thread itself. loading is cleared first so an earlier unfinished request cannot
   * block this one, but page 0 still obeys the five-minute check, so revisiting within 300000 ms
   * only stops the spinner.
   */
  Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      new Thread(new Runnable() {
        @Override
        public void run() {
          loading = false;
          loadPage(0);
        }
      }).start();
    }
  };

  Boolean enabled = true;
  /**
   * Keeps its own list of rows to show; replaceItems fills it from the fragment's items list and
   * filters out read articles.
   */
  final class NewListAdapter extends BaseAdapter {

    ArrayList<Article> items = new ArrayList<>();

    @Override
    public Object getItem(int position) {
      return getArticle(position);
    }

    public void replaceItems(ArrayList<Article> items) {
      try {
        // The old rows are dropped first, so the adapter holds only what this call passes in.
        this.items.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Hidden articles are recorded in MainActivity.readArticleIds, so later passes and the
        // read marks agree. The preference is on unless set otherwise.
        if (prefs.getBoolean("hiddenReadNews", true)) {
          // Skip news already read; fall back to the full list if nothing is left
          for (int i = 0; i < items.size(); i++) {
            // An article counts as read when its download status is 1 or its id is already in
            // readArticleIds.
            if (items.get(i).getDownload() == 1 || MainActivity.readArticleIds.containsKey(items.get(i).getId())) {
              MainActivity.readArticleIds.put(items.get(i).getId(), true);
              continue;
            }
            Log.e("Minh", "addddddddddddddd");
            this.items.add(items.get(i));
          }
          // Example: 20 input articles that are all read leave this.items empty, so all 20 are
          // shown; with 18 read, only the 2 unread ones appear.
          if (this.items.size() == 0) this.items.addAll(items);
        } else {
          this.items.addAll(items);
        }
      } catch (Exception e) {
      }

      // The notification is posted to the UI thread so replaceItems can be called from any thread;
      // a missing activity throws here and is swallowed.
      try {
        getActivity().runOnUiThread(new Runnable() {
          @Override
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
    public int getCount() {
      return items.size();
    }

    public Article getArticle(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, so row ids carry no meaning for this list.
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
      NewListViewHolder holder;
      // Row views are reused; the holder caches the widgets of both the header and the normal row,
      // so either layout can be shown in a recycled view.
      if (view == null) {
        view = getActivity().getLayoutInflater().inflate(R.layout.scr_news_list_item, viewgroup, false);
        holder = new NewListViewHolder();
        holder.title = (TextView) view.findViewById(R.id.name);
        holder.description = (TextView) view.findViewById(R.id.des);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumb);
        holder.headerTitle = (TextView) view.findViewById(R.id.name_header);
        holder.headerDescription = (TextView) view.findViewById(R.id.des_header);
        holder.headerThumbnail = (ImageView) view.findViewById(R.id.thumb_header);
        holder.headerLayout = view.findViewById(R.id.header_layout);
        holder.itemLayout = view.findViewById(R.id.item_layout);
        holder.readMark = view.findViewById(R.id.read);
        holder.author = (TextView) view.findViewById(R.id.author);
        holder.views = (TextView) view.findViewById(R.id.views);
        view.setTag(holder);
      } else {
        holder = (NewListViewHolder) view.getTag();
      }
      Article article = items.get(position);
      // The first item is shown as a large header unless it only has a placeholder image
      if (position <= 0 && !article.getThumbnail().contains("/0.jpg") && !article.getThumbnail().contains("/1.jpg") && !article.getThumbnail().contains("/2.jpg")) {
        // Example: a first article whose thumbnail ends in "/5.jpg" gets the header with
        // getThumbnailFull; one ending in "/1.jpg" falls to the normal row.
        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.itemLayout.setVisibility(View.GONE);
        holder.headerTitle.setText(Html.fromHtml(article.getTitle()).toString());
        String timeAgo = "";
        // A timestamp the formatter rejects is printed and leaves the time text empty.
        try {
          timeAgo = TimeFormatter.formatTimeAgo(article.getTimestamp());
        } catch (Exception e) {
          e.printStackTrace();
        }
        holder.headerDescription.setText(timeAgo);
        // Clearing the bitmap first stops a recycled view from showing the previous article's
        // picture while the new one loads.
        holder.headerThumbnail.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(article.getThumbnailFull(), holder.headerThumbnail, imageOptions);
      } else {
        holder.headerLayout.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.VISIBLE);
        holder.title.setText(Html.fromHtml(article.getTitle()).toString());
        String timeAgo = "";
        try {
          timeAgo = TimeFormatter.formatTimeAgo(article.getTimestamp());
        } catch (Exception e) {
          e.printStackTrace();
        }
        holder.description.setText(timeAgo);
        holder.thumbnail.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(article.getThumbnail(), holder.thumbnail, imageOptions);
      }

      // Read status 1 is copied into readArticleIds so replaceItems hides the article on its next
      // pass.
      if (article.getDownload() == 1) MainActivity.readArticleIds.put(article.getId(), true);
      // Both branches set the visibility because a recycled row may still show the previous
      // article's mark.
      if (article.getDownload() == 1 || MainActivity.readArticleIds.containsKey(article.getId())) {
        holder.readMark.setVisibility(View.VISIBLE);
      } else {
        holder.readMark.setVisibility(View.GONE);
      }
      holder.views.setText(article.getViews());
      holder.author.setText(article.getAuthor());
      return view;
    }

  }

  /**
   * Articles collected across pages in load order; addNewItems appends, clearItems empties, and
   * the adapter receives a filtered copy.
   */
  ArrayList<Article> items = new ArrayList<>();

  /**
   * 300000 ms is five minutes, the least gap before page 0 is fetched again unless lastRefreshTime
   * was zeroed.
   */
  long refreshIntervalMs = 300000L;
  int loadCount = 0;
  int pageOffset = 0;

  Boolean resumed = true;
  /**
   * Set by loadPage and set back to false by stopRefreshing after 800 ms or by refreshRunnable;
   * while it is true, loadPage, the refresh listener and the scroll listener do nothing.
   */
  Boolean loading = false;

  /**
   * Example: 12 stored articles are below 20, so the list is cleared and page 0 comes from the
   * network; 25 stored articles go straight to the adapter. lastRefreshTime is set again once the
   * request has started.
   */
  void loadInitialData() {
    clearItems();
    addNewItems(store.getTopNews(0));
    if (items.size() < 20) {
      clearItems();
      loadPage(0);
      lastRefreshTime = System.currentTimeMillis();
    } else {
      adapter.replaceItems(items);
    }
  }

  void loadPage(final int page) {
    // A request made while one is in progress is dropped, including next pages triggered by
    // scrolling.
    if (loading) return;
    // Skip reloading the first page if it was refreshed recently
    if (System.currentTimeMillis() - lastRefreshTime < refreshIntervalMs && page == 0) {
      // Example: page 0 loaded 2 minutes ago gives 120000 < 300000, so the request ends here and
      // only the spinner is hidden.
      stopRefreshing();
      return;
    }
    loading = true;
    try {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            refreshLayout.setRefreshing(true);
          } catch (Exception e) {
          }
        }
      });
      // The spinner is forced off 5000 ms later even if no result arrives; any older pending hide
      // is removed first, so the 5000 ms count from this request.
      handler.removeCallbacks(hideRefreshRunnable);
      handler.postDelayed(hideRefreshRunnable, 5000);
    } catch (Exception e) {
    }
    // Page 0 starts over: items, page, pageOffset and loadedIds are reset, so a fresh first page
    // is not filtered out as duplicates.
    if (page == 0) {
      clearItems();
    }
    lastRefreshTime = System.currentTimeMillis();
    // The callback is built with this fragment and the requested page; the 20 passed to loadNew
    // equals the threshold loadInitialData uses.
    NewsApi api = new NewsApi(new NewCategoryCallback(this, page), getActivity());
    api.setTimeout(20000);
    api.loadNew(20, page, 0);
  }

  void clearItems() {
    try {
      items.clear();
      pageOffset =  0;
      page = 0;
      loadedIds.clear();
    } catch (Exception e) {
    }
  }

  /**
   * Returns true when at least one article was new. Example: with 5 and 7 in loadedIds, news ids
   * 5, 8, 8 append one article with id 8 and return true; a null list throws inside the try and
   * returns false.
   */
  boolean addNewItems(ArrayList<Article> news) {
    boolean added = false;
    try {
      for (int i = 0; i < news.size(); i++) {
        Article article = news.get(i);
        if (!loadedIds.containsKey(article.getId()) || !loadedIds.get(article.getId())) {
          loadedIds.put(article.getId(), true);
          items.add(article);
          added = true;
        }
      }
    } catch (Exception e) {

    }
    return added;
  }

  /**
   * Passes the list to MainActivity's static cacheItems.
   */
  static void forwardToMain(ArrayList<Article> items) {
    MainActivity.cacheItems(items);
  }

  /**
   * Posted by loadPage 5000 ms after a load starts, to hide the spinner; failures such as a
   * missing activity are swallowed.
   */
  Runnable hideRefreshRunnable = new Runnable() {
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

  /**
   * The spinner hides at once while loading stays true for another 800 ms, so loadPage keeps
   * rejecting calls, such as an end-of-list scroll, during that window.
   */
  void stopRefreshing() {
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

  NewListAdapter adapter;
  ListView listView;
  SwipeRefreshLayout refreshLayout;
  /**
   * Each time the fragment becomes visible, a pending refresh is cancelled and a new one is posted
   * 800 ms later, so quick swipes past this tab start at most one load. A screen view then goes to
   * the app tracker, and any failure is ignored.
   */
  @Override
  public void fragmentBecameVisiable(int position) {
    resumed = true;
    handler.removeCallbacks(refreshRunnable);
    handler.postDelayed(refreshRunnable, 800);
    try {
      Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
      tracker.setScreenName("main/category/new/list");
      tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    } catch (Exception e) {
    }
  }

  /**
   * Caches a row's widgets in the view tag so getView avoids repeated findViewById lookups.
   */
  final static class NewListViewHolder {
    TextView title;
    TextView description;
    ImageView thumbnail;
    TextView headerTitle;
    TextView headerDescription;
    ImageView headerThumbnail;
    View headerLayout;
    View itemLayout;
    View readMark;
    TextView author;
    TextView views;
  }

  @Override
  public void fragmentBecameInVisiable(int position) {
    // Only the pending visibility refresh is cancelled; a load already running continues.
    handler.removeCallbacks(refreshRunnable);
  }
}
