/*
 * Holds static APPID and SECRETKEY strings and returns the static OldVegas.context.
 */
package com.dalritix.util;

import com.dalritix.oldvegas.OldVegas;

public class U {
	public static String APPID;
	public static String SECRETKEY;

	// The running game
	public static OldVegas getContext() {
		return OldVegas.context;
	}
}
