/*
 * A round glyph button: a CompoundButton showing white, centred icon-font text over a shared
 * background drawable. While it is checked, the background is tinted with the palette colour
 * chosen by the channel index; unchecking removes the tint. The text size follows the measured
 * side.
 */
package com.ralrivo.readzo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.ralrivo.readzo.R;

/**
 * Icon for Channel View.
 */
public class PresetChannelIcon extends CompoundButton {

	private int channelIndex;

	public PresetChannelIcon(Context context) {
		this(context, null);
	}

	public PresetChannelIcon(
			Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PresetChannelIcon(
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.preset_channel_background);
		setTypeface(Typeface.createFromAsset(getContext().getResources().getAssets(),"fonts/tin247icon.ttf"));
	}

	private void updateBackgroundTint() {
		Drawable drawable = getBackground();
		if (drawable != null) {
			if (isChecked()) {
				// SRC_ATOP colours only the drawable's painted pixels, so the background keeps its
				// shape while taking the palette colour.
				drawable.setColorFilter(MyColor.pickPaletteColor(channelIndex), PorterDuff.Mode.SRC_ATOP);
			} else {
				drawable.setColorFilter(null);
			}
			invalidate();
		}
	}

	public final void setChannelIndex(int channelIndex) {
		// The tint is recomputed only when the index really changes and the button is checked;
		// otherwise the new colour waits for setChecked.
		if (this.channelIndex != channelIndex) {
			this.channelIndex = channelIndex;
			if (isChecked()) {
				updateBackgroundTint();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// The text is half the shorter side, for example 40 px on an 80 × 80 icon; measuring again
		// applies the new text size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, side * 1 / 2);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setChecked(boolean checked) {
		// An unchanged state skips both the state change and the re-tint.
		if (isChecked() != checked) {
			super.setChecked(checked);
			updateBackgroundTint();
		}
	}

}
