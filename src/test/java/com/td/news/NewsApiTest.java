/*
 * Runs NewsApi end to end under Robolectric against local HTTP servers that take the place of the
 * JVM's HTTP proxy. One is a NewsServer fixture that serves article data; the other is a recorder
 * that logs each request and answers with a status and body the test chooses. The client hands its
 * callbacks to the main looper, so result() keeps idling that looper while it polls the shared
 * results queue. request() pairs each recorded request with the callback it caused, so no result
 * leaks into the next check. stop() shuts the servers down and puts back the proxy system
 * properties the tests change.
 */
package com.td.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralrivo.readzo.model.Article;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.td.util.AppPrefs;
import com.td.util.Md5Util;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsApiTest {
	final Context context = RuntimeEnvironment.getApplication();
	/** What a callback was given: a list, or "null", or "failed: message". */
	final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	/**
	 * Started only by the tests that need it and stopped in stop(); null when the test never
	 * started it.
	 */
	NewsServer news;
	HttpServer recorder;
	/** Requests the recorder saw: method, URI and body. */
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the recorder's handler thread reads these two while the test thread changes
	 * them between calls.
	 */
	volatile int replyCode = 200;
	volatile String replyBody = "{\"status\":200,\"data\":[]}";

	static final String[] PROXY = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
	/**
	 * Taken when JUnit builds the test instance, before any test body runs, so stop() can restore
	 * each property, or clear it if it was unset.
	 */
	final String[] saved = { System.getProperty(PROXY[0]), System.getProperty(PROXY[1]), System.getProperty(PROXY[2]) };

	@After
	public void stop() {
		if (news != null)
			news.stop();
		if (recorder != null)
			recorder.stop(0);
		for (int i = 0; i < PROXY.length; i++)
			if (saved[i] == null)
				System.clearProperty(PROXY[i]);
			else
				System.setProperty(PROXY[i], saved[i]);
	}

	/**
	 * A null list is queued as the string "null", because LinkedBlockingQueue rejects null
	 * elements and add would throw.
	 */
	LoadCompleteCallback loaded() {
		return new LoadCompleteCallback() {
			@Override
			public void complete(ArrayList<Article> list) {
				results.add(list == null ? "null" : list);
			}
		};
	}

	/**
	 * Failures are queued with a "failed: " prefix so a check can tell them apart from a list.
	 */
	NewsCallBack newsCallBack() {
		return new NewsCallBack() {
			@Override
			public void onSuccess(ArrayList<Article> list) {
				results.add(list);
			}

			@Override
			public void onFailed(String message) {
				results.add("failed: " + message);
			}
		};
	}

	/** The next callback, which the client hands to this (main) thread's looper. */
	Object result() throws InterruptedException {
		Object result = null;
		// Each turn runs the tasks queued on the main looper and then waits 20 ms on the queue,
		// for up to 10 s. Robolectric's main looper does not run posted tasks by itself, so
		// without idle() the callback would never fire.
		for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			result = results.poll(20, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no callback within 10 s", result);
		return result;
	}

	/** Starts a server that records each request and answers replyCode/replyBody, as the proxy. */
	void record() throws Exception {
		// Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// With the \A delimiter, next() returns the whole body as one token. An empty
				// body, as with a GET, makes hasNext() false, so nothing is appended.
				Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
						+ (body.hasNext() ? " " + body.next() : ""));
				byte[] reply = replyBody.getBytes("UTF-8");
				// A length of -1 tells HttpServer that no body follows, which the empty 304 reply
				// needs; a 0 would start a chunked body instead.
				exchange.sendResponseHeaders(replyCode, reply.length == 0 ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		recorder.start();
		// From here on the client's requests reach the recorder as proxy requests. That is why the
		// recorded URIs are absolute URLs that keep the original hosts.
		NewsServer.useAsProxy(recorder.getAddress().getPort());
	}

	/**
	 * Waits for the recorded request and then takes the callback it led to, so every check starts
	 * with an empty results queue.
	 */
	String request() throws InterruptedException {
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request within 10 s", request);
		result();
		return request;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newestArticlesComeFromTheNewsServer() throws Exception {
		news = NewsServer.start(0);
		// Port 0 picks a free port, and port() reads the one that was chosen.
		NewsServer.useAsProxy(news.port());
		// The arguments are limit, content and page, as the recorded URLs in the next test show.
		// The first article, id 1001, is checked field by field to pin down how the JSON fields
		// map onto Article.
		new NewsApi(loaded(), context).loadNew(20, 0, 0);
		ArrayList<Article> list = (ArrayList<Article>) result();
		assertEquals(20, list.size());
		Article first = list.get(0);
		assertEquals(1001, first.getId());
		assertEquals(1, first.getCatId());
		assertEquals("Hà Nội mở thêm ba tuyến xe buýt điện từ tháng sau", first.getTitle());
		assertEquals(1735774200L, first.getTimestamp());
		assertEquals("http://m.news.example/1001.html", first.getUrlSmart());
		assertEquals("http://tintuc.example/1001.html", first.getUrlSource());
		assertEquals("http://news.example/tin/1001", first.getUrl247());
		assertEquals("http://img.news.example/1001-full.jpg", first.getThumbnailFull());
		assertEquals("<p>Nội dung bài viết số 1.</p>", first.getContent());
		assertEquals("tintuc.example", first.getWebsite());

		// The category is taken from iCat=2 in the given URL, so every article on the page must
		// carry category 2.
		new NewsApi(newsCallBack(), context).loadPage("http://news.example/api/v2/category.php?iCat=2", 0);
		list = (ArrayList<Article>) result();
		assertEquals(false, list.isEmpty());
		for (Article a : list)
			assertEquals(2, a.getCatId());
	}

	@Test
	public void requestsCarryPagingHashAndVersion() throws Exception {
		record();
		// Every request ends with hash=md5(regid)&v=1, so the stored regid decides the expected
		// suffix.
		new AppPrefs(context).putValue("regid", "reg-42");
		String sign = "hash=" + Md5Util.md5("reg-42") + "&v=1";
		String api = "GET http://content.example/mobile_app_api/news_api/";

		// The paging is appended after the URL's own query. Page index 2 is sent as page=3 because
		// pages go out one-based, and limit=20 is added for this call.
		new NewsApi(loaded(), context).loadPage("http://news.example/api/v2/category.php?iCat=3", 2);
		assertEquals("GET http://news.example/api/v2/category.php?iCat=3&limit=20&page=3&" + sign, request());
		new NewsApi(loaded(), context).loadHot(1);
		assertEquals(api + "hot.php?limit=20&page=2&" + sign, request());
		new NewsApi(loaded(), context).loadNew(10, 1, 1);
		assertEquals(api + "new.php?limit=10&content=1&page=2&" + sign, request());
		// A zero limit and a zero content are left out, not sent as 0, but page is always sent:
		// index 0 becomes page=1.
		new NewsApi(loaded(), context).loadNew(0, 0, 0);
		assertEquals(api + "new.php?page=1&" + sign, request());
		new NewsApi(loaded(), context).loadHotNew("1,3");
		assertEquals(api + "hotnew.php?limit=20&page=1&list_cat=1,3&" + sign, request());
		// An empty category list leaves list_cat out of the URL.
		new NewsApi(loaded(), context).loadHotNew("");
		assertEquals(api + "hotnew.php?limit=20&page=1&" + sign, request());
		new NewsApi(loaded(), context).loadChannels();
		assertEquals(api + "channel.php?" + sign, request());
		// Registration is a POST to a different host. Its body is one form field, data, that holds
		// the JSON object of the three ids, percent-encoded.
		new NewsApi(loaded(), context).register("device-1", "reg-42", "app-7");
		assertEquals("POST http://register.example/services_in/mobile_reg.php?event=register&" + sign
				+ " data=%7B%22deviceId%22%3A%22device-1%22%2C%22regId%22%3A%22reg-42%22%2C%22appId%22%3A%22app-7%22%7D",
				request());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void badRepliesAndFailedConnectionsEndInNullOrOnFailed() throws Exception {
		record();
		// An article missing a required key is left out, the rest of the page is kept
		replyBody = "{\"status\":200,\"data\":[{\"id\":5,\"title\":\"t\",\"description\":\"d\",\"thumbnail\":\"i\","
				+ "\"url_smart\":\"s\",\"url_source\":\"u\"},{\"id\":6,\"title\":\"t\"}]}";
		// Article 6 has only an id and a title, so only article 5 should be kept.
		new NewsApi(loaded(), context).loadHot(0);
		ArrayList<Article> list = (ArrayList<Article>) result();
		assertEquals(1, list.size());
		assertEquals(5, list.get(0).getId());

		// Each entry is a status and a body: a JSON status other than 200, a server error with
		// JSON, a server error without JSON, a cut-off JSON array, and a 304 with no body. Each
		// must give "null" to a LoadCompleteCallback and onFailed to a NewsCallBack.
		String[][] replies = { { "200", "{\"status\":404}" }, { "500", "{\"status\":500,\"data\":[]}" },
				{ "500", "Internal error" }, { "200", "{\"status\":200,\"data\":[" }, { "304", "" } };
		for (String[] reply : replies) {
			replyCode = Integer.parseInt(reply[0]);
			replyBody = reply[1];
			new NewsApi(loaded(), context).loadHot(0);
			// reply[1] is the assertion message, so a failure names the reply that broke it.
			assertEquals(reply[1], "null", result());
			new NewsApi(newsCallBack(), context).loadHot(0);
			assertEquals(reply[1], true, String.valueOf(result()).startsWith("failed: "));
		}

		recorder.stop(0);
		// Cleared so that stop() skips a server that is already stopped.
		recorder = null;
		// A port that was just bound and released very likely has no listener, so the connection
		// is refused at once instead of timing out.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		NewsServer.useAsProxy(closed.getLocalPort());
		new NewsApi(loaded(), context).loadChannels();
		assertEquals("null", result());
		new NewsApi(newsCallBack(), context).loadChannels();
		assertEquals(true, String.valueOf(result()).startsWith("failed: "));
		// Checks that no further result has been queued after the last failure, such as a second
		// report from the same call.
		assertNull(results.poll(200, TimeUnit.MILLISECONDS));
	}
}
