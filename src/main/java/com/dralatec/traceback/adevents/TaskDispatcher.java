package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core: its start, its storage, and the pipeline that keeps and sends its events.
 */
public final class TaskDispatcher {

	private static final String TAG = "TaskDispatcher";
	private static final String STORE_NAME = "traceback";
	private static final String EVENTS_NAMESPACE = "event_";

	// Keys of an event's packet
	private static final String PACKET_EVENT = "event";
	private static final String PACKET_EXTRA = "extra";
	private static final String PACKET_TIME = "time";

	private static final TaskDispatcher instance = new TaskDispatcher();

	private Context context;
	private KeevaStorage storage;
	private EventCache eventCache;
	private Thread watcher;
	private Thread syncThread;

	Handler handler;
	ActivityTracker activityTracker;
	AdEventTracker adEventTracker;
	final ArrayList<AttributionRecord> pending = new ArrayList<>();
	final ReportSender sender = new ReportSender();

	public static TaskDispatcher getInstance() {
		return instance;
	}

	/**
	 * Starts the SDK. The host app calls it once, with its context.
	 */
	public synchronized void start(Context context) {
		this.context = context.getApplicationContext();
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
		storage = new KeevaStorage(STORE_NAME, this.context.getPackageName());
		eventCache = new EventCache(TAG, EVENTS_NAMESPACE, storage);
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				DeviceInfoCollector.updateBatteryLevel(intent);
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
		// A NetworkStateReceiver is made for each change that arrives, as for a receiver of the manifest
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				new NetworkStateReceiver().onReceive(receiverContext, intent);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The bus keeps its receivers: one tracker listens, however often the SDK starts
		if (adEventTracker == null) {
			adEventTracker = new AdEventTracker();
			adEventTracker.registerListeners(this.context);
		}
		activityTracker = ActivityTracker.create((Application) this.context,
				context instanceof Activity ? (Activity) context : null);
		AttributionHelper.scheduleListenerRegistration(this.context);
		startWatching();
		syncThread = new Thread(new SyncTask(this));
		syncThread.start();
	}

	public Context getContext() {
		return context;
	}

	public int getUid() {
		return context.getApplicationInfo().uid;
	}

	public KeevaStorage getStorage() {
		return storage;
	}

	/**
	 * @return the tracker of ad events that the start made; the game hands it its AdListener
	 */
	public AdEventTracker getAdEventTracker() {
		return adEventTracker;
	}

	/**
	 * @return whether events are mirrored into a second store; no part of the SDK turns that on
	 */
	public boolean isMirrorEnabled() {
		return false;
	}

	/**
	 * @return whether that package is installed
	 */
	public boolean isInstalled(String packageName) {
		return getPackageInfo(packageName) != null;
	}

	/**
	 * @return the first install time of that package in ms, or 0 when it is not known
	 */
	public long getFirstInstallTime(String packageName) {
		PackageInfo info = getPackageInfo(packageName);
		return info != null ? info.firstInstallTime : 0;
	}

	private PackageInfo getPackageInfo(String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public List<ApplicationInfo> getInstalledPackages() {
		return context.getPackageManager().getInstalledApplications(0);
	}

	/**
	 * Keeps an event for sending, and wakes the watcher that sends it.
	 */
	public void sendEvent(String name, JSONObject extraData, JSONObject eventData) {
		try {
			JSONObject packet = DeviceInfoCollector.collectDeviceInfo(DeviceInfoCollector.copyJson(eventData)
					.put(PACKET_EVENT, name)
					.put(PACKET_EXTRA, extraData)
					.put(PACKET_TIME, DeviceInfoCollector.currentTimeMillis()), true, true);
			if (packet == null) {
				// collectDeviceInfo has logged why
				return;
			}
			AttributionRecord record = new AttributionRecord(EventCache.wrap(packet), true);
			synchronized (this) {
				eventCache.addEvent(record);
				if (watcher == null) {
					startWatching();
				}
				notifyAll();
			}
		} catch (JSONException e) {
			LogUtils.LogError(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stops the watcher while the app is in the background; the next event starts it again.
	 */
	public synchronized void pauseTasks() {
		if (watcher != null) {
			watcher.interrupt();
		}
	}

	private void startWatching() {
		watcher = new Thread(new InterruptWatcher(this));
		watcher.start();
	}

	void finishWatching() {
		watcher = null;
	}

	boolean hasPendingSync() {
		return syncThread.isAlive();
	}

	void runFlush() {
		new FlushTask(this).run();
	}

	/**
	 * Loads the kept events, oldest first, into pending.
	 */
	boolean hasPendingWork() {
		pending.clear();
		PriorityQueue<AttributionRecord> events = eventCache.loadEvents();
		while (events != null && !events.isEmpty()) {
			pending.add(events.poll());
		}
		return !pending.isEmpty();
	}

	void clearPendingRecords() {
		for (AttributionRecord record : pending) {
			eventCache.removeEvent(record);
		}
		pending.clear();
	}

	/**
	 * Flushes again, for the events kept while the last flush was sending.
	 */
	void postFlush() {
		handler.post(new FlushTask(this));
	}
}
