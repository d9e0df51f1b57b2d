/*
 * Turns ad lifecycle notifications from DeviceInfoCollector's local event receivers into named
 * events handed to TaskDispatcher, enriching each payload on the way. registerListeners wires each
 * event constant to one handler. Each handler changes the incoming JSONObject in place, adding
 * values such as time displayed, advertiser id, ad package, click count or impression count, and
 * ends in sendEvent, which strips internal keys and splits integration and iv into a separate
 * object. Per-instance state links the handlers, so a display is expected before clicks, video
 * events and the close for the same ad: the display start time, the set of displayed ad hashes,
 * per-ad click counts, the video counters and the last close time. A click on an ad whose package
 * is not installed is stored with a seven-day expiry and sent later by updateInstalledPackages
 * once that package appears in the installed list.
 */
package com.dralatec.traceback.adevents;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks events related to advertisements.
 */
public final class AdEventTracker {

    // Key and table used to decode the encoded strings of this class.
    private static long stringKey = -6253970068052140205L;
    private static char[] stringTable = {};

    // Seven days in milliseconds.
    private static final long SEVEN_DAYS_MILLIS = TimeUnit.DAYS.toMillis(7);

    /**
     * Start of the current display period, which putDisplayTime and the click handlers subtract
     * from the event timestamp; it begins at construction time and is reset by startDisplayTimer
     * or by a reported display that is neither banner nor native.
     */
    private long displayStartTime = System.currentTimeMillis();
    /**
     * Timestamp of the most recent close, read by onAdClosed to tell a repeated close within 2000
     * ms; it stays 0 until the first close.
     */
    private long lastClosedTime = 0;

    /**
     * Ad hash keys currently on screen: added on every reported display, removed on close; used to
     * drop repeated non-banner displays and to decide when safe mode must report a display first.
     */
    private HashSet<String> displayedAds = new HashSet<>();
    /**
     * Clicks per ad hash since that ad's last reported display; onAdDisplayed sets the entry to 0
     * and onAdClicked increments it.
     */
    private HashMap<String, Integer> clickCounts = new HashMap<>();

    /**
     * Whether a video start has been seen since the last non-banner, non-native display, so that
     * onVideoCompleted counts an impression only when no start did.
     */
    private boolean videoStarted = false;
    /**
     * Video impressions since the last non-banner, non-native display; it is attached to video
     * events only from the second impression on.
     */
    private int impressionCount = 0;

    /**
     * Callback for displays and closes; while null, no callback is made and events are still sent.
     */
    private AdListener listener;

