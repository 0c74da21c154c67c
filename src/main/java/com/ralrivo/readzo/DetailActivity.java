/*
 * Shows one news article in a two-page pager: page 0 is a web view of the source URL, and page 1
 * is a detail fragment built from the smart URL and the article id. onCreate reads the launching
 * intent's extras, marks the id as read in MainActivity.readArticleIds, loads the article and its
 * successor from the repository, and then wires up the pager, its buttons and its swipe-out
 * handler. When a page is selected, the tab indicators are updated and paging is switched on or
 * off. openDetail and openFirstDetail finish this screen and start Detail2Activity with the
 * current article's fields.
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
import android.widget.Toast;

import com.td.slideactivity.SlideTransition;
import com.td.widget.CustomViewPager;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.fragment.WebViewFragment;

public class DetailActivity extends BaseSlidingActivity implements  ViewPager.OnPageChangeListener, View.OnClickListener{

    CustomViewPager viewPager;
	DetailPagerAdapter pagerAdapter;
	String title;
	
	/**
	 * The empty defaults are replaced by getStringExtra, which returns null for a missing extra,
	 * so these can be null after onCreate.
	 */
	String sourceUrl = "", smartUrl = "", shareUrl = "";
	
	View indicator1, indicator2;
	View tab2Button, tab1Button, backButton, shareButton;
	ProgressBar progressBar;
	int itemId = 1;
	/**
	 * Index of the page shown first; it is applied only at the end of onCreate, after the adapter
	 * and listeners are in place.
	 */
	int position = 0;
	
	NewsRepository repository;
	/**
	 * currentItem is null when the repository has no row for itemId; nextItem is looked up only
	 * for a found article, so it stays null in that case.
	 */
	Article currentItem;
	Article nextItem;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If inflating the layout throws, the activity finishes and returns before any
        // findViewById call, so the view setup below never runs against a missing layout.
        try{
        	setContentView(R.layout.activity_detail);
        }catch(Exception ex){
        	ex.printStackTrace();
        	finish();
        	return;
        }
		
		//Load news repository
		repository = new NewsRepository(DatabaseFactory.getInstance(this));
		
		//Get params from caller activity
		try{ smartUrl = getIntent().getStringExtra("url_smart");}catch(Exception e){ e.printStackTrace();}
		try{ sourceUrl = getIntent().getStringExtra("url_source");}catch(Exception e){ e.printStackTrace();}
		try{ shareUrl = getIntent().getStringExtra("url_247");}catch(Exception e){ e.printStackTrace();}
		// With no "id" extra, itemId stays 1; that id is put as true into
		// MainActivity.readArticleIds.
		try{
			itemId = getIntent().getIntExtra("id", 1);
			MainActivity.readArticleIds.put(itemId, true);
		}catch(Exception e){ e.printStackTrace();}
		try{ position = getIntent().getIntExtra("position", 0);}catch(Exception e){ e.printStackTrace();}
		try{ title = getIntent().getStringExtra("title");}catch(Exception e){ e.printStackTrace();}
		
		//UI elements
		indicator1 = findViewById(R.id.indicator1);
		indicator2 = findViewById(R.id.indicator2);
		tab2Button = findViewById(R.id.btn_tab2);
		tab1Button = findViewById(R.id.btn_tab1);
		backButton = findViewById(R.id.back_btn);
		shareButton = findViewById(R.id.share_btn);
		
		// The activity handles all four clicks itself, and onClick picks the action by view id.
		tab2Button.setOnClickListener(this);
		tab1Button.setOnClickListener(this);
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		//Set up view pager
		viewPager = (CustomViewPager) findViewById(R.id.pager);
        // The adapter reads sourceUrl, smartUrl and itemId when it builds each page, so the extras
        // are read before the adapter is attached.
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
        currentItem = repository.getNewsById(itemId);
        if(currentItem != null){
        	nextItem = repository.getNextNews(currentItem);
        }
        
        viewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {

			@Override
			public final void onSwipeOutAtStart() {
				onBackPressed();
			}

			@Override
			public final void onSwipeOutAtEnd() {
				//Open next news
				if(nextItem != null){
					Intent intent = new Intent(DetailActivity.this, Detail2Activity.class);
		    		
		    		intent.putExtra("url_smart", currentItem.getUrlSmart());
		    		intent.putExtra("url_source", currentItem.getUrlSource());
		    		intent.putExtra("url_247", currentItem.getUrl247());
		    		intent.putExtra("title", currentItem.getTitle());
		    		intent.putExtra("id", currentItem.getId());
		    		intent.putExtra("position", 1);
		    		
		    		// finish() runs before the new activity starts, so this screen is not left on
		    		// the back stack behind Detail2Activity.
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    		finish();
		    		SlideTransition.startActivity(DetailActivity.this, intent);
				}else{
					// When no following article was found, only a short toast is shown and this
					// screen stays open.
					Toast.makeText(DetailActivity.this, "Không có bản tin nào tiếp theo.", Toast.LENGTH_SHORT).show();
				}
			}
        });
        viewPager.setCurrentItem(position);
	}
	
	
	/**
	 * Requires currentItem to be non-null, because its getters are called directly. startTab is
	 * passed on as the "position" extra.
	 */
	public final void openDetail(int startTab){
		Intent intent = new Intent(this, Detail2Activity.class);
		
		intent.putExtra("url_smart", currentItem.getUrlSmart());
		intent.putExtra("url_source", currentItem.getUrlSource());
		intent.putExtra("url_247", currentItem.getUrl247());
		intent.putExtra("title", currentItem.getTitle());
		intent.putExtra("id", currentItem.getId());
		intent.putExtra("position", startTab);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		finish();
		SlideTransition.startActivity(DetailActivity.this, intent);
	}

	/**
	 * Two fixed pages with empty titles. Each page is created from the activity's fields at the
	 * moment the pager first asks for it.
	 */
	public final class DetailPagerAdapter extends FragmentPagerAdapter{

        public DetailPagerAdapter(final FragmentManager fm){
                super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return "";
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
        	// Page 0 gets only the source URL. Page 1 gets the smart URL together with the article
        	// id.
        	if(position == 0){
        		fragment = new WebViewFragment();
        		Bundle args = new Bundle();
        		args.putString("url", sourceUrl);
        		
        		fragment.setArguments(args);
        	}else{
	        	//Set content for DetailFragment
	        	fragment = new ArticleDetailFragment();
	        	
	        	Bundle args = new Bundle();
	            
	            args.putString("url", smartUrl);
	            args.putInt("id", itemId);
	            fragment.setArguments(args);
        	}
        	
        	return fragment;
        }
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the indicators in sync when the user swipes, not only when a tab button is tapped.
		selectTab(position);
		//Disable paging when tab 2 is selected
		if (position == 1){
			viewPager.setPagingEnabled(false);
		}else{
			viewPager.setPagingEnabled(true);
		}
	}

	
	/**
	 * Shows the indicator whose index equals position and makes the other one INVISIBLE, so it
	 * keeps its layout space. For example, position 1 hides indicator1 and shows indicator2. The
	 * pager is then moved to that page. Any exception is only printed.
	 */
	private void selectTab(int position) {
		try {
			View indicators[] = new View[] { indicator1, indicator2 };

			for (int i = 0; i < indicators.length; i++) {
				final View indicator = indicators[i];

				if (i == position) {
					indicator.setVisibility(View.VISIBLE);
				} else {
					indicator.setVisibility(View.INVISIBLE);
				}
			}

			viewPager.setCurrentItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// Replaces the default back handling so that the closing animation slides this screen out
		// to the right.
		finish();
    	overridePendingTransition(R.anim.slideactivity_fade_forward, R.anim.slideactivity_slide_out_right);
	}


	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_tab1:
			selectTab(0);
			break;
		case R.id.btn_tab2:
			selectTab(1);
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.share_btn:
			//Share this article
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The body joins the raw title and shareUrl with a space. The subject strips HTML
            // markup from the title with Html.fromHtml and adds a fixed prefix.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title + " " + shareUrl);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Tin247] " + Html.fromHtml(title).toString());
            startActivity(Intent.createChooser(shareIntent, "Lựa chọn"));
            break;
		}
		
	}
	
	
	/**
	 * Posts openDetail(0) to the UI thread, so it can be called from any thread. Exceptions are
	 * swallowed, including the one thrown when currentItem is null, and in that case the screen
	 * just stays open.
	 */
	public final void openFirstDetail() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						openDetail(0);
					} catch (Exception e) {
						
					}
				}
			});
		} catch (Exception e) {

		}
	}
	
}
