/*
 * Walks through the app as a launcher start would, with no input. A NewsServer on a free port is
 * made the proxy, SplashActivity is built from a MAIN/LAUNCHER intent, and each activity the
 * current one starts is built next from its intent. Every screen runs frame by frame until it
 * starts another one or, after a settle time, shows no progress bar. Its last drawing is saved as
 * a PNG, as is each page a ViewPager holds, with the visible texts printed. The loop ends when a
 * screen starts nothing, and the server is stopped even on failure.
 */
package com.ralrivo.readzo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app the way a launcher does: the news server stand-in is started and made this JVM's
 * http proxy, SplashActivity is launched, and every screen the app opens by itself is followed.
 * Nothing is pressed. Each screen's name is printed and a PNG of it (and of each page its
 * ViewPager holds) is written under target/screens/. Not part of the test run; start it with
 * `mvn -q -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	static final File SCREENS = new File("target/screens");
	/** Clock time every screen gets before it counts as settled, and the real-time bound. */
	static final long SETTLE_MS = 3000, BOUND_MS = 60000;

	@Test
	public void start() throws Exception {
		NewsServer server = NewsServer.start(0);
		NewsServer.useAsProxy(server.port());
		System.out.println("News server stand-in on 127.0.0.1:" + server.port());
		SCREENS.mkdirs();
		// Frames come with the clock, as on a device: the intro's icons bob forever, and frames that
		// follow at once would never let the looper go idle
		ShadowChoreographer.setPaused(true);
		try {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			for (int n = 1; screen != null; n++) {
				Activity activity = screen.get();
				String name = n + "-" + activity.getClass().getSimpleName();
				System.out.println("Screen " + name);
				Intent next = null;
				// The first picture is taken before any frame, so a screen that opens another on
				// its first frame still gets one.
				Bitmap shot = draw(activity.getWindow().getDecorView(), null);
				// The frame step is Robolectric's choreographer delay; end bounds the walk in real
				// time, not in clock time.
				long frame = ShadowChoreographer.getFrameDelay().toMillis(), end = System.currentTimeMillis() + BOUND_MS;
				// Runs the screen frame by frame until it opens another one, or until its loading is over
				for (long clock = frame; System.currentTimeMillis() < end; clock += frame) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
					next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					if (next != null)
						break;
					// Redraws about every 100 ms of clock, when the clock has just passed a
					// multiple of 100. With a 16 ms frame that happens at 112, 208 and so on.
					if (clock % 100 < frame)
						shot = draw(activity.getWindow().getDecorView(), null);
					// A screen counts as done only after SETTLE_MS of clock and with no progress
					// bar shown, so a loader that appears within the first 3 s is waited for.
					if (clock >= SETTLE_MS && !loading(activity.getWindow().getDecorView())) {
						shot = draw(activity.getWindow().getDecorView(), null);
						break;
					}
					// The real-time sleep gives work on other threads, such as fetches from the
					// server, time to finish between frames.
					Thread.sleep(5);
				}
				if (next == null && System.currentTimeMillis() >= end)
					System.out.println("  still loading after " + BOUND_MS / 1000 + " s");
				write(shot, name);
				writePages(activity, activity.getWindow().getDecorView(), name);
				if (next == null) {
					System.out.println("The app opens no further screen by itself.");
					break;
				}
				// The screen being left is paused and stopped, and destroyed only if it finished
				// itself.
				screen.pause().stop();
				if (activity.isFinishing())
					screen.destroy();
				screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			}
		} finally {
			server.stop();
		}
	}

	/** True while a progress bar is on screen. */
	static boolean loading(View view) {
		// isShown also requires every ancestor to be visible, so a bar inside a hidden layout does
		// not count.
		if (view instanceof ProgressBar && view.isShown())
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (loading(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	/** Writes each page a ViewPager holds, shown or beside the shown one, as its own picture. */
	static void writePages(Activity activity, View view, String name) throws Exception {
		if (view instanceof ViewPager) {
			ViewPager pager = (ViewPager) view;
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				// Pages not laid out yet are skipped, which also keeps the division below off
				// zero.
				if (pager.getWidth() == 0 || page.getWidth() == 0)
					continue;
				// Pages lie side by side one pager width apart, so the left edge gives the
				// position: with a 720-pixel pager, a page at left 1440 is page 2.
				int index = Math.round((float) page.getLeft() / pager.getWidth());
				String pageName = name + "-page" + index + (index == pager.getCurrentItem() ? "-shown" : "");
				System.out.println("  page " + pageName + ": " + texts(page, new StringBuilder()));
				// A page drawn alone has no window background behind it, so the decor view's
				// background is painted first.
				write(draw(page, activity.getWindow().getDecorView().getBackground()), pageName);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				writePages(activity, ((ViewGroup) view).getChildAt(i), name);
		}
	}

	static String texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out.toString();
	}

	static Bitmap draw(View view, Drawable background) {
		// Sizes are at least 1 because a bitmap cannot be created with a zero side, as with a view
		// not yet laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (background != null) {
			Rect bounds = background.copyBounds();
			// The drawable is stretched over the bitmap for this drawing, and its own bounds are
			// put back afterwards because the window still uses it.
			background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			background.draw(canvas);
			background.setBounds(bounds);
		}
		view.draw(canvas);
		return bitmap;
	}

	static void write(Bitmap bitmap, String name) throws Exception {
		File file = new File(SCREENS, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
