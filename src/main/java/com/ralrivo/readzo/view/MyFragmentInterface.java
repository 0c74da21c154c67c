/*
 * Callbacks reporting, by page position, when a fragment becomes visible or invisible.
 */
package com.ralrivo.readzo.view;

public interface MyFragmentInterface {
	public void fragmentBecameVisiable(int position);
	public void fragmentBecameInVisiable(int position);
}
