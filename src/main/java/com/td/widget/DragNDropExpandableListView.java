/*
 * A long press records the pressed row's view and its flat list position. From then on,
 * onTouchEvent no longer passes events to the list. It shifts that row vertically by the finger's
 * distance from the gesture's down point. On up or cancel it resets the row and reports the drop
 * position. dragFrom also serves as the drag flag: INVALID_POSITION means no drag is under way.
 */
package com.td.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose rows are dragged after a long press. The row follows the finger and,
 * dropped on another row, the listener gets both list positions.
 */
public class DragNDropExpandableListView extends ExpandableListView {
	private DropListener dropListener;
	private View dragView;
	private int dragFrom = INVALID_POSITION;
	private float downY;

	public DragNDropExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Returning true marks the long press as handled by this drag start.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragView = view;
				dragFrom = position;
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The down point is stored before the drag check because the drag starts in the middle
			// of a gesture whose down was already seen. The translation is measured from that
			// first touch.
			downY = ev.getY();
		}
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = dragFrom;
			// Put back first, so the dragged row itself is not found under the finger
			dragView.setTranslationY(0);
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			dragView = null;
			dragFrom = INVALID_POSITION;
			// A cancelled gesture, a drop outside every row and a drop on the starting row all end
			// the drag but report nothing.
			if (ev.getAction() == MotionEvent.ACTION_UP && dropListener != null
					&& to != INVALID_POSITION && to != from) {
				dropListener.onDrop(from, to);
			}
			break;
		}
		return true;
	}
}
