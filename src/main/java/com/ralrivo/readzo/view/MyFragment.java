/*
 * Fragment base holding two flags: a data-changed flag set only through setDataChanged, and a
 * visibility flag set by setBecameVisible and cleared in onPause.
 */
package com.ralrivo.readzo.view;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
	
	Boolean dataChange = false;
	Boolean _isVisible = false;
	
	@Override
	public void onPause() {
		super.onPause();
		_isVisible = false;
	}
	
	public void setDataChanged(boolean changed) {
		dataChange = changed;
	}
	
	public boolean isBecameVisible() {
		return _isVisible;
	}
	
	public void setBecameVisible() {
		_isVisible = true;
	}
	
	public boolean isDataChanged() {
		return dataChange;
	}
	
}
