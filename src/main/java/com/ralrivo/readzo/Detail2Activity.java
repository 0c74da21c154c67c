/*
 * Pages through articles starting from the one named by the "id" extra. A background thread loads
 * that article, the list returned by getNewsListAfter and the article's channel. It then builds,
 * on the UI thread, a pager with one ArticleDetailFragment per article and jumps to the "position"
 * extra. The title shows the channel name followed by "(page/total)", refreshed on every page
 * change, and currentPage feeds both sharing and the exit button. The back button, the exit button
 * and a swipe past the first page all go through onBackPressed.
 */
package com.ralrivo.readzo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.td.widget.CustomViewPager;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;

import java.util.ArrayList;

public class Detail2Activity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Builds one ArticleDetailFragment per article, passing its url and id.
	 */
	public final class ArticlePagerAdapter extends FragmentPagerAdapter {
		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getCount() {
			// articles is assigned on the loading thread before this adapter is created, so
			// getCount always sees a filled list.
			return articles.size();
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = new ArticleDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", articles.get(position).getUrlSmart());

			bundle.putInt("id", articles.get(position).getId());
			fragment.setArguments(bundle);
			return fragment;
		}
	}

	NewsRepository db;
	Article currentArticle;
	String sourceUrl = "", smartUrl = "", url247 = "";
	/**
	 * Defaults to 1 when the intent carries no "id".
	 */
	int articleId = 1;
	CustomViewPager pager;

	ArticlePagerAdapter pagerAdapter;
	TextView titleView;
	View indicator1, indicator2;
	View tab2Button, tab1Button;
	View backButton, shareButton, settingButton, exitButton;
	ArrayList<Article> articles;
	ProgressBar progressBar;
	String title, titleText = "";
	int startPosition = 0;
	/**
	 * Index of the page on screen, used by share and to detect a move to an earlier page.
	 */
	int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detail2);

		db = new NewsRepository(DatabaseFactory.getInstance(this));
		try {
			smartUrl = getIntent().getStringExtra("url_smart");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			sourceUrl = getIntent().getStringExtra("url_source");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {

			url247 = getIntent().getStringExtra("url_247");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			articleId = getIntent().getIntExtra("id", 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			startPosition = getIntent().getIntExtra("position", 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			title = getIntent().getStringExtra("title");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		titleView = (TextView) findViewById(R.id.title);
		indicator1 = findViewById(R.id.indicator1);
		indicator2 = findViewById(R.id.indicator2);
		tab2Button = findViewById(R.id.btn_tab2);

		tab1Button = findViewById(R.id.btn_tab1);
		backButton = findViewById(R.id.back_btn);
		shareButton = findViewById(R.id.share_btn);
		settingButton = findViewById(R.id.btn_setting);
		settingButton.setOnClickListener(this);
		// The settings and exit buttons start hidden, and only onPageSelected can show the exit
		// button.
		settingButton.setVisibility(View.GONE);

		exitButton = findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
		exitButton.setVisibility(View.GONE);

		tab2Button.setOnClickListener(this);
		tab1Button.setOnClickListener(this);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);

		// Swiping past the first page acts like back, while swiping past the last page only shows
		// a toast.
		pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {

			@Override
			public void onSwipeOutAtStart() {
				onBackPressed();
			}

			@Override
			public void onSwipeOutAtEnd() {
				Toast.makeText(Detail2Activity.this,
						"Không có bản tin nào tiếp theo.", Toast.LENGTH_SHORT)
						.show();
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					currentArticle = db.getNewsById(articleId);
					if (currentArticle != null) {
						articles = db.getNewsListAfter(currentArticle);
						// An empty result still yields one page, holding the current article.
						if (articles.size() == 0) {
							articles.add(currentArticle);
						}
					}

					final Channel channel = db.getCatById(currentArticle
							.getCatId());

					runOnUiThread(new Runnable() {
						public void run() {
							// The channel name replaces the layout's title only when it is
							// non-empty. titleText is captured before the counter is appended, so
							// onPageSelected can rebuild the title.
							if (channel != null && !channel.getName().equals(""))
								titleView.setText(channel.getName());
							titleText = titleView.getText().toString();
							pagerAdapter = new ArticlePagerAdapter(
									getSupportFragmentManager());
							pager.setAdapter(pagerAdapter);
							// The counter starts at 1. If startPosition is not 0, the page change
							// caused by setCurrentItem rewrites the counter.
							titleView.setText(titleText + " (1/"
									+ articles.size() + ")");
							pager.setCurrentItem(startPosition);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// For example, position 2 out of 10 articles gives "(3/10)".
		titleView.setText(titleText + " (" + (position + 1) + "/"
				+ articles.size() + ")");
		// The exit button appears only after moving to an earlier page than the last one, and
		// moving forward hides it again.
		if (position < currentPage) {
			exitButton.setVisibility(View.VISIBLE);
		} else {
			exitButton.setVisibility(View.GONE);
		}
		currentPage = position;
	}

	@Override
	public void onBackPressed() {
		// When MainActivity is not resumed, a screen is started first: MainActivity if any channel
		// is selected, otherwise SplashActivity, with no transition. Any error there is ignored,
		// and the activity still finishes.
		if (!MainActivity.isResumed) {
			try {
				NewsRepository repo = new NewsRepository(
						DatabaseFactory.getInstance(Detail2Activity.this));
				if (repo.getSelectedCats().size() > 0) {

					startActivity(new Intent(Detail2Activity.this,
							MainActivity.class));
					overridePendingTransition(0, 0);
				} else {
					startActivity(new Intent(Detail2Activity.this,
							SplashActivity.class));
					overridePendingTransition(0, 0);
				}
			} catch (Exception ex) {
			}
		}
		finish();
		overridePendingTransition(R.anim.slideactivity_fade_forward,
				R.anim.slideactivity_slide_out_right);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_setting:
			startActivity(new Intent(Detail2Activity.this,
					NotifyChannelActivity.class));
			break;
		case R.id.back_btn:
		case R.id.btn_exit:
			onBackPressed();
			break;
		case R.id.share_btn:
			// Nothing to share before the articles are loaded, or when the id was not found.
			if (articles == null)
				break;
			// The shared text is the page's title with its HTML stripped, followed by the
			// article's source URL. The subject uses the same title with a fixed prefix.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
					articles.get(currentPage).getTitle()).toString()
					+ " "
					+ articles.get(currentPage)
							.getUrlSource());
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					"[Tin247] "
							+ Html.fromHtml(
									articles.get(currentPage).getTitle())
									.toString());

			// Passing it to the method createChooser, along with the choose
			// title
			// Firing the intent
			startActivity(Intent.createChooser(sharingIntent, "Lựa chọn"));
			break;

		}
	}
}
