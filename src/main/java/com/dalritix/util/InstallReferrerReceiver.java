/*
 * Receives the broadcasts registered for it and ignores them, because onReceive does nothing.
 */
package com.dalritix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
