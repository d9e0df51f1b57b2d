package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebViewClientWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows one ad activity through the activity events that ActivityTracker broadcasts, and
 * broadcasts its ad events on the local bus: {@code event} when the ad shows, and {@code action}
 * for a URL that the ad's WebView loads and that no ignore prefix or suffix excludes.
 */
public class AdActivityTracker {

	private static final String TAG = "AdActivityTracker";
	private static final int MAX_TRIES = 10;
	private static final int RETRY_DELAY = 200;
	private static final long PAYLOAD_LIFETIME = 10000;

	// The event payloads that wait for their WebView, by event key
	private static final HashMap<String, String> payloads = new HashMap<>();
	private static final HashMap<String, Long> storedAt = new HashMap<>();
	private static final HashSet<String> sentKeys = new HashSet<>();

	private final String event;
	private final String action;
	private final boolean speed;
	private final List<String> ignoreStartsWith;
	private final List<String> ignoreEndsWith;
	private final boolean shouldEnsurePendingEvents;
	private final ArrayList<Object[]> deferred = new ArrayList<>();
	private Object pendingTarget;

	final Handler handler = new Handler(Looper.getMainLooper());
	String eventKey;

	/**
	 * A check that is retried until it holds.
	 */
	interface Condition {
		boolean check();
	}

