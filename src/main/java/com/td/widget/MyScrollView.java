/*
 * On every scroll change, compares the first child's bottom with the visible bottom edge, which is
 * the height plus the new top offset, and calls the listener once that edge reaches it.
 */
package com.td.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when it is scrolled to the bottom of its content.
 */
public class MyScrollView extends ScrollView {

	public interface OnBottomReachedListener {
		void onBottomReached();
	}

	private OnBottomReachedListener bottomReachedListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		bottomReachedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Example: a child bottom of 2000 and a height of 800 fire for every t of 1200 or more, so
		// the listener is called again on each change made while at the bottom. A child at index 0
		// is required.
		if (bottomReachedListener != null && getChildAt(0).getBottom() <= getHeight() + t) {
			bottomReachedListener.onBottomReached();
		}
	}
}
