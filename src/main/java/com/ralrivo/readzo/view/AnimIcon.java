/*
 * Immutable holder for one glyph icon: its text, a width that sets its scale, two end-position
 * shifts and a start-offset multiplier.
 */
package com.ralrivo.readzo.view;

final class AnimIcon {
	/** Glyph text drawn with the icon font. */
	public final String title;
	public final int width;
	public final int shiftX;
	public final int shiftY;
	public final int offset;

	public AnimIcon(String title, int width, int shiftX, int shiftY, int offset) {
		this.title = title;
		this.width = width;
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		this.offset = offset;
	}
}
