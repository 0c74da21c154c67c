/*
 * Builds the introduction welcome screen, with a central image that pulses and a ring of tinted
 * glyph icons that fly out from behind it and then bob in place. init inflates the layout and
 * builds every animation once, storing each in its view's tag. onAttachedToWindow starts the
 * animation found in each child tag of the image's FrameLayout, and onDetachedFromWindow clears
 * them. changeOrientation switches between a vertical and a horizontal layout, both on attach and
 * on configuration changes. onMeasure sizes the frame and icons from the image's natural size
 * before normal measuring.
 */
package com.ralrivo.readzo.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrivo.readzo.R;

/**
 * View that shows welcome screen of introduction.
 */
public class IntroductionWelcomeView extends LinearLayout {
	/**
	 * Each entry becomes one PresetChannelIcon around the image. shiftX and shiftY are divided by 300
	 * to give a share of the parent, and offset is multiplied by 30 ms.
	 */
	private static AnimIcon[] icons = {
			new AnimIcon("\uf099", 32, -115, 55, 1),
			new AnimIcon("\uf004", 56, 105, -80, -1),
			new AnimIcon("\uf086", 44, 105, 0, 1),
			new AnimIcon("\uf0ac", 32, 120, 65, 1),
			new AnimIcon("\uf0f5", 32, 40, -115, 1),
			new AnimIcon("\uf108", 32, -25, -95, -1),
			new AnimIcon("\uf0fa", 32, 15, 90, 1),
			new AnimIcon("\uf0e3", 56, -95, -95, 1),
			new AnimIcon("\uf19c", 44, -95, -25, -1),
			new AnimIcon("\uf19d", 56, -65, 105, -1),
			new AnimIcon("\uf1b9", 56, 75, 100, -1),
		};

	public IntroductionWelcomeView(Context context) {
		this(context, null);
	}