	public AdActivityTracker(String event, String action, boolean speed, List<String> ignoreStartsWith,
			List<String> ignoreEndsWith, boolean shouldEnsurePendingEvents) {
		this.event = event;
		this.action = action;
		this.speed = speed;
		this.ignoreStartsWith = ignoreStartsWith;
		this.ignoreEndsWith = ignoreEndsWith;
		this.shouldEnsurePendingEvents = shouldEnsurePendingEvents;

		Context context = TaskDispatcher.getInstance().getContext();
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_CREATED,
				(info, objects) -> restoreState((Activity) objects[0], stateOf(objects)));
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_RESUMED,
				(info, objects) -> onActivityResumed((Activity) objects[0]));
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_PAUSED,
				(info, objects) -> onActivityPaused((Activity) objects[0]));
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE,
				(info, objects) -> saveState((Activity) objects[0], stateOf(objects)));
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_STOPPED,
				(info, objects) -> onActivityFinishing((Activity) objects[0]));
		DeviceInfoCollector.registerEventReceiver(context, LocalEventConsts.EVENT_ACTIVITY_DESTROYED,
				(info, objects) -> onActivityDestroyed((Activity) objects[0]));
	}

	// The saved state comes with the activity, as the event's second object.
	private static Bundle stateOf(Object[] objects) {
		return objects.length > 1 ? (Bundle) objects[1] : null;
	}

	protected void restoreState(Activity activity, Bundle savedInstanceState) {
	}

	protected void saveState(Activity activity, Bundle outState) {
	}

	protected void onActivityFinishing(Activity activity) {
	}

	protected void onActivityDestroyed(Activity activity) {
	}

	protected void onActivityResumed(Activity activity) {
		if (canSendEvent()) {
			sendPendingEvent(activity);
		}
	}

	/**
	 * The deferred events go out when the ad activity pauses.
	 */
	protected void onActivityPaused(Activity activity) {
		handler.post(new FlushDeferred(this));
	}

	protected boolean canSendEvent() {
		return true;
	}

	protected boolean isReady() {
		return true;
	}

	/**
	 * @return whether the event waits for the ad's WebView, rather than going out at once
	 */
	protected boolean shouldDefer() {
		return !speed;
	}

	protected void recordId(String id) {
		eventKey = id;
	}

	protected boolean hasPendingEvent() {
		return isSendable(eventKey);
	}

	protected Object currentEvent() {
		return pendingTarget;
	}

	/**
	 * Sends the ad's event for that target, or keeps it under the event key until the WebView
	 * takes it.
	 */
	protected void sendPendingEvent(Object target) {
		JSONObject payload = new JSONObject();
		try {
			payload.put(LocalEventConsts.EVENT_KEY_AD_HASH, eventKey)
					.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
		} catch (JSONException e) {
			LogUtils.LogError(TAG, e.getLocalizedMessage());
		}
		if (!shouldDefer()) {
			dispatchEvent(payload, target);
			return;
		}
		pendingTarget = target;
		payloads.put(eventKey, payload.toString());
		storedAt.put(eventKey, System.currentTimeMillis());
		sentKeys.remove(eventKey);
	}

	protected void onEventCompleted(Object target) {
		if (target == pendingTarget) {
			pendingTarget = null;
		}
	}

	protected void dispatchEvent(JSONObject payload, Object target) {
		broadcast(event, payload, target);
	}

	protected void dispatchDeferred(JSONObject payload, Object target) {
		deferred.add(new Object[] { payload, target });
	}

	/**
	 * The ad activity finishes: its deferred events go out when pending events are to be ensured,
	 * else they are dropped.
	 */
	protected void finishActivity(Activity activity) {
		if (shouldEnsurePendingEvents) {
			handler.post(new FlushDeferred(this));
		} else {
			handler.removeCallbacksAndMessages(null);
			deferred.clear();
		}
		pendingTarget = null;
	}

	/**
	 * Reports the WebView's URL loads, and sends the kept event once the WebView is there.
	 */
	protected void onWebViewAttached(WebView webView) {
		handler.post(new AttachWebView(this, webView));
		handler.post(new Retry(this, new PendingPayloadCheck(this, webView), MAX_TRIES, RETRY_DELAY, null));
	}

	/**
	 * Gives the WebView its own client back.
	 */
	protected void onWebViewDetached(WebView webView) {
		handler.post(() -> {
			WebViewClient client = webView.getWebViewClient();
			if (client instanceof WebViewClientWrapper) {
				webView.setWebViewClient(((WebViewClientWrapper) client).getWrappedWebViewClient());
			}
		});
	}

	static boolean isSendable(String key) {
		return payloads.containsKey(key) && !sentKeys.contains(key);
	}

	static String readPayload(String key) {
		return payloads.get(key);
	}

	static JSONObject decodePayload(String payload) {
		try {
			return new JSONObject(payload);
		} catch (JSONException e) {
			return null;
		}
	}

	static JSONObject toJson(JSONObject payload) {
		return payload != null ? payload : new JSONObject();
	}

	/**
	 * @return the target of a WebView's events: the activity that shows it
	 */
	static Object targetOf(WebView webView) {
		return webView.getContext();
	}

	static void markSent(String key) {
		sentKeys.add(key);
	}

	static void dropKey(String key) {
		payloads.remove(key);
		storedAt.remove(key);
		sentKeys.remove(key);
	}

	static boolean isExpired(String key) {
		Long time = storedAt.get(key);
		return time == null || System.currentTimeMillis() - time > PAYLOAD_LIFETIME;
	}

	static void flushPending(AdActivityTracker tracker) {
		for (Object[] deferredEvent : tracker.deferred) {
			tracker.dispatchEvent((JSONObject) deferredEvent[0], deferredEvent[1]);
		}
		tracker.deferred.clear();
	}

	static void attachWebView(AdActivityTracker tracker, WebView webView) {
		webView.setWebViewClient(tracker.new ActionReporter(webView.getWebViewClient()));
	}

	private boolean isReported(String url) {
		for (String prefix : ignoreStartsWith) {
			if (url.startsWith(prefix)) {
				return false;
			}
		}
		for (String suffix : ignoreEndsWith) {
			if (url.endsWith(suffix)) {
				return false;
			}
		}
		return true;
	}

	private void broadcast(String name, JSONObject info, Object target) {
		LocalBroadcaster.getInstance(TaskDispatcher.getInstance().getContext()).sendBroadcast(new Intent(name)
				.putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, info.toString())
				.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 0, DeviceInfoCollector.storeEventObject(target, name)));
	}

	/**
	 * Reports, as the action, each URL load that no ignore prefix or suffix excludes.
	 */
	final class ActionReporter extends DelegatingWebViewClient {
		ActionReporter(WebViewClient client) {
			super(client);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (isReported(url)) {
				JSONObject info = new JSONObject();
				try {
					info.put(LocalEventConsts.EVENT_KEY_AD_HASH, eventKey).put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
				} catch (JSONException e) {
					LogUtils.LogError(TAG, e.getLocalizedMessage());
				}
				broadcast(action, info, targetOf(view));
			}
			return super.shouldOverrideUrlLoading(view, request);
		}
	}

	/**
	 * Checks the condition, and again after the delay until it holds, at most maxTries times more;
	 * then gives up.
	 */
	static final class Retry implements Runnable {
		private AdActivityTracker tracker;
		private Condition condition;
		private int maxTries;
		private int delay;
		private Runnable giveUp;
		private int attempts;

		Retry(AdActivityTracker tracker, Condition condition, int maxTries, int delay, Runnable giveUp) {
			this.tracker = tracker;
			this.condition = condition;
			this.maxTries = maxTries;
			this.delay = delay;
			this.giveUp = giveUp;
			this.attempts = 0;
		}

		@Override
		public final void run() {
			if (!this.condition.check()) {
				if (this.attempts < this.maxTries) {
					this.attempts = this.attempts + 1;
					new Handler().postDelayed(this, this.delay);
				} else if (this.giveUp != null) {
					this.giveUp.run();
				}
			}
		}
	}

	/**
	 * Sends the deferred events.
	 */
	static final class FlushDeferred implements Runnable {
		private AdActivityTracker tracker;

		FlushDeferred(AdActivityTracker tracker) {
			this.tracker = tracker;
		}

		@Override
		public final void run() {
			if (this.tracker.handler != null) {
				this.tracker.handler.removeCallbacksAndMessages(null);
			}
			AdActivityTracker.flushPending(this.tracker);
		}
	}

	/**
	 * Holds once the event kept under the event key has gone out to the WebView's activity, or has
	 * expired.
	 */
	static final class PendingPayloadCheck implements Condition {
		private AdActivityTracker tracker;
		private WebView webView;

		PendingPayloadCheck(AdActivityTracker tracker, WebView webView) {
			this.tracker = tracker;
			this.webView = webView;
		}

		@Override
		public final boolean check() {
			if (AdActivityTracker.isSendable(this.tracker.eventKey)) {
				JSONObject payload = AdActivityTracker.toJson(AdActivityTracker.decodePayload(AdActivityTracker.readPayload(this.tracker.eventKey)));
				if (this.tracker.isReady()) {
					this.tracker.dispatchEvent(payload, AdActivityTracker.targetOf(this.webView));
				} else {
					this.tracker.dispatchDeferred(payload, AdActivityTracker.targetOf(this.webView));
				}
				AdActivityTracker.markSent(this.tracker.eventKey);
				final String key = this.tracker.eventKey;
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						AdActivityTracker.dropKey(key);
					}
				}, 2000);
				return true;
			} else if (!AdActivityTracker.isExpired(this.tracker.eventKey)) {
				return false;
			} else {
				AdActivityTracker.dropKey(this.tracker.eventKey);
				return true;
			}
		}
	}

	/**
	 * Puts the action reporter in front of the WebView's client.
	 */
	static final class AttachWebView implements Runnable {
		private AdActivityTracker tracker;
		private WebView webView;

		AttachWebView(AdActivityTracker tracker, WebView webView) {
			this.tracker = tracker;
			this.webView = webView;
		}

		@Override
		public final void run() {
			AdActivityTracker.attachWebView(this.tracker, this.webView);
		}
	}
}
