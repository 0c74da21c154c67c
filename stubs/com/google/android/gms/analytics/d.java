// A stand-in for Google Analytics' hit builders: builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
	/** Screen-view hit builder. */
	public static class a {
		public Map<String, String> a() { return new HashMap<String, String>(); }
	}
}
