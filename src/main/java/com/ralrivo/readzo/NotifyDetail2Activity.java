/*
 * Shows one article opened from a notification. onCreate reads its URLs, id and title from the
 * launching Intent, looks up that article and the one after it in NewsRepository, and puts a
 * single ArticleDetailFragment into a CustomViewPager. Swiping out past the start calls
 * onBackPressed. If the MainActivity.isResumed flag is false, onBackPressed first relaunches
 * MainActivity or SplashActivity before finishing. Swiping out past the end replaces this screen
 * with Detail2Activity for the next article, and nextNews carries that article from onCreate to
 * the swipe listener. Tab buttons and page changes both go through showTab, which moves the
 * indicator and the pager together.
 */
package com.ralrivo.readzo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.model.Article;
import com.ralrivo.readzo.model.Channel;

import java.util.List;

/**
 * News detail activity opened from a notification
 *
 */
public class NotifyDetail2Activity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    /**
     * Filled by findViewById in onCreate. showTab treats indicator1 and indicator2 as the markers
     * for tab 0 and tab 1, in that order.
     */
    View tab1Button, tab2Button, backButton, shareButton, settingButton, indicator1,
    	indicator2;
    ProgressBar progressBar;
    CustomViewPager pager;
    NotifyDetail2PagerAdapter pagerAdapter;
    /**
     * onCreate overwrites these defaults with Intent extras. getStringExtra returns null for a
     * missing key, so after onCreate any of these may be null rather than "".
     */
    String sourceUrl="",smartUrl="", url247="", title;
    /**
     * Stays 1 when the Intent has no "id" extra, because 1 is also the default passed to
     * getIntExtra.
     */
    int newsId = 1;
    NewsRepository dataStore;
    /**
     * currentNews is the row for newsId. nextNews is its successor from getNextNews, and stays
     * null when there is none or when currentNews was not found. Only the swipe-out-at-end handler
     * reads nextNews.
     */
    Article currentNews, nextNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail2);
        
        // Created before the extras are read; the article lookups further down use it.
        dataStore = new NewsRepository(DatabaseFactory.getInstance(this));
        
        // Each extra is read in its own try block, so a failure on one key leaves the others
        // intact and that field at its default.
        try{
        	smartUrl = getIntent().getStringExtra("url_smart");
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        try{
        	sourceUrl = getIntent().getStringExtra("url_source");
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        try{
        	url247 = getIntent().getStringExtra("url_247");
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        try{
        	// Example: an Intent without "id" gives newsId 1, so article 1 is looked up and passed
        	// to the fragment.
        	newsId = getIntent().getIntExtra("id", 1);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        try{
        	title = getIntent().getStringExtra("title");
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        indicator1 = findViewById(R.id.indicator1);
        indicator2 = findViewById(R.id.indicator2);
        tab2Button =  findViewById(R.id.btn_tab2);
        tab1Button = findViewById(R.id.btn_tab1);
        backButton = findViewById(R.id.back_btn);
        shareButton = findViewById(R.id.share_btn);
        settingButton = findViewById(R.id.btn_setting);
        
        // The listener is attached now, but the button only becomes visible when the delayed task
        // below runs.
        settingButton.setOnClickListener(this);
        
        // The Handler is created on the main thread in onCreate, so its Runnable runs on the UI
        // thread about 3000 ms later.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				settingButton.setVisibility(View.VISIBLE);
			}
		}, 3000);
        
        tab2Button.setOnClickListener(this);
        tab1Button.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        pager = (CustomViewPager) findViewById(R.id.pager);
        // getItem reads smartUrl and newsId lazily when the pager asks for a page, so those fields
        // must already be set; they are assigned above.
        pagerAdapter = new NotifyDetail2PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        
        // If no article matches newsId, currentNews is null, the next-article lookup is skipped,
        // and swiping past the end only shows the toast.
        currentNews = dataStore.getNewsById(newsId);
        if(currentNews!=null){
        	nextNews = dataStore.getNextNews(currentNews);
        }
        
       
        // CustomViewPager calls this listener when the user drags beyond its first or last page.
        pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener(){

			@Override
			public void onSwipeOutAtStart() {
				onBackPressed();
			}

			@Override
			public void onSwipeOutAtEnd() {
				if(nextNews!=null){
					// The extras use the same keys that onCreate reads here, plus a "position" of
					// 1, so the next screen gets the same kind of data.
					Intent nextIntent = new Intent(NotifyDetail2Activity.this, Detail2Activity.class);
	                nextIntent.putExtra("url_smart", nextNews.getUrlSmart());
	                nextIntent.putExtra("url_source", nextNews.getUrlSource());
	                nextIntent.putExtra("url_247", nextNews.getUrl247());
	                nextIntent.putExtra("title", nextNews.getTitle());
	                nextIntent.putExtra("id", nextNews.getId());
	                nextIntent.putExtra("position", 1);
	                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                // This screen is finished before the next one starts, so going back from
	                // Detail2Activity does not return here.
	                NotifyDetail2Activity.this.finish();
	                SlideTransition.startActivity(NotifyDetail2Activity.this, nextIntent);
				}else{
					// Without a next article, the user stays on this screen and only a short toast
					// appears.
					Toast.makeText(NotifyDetail2Activity.this, "Không có bản tin nào tiếp theo.", Toast.LENGTH_SHORT).show();
				}
				
			}
        	
        });
    }

    /**
     * Pager adapter with exactly one page and empty page titles.
     */
    public final class NotifyDetail2PagerAdapter extends FragmentPagerAdapter{

		public NotifyDetail2PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			// Every call builds a fresh fragment whose arguments carry "url" (smartUrl) and "id"
			// (newsId).
			Fragment fragment = new ArticleDetailFragment();
			Bundle args = new Bundle();
        	args.putString("url", smartUrl);
        	args.putInt("id", newsId);
        	fragment.setArguments(args);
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
		showTab(position);
	}
    
    /**
     * Shows the indicator whose position equals index and hides the other with INVISIBLE, which
     * keeps its layout space, then moves the pager. Example: index 1 hides indicator1 and shows
     * indicator2. Any exception is printed and swallowed.
     */
    private void showTab(int index){
    	try{
    		final View[] indicators = { indicator1,indicator2 };
            for (int i = 0; i < indicators.length; i++) {
                final View indicator = indicators[i];
                if (i == index) {
                    indicator.setVisibility(View.VISIBLE);
                } else {
                    indicator.setVisibility(View.INVISIBLE);
                }
            }
            pager.setCurrentItem(index);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    @Override
    public void onBackPressed() {
    	// When the flag is false, the app's entry flow is restarted before finishing: MainActivity
    	// if at least one channel is selected, SplashActivity otherwise. An exception here skips
    	// the relaunch silently, but finish still runs.
    	if(!MainActivity.isResumed){
    		try{
    			// load from local
    			NewsRepository dataStore = new NewsRepository(DatabaseFactory.getInstance(this));
    			List<Channel> cats = dataStore
    					.getSelectedCats();
    			if (cats.size() > 0) {
    				startActivity(new Intent(NotifyDetail2Activity.this, MainActivity.class));
    				
    				// Passing 0, 0 suppresses the animation for the relaunched screen.
    				this.overridePendingTransition(0, 0);
    				
    			} else {
    				// not select any channels
    				startActivity(new Intent(NotifyDetail2Activity.this, SplashActivity.class));
    				
    				this.overridePendingTransition(0, 0);
    				
    			}
    		}catch(Exception e){
    			
    		}
    	}
    	
        // Always reached, whether or not a relaunch happened; the transition set afterwards
        // animates this screen's exit.
        finish();
        overridePendingTransition(R.anim.slideactivity_fade_forward, R.anim.slideactivity_slide_out_right);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
	        case R.id.back_btn:{
	        	onBackPressed();
	        	break;
	        }
	        case R.id.btn_tab1:{
				showTab(0);
				break;
	        }
	               
	        case R.id.btn_tab2:{
				showTab(1);
				break;
	        }
	               
	        case R.id.share_btn:
	        	// The share text is the title, a space, then url247. Example: title "A" and url
	        	// "u" give "A u". The subject line is the title with HTML stripped by
	        	// Html.fromHtml, after a fixed prefix.
	        	String text = title + " "+url247;
		        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
		        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Tin247] " + Html.fromHtml(title).toString());
	             // Wrapping the intent in a chooser lets the user pick the sharing app every time.
	             startActivity(Intent.createChooser(sharingIntent,"Lựa chọn"));
	             break;
	        case R.id.btn_setting:
	        	// The settings button opens NotifyChannelActivity on top of this screen.
	        	startActivity(new Intent(this, NotifyChannelActivity.class));
	        	break;
	        	
	        default:
				break;
		}
		
	}
}
