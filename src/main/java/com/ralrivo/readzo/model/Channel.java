/*
 * Holds one category row, with text fields that start empty and no logic beyond getters and
 * setters.
 */
package com.ralrivo.readzo.model;

/**
 * One row of the "cats" table.
 */
public class Channel {
	int catId;
	String name = "";
	String iconText = "";
	String url = "";
	/**
	 * Both selected and sortOrder start at 0 until they are set.
	 */
	int selected;
	// Like the column's default; the read methods do not set it and saveCat writes it back
	int active = 1;
	int sortOrder;

	public int getCatId() { return catId; }
	public void setCatId(int catId) { this.catId = catId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIconText() { return iconText; }
	public void setIconText(String iconText) { this.iconText = iconText; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public int getSelected() { return selected; }
	public void setSelected(int selected) { this.selected = selected; }
	public int getActive() { return active; }
	public void setActive(int active) { this.active = active; }
	public int getSortOrder() { return sortOrder; }
	public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
