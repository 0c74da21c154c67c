/*
 * Splash screen. It sets the MainActivity.isResumed flag, removes old news, and loads the selected
 * channels. It then animates a progress image from zero width to the splash text's width over 1600
 * ms. On the animation's final frame it opens MainActivity when the AppPrefs check is set and at
 * least one channel exists, otherwise IntroActivity, and then finishes. The static navigated flag
 * makes sure only one screen is launched per onCreate.
 */
package com.ralrivo.readzo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.td.util.AppPrefs;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Channel;

import java.util.ArrayList;

/**
 * App welcome/splash activity
 *
 */
public class SplashActivity extends BaseActivity {

	AppPrefs settings;
	Handler handler = new Handler();
	ArrayList<Channel> categories;
	ImageView splashText, splashProgress;
	FrameLayout progressFrame;
	/**
	 * Static, and reset to false in each onCreate; the final animation frame sets it to true
	 * before navigating.
	 */
	static boolean navigated = false;
	NewsRepository store;
	DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the flag the notification detail screens check in onBackPressed to decide
		// whether to relaunch the app flow.
		MainActivity.isResumed = true;
		setContentView(R.layout.activity_spalsh);
		
		store = new NewsRepository(DatabaseFactory.getInstance(this));
		// Old news is pruned before the channel list is read; the channel list drives the
		// navigation choice at the end.
		store.deleteOldNews();
		
		settings = new AppPrefs(SplashActivity.this);
		navigated = false;

		categories = store.getSelectedCats();
		
		progressFrame = (FrameLayout)findViewById(R.id.progressBar);
		
		splashText = (ImageView)findViewById(R.id.splash_text);
		splashProgress = (ImageView)findViewById(R.id.splash_pb_id);
		
		// measure splash_text
		splashText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Measuring with UNSPECIFIED specs and laying out at the measured size gives splashText a
		// real width before the first layout pass. Without the layout call, getWidth would return
		// 0.
		splashText.layout(0, 0, splashText.getMeasuredWidth(), splashText.getMeasuredHeight());
		  
		Animation progressAnimation = null;
		
		final View progress = splashProgress;
		// Target width is the text width minus 4dp converted to pixels. Example: a 300 px width at
		// density 2 gives 300 - 8 = 292.
		final float targetWidth = splashText.getWidth() - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());; 
		splashText.measure(View.MeasureSpec.makeMeasureSpec(progress.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(progress.getLayoutParams().height, View.MeasureSpec.EXACTLY));
		// The bar starts at zero width, and the animation grows it from there.
		progress.getLayoutParams().width = 0;
		
		// grows the progress bar up to the text width, then opens the next screen
		progressAnimation = new Animation()
		{
			
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	
		    	Log.e("Dev", (int)(targetWidth*interpolatedTime)+"");
		    	// On frames before the end, the width is targetWidth scaled by progress. Example:
		    	// 292 at 0.5 gives 146. The final frame sets MATCH_PARENT instead.
		    	float scale = (interpolatedTime == 1)?1:interpolatedTime;
		    	
		    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)progress.getLayoutParams();
		    	params.width = (interpolatedTime==1)?FrameLayout.LayoutParams.MATCH_PARENT:(int)(targetWidth*scale);
		    	progress.setLayoutParams(params);
		        
		        // The navigated guard ensures that a repeated final frame cannot start the next
		        // screen twice.
		        if(interpolatedTime == 1f && !navigated){
		        	navigated = true;
		        	// MainActivity needs both the AppPrefs check and a non-empty channel list; an
		        	// empty or null list sends the user to IntroActivity.
		        	if(settings.isChecked() && categories!=null && categories.size()>0){
						startActivity(new Intent(SplashActivity.this, MainActivity.class));
					}else{
						startActivity(new Intent(SplashActivity.this, IntroActivity.class));
					}
					
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					
					// Finishing removes the splash screen, so back from the next screen does not
					// return here.
					finish();

		        }
		    }

		    @Override
		    public boolean willChangeBounds() {
		        // Returning true tells the animation framework that this animation changes the
		        // view's layout bounds, which the width updates do.
		        return true;
		    }
		};
		progressAnimation.setDuration(1600);
		progress.startAnimation(progressAnimation);
	}
}