    public void registerListeners(Context context) {
        // One receiver per event constant, sixteen in all, each passing only the extra data on to
        // the matching handler; the networkParam arguments are ignored by every receiver.
        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                startDisplayTimer();
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdDisplayed(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdDisplayedCancel(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onImpressionExtra(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdCredited(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdRewarded(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdClicked(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onIClicked(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onClickExtra(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onAdClosed(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onVideoStarted(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onVideoSkipped(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onVideoCompleted(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onBrowserDisplayed(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onBrowserClicked(extraData);
            }
        });

        DeviceInfoCollector.registerEventReceiver(
                context, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraData, Object... networkParam) {
                onBrowserClosed(extraData);
            }
        });
    }

    /**
     * Builds a string of the given length from stringTable starting at offset, XOR-ing each table
     * char with its index times stringKey and with key, then narrowing the result to a char.
     */
    private static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (stringTable[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    public void setListener(AdListener adListener) {
        // Replaces any earlier listener; passing null stops the callbacks.
        this.listener = adListener;
    }

    public void startDisplayTimer() {
        // Restarts the display clock, so later time-displayed values are measured from this call.
        displayStartTime = System.currentTimeMillis();
    }

    // -------------------------
    // AD DISPLAYED event
    // -------------------------

    public void onAdDisplayed(JSONObject extraData) {
        // The hash is read and removed first so it never reaches the dispatched payload; a missing
        // hash becomes "", so all ads without one share a single key.
        String adIdKey = extraData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        extraData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        // Force send event flag
        boolean forceSend = extraData.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        extraData.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);

        // Ignore the time displayed from a caller
        extraData.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);

        // Read once as an int; optInt yields 0 when the key is missing, and the value is converted
        // with fromInt wherever the type is compared.
        int adTypeInt = extraData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);

        boolean skipEvent = false;

        // A repeat display of an ad still in displayedAds is dropped only when the force flag is
        // off and the type is neither banner nor native; banner and native displays are reported
        // every time.
        if (!forceSend && displayedAds.contains(adIdKey)) {
            Advertising.AdType adType = Advertising.AdType.fromInt(adTypeInt);
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE;
            if (!isBannerOrNative) {
                skipEvent = true;
            }
        }

        if (skipEvent) {
            return;
        }

        // Each reported display restarts this ad's click count, so onAdClicked numbers clicks from
        // 1 after every display.
        clickCounts.put(adIdKey, 0);
        Advertising.AdType adType = Advertising.AdType.fromInt(adTypeInt);
        boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE;
        // Only non-banner, non-native displays restart the display clock and the video counters,
        // using the payload timestamp when present and the current time otherwise; a banner or
        // native display leaves them as they were.
        if (!isBannerOrNative) {
            displayStartTime = extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            impressionCount = 0;
            videoStarted = false;
        }

        // The ad is marked displayed even when the do-not-send key suppresses reporting, so safe
        // mode in onAdClicked and onAdClosed will not report a display for it again.
        displayedAds.add(adIdKey);

        // Check to see whether we need to send events to TaskDispatcher.
        boolean preventSend = extraData.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT);
        
        // Only the presence of the key counts, not its value: even false suppresses both the
        // listener callback and the event.
        if (!preventSend) {
            // Provide info to the user about the ad that was displayed
            if (listener != null) {
                listener.adDisplayed(
                        extraData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), 
                        Advertising.AdType.fromInt(adTypeInt));
            }
            
            // Send an event to TaskDispatcher
            sendEvent(decode('\ubaea', 47, 12).intern(), extraData);
        }
    }

    // -------------------------
    // AD DISPLAYED CANCEL event
    // -------------------------

    public static void onAdDisplayedCancel(JSONObject extraData) {
        // Static because it uses no instance state; the payload is sent after the key cleanup in
        // sendEvent and nothing else.
        sendEvent(decode('\0', 59, 19).intern(), extraData);
    }

    // -------------------------
    // IMPRESSION EXTRA event
    // -------------------------

    public void onImpressionExtra(final JSONObject extraData) {
        // Time displayed and advertiser id are added at once, before the delay, so they use the
        // display clock as it stands when the event arrives.
        putDisplayTime(extraData);
        resolveAdvertiserId(extraData);

        // Add 5 milliseconds to the timestamp of the event.
        try {
            // Only an existing timestamp is shifted. For example, 1,000,000 becomes 1,000,005,
            // which sorts after another event stamped at the same moment.
            if (extraData.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                extraData.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u3469', 78, 23).intern(), e);
        }

        // Postpone the sending of the event by a few milliseconds.
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's Looper, so this method has to be
        // called on a thread that has one, and the delayed send runs 5 ms later on that same
        // thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Decode the event name: shift each character...
                char[] source = "".toCharArray();
                char[] shifted = new char[9];
                for (int i = 0; i < 9; i++) {
                    shifted[i] = (char) (source[i] + 289);
                    shifted[i] -= 182;
                }

                // ...rotate the characters right by three places...
                char[] copy = new char[9];
                System.arraycopy(shifted, 0, copy, 0, 9);
                System.arraycopy(copy, 0, shifted, 3, 6);
                System.arraycopy(copy, 6, shifted, 0, 3);

                // ...and reverse them.
                char[] reversed = new char[9];
                for (int i = 0; i < 9; i++) {
                    reversed[i] = shifted[9 - i - 1];
                }

                sendEvent(new String(reversed).intern(), extraData);
            }
        }, 5);
    }

    // -------------------------
    // AD CREDITED event
    // -------------------------

    public static void onAdCredited(JSONObject extraData) {
        // Static and with no enrichment: the payload goes out after the usual key cleanup in
        // sendEvent.
        sendEvent(decode('\0', 101, 11).intern(), extraData);
    }

    // -------------------------
    // AD REWARDED event
    // -------------------------

    public void onAdRewarded(JSONObject extraData) {
        // Only time displayed is added; neither advertiser id nor ad package is resolved for this
        // event.
        putDisplayTime(extraData);
        sendEvent(decode('\0', 112, 11).intern(), extraData);
    }

    // -------------------------
    // CLICK EXTRA event
    // -------------------------

    public void onClickExtra(JSONObject extraData) {
        // Resolve ad_package property
        resolvePackageName(extraData);

        // getInt throws JSONException when the ad type is missing or not numeric; the error is
        // logged and the event is still sent, just without time displayed.
        try {
            // Determine whether time displayed is needed.
            Advertising.AdType adType = Advertising.AdType.fromInt(extraData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE;

            // A time displayed given by the caller is kept; otherwise it is computed only for
            // non-banner, non-native ads. For example, timestamp 50,000 with display start 42,000
            // gives 8,000.
            if (!extraData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    extraData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u01d2', 123, 50).intern());
        }

        sendEvent(decode('\u5a62', 173, 11).intern(), extraData);
    }

    // -------------------------
    // AD CLICKED event
    // -------------------------

    public void onAdClicked(JSONObject extraData) {
        // Clone extra data for later use.
        JSONObject extraDataClone = DeviceInfoCollector.copyJson(extraData);

        // The clone above was taken before this removal, so it still carries the hash if safe mode
        // reports a display.
        String adIdKey = extraData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        extraData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        // Count the clicks for repetitive clicks.
        Integer clickCount = clickCounts.get(adIdKey);
        // An ad with no entry, clicked without a recorded display, starts from 0, so its first
        // click stores 1, its second 2, and so on.
        int counter = clickCount != null ? clickCount : 0;
        clickCounts.put(adIdKey, counter + 1);

        // Resolve advertiser id property
        resolveAdvertiserId(extraData);

        // Resolve ad_package property
        resolvePackageName(extraData);

        // Treated as a banner ad when the ad type can't be read.
        boolean isBannerOrNative = true;

        try {
            // Determine whether time displayed is needed.
            Advertising.AdType adType = Advertising.AdType.fromInt(extraData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE;

            if (!extraData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    extraData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
                }
            }

            // The entry was written just above, so unboxing never meets null; the count property
            // is added only from the second click, so the third click after a display adds 3.
            if (clickCounts.get(adIdKey) > 1) {
                extraData.put(decode('\0', 184, 8).intern(), clickCounts.get(adIdKey));
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u8231', 192, 49).intern());
        }

        // Read here before sendEvent removes the safe-mode key.
        boolean safeMode = extraData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);

        // SafeMode takes care that an "ad_clicked" event for non-banner ads
        // is sent after an "ad_displayed" event was sent for the same ad.
        if (safeMode) {
            // When the ad type could not be read, the default of true skips this block, so no
            // display is reported for it.
            if (!isBannerOrNative) {
                if (!displayedAds.contains(adIdKey)) {
                    // Runs before the click is sent, so the reported display reaches
                    // TaskDispatcher ahead of this click, and it also marks the ad in
                    // displayedAds.
                    onAdDisplayed(extraDataClone);
                }
            }
        }

        sendEvent(decode('\0', 241, 10).intern(), extraData);
    }

    // -------------------------
    // I CLICKED event
    // -------------------------

    public void onIClicked(JSONObject extraData) {
        // Same time-displayed step as onClickExtra, without resolving the ad package; a missing ad
        // type is logged and the event is still sent.
        try {
            // Determine whether time displayed is needed.
            Advertising.AdType adType = Advertising.AdType.fromInt(extraData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isBannerOrNative = adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE;

            if (!extraData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (!isBannerOrNative) {
                    extraData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u082d', 251, 48).intern());
        }

        sendEvent(decode('\0', 299, 9).intern(), extraData);
    }

    /**
     * Fills in or derives the ad package, then either flags the event when that package is
     * installed or stores a deferred record for updateInstalledPackages when it is not.
     */
    private static void resolvePackageName(JSONObject extraData) {
        // Try to resolve ad package from the click URL
        if (extraData.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !extraData.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                // The package is the first pattern match in the click URL; an ad package that is
                // already present is never overwritten.
                extraData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, DeviceInfoCollector.extractFirstPatternMatch(extraData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\0', 308, 35).intern() + e.getLocalizedMessage());
            }
        }

        // In case advertiser_id was the package name, use it instead.
        String adPackage = extraData.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
        // optString with a null fallback returns null for a missing key, and TextUtils.isEmpty
        // treats that as empty; the advertiser id is used only when its type is the package-name
        // type.
        if (TextUtils.isEmpty(adPackage) && extraData.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
            adPackage = extraData.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
        }

        // Either flag the event or store a record for the package.
        if (!TextUtils.isEmpty(adPackage)) {
            // Installed package: the event gets a boolean property and nothing is stored.
            // Otherwise a copy of the payload is kept so the click can be reported after
            // installation.
            if (TaskDispatcher.getInstance().isInstalled(adPackage)) {
                try {
                    extraData.put(decode('\0', 343, 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\ubaa1', 352, 38).intern() + e.getLocalizedMessage());
                }
            } else {
                storeAdRecord(adPackage, extraData);
            }
        }
    }

    // -------------------------
    // AD CLOSED event
    // -------------------------

    public void onAdClosed(JSONObject extraData) {
        // Removed here, before the safe-mode copy below is taken.
        String adIdKey = extraData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        extraData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        boolean safeMode = extraData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);
        if (safeMode) {
            // Safe mode reports a display for a close of an ad not marked displayed, unless the
            // close comes 2000 ms or less after the previous one. For example, a last close at
            // 10,000 and this one at 11,500 differ by 1,500, so nothing is reported; at 12,500 a
            // display is reported. With lastClosedTime still 0, a first close with a real
            // timestamp never counts as a repeat.
            if (!displayedAds.contains(adIdKey)) {
                // A close within 2 seconds of the previous close is not
                // reported as a display.
                boolean doubleClose = extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - lastClosedTime <= 2000;
                if (!doubleClose) {
                    // Report the display of an ad that was not displayed before.
                    onAdDisplayed(DeviceInfoCollector.copyJson(extraData));
                }
            }
        }

        // Enrichment happens after the copy was taken, so the reported display above carries
        // neither the time displayed nor the advertiser id added here.
        putDisplayTime(extraData);
        resolveAdvertiserId(extraData);

        // Provide info to the user about an ad being closed
        if (listener != null) {
            // The listener hears of the close before the event is sent.
            listener.adClosed(
                    extraData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION),
                    Advertising.AdType.fromInt(extraData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        sendEvent(decode('\0', 473, 9).intern(), extraData);

        // The hash is cleared only after sending, so a later display of the same ad is reported
        // anew; the close time prefers the payload timestamp over the current time.
        displayedAds.remove(adIdKey);
        lastClosedTime = extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    // -------------------------
    // VIDEO STARTED event
    // -------------------------

    public void onVideoStarted(JSONObject extraData) {
        // Every start counts an impression. After a display resets the count to 0, a first start
        // gives 1 and attaches nothing; a second start gives 2 and attaches 2.
        videoStarted = true;
        impressionCount++;

        if (impressionCount > 1) {
            putImpressionCount(extraData);
        }

        putDisplayTime(extraData);

        sendEvent(decode('\uf76d', 482, 13).intern(), extraData);
    }


    // -------------------------
    // VIDEO SKIPPED event
    // -------------------------

    public void onVideoSkipped(JSONObject extraData) {
        // A skip adds no impression; it reports the count reached by the preceding start.
        if (impressionCount > 1) {
            putImpressionCount(extraData);
        }
        putDisplayTime(extraData);
        sendEvent(decode('\u59f7', 495, 13).intern(), extraData);
    }

    // -------------------------
    // VIDEO COMPLETED event
    // -------------------------

    public void onVideoCompleted(JSONObject extraData) {
        // A completion with no start since the last display counts as the impression itself; after
        // a start it adds nothing, so start then complete stays at 1.
        if (!videoStarted) {
            impressionCount++;
        }

        if (impressionCount > 1) {
            putImpressionCount(extraData);
        }

        putDisplayTime(extraData);
        resolveAdvertiserId(extraData);
        sendEvent(decode('\0', 508, 15).intern(), extraData);
    }

    // -------------------------
    // BROWSER DISPLAYED event
    // -------------------------

    public static void onBrowserDisplayed(JSONObject extraData) {
        // Static; the payload is sent after the key cleanup in sendEvent and nothing else.
        sendEvent(decode('\0', 523, 13).intern(), extraData);
    }

    // -------------------------
    // BROWSER CLICKED event
    // -------------------------

    public static void onBrowserClicked(JSONObject extraData) {
        // Browser clicks get the same ad package handling as ad clicks, including a deferred
        // record for a package that is not installed.
        resolvePackageName(extraData);
        sendEvent(decode('\0', 536, 11).intern(), extraData);
    }

    // -------------------------
    // BROWSER CLOSED event
    // -------------------------

    public static void onBrowserClosed(JSONObject extraData) {
        sendEvent(decode('\u4966', 547, 10).intern(), extraData);
    }

    // -------------------------
    // Utility methods
    // -------------------------

    private static void resolveAdvertiserId(JSONObject extraData) {
        // Runs only when no advertiser id is present. The final URL is preferred, and the
        // destination URL is used when it is missing or empty; optString gives "" for a missing
        // key.
        if (!extraData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                // attempt to extract the advertiser id from defined values
                String url = extraData.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(url)) {
                    url = extraData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                // Three attempts in order, and the first non-empty result wins: package name
                // pattern, then the Amazon id match, then the URL host. Each writes the id with
                // its matching type, and if all three are empty the payload gets no advertiser id.
                String packageName = DeviceInfoCollector.extractFirstPatternMatch(url);

                if (!TextUtils.isEmpty(packageName)) {
                    extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, packageName);
                    extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else {
                    String amazonId = DeviceInfoCollector.extractMatchedValue(url);
                    if (!TextUtils.isEmpty(amazonId)) {
                        extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                        extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    } else {
                        String domain = DeviceInfoCollector.getHost(url);
                        if (!TextUtils.isEmpty(domain)) {
                            extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                            extraData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u31c7', 390, 33).intern(), e);
            }
        }
    }

    /**
     * Saves a copy of the click payload under the package's storage key, with an expiry and the
     * event time, for updateInstalledPackages to send later.
     */
    private static void storeAdRecord(final String adPackage, final JSONObject extraData) {
        // Working on a copy leaves the live payload, timestamp included, intact for the event
        // being sent now.
        JSONObject extraDataClone = DeviceInfoCollector.copyJson(extraData);

        // remove the time stamp.
        extraDataClone.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        // calculate and store the expiry date.
        Long expiryDate = extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + SEVEN_DAYS_MILLIS;
        // The expiry is the event timestamp plus seven days, 604,800,000 ms: an event at
        // 1,000,000,000 expires at 1,604,800,000. The event time is also stored under its own
        // property.
        try {
            extraDataClone.put(decode('\ud488', 423, 9).intern(), expiryDate);

            // store the event time.
            extraDataClone.put(decode('\u830c', 432, 3).intern(), extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\0', 435, 38).intern() + e.getLocalizedMessage());
        }

        // Stored as a JSON string under the key built by toStorageKey, which is the same key
        // updateInstalledPackages looks up and removes.
        TaskDispatcher.getInstance().getStorage().putValue(toStorageKey(adPackage), extraDataClone.toString());
    }

    /**
     * JSONObject.put replaces any count already in this payload with the current impression count.
     */
    private void putImpressionCount(JSONObject extraData) {
        try {
            extraData.put(decode('\0', 557, 7).intern(), impressionCount);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u86b1', 564, 30).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * For each installed package that has a deferred record, sends the postponed click with the
     * time from the click to the install, then prunes expired records. Each matched record is
     * removed from storage before it is parsed, so a record that fails to parse is logged and
     * dropped, not retried.
     */
    public static void updateInstalledPackages(List<ApplicationInfo> packageList) {
        // Send the stored events of the packages in the list.
        Map<String, String> currentMap = TaskDispatcher.getInstance().getStorage().getQueryResults(toStorageKey(decode('\0', 594, 1).intern()));

        // Packages without a record are skipped; lookups use the same prefixed key that
        // storeAdRecord wrote.
        for (ApplicationInfo info : packageList) {
            // If the current map does not contain the stored ad record for the
            // current package. skip.
            if (!currentMap.containsKey(toStorageKey(info.packageName))) {
                continue;
            }

            // Remove the event from storage.
            String eventExtraRaw = currentMap.get(toStorageKey(info.packageName));
            TaskDispatcher.getInstance().getStorage().removeKey(toStorageKey(info.packageName));

            // Get time to install.
            long timeToInstall = TaskDispatcher.getInstance().getFirstInstallTime(info.packageName);

            // calculate the time to install property, and add it to the extra data.
            try {
                JSONObject extraData = new JSONObject(eventExtraRaw);

                // The event time is recovered as the expiry minus seven days. With no known
                // first-install time (0 or less) the delay runs to now, otherwise to the install
                // time. For example, expiry 605,800,000 gives event time 1,000,000, and an install
                // at 1,060,000 yields 60,000. The two branches write under different property
                // names.
                if (timeToInstall <= 0) {
                    extraData.put(decode('\u8cd3', 609, 15).intern(), System.currentTimeMillis() - (extraData.getLong(decode('\ud488', 423, 9).intern()) - SEVEN_DAYS_MILLIS));
                } else {
                    extraData.put(decode('\0', 595, 14).intern(), timeToInstall - (extraData.getLong(decode('\ud488', 423, 9).intern()) - SEVEN_DAYS_MILLIS));
                }

                // remove the expiry field from the extra data object.
                extraData.remove(decode('\ud488', 423, 9).intern());

                // send the postponed event.
                sendEvent(decode('\0', 723, 13).intern(), extraData);
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u6e2c', 624, 49).intern() +
                        e.getLocalizedMessage());
            }
        }

        // remove any postponed events that have expired.
        removeExpiredEntries();
    }

    /**
     * Deletes every stored record whose expiry has passed. A record with no expiry reads as 0
     * through optLong and is deleted; a record that fails to parse is only logged and stays in
     * storage.
     */
    private static void removeExpiredEntries() {
        Map<String, String> currentMap = TaskDispatcher.getInstance().getStorage().getQueryResults(toStorageKey(decode('\0', 594, 1).intern()));

        // Remove any entries that have passed their expire time (7 days).
        for (Iterator<String> iterator = currentMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            try {
                JSONObject jsonData = new JSONObject(currentMap
                        .get(key));

                if (System.currentTimeMillis() > jsonData.optLong(decode('\ud488', 423, 9).intern())) {
                    TaskDispatcher.getInstance().getStorage().removeKey(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u0733', 0, 8).intern(),
                        decode('\0', 673, 50).intern()
                                + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Adds time displayed, unless already present, as the event timestamp (or now) minus
     * displayStartTime. For example, display start 1,000,000 and timestamp 1,004,500 give 4,500; a
     * timestamp older than the display start gives a negative value.
     */
    private void putDisplayTime(JSONObject extraData) {
        try {
            if (!extraData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                extraData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, extraData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(),
                    decode('\u449b', 736, 13).intern() + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + decode('\u2c37', 749, 10).intern()
                            + e.getLocalizedMessage());
        }
    }

    /**
     * Last step of every handler: removes the hash and safe-mode keys, moves integration and iv
     * into a separate object, and passes the name with both objects to TaskDispatcher. extraData
     * is changed in place, so callers must not rely on those keys afterwards.
     */
    private static void sendEvent(String eventName, JSONObject extraData) {
        // Clean up special properties
        extraData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        // Removing the hash again covers handlers that never took it out themselves.
        extraData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);

        extraData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        extraData.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);

        try {
            // Divide the event properties into event and session properties
            JSONObject eventData = new JSONObject();
            // JSONObject.remove returns the removed value or null, and put with a null value
            // stores nothing, so a key missing from extraData is also missing from eventData
            // instead of being null.
            eventData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, extraData.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            eventData.put(LocalEventConsts.EVENT_KEY_IV, extraData.remove(LocalEventConsts.EVENT_KEY_IV));

            // Send the event to TaskDispatcher
            TaskDispatcher.getInstance().sendEvent(eventName, extraData, eventData);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0733', 0, 8).intern(), decode('\u95a1', 8, 39).intern() + eventName);
        }
    }

    /**
     * Prepends a fixed prefix to the package name to form the key under which storeAdRecord writes
     * a record and updateInstalledPackages finds and removes it.
     */
    private static String toStorageKey(String packageName) {
        return decode('\0', 759, 19).intern() + packageName;
    }
}
