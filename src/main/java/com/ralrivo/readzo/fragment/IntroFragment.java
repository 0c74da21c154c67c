/*
 * Shows the first intro screen and polls IntroActivity.isPagingUnlocked once a second. When paging
 * unlocks it hides the progress bar and shows the next button, which moves the activity to page 1.
 * Polling starts in onCreateView, restarts in onResume and stops in onPause.
 */
package com.ralrivo.readzo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ralrivo.readzo.IntroActivity;
import com.ralrivo.readzo.R;

public final class IntroFragment extends Fragment {
	ViewGroup   rootView;
	ProgressBar progressBar;
	Handler handler = new Handler();
	Button nextButton;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		 
	}
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    	
	    	 // The view is kept across calls and detached from any previous parent before being
	    	 // returned.
	    	 if(rootView ==  null){ 
	    		 rootView  =  (ViewGroup)inflater.inflate(R.layout.scr_intro_firstview, container, false);
	    	}else if(rootView.getParent() != null)
	    		((ViewGroup)rootView.getParent()).removeView(rootView);
	
			
	    	 progressBar  = (ProgressBar)rootView.findViewById(R.id.initialProgressBar);
	    	 nextButton = (Button)rootView.findViewById(R.id.welcomeNextButton);
	    	 
	    	 nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((IntroActivity)(getActivity())).setPage(1);
				}
			});
	    	 
	    	 this.checkReady();
	    	 
	        return rootView;
	    }
	  
	  
	
	  /***
	   * check every 1second to unlock the second view
	   */
	  Runnable pollTask = new Runnable(){

		@Override
		public void run() {
			checkReady();			
		}
		  
	  };
	  /**
	   * Removing the pending poll first keeps one copy queued; a caught exception, such as having
	   * no activity, ends polling until onResume calls this again.
	   */
	  final void checkReady(){
		  
		  try{
		  
		  handler.removeCallbacks(pollTask);
		  
		  if(((IntroActivity)getActivity()).isPagingUnlocked()){
			 
			  progressBar.setVisibility(View.GONE);
			  nextButton.setVisibility(View.VISIBLE);
		  }else{
			  handler.postDelayed(pollTask, 1000);
			  
		  }
		  }catch(Exception e){
			  
			  e.printStackTrace();
		  }

	  }


		@Override
		public void onPause() {
			super.onPause();
			
			handler.removeCallbacks(pollTask);
		}


		@Override
		public void onResume() {
			super.onResume();
			
			checkReady();
		}
}