	public IntroductionWelcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init inflates every child this class later finds by id, so it must run before any other
		// method here.
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public IntroductionWelcomeView(
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The image's parent FrameLayout is also where init adds the icons, so "the image's parent" is
	 * the container for every animated view.
	 */
	private ImageView getImageView() {
		return (ImageView) findViewById(R.id.welcomeIcon);
	}

	private void changeOrientation(int orientation) {
		boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
		setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		TextView tv = (TextView) findViewById(R.id.header);
		LayoutParams layoutParams = (LayoutParams) tv.getLayoutParams();
		// In portrait the left margin copies the right margin, so the centred header sits evenly;
		// in landscape the header keeps only its right margin.
		layoutParams.leftMargin = portrait ? layoutParams.rightMargin : 0;
		tv.setText("Cộng đồng chia sẻ tri thức đọc\nchất lượng nhất Việt Nam");
		tv.setGravity(portrait ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.introduction_welcome_view, this);
		setGravity(Gravity.CENTER);

		ImageView imageView = getImageView();
		FrameLayout imageViewLayout = (FrameLayout) imageView.getParent();

		// false keeps each child's own interpolator, and fill-after keeps the final scale once the
		// set ends.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setFillAfter(true);
		// The image shrinks to 0.9 around its centre from 500 ms to 800 ms.
		ScaleAnimation pickUpAnimation = new ScaleAnimation(
				1f, 0.9f, 1f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		pickUpAnimation.setDuration(300);
		pickUpAnimation.setStartOffset(500);
		pickUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		animationSet.addAnimation(pickUpAnimation);
		// Scales in a set multiply, so 0.9 × 1.111111 ≈ 1.0 returns the image to full size,
		// starting at 900 ms with a strong overshoot bounce.
		ScaleAnimation dropAnimation = new ScaleAnimation(
				1f, 1.111111f, 1f, 1.111111f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		dropAnimation.setDuration(500);
		dropAnimation.setStartOffset(900);
		dropAnimation.setInterpolator(new OvershootInterpolator(5f));
		animationSet.addAnimation(dropAnimation);
		// The tag holds the animation until onAttachedToWindow starts it.
		imageView.setTag(animationSet);

		int index = 0;
		for (AnimIcon animIcon : icons) {
			PresetChannelIcon channelIcon = new PresetChannelIcon(getContext());
			// Channel indexes run from 1 to 11 and pick palette colours in turn; for example, the
			// first icon gets index 1.
			channelIcon.setChannelIndex(index + 1);
			channelIcon.setChecked(true);
			channelIcon.setText(animIcon.title);
			// Zero size here is only a placeholder; onMeasure sets the real width and height.
			imageViewLayout.addView(channelIcon, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

			AnimationSet animationSetFlying = new AnimationSet(false);
			// Over 2000 ms the one-cycle interpolator moves Y from 0 to +0.03 of the icon's
			// height, back through 0 to −0.03, and back again, repeating forever.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.03f);
			translateAnimation.setDuration(2000);
			// An offset of 1 gives a 30 ms delay and −1 gives −30 ms, so the two groups bob 60 ms
			// apart.
			translateAnimation.setStartOffset(animIcon.offset * 30);
			translateAnimation.setRepeatCount(Animation.INFINITE);
			translateAnimation.setInterpolator(new CycleInterpolator(1f));
			animationSetFlying.addAnimation(translateAnimation);

			// Width 48 is scale 1; width 32 gives about 0.67 and width 56 about 1.17.
			float scale = animIcon.width / (float) 48;
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					1, scale, 1, scale,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animationSetFlying.addAnimation(scaleAnimation);

			// X ends at shiftX / 300 of the parent width and Y at shiftY / 300 of the parent height.
			// For example, shiftX -115 moves about 0.38 of the width to the left.
			TranslateAnimation dropDownAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, animIcon.shiftX / (float) 300,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, animIcon.shiftY / (float) 300);
			// The icons start moving at 900 ms, the same moment the image starts growing back,
			// with only a slight overshoot.
			dropDownAnimation.setDuration(500);
			dropDownAnimation.setStartOffset(900);
			dropDownAnimation.setInterpolator(new OvershootInterpolator(0.3f));
			animationSetFlying.addAnimation(dropDownAnimation);
			channelIcon.setTag(animationSetFlying);
			index++;
		}

		// The image was inflated before the icons were added, so without this the icons, which
		// start at the centre, would draw over it.
		imageView.bringToFront();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		int orientation = getContext().getResources().getConfiguration().orientation;
		changeOrientation(orientation);
		FrameLayout imageViewLayout = (FrameLayout) getImageView().getParent();
		// This loop also starts the image's own pulse, since the image is a child of the same
		// frame.
		for (int i = 0; i < imageViewLayout.getChildCount(); ++i) {
			View view = imageViewLayout.getChildAt(i);
			view.startAnimation((Animation) view.getTag());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeOrientation(newConfig.orientation);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FrameLayout imageViewLayout = (FrameLayout) getImageView().getParent();
		for (int i = 0; i < imageViewLayout.getChildCount(); ++i) {
			View view = imageViewLayout.getChildAt(i);
			view.clearAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The image is measured unconstrained to get its natural size, from which the frame and
		// icon sizes are derived.
		ImageView imageView = getImageView();
		imageView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		FrameLayout imageViewLayout = (FrameLayout) imageView.getParent();
		LayoutParams layoutParams = (LayoutParams) imageViewLayout.getLayoutParams();
		// For example, a 200 px image gives a 450 px frame and 80 px icons.
		layoutParams.width = (int) (imageView.getMeasuredWidth() * 2.25f);
		layoutParams.height = (int) (imageView.getMeasuredHeight() * 2.25f);
		int channelIconWidth = (int) (imageView.getMeasuredWidth() * 0.4f);
		for (int i = 0; i < imageViewLayout.getChildCount(); i++) {
			View childView = imageViewLayout.getChildAt(i);
			if (childView instanceof PresetChannelIcon) {
				childView.getLayoutParams().width = channelIconWidth;
				childView.getLayoutParams().height = channelIconWidth;
			}
		}
		// super runs last so that the layout parameters set above are used in this same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
