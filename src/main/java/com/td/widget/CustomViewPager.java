/*
 * Extends the support ViewPager so swiping can be switched off, and so a drag beyond the first or
 * last page is reported to a listener. dispatchTouchEvent sees every gesture before the pager
 * handles it. It records where the finger went down and, when it lifts, compares the travel with a
 * quarter of the width. onInterceptTouchEvent and onTouchEvent together decide whether the pager
 * pages or only swallows the touches.
 */
package com.td.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, and which reports a drag past its first or last
 * page. Those drags are seen even while paging is off.
 */
public class CustomViewPager extends ViewPager {

	public interface OnSwipeOutListener {
		void onSwipeOutAtStart();
		void onSwipeOutAtEnd();
	}

	private boolean pagingEnabled = true;
	private OnSwipeOutListener swipeOutListener;
	/**
	 * X of the last ACTION_DOWN. It is recorded only while both a listener and an adapter are set,
	 * and read back on ACTION_UP.
	 */
	private float downX;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener) {
		swipeOutListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeOutListener != null && getAdapter() != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// A drag over a quarter of the width counts as a swipe out.
				float dx = ev.getX() - downX;
				// The width is divided as an int, so 400 and 403 both give a threshold of 100. A
				// drag of +150 on page 0 reports a swipe out at the start. A drag of -150 on the
				// last page reports one at the end.
				if (dx > getWidth() / 4 && getCurrentItem() == 0) {
					swipeOutListener.onSwipeOutAtStart();
				} else if (-dx > getWidth() / 4 && getCurrentItem() == getAdapter().getCount() - 1) {
					swipeOutListener.onSwipeOutAtEnd();
				}
			}
		}
		// The event is always passed on, so reporting a swipe out never keeps the pager from
		// paging.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With paging off, the pager never takes a gesture over from its children.
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	/**
	 * With paging off the touches are still taken, so dispatchTouchEvent sees the whole drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !pagingEnabled || super.onTouchEvent(ev);
	}
}
