package com.dalritix.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {
	// Encodes the saved-data text for storage
	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(
				text.getBytes(StandardCharsets.UTF_8));
	}

	// Gives null for text that encode did not make
	public static String decode(String text) {
		try {
			return new String(Base64.getDecoder().decode(text),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
