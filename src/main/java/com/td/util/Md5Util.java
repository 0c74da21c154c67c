/*
 * Returns the MD5 of a string as 32 lowercase hex characters, or "" when MD5 is not available.
 */
package com.td.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes per that
			// charset.
			digest.update(s.getBytes());
			byte hash[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// The mask gives the unsigned value and the loop pads to two digits; byte 0x0A
				// gives "a", then "0a".
				String h = Integer.toHexString(0xFF & hash[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
