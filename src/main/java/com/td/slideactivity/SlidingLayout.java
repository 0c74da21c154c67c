/*
 * Slides the top child away by a drag from the left edge, using ViewDragHelper. initLayout picks
 * the content view and initDragging builds the helper, and both must run before any touch, since
 * the touch methods and onEdgeDragStarted use them. On release the content settles at 0 or the
 * full width, one animation frame at a time, through settleTask.
 */
package com.td.slideactivity;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the screen's content above the preview. Dragging the content right from the left edge
 * slides it away; the listener gets the slid share of the width, 1 at a full slide.
 */
public class SlidingLayout extends FrameLayout {

	public interface SlideListener {
		void onSlide(float percent);
	}

	private View contentView;
	private ViewDragHelper dragHelper;
	private SlideListener slideListener;
	private boolean slidingEnabled = true;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The content is the top child.
	 */
	public void initLayout() {
		// This must run after the children are added, or contentView will be a different view.
		contentView = getChildAt(getChildCount() - 1);
	}

	public void initDragging() {
		dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				// A plain touch never captures a child; only an edge drag captures the content.
				return false;
			}

			@Override
			public void onEdgeDragStarted(int edgeFlags, int pointerId) {
				dragHelper.captureChildView(contentView, pointerId);
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return getWidth();
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				// Kept within 0 to width, so the content never moves left of its place or beyond
				// the right edge.
				return Math.max(0, Math.min(left, getWidth()));
			}

			@Override
			public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
				if (slideListener != null) {
					// Example: left 270 on a layout 1080 wide gives 0.25.
					slideListener.onSlide(left / (float) getWidth());
				}
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				// Past half the width, or flung right, the content slides out; otherwise it
				// returns.
				boolean slideOut = xvel > 0 || (xvel == 0 && releasedChild.getLeft() > getWidth() / 2);
				if (dragHelper.settleCapturedViewAt(slideOut ? getWidth() : 0, 0)) {
					// The settle step is posted only when movement remains.
					ViewCompat.postOnAnimation(SlidingLayout.this, settleTask);
				}
			}
		});
		dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	public void setSlideListener(SlideListener listener) {
		slideListener = listener;
	}

	public void disableSliding() {
		slidingEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled, nothing is intercepted, so the children receive every touch.
		return slidingEnabled && dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!slidingEnabled) {
			return super.onTouchEvent(ev);
		}
		dragHelper.processTouchEvent(ev);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Moves the released content one frame on, until it rests at either end.
	 */
	private final Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			// continueSettling moves one step and returns false once the view has come to rest.
			if (dragHelper.continueSettling(true)) {
				ViewCompat.postOnAnimation(SlidingLayout.this, this);
			}
		}
	};
}
