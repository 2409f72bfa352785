/*
 * Converts text to UTF-8 Base64 and back; the decoder's IllegalArgumentException is caught, so
 * malformed input, such as "%%%", yields null.
 */
package com.dalritix.util;

import com.dalritix.billing.util.Base64;

import java.nio.charset.StandardCharsets;

public class Utils {
	// Encodes the saved-data text for storage
	public static String encode(String text) {
		return Base64.encode(text.getBytes(StandardCharsets.UTF_8));
	}

	// Gives null for text that encode did not make
	public static String decode(String text) {
		try {
			return new String(Base64.decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
