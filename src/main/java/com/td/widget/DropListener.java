/*
 * Callback for DragNDropExpandableListView, given the flat positions that pointToPosition returns.
 */
package com.td.widget;

/**
 * Told which row was dragged and the row it was dropped on.
 */
public interface DropListener {
	void onDrop(int from, int to);
}
