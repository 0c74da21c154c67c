/*
 * Shows one news category as a swipe-to-refresh list, filled from the local repository and then
 * from the network. initData reads cached page 0 and calls loadNews(0) when fewer than 20 rows
 * come back. loadNews starts a NewsApi request, saves the results, reads the page back from the
 * repository on a worker thread and hands the fragment's deduplicated items to NewsAdapter. The
 * items, loadedIds and page fields record what has been appended, while loading and lastLoadTime
 * decide whether a new request may start. A pull, reaching the end of the list and
 * fragmentBecameVisiable each call loadNews, and onPause removes any pending handler tasks.
 */
package com.ralrivo.readzo.fragment;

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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.news.NewsApi;
import com.td.news.NewsCallBack;
import com.td.slideactivity.SlideTransition;
import com.td.util.TimeFormatter;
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

public final class NewsListFragment extends Fragment implements MyFragmentInterface {
    LayoutInflater inflater;
    /**
     * Kept across onCreateView calls, so the list, its listeners and its data are built only once
     * per fragment instance.
     */
    ViewGroup rootView;
    Handler handler = new Handler();
    ListView listView;
    NewsAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    NewsRepository repository;
    /**
     * Default endpoint; onCreate replaces it with the "url" argument when arguments are present.
     */
    String url = "http://news-feed.example/api/v2/category.php?iCat=1";
    /**
     * Category used for repository queries and for the analytics screen name.
     */
    int categoryId = 1;
    int position = 0;

