package com.ralrivo.readzo.fragment;

/**
 * Shows the fragment's pull-to-refresh spinner, ignoring any exception such as refreshLayout still
 * being null.
 */
final class StartRefreshRunnable implements Runnable{
	final CategoryFragment3 fragment; 
	StartRefreshRunnable(CategoryFragment3 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {

		try{
			fragment.refreshLayout.setRefreshing(true);

		}catch(Exception ex){
			
		}

	}
	
}
