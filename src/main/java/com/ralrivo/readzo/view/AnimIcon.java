package com.ralrivo.readzo.view;

final class AnimIcon {
	/** Glyph text drawn with the icon font. */
	public final String title;
	/**
	 * The icon is scaled by width / 48, so 48 keeps its size.
	 */
	public final int width;
	public final int top;
	public final int left;
	public final int offset;

	public AnimIcon(String title, int width, int top, int left, int offset) {
		this.title = title;
		this.width = width;
		this.top = top;
		this.left = left;
		this.offset = offset;
	}
}
