// A stand-in for Google Analytics' hit builders: builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	/** Screen-view hit builder. */
	public static class ScreenViewBuilder {
		/**
		 * Always an empty map; Google's builder puts the hit type in it.
		 */
		public Map<String, String> build() { return new HashMap<String, String>(); }
	}
}
