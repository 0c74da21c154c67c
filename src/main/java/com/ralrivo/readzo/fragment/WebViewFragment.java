/*
 * Shows one web page inside a swipe-to-refresh container on the detail screen. onCreate builds the
 * start URL from the "url" argument and adds a hash query parameter. onCreateView sets up the
 * WebView, starts the load and turns the refresh spinner on; onPageFinished later clears the
 * spinner, the progress view and the switch button. The WebViewClient routes link clicks, swaps a
 * host-lookup failure for a bundled offline page and serves mapped URLs from app assets. onPause,
 * onResume and onDestroy pause, resume and release the WebView.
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
import com.ralrivo.readzo.DetailActivity;
import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;

import java.util.HashMap;

public class WebViewFragment extends Fragment {
	ViewGroup rootView;

	AppPrefs prefs;

	WebView webView;

	Button switchViewButton;

	Handler handler = new Handler();

	View progressView;

	SwipeRefreshLayout swipeRefresh;

	/**
	 * Start URL with the hash parameter added; pull-to-refresh and retry: links both reload this
	 * value rather than the current page.
	 */
	String url = "";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new AppPrefs(this.getActivity());
		try {
			url = getArguments().getString("url");
			if (url.contains("?")) {
                url += "&hash=" + Md5Util.md5(prefs.getValue("regid"));
			}
			else{
                url += "?hash=" + Md5Util.md5(prefs.getValue("regid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Analytics failures are swallowed so they never stop the screen from being created.
		try {
			com.google.android.gms.analytics.Tracker tracker = ((MyApplication) this.getActivity().getApplication())
					.getTracker(MyApplication.TrackerType.APP_TRACKER);
			tracker.setScreenName("main/newsdetail/webview");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept across view recreations. A reused view is first removed from
		// its old parent, because a view can have only one parent and the new container would
		// refuse it.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.scr_webview,
					container, false);

		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		progressView = rootView.findViewById(R.id.progressbar);
		switchViewButton = (Button) rootView.findViewById(R.id.switch_view);
		// The button hands off to DetailActivity.openFirstDetail. It stays visible until a page
		// finishes loading, and the cast failure on any other host activity is only logged.
		switchViewButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					((DetailActivity) getActivity()).openFirstDetail();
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
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		// Every JavaScript confirm() is cancelled without showing a dialog, so the page always
		// receives false.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				result.cancel();
				return true;
			}
		});
		webView.setVisibility(View.VISIBLE);
		webView.requestFocus(View.FOCUS_DOWN);
		// A cached copy is used whenever one exists, even if it has expired; the network is used
		// only on a cache miss.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
			// Maps request URLs to {asset path, mime type} served from local assets
			HashMap<String, String[]> assetMap = AppPrefs.getAssetMap();

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if (url.startsWith("retry:")) {
					try {
						swipeRefresh.setRefreshing(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					webView.loadUrl(WebViewFragment.this.url);
				} else {
					try {
						swipeRefresh.setRefreshing(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					// The two posts on the main handler are staggered: the WebView is shown after
					// 500 ms, and the spinner, progress view and switch button are hidden after
					// 1200 ms.
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								webView.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						}
					}, 500);
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								swipeRefresh.setRefreshing(false);
								progressView.setVisibility(View.GONE);
								switchViewButton.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only a DNS lookup failure swaps in the bundled offline page; all other errors
				// are left to the WebView's default handling.
				if (errorCode == ERROR_HOST_LOOKUP) {
					webView.loadUrl("file:///android_asset/no_network.htm");
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			};

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// A URL listed in assetMap is answered from the asset path at index 0 with the
				// mime type at index 1. If the asset cannot be opened, the request falls through
				// to the network.
				if (assetMap.containsKey(url)) {
					String[] forwardValues = assetMap.get(url);
					try {
						return new WebResourceResponse(forwardValues[1],
								"UTF-8", getActivity().getAssets().open(
										forwardValues[0]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return super.shouldInterceptRequest(view, url);
			}
		});
		webView.loadUrl(url);

		swipeRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		// Pull-to-refresh reloads the start URL. The spinner switched on below is cleared in
		// onPageFinished.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.loadUrl(url);
			}
		});
		swipeRefresh.setColorScheme(R.color._blue_bright,
				R.color._green_light, R.color._orange_light,
				R.color._red_light);
		swipeRefresh.setRefreshing(true);

		return rootView;
	}

	@Override
	public final void onDestroy() {
		// Stops and destroys the WebView to release it. Errors are ignored so that super.onDestroy
		// still runs.
		try {
			webView.stopLoading();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// pauseTimers acts on every WebView in the process, not only this one; onResume undoes it
		// with resumeTimers.
		webView.pauseTimers();
	}

	@Override
	public final void onResume() {
		super.onResume();
		webView.resumeTimers();
	}
}
