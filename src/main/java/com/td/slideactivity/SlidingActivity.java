/*
 * Activity base that wraps any layout in a swipe-to-dismiss frame. setContentView inflates the
 * caller's layout into the frame's content view, configures the SlidingLayout, and, when the
 * intent carries preview bytes, shows them in an ImageView behind the content. As the user slides,
 * the preview grows from 85% to full size, fades in and moves to its resting place. Reaching a
 * full slide finishes the activity with no transition. Without a decodable preview, sliding is
 * disabled.
 */
package com.td.slideactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.ralrivo.readzo.R;

public class SlidingActivity extends FragmentActivity
{
	private int pendingValue = -1;

	/**
	 * Half the width freed by the 85% scale; on a 1080-px-wide screen, 1080 × 0.15 / 2 = 81 px.
	 */
	private float maxOffset;
	private View previewView;

	@SuppressLint("NewApi")
	@Override
	public void setContentView(int layoutResID)
	{
		// The requested layout id is not set directly. The fixed slide layout is set instead, and
		// the requested one is added into its content_view below.
		super.setContentView(R.layout.slideactivity_slide_layout);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		maxOffset = dm.widthPixels * (1.0f - 0.85f) / 2;
		previewView = findViewById(R.id.iv_preview);
		final FrameLayout contentView = (FrameLayout) findViewById(R.id.content_view);
		contentView.addView(inflater.inflate(layoutResID, null), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));

		final SlidingLayout slidingLayout = (SlidingLayout) findViewById(R.id.slide_layout);

		// Both init calls must run before the listener is attached and before sliding may be
		// disabled.
		slidingLayout.initLayout();
		slidingLayout.initDragging();

		slidingLayout.setSlideListener(new SlidingLayout.SlideListener()
		{

			@Override
			public void onSlide(float percent)
			{
				int osCurrentVer = android.os.Build.VERSION.SDK_INT;
				if (percent <= 0)
				{
					float defaultScale = 0.85f;
					// Below Honeycomb, View lacks scale, alpha and translation setters, so the
					// ViewHelper compatibility calls are used instead.
					if (osCurrentVer >= Build.VERSION_CODES.HONEYCOMB)
					{
						previewView.setScaleX(defaultScale);
						previewView.setScaleY(defaultScale);
					} else
					{
						ViewHelper.setScaleX(previewView, defaultScale);
						ViewHelper.setScaleY(previewView, defaultScale);
					}
				} else if (percent < 1.0f)
				{
					// Linear from 0.85 to 1.0; at percent 0.5, scale is 0.925, alpha 0.5 and
					// translation 40.5 px for the 81-px example.
					float delta = Math.abs(percent) * (1.0f - 0.85f);
					float scale = 0.85f + delta;
					if (osCurrentVer >= Build.VERSION_CODES.HONEYCOMB)
					{
						previewView.setAlpha(percent);
						previewView.setTranslationX(maxOffset * (1 - percent));
						previewView.setScaleX(scale);
						previewView.setScaleY(scale);
					} else
					{
						// also animate
						ViewHelper.setAlpha(previewView, percent);
						ViewHelper.setTranslationX(previewView, maxOffset * (1 - percent));
						ViewHelper.setScaleX(previewView, scale);
						ViewHelper.setScaleY(previewView, scale);

					}
				} else
				{
					if (osCurrentVer >= Build.VERSION_CODES.HONEYCOMB)
					{
						previewView.setScaleX(1.0f);
						previewView.setScaleY(1.0f);
						previewView.setAlpha(1.0f);
						previewView.setTranslationX(0.0f);
					} else
					{
						ViewHelper.setScaleX(previewView, 1.0f);
						ViewHelper.setScaleY(previewView, 1.0f);
						ViewHelper.setAlpha(previewView, 1.0f);
						ViewHelper.setTranslationX(previewView, 0.0f);
					}
					// Once the slide completes, the preview is left at full size and the activity
					// ends without an exit animation.
					finish();
					overridePendingTransition(0, 0);
				}

			}

		});

		// Preview image passed with the intent
		final byte[] preview = getIntent().getByteArrayExtra(SlideTransition.EXTRA_PREVIEW);

		// No preview bytes means nothing to reveal, so the gesture is turned off rather than
		// sliding over an empty view.
		if (preview == null || preview.length <= 0)
		{
			slidingLayout.disableSliding();
		} else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension, so the bitmap takes about a quarter of the
			// memory.
			options.inSampleSize = 2;
			final Bitmap previewBmp = BitmapFactory.decodeByteArray(preview, 0, preview.length, options);
			if (previewBmp != null)
			{
				((ImageView) previewView).setImageBitmap(previewBmp);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					previewView.setScaleX(0.85f);
					previewView.setScaleY(0.85f);
				} else
				{
					ViewHelper.setScaleX(previewView, 0.85f);
					ViewHelper.setScaleY(previewView, 0.85f);
				}
			} else
			{
				slidingLayout.disableSliding();
			}
		}
	}
}
