/*
 * Holds one article's data. LoadCompleteCallback fills it from a network reply, markHot sets its
 * hot fields, and ArticleDetailFragment writes its read mark. It has no logic beyond field
 * defaults, getters and setters.
 */
package com.ralrivo.readzo.model;

/**
 * One row of the "news" table. Text fields start empty, never null.
 */
public class Article {
	/**
	 * Server id, taken from the reply's required "id" key. ArticleDetailFragment looks articles up
	 * by it.
	 */
	int id;
	/**
	 * Taken from "cat_id", and 0 when the reply has no such key.
	 */
	int catId;
	String title = "";
	String description = "";
	String thumbnail = "";
	String thumbnailFull = "";
	/**
	 * Taken from the reply's "data" key; it stays empty when that key is missing.
	 */
	String content = "";
	/**
	 * Taken from "timestamp", and 0 when absent.
	 */
	long timestamp;
	String urlSource = "";
	String urlSmart = "";
	/**
	 * Taken from the reply's "url_share" key.
	 */
	String url247 = "";
	/**
	 * ArticleDetailFragment sets this to 1 to mark the article as read.
	 */
	int download;
	int downloadImage;
	/**
	 * markHot sets 1 for articles saved from a hot page; otherwise it stays 0.
	 */
	int isHot;
	// Unranked articles sort last among hot ones, like the column's default
	int orderHot = 50000;
	// Unix second the article was built from a network reply; the read methods do not set it, so
	// an article read back and saved again gets the time it was read
	long updateTime = System.currentTimeMillis() / 1000;
	/**
	 * website, views and author are read with optString, so they stay empty strings when the reply
	 * leaves them out.
	 */
	String website = "";
	String views = "";
	String author = "";
	/**
	 * Only a setter exists for detailUrl; no getter is defined for it here.
	 */
	String detailUrl = "";

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getCatId() { return catId; }
	public void setCatId(int catId) { this.catId = catId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getThumbnailFull() { return thumbnailFull; }
	public void setThumbnailFull(String thumbnailFull) { this.thumbnailFull = thumbnailFull; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getUrlSource() { return urlSource; }
	public void setUrlSource(String urlSource) { this.urlSource = urlSource; }
	public String getUrlSmart() { return urlSmart; }
	public void setUrlSmart(String urlSmart) { this.urlSmart = urlSmart; }
	public String getUrl247() { return url247; }
	public void setUrl247(String url247) { this.url247 = url247; }
	public int getDownload() { return download; }
	public void setDownload(int download) { this.download = download; }
	public int getDownloadImage() { return downloadImage; }
	public void setDownloadImage(int downloadImage) { this.downloadImage = downloadImage; }
	public int getIsHot() { return isHot; }
	public void setIsHot(int isHot) { this.isHot = isHot; }
	public int getOrderHot() { return orderHot; }
	public void setOrderHot(int orderHot) { this.orderHot = orderHot; }
	public long getUpdateTime() { return updateTime; }
	public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
	public String getWebsite() { return website; }
	public void setWebsite(String website) { this.website = website; }
	public String getViews() { return views; }
	public void setViews(String views) { this.views = views; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public void setDetailUrl(String detailUrl) { this.detailUrl = detailUrl; }
}
