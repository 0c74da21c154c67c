/*
 * Opens the article named by the "iNew" query parameter of the launching URI, then finishes. It
 * first looks the id up in the local NewsRepository and, on a hit, starts NotifyDetailActivity
 * straight away. Otherwise it shows a progress dialog, fetches the detail JSON through NewsApi,
 * fills a new Article, stores it, and then opens the same detail screen. A missing, empty or
 * non-numeric id simply finishes.
 */
package com.ralrivo.readzo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.td.news.JsonResponseHandler;
import com.td.news.NewsApi;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Article;

import org.json.JSONObject;

public class CheckNotifyActivity extends Activity {
	ProgressDialog progressDialog;
	NewsRepository repository;
	Article article;
	String detailUrl = "";
	String newsId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		repository = new NewsRepository(DatabaseFactory.getInstance(this));
		Uri data = getIntent().getData();
		newsId = data.getQueryParameter("iNew");
		if (newsId != null && !newsId.equals("")) {
			// trim() lets an id with surrounding spaces still be looked up; an id that is not a
			// number opens nothing.
			final int id;
			try {
				id = Integer.parseInt(newsId.trim());
			} catch (NumberFormatException e) {
				finish();
				return;
			}
			// A local hit skips the network. If building or starting the intent throws, the empty
			// catch lets control fall through to the remote fetch.
			article = repository.getNewsById(id);
			if(article != null){
				try{
					Intent mainIntent = new Intent(CheckNotifyActivity.this, NotifyDetailActivity.class);
					mainIntent.putExtra("url_smart",article.getUrlSmart());
					mainIntent.putExtra("url_source",article.getUrlSource());
					mainIntent.putExtra("url_247",article.getUrl247());
					mainIntent.putExtra("title",article.getTitle());
					mainIntent.putExtra("id",article.getId());
					// NEW_TASK plus SINGLE_TOP allows launch from this short-lived activity, and
					// overridePendingTransition(0, 0) hides the hand-off.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					CheckNotifyActivity.this.startActivity(mainIntent);
					overridePendingTransition(0, 0);
					finish(); 
					return;
				}catch(Exception e){}
			}

			article = new Article();
			// Uses the raw parameter, not the trimmed one, so surrounding spaces are sent in the
			// query.
			detailUrl = String.format("http://newsportal.example/api/v2/detail.php?iNew=%s",newsId);
			progressDialog = ProgressDialog.show(CheckNotifyActivity.this, "", "Chờ trong giây lát...");

			new NewsApi(new JsonResponseHandler() {
				@Override
				public void onParsed(final JSONObject response) {
					try {

						// Only status 200 leads to navigation. Any other status, or a missing
						// "data" array, ends in the finish below without opening anything.
						if (response.getInt("status") == 200) {
							final String data = response.getJSONArray("data")
									.getJSONObject(0).getString("data");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Tabs and newlines in the article body are turned into spaces
									// before it is stored as the smart URL.
									String dataStr = data.replaceAll("	", " ").replaceAll("\n", " ").trim();							
									try {
										JSONObject json = response.getJSONArray("data").getJSONObject(0);
										String title = json.getString("title");
										String description = json.getString("description");
										long timestamp = json.getLong("timestamp");
										String urlSource = json.getString("url_source");
										String urlShare = json.getString("url_share");
										int catId = json.getInt("cat_id");
										article.setUrlSmart(dataStr);
										article.setDetailUrl(detailUrl);
										article.setDescription(description);
										article.setCatId(catId);
										article.setTitle(title);
										article.setUrl247(urlShare);
										article.setId(id);
										article.setTimestamp(timestamp);
										article.setUrlSource(urlSource);
									} catch (Exception e) {
										// A missing or mistyped field abandons the item: nothing
										// is stored or opened, and the dialog is dismissed by
										// onDone.
										return;
									}

									try {
										// A failed insert is ignored, so the detail screen still
										// opens with the fetched data.
										repository.insertNews(article);
									} catch (Exception e) {}

									try{
										Intent mainIntent = new Intent(CheckNotifyActivity.this, NotifyDetailActivity.class);
										mainIntent.putExtra("url_smart",article.getUrlSmart());
										mainIntent.putExtra("url_source",article.getUrlSource());
										mainIntent.putExtra("url_247",article.getUrl247());
										mainIntent.putExtra("title",article.getTitle());
										mainIntent.putExtra("id",article.getId());
										mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										CheckNotifyActivity.this.startActivity(mainIntent);
										overridePendingTransition(0, 0);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													progressDialog.dismiss();
												} catch (Exception e) {
												}
											}
										});
									}catch(Exception e){}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs on the callback thread right after posting the Runnable, so finishing
					// does not wait for navigation.
					CheckNotifyActivity.this.finish();
				}

				@Override
				public void onDone() {
					// Finishing and dismissing the dialog here covers paths where onParsed never
					// navigated.
					CheckNotifyActivity.this.finish();
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}, CheckNotifyActivity.this).loadUrl(detailUrl);
		} else {
			CheckNotifyActivity.this.finish();
		}

	}

}
