/*
 * Holds the label, colour, url and id for one main-screen tab, and is immutable once built.
 */
package com.ralrivo.readzo.view;

/**
 * One tab of the main screen: its label, colour, and the url and id its page loads.
 */
public class Tab {
	private String title;
	/**
	 * TabsFragment passes this straight to setBackgroundColor, so it is a colour value and not a
	 * resource id.
	 */
	private int color;
	private String url;
	private int id;
	private String extra;

	public Tab(String title, int color, String url, int id, String extra) {
		this.title = title;
		this.color = color;
		this.url = url;
		this.id = id;
		this.extra = extra;
	}

	public String getTitle() {
		return title;
	}

	public int getColor() {
		return color;
	}

	public String getUrl() {
		return url;
	}

	public int getId() {
		return id;
	}
}
