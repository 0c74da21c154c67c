/*
 * Lists the articles returned by store.getReadNews, reloading them when the view is built, on
 * pull-to-refresh and each time the fragment becomes visible. loadData reads the store on a new
 * thread and then posts to the handler, where clearItems, addNewItems and showItems rebuild items
 * and copy it into the adapter on the UI thread. Tapping a row opens a two-choice dialog: the
 * first choice stores the article and opens its detail screen, the second shares its title and
 * link as plain text. Unlike NewCategoryFragment, there is no paging, no loading flag and no
 * refresh throttle.
 */
package com.ralrivo.readzo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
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
import com.td.slideactivity.SlideTransition;
import com.td.util.TimeFormatter;
import com.ralrivo.readzo.Detail2Activity;
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.view.MyFragmentInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class ReadCategoryFragment extends Fragment implements MyFragmentInterface {
  /**
   * Built without a Looper argument, so posts run on the thread that constructs the fragment;
   * loadData returns its results through it.
   */
  Handler handler = new Handler();
  ViewGroup rootView;
  LayoutInflater inflater;
  String url = "http://tin247.com/api/v2/category.php?iCat=1";
  int categoryId = 1;
  int position = 0;
  long lastRefreshTime = 0;
  int page = 0;

  /**
   * Because clearItems runs before every addNewItems call, this only removes duplicates within one
   * load; for example, ids 3, 3, 4 from the store show as 3 and 4.
   */
  HashMap<Integer, Boolean> loadedIds = new HashMap<>();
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
    // A null argument bundle throws at the first read, is printed, and leaves the defaults; a
    // negative position becomes 0.
    try {
      url = getArguments().getString("url");
      categoryId = getArguments().getInt("id");
      position = getArguments().getInt("position");
      if (position < 0) position= 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The repository over the database from DatabaseFactory; loadData reads from it and the reopen
    // choice writes to it.
    store = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
  }

  Runnable initDataRunnable = new Runnable() {
    @Override
    public void run() {
      loadData();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is built once and cached in rootView; later calls detach it from its old parent so
    // it can be returned again.
    if (rootView == null) {
      rootView = (ViewGroup) inflater.inflate(R.layout.scr_layout_content_list, container, false);
      refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
      refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // No refresh is ever skipped here: each pull starts a fresh read of the store, and
            // showItems stops the spinner.
            loadData();
        }
      });
      refreshLayout.setColorScheme(R.color._blue_bright, R.color._green_light, R.color._orange_light, R.color._red_light);
      listView = (ListView) rootView.findViewById(R.id.list);
      adapter = new ReadListAdapter();
      listView.setAdapter(adapter);
      // The scroll listener does nothing, because loadData delivers the whole list in one go and
      // there is no next page.
      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
      });
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
          final Article article = adapter.getArticle(position);
          // The dialog choices are told apart by index: which is 0 for the first and 1 for the
          // second.
          String[] listItem = {"Đọc lại tin", "Chia sẻ tin"};
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle("ReadZo");
          builder.setItems(listItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              if (which == 0) {
                // Reopening writes the article to the store before the detail screen starts, as a
                // tap does in NewCategoryFragment.
                store.insertNews(article);
                Intent intent;
                // getUrlSource() must not be null. An empty source URL opens Detail2Activity, any
                // other opens DetailActivity.
                if (article.getUrlSource().equals("")) {
                  intent = new Intent(getActivity(), Detail2Activity.class);
                } else {
                  intent = new Intent(getActivity(), DetailActivity.class);
                }
                intent.putExtra("url_smart", article.getUrlSmart());
                intent.putExtra("url_source", article.getUrlSource());
                intent.putExtra("url_247", article.getUrl247());
                intent.putExtra("title", article.getTitle());
                intent.putExtra("id", article.getId());
                // With SINGLE_TOP, a detail screen already on top takes the intent instead of a
                // new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SlideTransition.startActivity(getActivity(), intent);
              } else if (which == 1) {
                // Example: a title "<b>A</b>" and link L give the text "A L"; the subject is the
                // stripped title behind a fixed bracketed prefix.
                Intent shareIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    Html.fromHtml(article.getTitle()).toString() + " " + article.getUrl247());
                shareIntent
                    .putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        "[Tin247] " + Html.fromHtml(article.getTitle()).toString());
                // The chooser lets the user pick the app that receives the shared text.
                startActivity(Intent.createChooser(shareIntent, "Lựa chọn"));
              }
            }
          });
          // The positive button only dismisses the dialog; no choice is acted on.
          builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
            }
          });
          builder.create().show();
        }
      });
      // The first build starts loading at once.
      loadData();
    } else if (rootView.getParent() != null) {
      ((ViewGroup) rootView.getParent()).removeView(rootView);
    }
    return rootView;
  }

  NewsRepository store;
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    enabled = false;
  }

  Boolean enabled = true;
  final class ReadListAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the rows; replaceItems refills it.
     */
    ArrayList<Article> items = new ArrayList<>();

    @Override
    public Object getItem(int position) {
      return getArticle(position);
    }

    /**
     * Copies the given list, so later changes to the fragment's items do not reach the rows until
     * the next call. notifyDataSetChanged updates views, so callers use the UI thread, as
     * showItems does.
     */
    public void replaceItems(ArrayList<Article> items) {
      this.items.clear();
      this.items.addAll(items);
      notifyDataSetChanged();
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
      // Every row reports id 0.
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
      ReadListViewHolder holder;
      // Row views are reused through the holder stored in the view tag.
      if (view == null) {
        view = getActivity().getLayoutInflater().inflate(R.layout.scr_news_list_item, viewgroup, false);
        holder = new ReadListViewHolder();
        holder.title = (TextView) view.findViewById(R.id.name);
        holder.description = (TextView) view.findViewById(R.id.des);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumb);
        holder.author = (TextView) view.findViewById(R.id.author);
        holder.views = (TextView) view.findViewById(R.id.views);
        view.setTag(holder);
      } else {
        holder = (ReadListViewHolder) view.getTag();
      }
      Article article = items.get(position);
      holder.title.setText(Html.fromHtml(article.getTitle()).toString());
      String timeAgo = "";
      try {
        timeAgo = TimeFormatter.formatTimeAgo(article.getTimestamp());
      } catch (Exception e) {
        e.printStackTrace();
      }
      holder.description.setText(timeAgo);
      // Clearing the bitmap first stops a recycled view from showing the previous picture while
      // the new one loads.
      holder.thumbnail.setImageBitmap(null);
      ImageLoader.getInstance().displayImage(article.getThumbnail(), holder.thumbnail, imageOptions);
      // CENTER_CROP scales the image uniformly until it covers the view, then trims the overflow
      // around the center.
      holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      holder.views.setText(article.getViews());
      holder.author.setText(article.getAuthor());
      return view;
    }

  }

  /**
   * Rebuilt from scratch on every load and then copied into the adapter.
   */
  ArrayList<Article> items = new ArrayList<>();

  /**
   * Each call starts its own thread, so the store read stays off the handler's thread while the
   * list changes happen back on it. When two calls overlap, each rebuilds items in turn, so the
   * later post decides what is shown.
   */
  void loadData() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final ArrayList<Article> news = store.getReadNews();
        handler.post(new Runnable() {
          @Override
          public void run() {
            clearItems();
            addNewItems(news);
            showItems();
          }
        });
      }
    }).start();
  }

  /**
   * Resets the page counter and loadedIds along with the list, so the next addNewItems accepts
   * every id again.
   */
  void clearItems() {
    try {
      items.clear();
      page = 0;
      loadedIds.clear();
    } catch (Exception e) {
    }
  }

  /**
   * Returns true when any article was appended; a null list throws inside the try and returns
   * false with items unchanged.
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
   * Stops the spinner and copies items into the adapter on the UI thread; a missing activity or
   * view makes this a silent no-op.
   */
  void showItems() {
    try {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            refreshLayout.setRefreshing(false);
            adapter.replaceItems(items);
            adapter.notifyDataSetChanged();
          } catch (Exception e) {
          }
        }
      });
    } catch (Exception e) {

    }
  }

  /**
   * Hides the spinner on the UI thread; failures such as a missing activity are swallowed.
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

  ReadListAdapter adapter;
  ListView listView;
  SwipeRefreshLayout refreshLayout;
  Boolean visible = true;
  /**
   * Every visit reloads from the store, so the list matches the store at that moment; a screen
   * view then goes to the app tracker, and any failure is ignored.
   */
  @Override
  public void fragmentBecameVisiable(int position) {
    enabled = true;
    loadData();
    try {
      Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
      tracker.setScreenName("main/category/read");
      tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    } catch (Exception e) {
    }
  }

  /**
   * Holds only the normal-row widgets, since this list never shows the header layout.
   */
  final static class ReadListViewHolder {
    TextView title;
    TextView description;
    ImageView thumbnail;
    TextView author;
    TextView views;
  }

  /**
   * Nothing is scheduled on the handler by this fragment, so there is nothing to cancel when it is
   * hidden.
   */
  @Override
  public void fragmentBecameInVisiable(int position) {
  }
}
