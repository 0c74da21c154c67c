/*
 * Shows an article opened from a notification as two pager pages: a WebFragment loading the source
 * URL at position 0 and an ArticleDetailFragment for the smart URL and id at position 1. onCreate
 * reads those values from the launching Intent, and the adapter turns them into fragment
 * arguments. Tab buttons and page swipes both go through showTab. Swiping out past the first page
 * triggers onBackPressed, which relaunches MainActivity or SplashActivity when the
 * MainActivity.isResumed flag is false. showSecondPage lets other code switch to the article page
 * from any thread.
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

import com.td.widget.CustomViewPager;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.fragment.ArticleDetailFragment;
import com.ralrivo.readzo.fragment.WebFragment;
import com.ralrivo.readzo.model.Channel;

import java.util.List;

/**
 * News detail activity opened from a notification
 *
 */
public class NotifyDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    View tab1Button, tab2Button, backButton, shareButton, settingButton, indicator1,
    	indicator2;
    ProgressBar progressBar;
    CustomViewPager pager;
    NotifyDetailPagerAdapter pagerAdapter;
    /**
     * These defaults are replaced by Intent extras in onCreate, and can become null when an extra
     * is absent.
     */
    String sourceUrl="",smartUrl="", url247="", title;
    /**
     * Defaults to 1, the same fallback getIntExtra uses when "id" is missing.
     */
    int newsId = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        
        // Each extra is read in its own try block, so one failure leaves the other fields
        // unaffected.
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
        
        // Clicks are wired immediately, but the button is only shown after the 3000 ms delay
        // below.
        settingButton.setOnClickListener(this);
        
        // The Runnable runs on the UI thread about three seconds after onCreate, revealing the
        // settings button.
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
        // Fragments are created lazily from the fields read above, so those must be assigned
        // before the pager requests pages.
        pagerAdapter = new NotifyDetailPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        pager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener(){

			@Override
			public void onSwipeOutAtStart() {
				onBackPressed();
			}

			// Dragging past the last page (the article page) intentionally does nothing here.
			@Override
			public void onSwipeOutAtEnd() {
			}
        	
        });
    }

    public final class NotifyDetailPagerAdapter extends FragmentPagerAdapter{

		public NotifyDetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getCount() {
			// Two pages, matching the two indicators and the two tab buttons.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Position 0 gets the source URL in a WebFragment. Any other position gets the smart
			// URL and the article id in an ArticleDetailFragment. Both use the argument key "url".
			if(position == 0){
				fragment = new WebFragment();
				Bundle args = new Bundle();
	        	args.putString("url", sourceUrl);
	        	fragment.setArguments(args);
			}else{
				fragment= new ArticleDetailFragment();
				Bundle args = new Bundle();
	        	args.putString("url", smartUrl);
	        	args.putInt("id", newsId);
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
		showTab(position);
	}
    
    /**
     * Makes the indicator at index visible and the other INVISIBLE, then moves the pager. Example:
     * showTab(0) shows indicator1 and opens the web page. Exceptions are printed and ignored.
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
    	// If the flag is false, MainActivity is started when at least one channel is selected,
    	// otherwise SplashActivity, with no animation. Errors in this block are swallowed and the
    	// screen still finishes.
    	if(!MainActivity.isResumed){
    		try{
    			// load from local
    			NewsRepository dataStore = new NewsRepository(DatabaseFactory.getInstance(this));
    			List<Channel> cats = dataStore
    					.getSelectedCats();
    			if (cats.size() > 0) {
    				startActivity(new Intent(NotifyDetailActivity.this, MainActivity.class));
    				
    				this.overridePendingTransition(0, 0);
    				
    			} else {
    				// not select any channels
    				startActivity(new Intent(NotifyDetailActivity.this, SplashActivity.class));
    				
    				this.overridePendingTransition(0, 0);
    				
    			}
    		}catch(Exception e){
    			
    		}
    	}
    	
        finish();
        // Runs after every back action; this file uses a different exit animation pair than the
        // single-page variant.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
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
	        	// The shared text is the title followed by a space and url247. The subject line is
	        	// the HTML-stripped title after a fixed prefix.
	        	String text = title + " "+url247;
		        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
		        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Tin247] " + Html.fromHtml(title).toString());
	             startActivity(Intent.createChooser(sharingIntent,"Lựa chọn"));
	             break;
	        case R.id.btn_setting:
	        	startActivity(new Intent(this, NotifyChannelActivity.class));
	        	break;
	        	
	        default:
				break;
		}
		
	}
	
    /**
     * Switches the pager to the article page. Because the switch is posted through runOnUiThread,
     * callers on background threads can use it. Exceptions both around the post and inside the
     * Runnable are discarded.
     */
    public final void showSecondPage(){
        try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						pager.setCurrentItem(1);
					}catch(Exception e){
						
					}
					
				}
			});
		} catch (Exception e) {
		}
    }

}
