package com.dralatec.traceback;

/**
 * Names of the SDK's local (in-process) events and of the keys they carry.
 */
public final class LocalEventConsts {

	// Ad events
	public static final String EVENT_START_DISPLAY_TIMER = "traceback.event.START_DISPLAY_TIMER";
	public static final String EVENT_AD_DISPLAYED = "traceback.event.AD_DISPLAYED";
	public static final String EVENT_AD_DISPLAYED_CANCEL = "traceback.event.AD_DISPLAYED_CANCEL";
	public static final String EVENT_IMP_EXTRA = "traceback.event.IMP_EXTRA";
	public static final String EVENT_AD_CREDITED = "traceback.event.AD_CREDITED";
	public static final String EVENT_AD_REWARDED = "traceback.event.AD_REWARDED";
	public static final String EVENT_AD_CLICKED = "traceback.event.AD_CLICKED";
	public static final String EVENT_I_CLICKED = "traceback.event.I_CLICKED";
	public static final String EVENT_CLICK_EXTRA = "traceback.event.CLICK_EXTRA";
	public static final String EVENT_AD_CLOSED = "traceback.event.AD_CLOSED";
	public static final String EVENT_VIDEO_STARTED = "traceback.event.VIDEO_STARTED";
	public static final String EVENT_VIDEO_SKIPPED = "traceback.event.VIDEO_SKIPPED";
	public static final String EVENT_VIDEO_COMPLETED = "traceback.event.VIDEO_COMPLETED";
	public static final String EVENT_BROWSER_DISPLAYED = "traceback.event.BROWSER_DISPLAYED";
	public static final String EVENT_BROWSER_CLICKED = "traceback.event.BROWSER_CLICKED";
	public static final String EVENT_BROWSER_CLOSED = "traceback.event.BROWSER_CLOSED";

	// Activity and app events
	public static final String EVENT_ACTIVITY_CREATED = "traceback.event.ACTIVITY_CREATED";
	public static final String EVENT_ACTIVITY_STARTED = "traceback.event.ACTIVITY_STARTED";
	public static final String EVENT_ACTIVITY_RESUMED = "traceback.event.ACTIVITY_RESUMED";
	public static final String EVENT_ACTIVITY_PAUSED = "traceback.event.ACTIVITY_PAUSED";
	public static final String EVENT_ACTIVITY_STOPPED = "traceback.event.ACTIVITY_STOPPED";
	public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "traceback.event.ACTIVITY_SAVE_INSTANCE_STATE";
	public static final String EVENT_ACTIVITY_DESTROYED = "traceback.event.ACTIVITY_DESTROYED";
	public static final String EVENT_APP_TO_FOREGROUND = "traceback.event.APP_TO_FOREGROUND";
	public static final String EVENT_APP_TO_BACKGROUND = "traceback.event.APP_TO_BACKGROUND";

	// Network events
	public static final String EVENT_NETWORK_CONNECTED = "traceback.event.NETWORK_CONNECTED";
	public static final String EVENT_NETWORK_DISCONNECTED = "traceback.event.NETWORK_DISCONNECTED";

	// Keys
	public static final String EVENT_KEY_USER_INFO = "user_info";
	public static final String EVENT_KEY_OBJECT_UUID = "object_uuid_";
	public static final String EVENT_KEY_ACTIVITY = "activity";
	public static final String EVENT_KEY_AD_HASH = "ad_hash";
	public static final String EVENT_KEY_AD_TYPE = "ad_type";
	public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
	public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
	public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
	public static final String EVENT_KEY_CLICK_URL = "click_url";
	public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
	public static final String EVENT_KEY_FINAL_URL = "final_url";
	public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "do_not_send_event";
	public static final String EVENT_KEY_FORCE_SEND_EVENT = "force_send_event";
	public static final String EVENT_KEY_INTEGRATION = "integration";
	public static final String EVENT_KEY_IV = "iv";
	public static final String EVENT_KEY_TIMESTAMP = "timestamp";
	public static final String EVENT_KEY_TIME_DISPLAYED = "time_displayed";
	public static final String EVENT_KEY_USE_SAFE_MODE = "use_safe_mode";
}
