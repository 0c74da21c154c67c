/*
 * Takes a picture of the current window and attaches it to the intent before starting the next
 * screen.
 */
package com.td.slideactivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Starts an activity with a picture of the current screen, which a SlidingActivity shows beneath
 * its content while it is slid away.
 */
public class SlideTransition {
	/**
	 * Intent key for the compressed bytes; the activity that receives them must read this same
	 * key.
	 */
	public static final String EXTRA_PREVIEW = "slide_preview";

	public static void startActivity(Activity activity, Intent intent) {
		View screen = activity.getWindow().getDecorView();
		// Without a laid-out screen no picture is sent, and the new screen does not slide.
		if (screen.getWidth() > 0 && screen.getHeight() > 0) {
			// ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 screen needs about 8 MB.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// JPEG keeps the picture small enough to travel inside the intent.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			intent.putExtra(EXTRA_PREVIEW, out.toByteArray());
		}
		activity.startActivity(intent);
	}
}
