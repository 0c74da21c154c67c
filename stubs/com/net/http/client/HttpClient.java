package com.net.http.client;

import com.net.http.HttpResponse;
import com.net.http.RequestParams;
import com.net.http.ResponseHandler;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small working replacement for the outside HTTP library's client, over HttpURLConnection (which
 * follows http.proxyHost/http.proxyPort). Each request runs on its own thread and hands the
 * status, headers and body, or the failure, to the handler on the requesting thread's Looper, or on
 * the worker thread when the requesting thread has none.
 */
public final class HttpClient {
	private int timeout = 10000;

	public void setTimeout(int millis) {
		timeout = millis;
	}

	/** GET. */
	public void request(String url, ResponseHandler handler) {
		request(url, null, handler);
	}

	/** Form POST of params, or GET when params is null. */
	public void request(final String url, final RequestParams params, final ResponseHandler handler) {
		final Looper looper = Looper.myLooper();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				Exception error = null;
				try {
					// A URL is sent as the caller built it, but for its spaces, which a request line cannot hold.
					HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					if (params != null) {
						byte[] form = params.toString().getBytes("UTF-8");
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(form);
						out.close();
					}
					int status = connection.getResponseCode();
					// Header names are matched regardless of case, as HTTP has them.
					Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
					for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
						if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
					}
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
						in.close();
					}
					connection.disconnect();
					response = new HttpResponse(status, headers, body.toString("UTF-8"));
				} catch (Exception e) {
					error = e;
				}
				final HttpResponse reply = response;
				final Exception failure = error;
				Runnable deliver = new Runnable() {
					@Override
					public void run() {
						if (failure != null) handler.onFailure(failure);
						else handler.onResponse(reply);
					}
				};
				if (looper != null) new Handler(looper).post(deliver);
				else deliver.run();
			}
		}).start();
	}
}
