package com.ralrivo.readzo.view;

import com.ralrivo.readzo.MyApplication;
import com.ralrivo.readzo.R;

/**
 * All colours are resolved once at class load. If there is no app context then, they all stay -1,
 * which is opaque white.
 */
public final class MyColor {
	public static final int colorGray = resolveColor(R.color.gray);
	public static final int colorDarkGray = resolveColor(R.color.darkGray);
	public static final int colorBorder = resolveColor(R.color.border);
	public static final int colorTitle = resolveColor(R.color.title);
	public static final int colorBackgroundLightGray = resolveColor(R.color.backgroundLightGray);
	
	public static final int colorMidnightBlue = resolveColor(R.color.midnightBlue);
	public static final int colorSunflower = resolveColor(R.color.sunflower);
	public static final int colorSilver = resolveColor(R.color.silver);
	public static final int colorConcrete = resolveColor(R.color.concrete);
	public static final int colorBelizeHole = resolveColor(R.color.belizeHole);
	public static final int colorAsbestos = resolveColor(R.color.asbestos);
	
	public static final int colorAlizarin = resolveColor(R.color.alizarin);
	private static int colorOrange = resolveColor(R.color.orange);

	private static int colorAmethyst = resolveColor(R.color.amethyst);
	private static int colorPeterRiver = resolveColor(R.color.peterRiver);
	private static int colorEmerald = resolveColor(R.color.emerald);

	// Further colours are resolved here as well, but their values are not kept.
	static {
		resolveColor(R.color.lightGray);
		resolveColor(R.color.textGray);
		resolveColor(R.color.action);
		resolveColor(R.color.turquoise);
		resolveColor(R.color.greenSea);
		resolveColor(R.color.nephritis);
		resolveColor(R.color.wisteria);
		resolveColor(R.color.wetAsphalt);
		resolveColor(R.color.carrot);
		resolveColor(R.color.pumpkin);
		resolveColor(R.color.pomegranate);
		resolveColor(R.color.clouds);
	}

	/**
	 * This must stay below the fields it reads, because static fields initialise in text order.
	 */
	private static final int[] palette = {
		colorAlizarin,
		colorPeterRiver,
		colorEmerald,
		colorOrange,
		colorAmethyst
	};

	/**
	 * Picks a color from a color palette with |colorIndex| as index.  Negative indexes are fine too.
	 * Similar indexes do not mean |pickPaletteColor| will return similar colors.
	 *
	 * @return A color from a predefined palette
	 */
	public static int pickPaletteColor(final int colorIndex) {
		// Negative indexes clamp to 0 and so always give the first colour. For example, 7 gives
		// palette[2] and -3 gives palette[0].
		return palette[Math.max(0, colorIndex) % palette.length];
	}

	@SuppressWarnings("deprecation")
	private static int resolveColor(final int colorId) {
		// This value is kept whenever the application context is null.
		int result = -1;

		if (MyApplication.getAppContext() != null) {
			result = MyApplication.getAppContext().getResources().getColor(colorId);
		}

		return result;
	}
}
