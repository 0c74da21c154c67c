/*
 * Page transformer for a ViewPager whose pages hold a card frame with a paper view and two shadow
 * views. For each page it cancels the pager's own horizontal slide by translating the frame
 * against the position, then moves, squeezes and fades the paper and shadows itself. Pages without
 * the card frame are left as they are. hiddenShadow fades one given shadow view out over a chosen
 * duration.
 */
package com.ralrivo.readzo.view;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.ralrivo.readzo.R;

public class TabPageTransformer implements ViewPager.PageTransformer{
	private static float MIN_SCALE = 0.5f;
	private static float MIN_ALPHA = 0.5f;
	
	@Override
	@SuppressLint("NewApi")
	public void transformPage(View page, float position)
	{
		FrameLayout parent_frame = (FrameLayout) page.findViewById(R.id.card_frame_layout);
		if(parent_frame!=null)
		{
			View paper_view = parent_frame.findViewById(R.id.card_paper_view);
			View shadow_view = parent_frame.findViewById(R.id.card_shadow_view);
			View shadow_view2= parent_frame.findViewById(R.id.card_shadow_view2);
			int parentWidth = parent_frame.getWidth();
			int paperWidth = paper_view.getWidth();
			int shadow_width = shadow_view.getWidth();
			
			// Alphas are reset on every call, so each branch starts from paper shown, first shadow
			// shown and second shadow hidden.
			paper_view.setAlpha(1);
			shadow_view.setAlpha(1);
			shadow_view2.setAlpha(0);

			// A page more than one width to the left is fully hidden.
			if (position < -1)
			{
				paper_view.setAlpha(0);
				shadow_view.setAlpha(0);
				shadow_view2.setAlpha(0);
			}            
			else if (position <= 1)
			{
				// This cancels the pager scroll; for example, position 0.5 on a 400 px frame
				// translates it by −200 px.
				parent_frame.setTranslationX(parentWidth * -position);                    
				paper_view.setTranslationX(paperWidth * position);                    
				paper_view.setPivotX(paperWidth);
				// Pivoting on the right edge, a page leaving to the left is squeezed against the left
				// edge (position -0.25 gives a scale of 0.75); the page shown or coming in from the
				// right keeps its full width.
				paper_view.setScaleX(Math.min(1, 1 + position));
				
				// Shadows show only while a page slides in from the right, with alpha equal to
				// position; position 0.3 gives alpha 0.3.
				if(position <= 0 || position >= 1)
				{
					shadow_view2.setAlpha(0);
					shadow_view.setAlpha(0);
				}
				else
				{
					shadow_view2.setAlpha(position);
					shadow_view.setAlpha(position);
				}
				
				shadow_view.setTranslationX(shadow_width * position);
			} 
			else
			{
				paper_view.setAlpha(1);
				shadow_view2.setAlpha(0);
				shadow_view.setAlpha(0);
			}
		}
	}
	public void hiddenShadow(final View cardShadowView, final int duration)
	{
		Animation animation = new Animation() {

		    @Override
		    @SuppressLint("NewApi")
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	// The last frame is set to exactly 0 so that the shadow ends fully hidden.
		    	if (interpolatedTime == 1) {
					cardShadowView.setAlpha(0);
				} else {
					cardShadowView.setAlpha(1 - interpolatedTime);
				}
		    }

		    @Override
		    public boolean willChangeBounds() {
		        return true;
		    }
		};

		animation.setDuration(duration);
		cardShadowView.startAnimation(animation);
	}
}
