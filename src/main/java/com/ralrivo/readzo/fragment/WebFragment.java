/*
 * Shows a web page in a WebView with a pull-to-refresh spinner. onCreate takes the URL from the
 * arguments and appends a hash parameter built by Md5Util from the stored regid preference.
 * onCreateView sets up the WebView, which stays invisible until half a second after a page
 * finishes loading. Its client sends mail and phone links to other apps, reloads the base URL for
 * retry: links, serves mapped URLs from app assets and shows a bundled offline page when the host
 * lookup fails. The lifecycle callbacks pause, resume and destroy the WebView.
 */
package com.ralrivo.readzo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.td.util.AppPrefs;
import com.td.util.Md5Util;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.NotifyDetailActivity;
import com.ralrivo.readzo.R;

import java.util.HashMap;

public final class WebFragment extends Fragment{
	/**
	 * Main view of everything
	 */
	ViewGroup rootView;

	WebView webView;
	
	/** 
	 * Show news details
	 */
	Button switchButton;
	
	String url = "";

	View progressBar;
	
	SwipeRefreshLayout refreshLayout;
	
	Handler handler = new Handler();
	
	AppPrefs prefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.prefs =  new AppPrefs(getActivity());
		try {
			url = this.getArguments().getString("url");
			// The hash is joined with & when the URL already has a query and with ? when it has
			// none; an exception is logged and url keeps its last assigned value.
			if (url.contains("?")) {
				url = url + "&hash=" + Md5Util.md5(this.prefs.getValue("regid"));
			} else {
				url = url + "?hash=" + Md5Util.md5(this.prefs.getValue("regid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// Get tracker.
			com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity().getApplication())
					.getTracker(MyApplication.TrackerType.APP_TRACKER);
			// Set screen name.
			tracker.setScreenName("main/newsdetail/webview");
			// Send a screen view.
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

		} catch (Exception ex) {

		}		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across recreation. It is detached from any old parent because a view
		// can have only one parent.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.scr_webview, container,
					false);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		progressBar = rootView.findViewById(R.id.progressbar);
		switchButton = (Button) rootView.findViewById(R.id.switch_view);
		switchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This works only inside NotifyDetailActivity; in any other host the cast fails
				// and the error is logged.
				try {
					((NotifyDetailActivity)getActivity()).showSecondPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(true);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// allow file access so we can load local html files
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				// Every JavaScript confirm dialog is answered as cancelled without showing
				// anything, and returning true tells the WebView the dialog was handled.
				result.cancel();
				return true;
			}
		});

		 // onPageFinished makes the view visible 500 ms after a page finishes.
		 webView.setVisibility(View.INVISIBLE);
		webView.requestFocus(View.FOCUS_DOWN);

		// Uses a cached copy even when it is stale and goes to the network only when nothing is
		// cached.
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		webView.getSettings().setLoadsImagesAutomatically(true);

		
		
		webView.setWebViewClient(new WebViewClient() {
			// Returning true keeps every navigation in this method. Other links load in this
			// WebView with the spinner showing, while retry: reloads the fragment's url field
			// instead of the link itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mail and phone links open in an external app
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					if (url.startsWith("retry:")) {
						try {
							refreshLayout.setRefreshing(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						webView.loadUrl(WebFragment.this.url);
					} else {
						try {
							refreshLayout.setRefreshing(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}						
						webView.loadUrl(url);
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					// The page is revealed at 500 ms, and the spinner, progress bar and switch
					// button are hidden at 1200 ms.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
						}
					}, 500);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								refreshLayout.setRefreshing(false);
								progressBar.setVisibility(View.GONE);
								switchButton.setVisibility(View.GONE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}							
						}
					}, 1200);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only host-lookup failures swap in the bundled no-network page; other errors get
				// only the default handling.
				if (errorCode == ERROR_HOST_LOOKUP) {
					webView.loadUrl("file:///android_asset/no_network.htm");
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			// Maps a request URL to a pair of asset path and MIME type, read once when the client
			// is created.
			HashMap<String, String[]> assetMap = AppPrefs.getAssetMap();

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// URLs not in the map, or assets that fail to open, fall back to the default
				// loading.
				if (assetMap.containsKey(url)) {
					try {
						String[] asset = assetMap.get(url);
						return new WebResourceResponse(asset[1], "UTF-8",
								getActivity().getAssets().open(asset[0]));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return super.shouldInterceptRequest(view, url);
			}
		});
		
		// Posted to the view's queue, so the load starts after this method has finished setting up
		// refreshLayout.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
		refreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
			}
		});
		refreshLayout.setColorScheme(R.color._blue_bright,
				R.color._green_light, R.color._orange_light, R.color._red_light);
		// The spinner shows from the start and is cleared 1200 ms after a page finishes.
		refreshLayout.setRefreshing(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Errors while tearing down are ignored, and the reference is cleared so the destroyed
		// view is not used again.
		try {
			webView.stopLoading();
			webView.removeAllViews();
			webView.destroy();
			webView  = null;
		} catch (Exception ex) {
			
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// pauseTimers and resumeTimers apply to every WebView in the process, not only this one.
		this.webView.pauseTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.webView.resumeTimers();
	}
}
