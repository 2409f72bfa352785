/*
 * Declares static methods implemented in native code, which Java reaches through JNI once the
 * library holding them is loaded. OldVegas and BingoDataProvider call them to obtain strings and
 * to pass purchase results in. getKeyBytes alone has a Java body, and it returns null.
 */
package com.dalritix.util;

public class C {
	static byte[] getKeyBytes() {
		return null;
	}

	// Reports a successful payment for the given product
	static native void a(int productId);

	static native void b(int productId);

	public static native void backSceneNoExit();

	static native String c();

	public static native void fbfailed();

	public static native void fbsuccess(String uid);

	// Public key handed to the billing helper
	public static native String k();

	public static native String p(long uid, long productId,
			long timestamp);

	public static native String p2(String plainText);

	public static native void paymentsuccess(String data);

	// Builds the purchase verification URL
	public static native String u(String payload, String sig);

	public static native String u2(String params, String sig);

	public static native String uid();

	public static native void uploadAvatar(int w, String data);

	public static native int version();
}
