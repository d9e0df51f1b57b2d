// Stand-in for the Singular SDK's install receiver (an ad-attribution service, not served):
// it keeps the referrer it gets, where a caller can read it back, and reports nothing.
package net.singular.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
	public static String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