    /**
     * Start time in milliseconds of the last request. Zero makes the next loadNews(0) pass the
     * interval check.
     */
    long lastLoadTime = 0;
    /**
     * Last page requested by scrolling. clearItems resets it to 0.
     */
    int page = 0;
    /**
     * Ids already appended to items. An id mapped to true is skipped on later appends, so
     * overlapping pages add no duplicate rows.
     */
    HashMap<Integer, Boolean> loadedIds = new HashMap<Integer, Boolean>();
    /**
     * Shared by header and row thumbnails: images are cached in memory and on disk and downsampled
     * by powers of two.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    int screenHeight =0;
    int screenWidth = 0;

    /**
     * Reruns initData when posted to handler. onPause removes any pending run.
     */
    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            initData();
        }
    };
    /**
     * Asks for the first page on the UI thread. loadNews(0) returns early while a load runs or if
     * the last load was less than refreshInterval ago.
     */
    Runnable delayedRefreshTask = new Runnable() {
        @Override
        public void run() {
            loadNews(0);
        }
    };

    Boolean initialized = true;

    /**
     * The fragment's accumulated, deduplicated articles. NewsAdapter copies them into its own list
     * in setItems.
     */
    ArrayList<Article> items = new ArrayList<Article>();
    /**
     * 60000 * 8 = 480000 ms, which is eight minutes between first-page loads unless lastLoadTime
     * is reset to 0.
     */
    long refreshInterval = 60000 * 8;
    int offset = 0;
    int lastIndex = 0;

    Boolean active = true;
    /**
     * True from the start of loadNews until 800 ms after stopRefreshing. While it is true, further
     * loads are ignored.
     */
    Boolean loading = false;


    /**
     * Reads the screen size, the category arguments and the repository that onCreateView needs
     * through initData.
     */
    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        if(screenHeight == 0 || screenWidth ==0) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();

            screenHeight = display.getHeight(); // deprecated
        }
        inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // If the fragment has no arguments, getString on the null bundle throws and is caught, so
        // the field defaults above stay.
        try {
            url = getArguments().getString("url");
            categoryId = getArguments().getInt("id");
            position = getArguments().getInt("position");
            if (position < 0)
                position = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        repository = new NewsRepository(DatabaseFactory.getInstance(getActivity()));
    }

    /**
     * Builds the view on the first call only. Later calls detach the same view from its old parent
     * so it can be attached again, keeping rows and scroll state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle save) {
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.scr_layout_content_list, viewGroup, false);

            refreshLayout = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.swipe_container);

            // Set the OnRefreshListener
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!loading) {
                        // Clearing the timestamp lets a manual pull bypass the eight-minute
                        // interval check in loadNews.
                        lastLoadTime = 0;
                        loadNews(0);
                    }
                }
            });

            // Configure the refreshing colors
            refreshLayout.setColorScheme(R.color._blue_bright,
                    R.color._green_light, R.color._orange_light,
                    R.color._red_light);
            listView = (ListView) rootView.findViewById(R.id.list);
            adapter = new NewsAdapter();
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // Reached the end of the list: load the next page
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && totalItemCount != 0) {
                        if (!loading) {
                            lastLoadTime = 0;
                            // The pre-increment updates the field before the call, so each
                            // end-of-list event asks for the page after the last one requested.
                            loadNews(++page);
                        }
                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {

                    // The position indexes the adapter's own list, which can differ from items
                    // when read articles are hidden, so the article is taken from the adapter.
                    Article item = NewsListFragment.this.adapter
                            .itemAt(position);
                    repository.insertNews(item);
                    Intent intent;
                    // An article with an empty source url opens Detail2Activity and the others
                    // open DetailActivity. Both receive the same extras.
                    if (item.getUrlSource().equals("")) {
                        intent = new Intent(getActivity(),
                                Detail2Activity.class);
                    } else {
                        intent = new Intent(getActivity(),
                                DetailActivity.class);
                    }
                    intent.putExtra("url_smart", item.getUrlSmart());
                    intent.putExtra("url_source", item.getUrlSource());
                    intent.putExtra("url_247", item.getUrl247());
                    intent.putExtra("title", item.getTitle());
                    intent.putExtra("id", item.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    SlideTransition.startActivity(getActivity(), intent);
                }
            });

            // First build only: fills the list from cache or the network.
            initData();
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-binds rows so read indicators reflect MainActivity.readArticleIds after returning
        // from a detail screen.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the page inactive and drops pending refresh tasks so none runs while the fragment is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        handler.removeCallbacks(delayedRefreshTask);
        handler.removeCallbacks(reloadTask);

    }

    /**
     * Starting from an empty state, so every cached row of page 0 is appended. Example: 25 cached
     * rows are shown directly, while 12 cached rows are discarded and page 0 is fetched instead.
     */
    void initData() {

        clearItems();
        appendItems(repository.getNewsByCatId(categoryId, 0));
        // Too few cached items: fetch from the network instead
        if (items.size() < 20) {
            clearItems();
            loadNews(0);
            // Also set when loadNews returned early, so a delayedRefreshTask within the next eight
            // minutes skips the first page.
            lastLoadTime = System.currentTimeMillis();
        } else {
            adapter.setItems(items);

        }

    }

    /**
     * page is 0 for the first page, then the incremented page. Only one load runs
     * at a time. loading is cleared by stopRefreshing 800 ms after a result or failure, or by
     * delayedRefreshTask.
     */
    void loadNews(final int page) {

        if (loading)
            return;
        // A first-page reload within the refresh interval is skipped
        if (System.currentTimeMillis() - lastLoadTime < refreshInterval
                && page == 0) {
            stopRefreshing();
            return;
        }

        loading = true;
        try {
            // Network callbacks and handler tasks may run off the UI thread, so the spinner is
            // changed through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshLayout.setRefreshing(true);
                    } catch (Exception e) {
                    }
                }

            });
            handler.removeCallbacks(refreshTimeoutTask);
            // Hides the spinner after 5 seconds even if the request is still running. The loading
            // flag is left untouched and only stopRefreshing clears it.
            handler.postDelayed(refreshTimeoutTask, 5000);
        } catch (Exception ex) {
        }

        lastLoadTime = System.currentTimeMillis();
        NewsApi newsApi = new NewsApi(new NewsCallBack() {

            @Override
            public void onSuccess(ArrayList<Article> items) {
                // Called before the empty check, so an empty result still hides the spinner and
                // clears loading.
                stopRefreshing();

                if (items.size() == 0)
                    return;
                // Results are persisted first and the page is then read back from the repository
                // for this category. The list therefore shows what the repository returns for that
                // page.
                repository.saveNewsList(items, false);
                if (page == 0) {
                    // For the first page, clearItems also resets loadedIds and page, so the fresh
                    // page replaces the list instead of extending it.
                    clearItems();
                }
                // The repository read runs on a separate thread. The adapter update goes back
                // through handler 100 ms later and only when new ids were appended.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (appendItems(repository.getNewsByCatId(categoryId, page))) {
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.setItems(NewsListFragment.this.items);
                                    }
                                }, 100);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }).start();
            }

            @Override
            public void onFailed(String e) {
                stopRefreshing();
            }
        }, getActivity());

        // 20-second request timeout, separate from the 5-second spinner timeout.
        newsApi.setTimeout(20000);
        newsApi.loadPage(url, page);

    }

    /**
     * Posting with an 800 ms delay and removing any earlier post means a page that is only swiped
     * past gets no load. fragmentBecameInVisiable cancels the pending post.
     */
    @Override
    public void fragmentBecameVisiable(int pos) {
        active = true;
        handler.removeCallbacks(delayedRefreshTask);
        handler.postDelayed(delayedRefreshTask, 800);
        try {
            com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity()
                    .getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
            // For example, category 3 is reported as "main/category/3/list". Any analytics failure
            // is ignored.
            tracker.setScreenName("main/category/" + categoryId + "/list");

            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex) {
        }
    }

    @Override
    public void fragmentBecameInVisiable(int pos) {
        handler.removeCallbacks(delayedRefreshTask);
    }

    /**
     * Resets the list, paging and dedup state together, so the next append starts again from page
     * 0 with no known ids.
     */
    private void clearItems() {
        try {
            items.clear();
            lastIndex = 0;
            page = 0;
            loadedIds.clear();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends only ids not yet marked in loadedIds and returns whether any row was added. Example:
     * with ids 5 and 7 loaded, input 7, 9 appends only 9 and returns true. The parameter shadows
     * the field, so this.items is the fragment list.
     */
    boolean appendItems(ArrayList<Article> items) {
        boolean added = false;
        try {
            for (int i = 0; i < items.size(); i++) {
                Article article = items.get(i);
                if (!loadedIds.containsKey(article.getId())
                        || loadedIds.get(article.getId()) == false) {
                    loadedIds.put(article.getId(), true);
                    this.items.add(article);
                    added = true;
                }
            }
            return added;
        } catch (Exception ex) {
        }
        return added;
    }

    /**
     * Only hides the spinner. It does not clear loading.
     */
    Runnable refreshTimeoutTask = new Runnable() {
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
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Spinner hiding is done on the UI thread right away. loading is cleared 800 ms later, so a
     * scroll or pull right after a result does not start a new request at once.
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
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the given list on to MainActivity.cacheItems.
     */
    static void forwardItems(final ArrayList<Article> items) {
        MainActivity.cacheItems(items);
    }

    /**
     * Backs the list with its own article list, filled only by setItems.
     */
    final class NewsAdapter extends BaseAdapter {
        ArrayList<Article> items = new ArrayList<Article>();

        public NewsAdapter() {
        }

        /**
         * Copies references into the adapter's own list, so later changes to the fragment's items
         * appear only after the next setItems. With "hiddenReadNews" on (the default), articles
         * with read state 1 or already in MainActivity.readArticleIds are left out and recorded
         * there. If that leaves nothing, all are shown: three read articles in, three shown.
         */
        public void setItems(ArrayList<Article> items) {

            try {
                this.items.clear();
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // Hide already read news unless that would leave nothing to show
                if (preferences.getBoolean("hiddenReadNews", true)) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getDownload() != 1
                                && MainActivity.readArticleIds
                                .containsKey(items.get(i).getId()) == false) {
                            Log.e("Minh", "addddddddddddddd");
                            this.items.add(items.get(i));
                        } else {
                            // Hidden articles are recorded as read, so getView shows their read
                            // indicator if they come back, for example through the show-all
                            // fallback.
                            MainActivity.readArticleIds.put(items.get(i).getId(),
                                    true);
                        }

                    }
                    if (this.items.size() == 0) {
                        this.items.addAll(items);
                    }
                } else
                    this.items.addAll(items);
            } catch (Exception ex) {
            }

            try {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            NewsListFragment.this.adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                        }
                    }

                });

            } catch (Exception ex) {
            }
        }

        @Override
        public Object getItem(int pos) {
            return this.itemAt(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Article itemAt(int pos) {
            return this.items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }



        /**
         * Rows are recycled through the ViewHolder stored in the view tag. Each row holds both
         * header and regular layouts, and one of them is shown per position.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.scr_news_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.des);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumb);

                holder.headerTitle = (TextView) convertView.findViewById(R.id.name_header);
                holder.headerDescription = (TextView) convertView.findViewById(R.id.des_header);

                holder.headerThumbnail = (ImageView) convertView
                        .findViewById(R.id.thumb_header);
                holder.headerLayout = convertView.findViewById(R.id.header_layout);
                holder.itemLayout = convertView.findViewById(R.id.item_layout);
                holder.readIndicator = convertView.findViewById(R.id.read);
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.views = (TextView) convertView.findViewById(R.id.views);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Article item = items.get(pos);
            // The first item is shown as a header unless its thumbnail is a placeholder
            if (pos <= 0
                    && !item.getThumbnail().contains("/0.jpg")
                    && !item.getThumbnail().contains("/1.jpg")
                    && !item.getThumbnail().contains("/2.jpg")
                    ) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
                // The header uses the full-size thumbnail, while regular rows use the small one.
                holder.headerTitle.setText(Html.fromHtml(item.getTitle()).toString());
                // Stays empty if the timestamp cannot be formatted, so the description is blank
                // rather than the row failing.
                String timeAgo = "";
                try {
                    timeAgo = TimeFormatter.formatTimeAgo(item.getTimestamp());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                holder.headerDescription.setText(timeAgo);
                // Clears the recycled image first so a reused row does not show the previous
                // article's picture while the new one loads.
                holder.headerThumbnail.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(item.getThumbnailFull(), holder.headerThumbnail,
                        imageOptions);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.title.setText(Html.fromHtml(item.getTitle()).toString());
                String timeAgo = "";
                try {
                    timeAgo = TimeFormatter.formatTimeAgo(item.getTimestamp());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                holder.description.setText(timeAgo);
                holder.thumbnail.setImageBitmap(null);

                ImageLoader.getInstance().displayImage(item.getThumbnail(),
                        holder.thumbnail, imageOptions);
            }

            // Articles with read state 1 are recorded in the shared read map, which setItems also
            // consults.
            if (item.getDownload() == 1) {
                MainActivity.readArticleIds.put(item.getId(), true);
            }

            if (item.getDownload() == 1
                    || MainActivity.readArticleIds.containsKey(item.getId())) {
                holder.readIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.readIndicator.setVisibility(View.GONE);
            }

            holder.views.setText(item.getViews());
            holder.author.setText(item.getAuthor());
            return convertView;
        }

    }

    /**
     * One per inflated row, holding both header and regular views because a recycled row can
     * switch between the two layouts.
     */
    static final class ViewHolder {
        ImageView thumbnail;
        ImageView headerThumbnail;
        TextView title;
        TextView description;
        TextView headerTitle;
        TextView headerDescription;
        TextView author;
        TextView views;
        View headerLayout;
        View itemLayout;
        View readIndicator;
    }

}
