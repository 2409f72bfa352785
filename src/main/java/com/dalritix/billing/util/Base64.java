/*
 * Static wrappers over java.util.Base64's standard encoder and decoder.
 */
package com.dalritix.billing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String source) {
		return java.util.Base64.getDecoder().decode(source);
	}
}
