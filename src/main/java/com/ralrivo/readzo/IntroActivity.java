/*
 * Hosts a three-page introduction in a pager whose swiping starts out locked. The pages are
 * IntroFragment, IntroChannelFragment and IntroFinalFragment, in that order. unlockPaging turns
 * swiping on and records it, and isPagingUnlocked reports that flag. setPage moves the pager
 * directly.
 */
package com.ralrivo.readzo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.td.widget.CustomViewPager;
import com.ralrivo.readzo.fragment.IntroChannelFragment;
import com.ralrivo.readzo.fragment.IntroFinalFragment;
import com.ralrivo.readzo.fragment.IntroFragment;

public class IntroActivity extends BaseActivity {
	CustomViewPager viewPager;
	IntroPagerAdapter pagerAdapter;
	/**
	 * Boxed Boolean that starts false and is unboxed by isPagingUnlocked. Only unlockPaging sets
	 * it to true.
	 */
	Boolean pagingUnlocked = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_intro);
        
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swiping stays off until unlockPaging is called.
        viewPager.setPagingEnabled(false);
	}

	public final class IntroPagerAdapter extends FragmentPagerAdapter{

        public IntroPagerAdapter(final FragmentManager fm){
                super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return "";
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
        	if(position == 0){
        		return new IntroFragment();
        	}else if (position == 1){
        		return new IntroChannelFragment();
        	}else{
        		return new IntroFinalFragment();
        	}
        }

        /**
         * super is not called, so FragmentPagerAdapter's default detach is skipped and every page
         * keeps its view and state after it leaves the offscreen window.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are kept; nothing is destroyed.
        }
	}
	
	/**
	 * Is paging unlocked yet
	 * */
	public final boolean isPagingUnlocked() {
		return pagingUnlocked;
	}
	
	/**
	 * The flag is set together with the pager setting, so the two stay consistent.
	 */
	public final void unlockPaging(){
        viewPager.setPagingEnabled(true);
        pagingUnlocked = true;
    }

	public final void setPage(int pos) {
		// ViewPager clamps pos into 0..2 and animates the move.
		viewPager.setCurrentItem(pos);
	}
}
