package com.dralatec.traceback.adevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process broadcasts: an intent reaches the receivers registered here for its action, in the
 * sender's thread, and never leaves the process.
 */
public final class LocalBroadcaster {

	private static LocalBroadcaster instance;

	private final Context context;
	private final LinkedHashMap<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

	private LocalBroadcaster(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcaster getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcaster(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.put(receiver, filter);
	}

	public void sendBroadcast(Intent intent) {
		ArrayList<BroadcastReceiver> matching = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
				if (entry.getValue().hasAction(intent.getAction())) {
					matching.add(entry.getKey());
				}
			}
		}
		for (BroadcastReceiver receiver : matching) {
			receiver.onReceive(context, intent);
		}
	}
}
