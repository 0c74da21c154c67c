/*
 * Checks two view helpers under Robolectric: that MyColor's color constants equal the app's color
 * resources and that its palette picker cycles through five of them, and that TabPageTransformer
 * moves a page's card frame, paper and shadow views according to the page's position. The
 * transformer test builds a page by hand, giving each child the id the transformer looks for and a
 * laid-out width that the expected offsets are derived from.
 */
package com.ralrivo.readzo.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ralrivo.readzo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the color straight from the application's resources, so each constant is compared with
	 * the resource value and not with a hard-coded number.
	 */
	int color(int id) {
		return context.getResources().getColor(id);
	}

	@Test
	public void colorsComeFromResourcesAndThePaletteWrapsAround() {
		assertEquals(color(R.color.gray), MyColor.colorGray);
		assertEquals(color(R.color.title), MyColor.colorTitle);
		assertEquals(color(R.color.midnightBlue), MyColor.colorMidnightBlue);
		int[] palette = { color(R.color.alizarin), color(R.color.peterRiver), color(R.color.emerald),
				color(R.color.orange), color(R.color.amethyst) };
		// Twelve indices run through the five colors more than twice, so wrapping is checked: i =
		// 7 must give palette[2] and i = 11 must give palette[1].
		for (int i = 0; i < 12; i++)
			assertEquals(palette[i % 5], MyColor.pickPaletteColor(i));
		// A negative index lands on the first color: -3 gives palette[0]. A plain -3 % 5 is -3 in
		// Java and would throw as an index, and a floor modulo would give palette[2].
		assertEquals(palette[0], MyColor.pickPaletteColor(-3));
	}

	/**
	 * Adds the view to parent and lays it out by hand from 0 to width and 500 high, so getWidth()
	 * returns width without a layout pass.
	 */
	View child(FrameLayout parent, int id, int width) {
		View view = new View(context);
		view.setId(id);
		parent.addView(view);
		view.layout(0, 0, width, 500);
		return view;
	}

	@Test
	public void pageTransformerSlidesThePaperAndShowsShadowsOnlyBetweenZeroAndOne() {
		FrameLayout page = new FrameLayout(context);
		FrameLayout frame = new FrameLayout(context);
		frame.setId(R.id.card_frame_layout);
		page.addView(frame);
		// The frame is 400 wide, the paper 300 and each shadow 100; every expected offset below is
		// built from these widths.
		frame.layout(0, 0, 400, 500);
		View paper = child(frame, R.id.card_paper_view, 300);
		View shadow = child(frame, R.id.card_shadow_view, 100);
		View shadow2 = child(frame, R.id.card_shadow_view2, 100);
		TabPageTransformer transformer = new TabPageTransformer();

		transformer.transformPage(page, 0f);
		assertEquals(1f, paper.getScaleX(), 0);
		// At position 0.5 each expected value is half a width: the frame moves by -0.5 * 400 =
		// -200, the paper by 0.5 * 300 = 150 with its pivot at its right edge 300, and the shadow
		// by 0.5 * 100 = 50.
		transformer.transformPage(page, 0.5f);
		assertEquals(1f, paper.getScaleX(), 0);
		assertEquals(-200f, frame.getTranslationX(), 0);
		assertEquals(150f, paper.getTranslationX(), 0);
		assertEquals(300f, paper.getPivotX(), 0);
		assertEquals(50f, shadow.getTranslationX(), 0);
		assertEquals(0.5f, shadow.getAlpha(), 0);
		assertEquals(0.5f, shadow2.getAlpha(), 0);

		transformer.transformPage(page, -0.25f);
		// Left of centre the frame moves the other way: -(-0.25) * 400 = 100. The paper scales to
		// 1 + (-0.25) = 0.75 and stays fully opaque.
		assertEquals(100f, frame.getTranslationX(), 0);
		// Squeezed against the left edge: the paper spans 0 to 225
		assertEquals(0.75f, paper.getScaleX(), 0);
		assertEquals(1f, paper.getAlpha(), 0);
		assertEquals(0f, shadow.getAlpha(), 0);
		assertEquals(0f, shadow2.getAlpha(), 0);

		// Past -1 the paper is fully faded out.
		transformer.transformPage(page, -1.5f);
		assertEquals(0f, paper.getAlpha(), 0);
		assertEquals(0f, shadow.getAlpha(), 0);

		// Past +1 the paper stays opaque, and both shadows are hidden again.
		transformer.transformPage(page, 1.5f);
		assertEquals(1f, paper.getAlpha(), 0);
		assertEquals(0f, shadow.getAlpha(), 0);
		assertEquals(0f, shadow2.getAlpha(), 0);

		// A page without a card frame is left as it is
		FrameLayout plain = new FrameLayout(context);
		transformer.transformPage(plain, 0.5f);
		// With no card_frame_layout child, the page itself is not translated either.
		assertEquals(0f, plain.getTranslationX(), 0);
	}
}
