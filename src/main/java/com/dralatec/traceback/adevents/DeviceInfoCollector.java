/*
 * Builds a JSON packet of device, network, app and session details, and supplies helpers for local
 * event delivery, request signing, URL decoding and reflective field lookup. collectDeviceInfo
 * deep-copies the caller's packet and adds a token. When sessionLog is set, it also adds
 * identifiers, Wi-Fi and mobile state, the latest snapshot from updateBatteryLevel, CPU load,
 * receive traffic, memory, location, package and display data. Those two methods share pendingInfo
 * through the class monitor, and collectDeviceInfo waits when no snapshot has been stored yet.
 * registerEventReceiver and storeEventObject share three maps, so an object stored for an action
 * reaches each receiver of that action and is dropped after the last one. Keys and log messages
 * come from decodeChars, whose table the static initializer fills when the class loads.
 */
package com.dralatec.traceback.adevents;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.UrlQuerySanitizer;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields and methods are static, so the caches and delivery bookkeeping below are process-wide
 * and no instance is needed.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public class DeviceInfoCollector {


    /**
     * Latest snapshot built by updateBatteryLevel; it is replaced only while the
     * DeviceInfoCollector class monitor is held, which is also the monitor collectDeviceInfo waits
     * on.
     */
    private static JSONObject pendingInfo = null;
    /**
     * Objects handed over by storeEventObject, keyed by a random UUID string; an entry stays until
     * the last expected receiver has fetched it.
     */
    private static HashMap<String, Object> pendingObjects = new HashMap<>();
    /**
     * Number of receivers registered per action string; registerEventReceiver increments it and
     * nothing here decrements it.
     */
    private static HashMap<String, Integer> receiverCounts = new HashMap<>();
    /**
     * Deliveries still owed per stored UUID, seeded from receiverCounts at store time; a missing
     * value or a value of 1 means the next receiver is the last.
     */
    private static HashMap<String, Integer> pendingCounts = new HashMap<>();

    /**
     * Cached advertising ID: null means no lookup has run yet, and an empty string means a lookup
     * ran and found nothing, so it is not repeated.
     */
    private static String advertisingId = null;

    /**
     * Cached device ID from secure settings, filled the first time no advertising ID is available
     * and reused on later calls.
     */
    private static String androidId = null;

    /**
     * Cached country code; getCountryCode resets it to null when neither locale nor geocoding
     * yields one, so the next call tries again.
     */
    private static String countryCode = null;
    /**
     * Prefix joined in front of the app ID in signString before key slices are cut from the
     * result.
     */
    private static final String keyPrefix = new String(new char[]{});

    /**
     * Character table read by decodeReceiverString, sliced by offset and length.
     */
    private static char[] receiverSeedChars = {};

    /**
     * Returns null for a null UUID and for one never stored or already released, so receivers see
     * null entries in those cases.
     */
    private static Object getPendingObject(String uuid) {
        return uuid == null ? null : pendingObjects.get(uuid);
    }

    /**
     * Registers a receiver for action that turns each intent into a JSONObject plus an array of
     * stored objects and passes both to localEvent. The action's receiver count is raised after
     * registration, so objects stored later for this action expect one more delivery, while
     * objects stored earlier keep their old count.
     */
    public static void registerEventReceiver(Context context, final String action, final LocalEvent localEvent) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context receiverContext, Intent intent) {
                // Starts empty, so localEvent still gets a usable object when the extra is absent
                // or fails to parse.
                JSONObject userInfo = new JSONObject();
                List<String> uuids = new ArrayList<>();
                List<Object> objects = new ArrayList<>();
                try {
                    String userInfoStr = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
                    if (userInfoStr != null) {
                        userInfo = new JSONObject(userInfoStr);
                    }

                    // UUID extras are numbered from 0 upward, and the first missing index ends the
                    // list, so a gap hides every later UUID; extras at 0, 1 and 3 yield two
                    // objects.
                    int i = 0;
                    while (true) {
                        String uuid = intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i);
                        if (uuid == null) {
                            break;
                        }
                        uuids.add(uuid);
                        // Objects are looked up before any count is lowered, so the receiver that
                        // releases an entry still gets it.
                        objects.add(getPendingObject(uuid));
                        i++;
                    }

                    // Worked example: with three receivers registered when the object was stored,
                    // the count starts at 3; the first two receivers lower it to 2 and then 1, and
                    // the third removes the entry. A null count, from storing before any receiver
                    // existed, releases the entry on the first delivery.
                    for (String uuid : uuids) {
                        Integer remaining = pendingCounts.get(uuid);
                        if (remaining != null && remaining.intValue() != 1) {
                            pendingCounts.put(uuid, remaining.intValue() - 1);
                        } else {
                            // last receiver of this object: release it
                            pendingObjects.remove(uuid);
                            pendingCounts.remove(uuid);
                        }
                    }
                } catch (JSONException e) {
                    // Only parsing the user info can throw here, and that happens before the UUID
                    // loop, so in this case localEvent receives an empty object array and no entry
                    // is released.
                    LogUtils.LogError(decodeReceiverString(true, new int[]{}, "").intern(),
                            decodeReceiverString(false, new int[]{}, "").intern() + action);
                    LogUtils.LogError(decodeReceiverString(true, new int[]{}, "").intern(),
                            decodeReceiverString(false, new int[]{}, "").intern() + e.getLocalizedMessage());
                }
                // Called on every delivery, including after a parse error, with objects in UUID
                // index order.
                localEvent.onEvent(userInfo, objects.toArray());
            }
        };
        LocalBroadcaster.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        // A missing count starts from zero, so the first registration for an action stores 1.
        Integer count = receiverCounts.get(action);
        Integer current = count == null ? Integer.valueOf(0) : count;
        receiverCounts.put(action, current.intValue() + 1);
    }

    /**
     * Rebuilds a string from a slice of receiverSeedChars. params holds offset, length, shift and
     * rotation in that order, and the steps run as mask-based rebuild, left rotation, optional
     * reversal, then subtracting shift from every char.
     */
    private static String decodeReceiverString(boolean reverse, int[] params, String mask) {
        byte[] maskBytes;
        try {
            maskBytes = mask.getBytes("");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = new char[length];
        System.arraycopy(receiverSeedChars, offset, source, 0, length);

        char[] decoded;
        // With a mask, each output char is twice the source char minus the previous output char,
        // plus one where the mask byte is 1; the chain starts from zero, so every char depends on
        // all earlier ones.
        if (maskBytes != null) {
            decoded = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (maskBytes[i] == 1) {
                    decoded[i] = (char) ((source[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((source[i] << 1) - previous);
                }
                previous = decoded[i];
            }
        } else {
            decoded = source;
        }

        // Left rotation by rotation places: for length 5 and rotation 2, chars abcde become cdeab.
        // The copy is needed because source and target are the same array.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }

        char[] result;
        // Reversal runs after rotation, and the two steps do not commute, so their order matters.
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }

        // Shift is subtracted from each char after reversal; params[2] is the same value as shift.
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= params[2];
            }
        }
        return new String(result);
    }

    /**
     * Stores object under a fresh random UUID and expects as many deliveries as receivers
     * currently registered for action; receivers look the returned UUID up from the numbered
     * intent extras. If no receiver is registered, the stored count is null, which the receiver
     * treats as the last delivery.
     */
    public static String storeEventObject(Object object, String action) {
        String uuid = UUID.randomUUID().toString();
        pendingObjects.put(uuid, object);
        pendingCounts.put(uuid, receiverCounts.get(action));
        return uuid;
    }

	public static JSONObject copyJson(JSONObject jsonOrig) {

		JSONObject jsonCopy;
		try {
			// Round-trips through the JSON text to give a deep copy, so later puts never touch the
			// caller's packet; if the text does not parse back, an empty object is returned
			// instead.
			jsonCopy = new JSONObject(jsonOrig.toString());
		} catch (JSONException e) {
			jsonCopy = new JSONObject();
		}
		
		return jsonCopy;		
	}
	
	/**
	 * Copies every key of jsonToMerge into jsonPacket, overwriting existing keys, and returns
	 * jsonPacket itself rather than a copy; a key whose put fails is logged and skipped while the
	 * rest continue.
	 */
	public static JSONObject mergeJson(JSONObject jsonPacket, JSONObject jsonToMerge) {
		Iterator<String> iterator = jsonToMerge.keys();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			try {
				jsonPacket.put(key, jsonToMerge.get(key));
			} catch (JSONException e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1026, 19, (char)0xa0fc).intern(), e);
			}
		}		
		return jsonPacket;
	}	
	
	/**
	 * Returns the parameter's value as parsed by UrlQuerySanitizer, or null when the parameter is
	 * absent or parsing throws anything.
	 */
	public static String getUrlQueryValue(String url, String parameter) {
		try {
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
			if (sanitizer.hasParameter(parameter)) {
				return sanitizer.getValue(parameter);
			}
		} catch (Exception e) {
		}
		return null;
	}
	

    /**
     * Looks up the advertising ID once per process, from the Play services client first and the
     * fallback provider second. Catching Error as well as Exception lets linkage failures also
     * reach the fallback.
     */
    private static String getAdvertisingId() {
        if (advertisingId == null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TaskDispatcher.getInstance().getContext());
                advertisingId = adInfo.getId();
            } catch (Error e) {
                advertisingId = fetchAdvertisingIdFallback(TaskDispatcher.getInstance().getContext(), e);
            } catch (Exception e) {
                advertisingId = fetchAdvertisingIdFallback(TaskDispatcher.getInstance().getContext(), e);
            }

            // Storing an empty string marks the lookup as done, so a failed lookup is not retried
            // on every packet.
            if (advertisingId == null){
                advertisingId = "";
            }
        }

        // Callers get null, never the empty marker.
        return TextUtils.isEmpty(advertisingId) ? null : advertisingId;
    }

    /**
     * Second source for the advertising ID, tried after the primary client failed with err.
     * Returns null when this also throws; err itself is printed only when debug logging is on.
     */
    private static String fetchAdvertisingIdFallback(Context context, Throwable err) {
        String advertisingId = null;
        LogUtils.LogWarning(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1087, 56, (char)0x0000).intern());

        try {
            advertisingId = AdIdProvider.getAdInfo(context).getAdId();
        } catch (Exception ex) {
            LogUtils.LogWarning(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1143, 58, (char)0x0000).intern());
            if (LogUtils.logDebug){
                Log.w(decodeChars(25, 21, (char)0x0000).intern(), err);
            }
        }

        return advertisingId;
    }


    /**
     * Predicate over a reflected field, used by findFieldMatching to pick the first declared field
     * that qualifies.
     */
    static abstract interface FieldMatcher{
        boolean matches(Field field);
    }


    /**
     * Builds length chars from seedChars starting at start, XORing each with the low 16 bits of
     * seedLong*i and with xor. At i = 0 the product is zero, so the first char is just
     * seedChars[start] ^ xor; the long product may overflow, which does not matter since only its
     * low bits are kept.
     */
    private static String decodeChars(int start, int length, char xor){
        char[] result = new char[length];
        for (int i=0; i<length; i++){
            result[i] = (char)(seedChars[start+i] ^ (char)(seedLong*i) ^ xor);
        }
        return new String(result);
    }

    private static long seedLong;
    private static char[] seedChars;

    /**
     * Sets the table and multiplier that decodeChars reads; the static block below runs it at
     * class load, before any method can call decodeChars.
     */
    private static void initSeeds(){

        seedLong = -3908949367992026614L;
        seedChars = new char[]{};
    }

    static {
        initSeeds();
    }

    /**
     * Replaces pendingInfo with a fresh snapshot built from the intent's extras and wakes every
     * thread waiting in collectDeviceInfo. The percentage is level * 100 / scale, rounded, so
     * level 45 and scale 50 give 90. notifyAll runs even if building the snapshot threw, so
     * waiters still wake and merge whatever keys were stored before the failure.
     */
    public static void updateBatteryLevel(Intent intent){
        synchronized (DeviceInfoCollector.class){
            pendingInfo = new JSONObject();
            try {
                pendingInfo.put(decodeChars(0, 4, (char)0x0000).intern(), intent.getIntExtra(decodeChars(4, 7, (char)0xe6eb).intern(), -1));
                int level = intent.getIntExtra(decodeChars(11, 5, (char)0x0000).intern(), -1);
                int scale = intent.getIntExtra(decodeChars(16, 5, (char)0x0000).intern(), -1);
                pendingInfo.put(decodeChars(21, 4, (char)0x0000).intern(), Math.round((level * 100f / scale)));
            } catch(Exception e){
                LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(46, 37, (char)0x1823).intern() + e.getLocalizedMessage());
            }
            DeviceInfoCollector.class.notifyAll();
        }
    }

    /**
     * Builds the outgoing packet from a copy of jsonPacket: sessionLog adds device, network and
     * app details, and cellLogs adds SIM operator details. A session call can block waiting for
     * updateBatteryLevel and also sleeps about 100 ms while sampling CPU, so it holds the calling
     * thread for at least that long.
     */
    public static JSONObject collectDeviceInfo (JSONObject jsonPacket, boolean sessionLog,
			boolean cellLogs) throws JSONException {

        // A missing config and a missing token both end the call with null before any copying, so
        // callers must handle a null packet.
        ConfigHolder cfg = ConfigHolder.getInstance();
        if (cfg == null){
            LogUtils.ExtLogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(83, 35, (char)0xd03f).intern());
            return null;
        }

        if (!cfg.hasToken()) {
            LogUtils.ExtLogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(83, 35, (char)0xd03f).intern());
            return null;
        }

        // The token goes on every returned packet, whether or not sessionLog is set.
        JSONObject mergedPacket = copyJson(jsonPacket);

        mergedPacket.put(decodeChars(118, 6, (char)0x3904).intern(), cfg.getToken());

		// Without sessionLog, the result is just the copy plus token. Each probe below sits in its
		// own try block, so one failing source drops only its own keys, but puts outside those
		// blocks can throw JSONException to the caller.
		if (sessionLog) {
			mergedPacket.put(decodeChars(124, 3, (char)0x9c98).intern(), cfg.getEndpoint());
			// The raw offset ignores daylight saving and is converted from milliseconds to hours
			// as a double: an offset of 19800000 ms gives 5.5.
			mergedPacket.put(decodeChars(127, 2, (char)0x4b4e).intern(),
					Calendar.getInstance().getTimeZone().getRawOffset() / 3600000.0);
			mergedPacket.put(decodeChars(129, 5, (char)0x0000).intern(), decodeChars(134, 5, (char)0x22c2).intern());
			mergedPacket.put(decodeChars(139, 1, (char)0x0000).intern(), detectPlatformName());
            String adid = getAdvertisingId();
            // A null ID makes JSONObject.put remove the key rather than store null.
            mergedPacket.put(decodeChars(140, 3, (char)0xa92c).intern(), adid);
            // The device ID from secure settings is sent only when no advertising ID is available;
            // an empty setting is replaced by a fixed fallback string, and that value is cached
            // too.
            if (adid == null) {
                if (androidId == null){
                    ContentResolver cr = TaskDispatcher.getInstance()
                            .getContext().getContentResolver();
                    androidId = Settings.Secure.getString(cr,
                            decodeChars(1045, 10, (char)0x0000).intern());

                    if (TextUtils.isEmpty(androidId)) {
                        LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1055, 25, (char)0x3816).intern());
                        androidId = decodeChars(1080, 7, (char)0x0000).intern();
                    }
                }
                mergedPacket.put(decodeChars(143, 3, (char)0xfe22).intern(), androidId);
            }
            mergedPacket.put(decodeChars(146, 5, (char)0x0000).intern(), Build.MODEL);
            mergedPacket.put(decodeChars(151, 12, (char)0x0000).intern(), Build.MANUFACTURER);
			mergedPacket.put(decodeChars(163, 8, (char)0xe4b2).intern(),
					decodeChars(171, 7, (char)0x5a83).intern());
			mergedPacket.put(decodeChars(178, 3, (char)0x4cbe).intern(), Build.VERSION.RELEASE);
			mergedPacket.put(decodeChars(181, 2, (char)0x0000).intern(), getCountryCode());
			
			// Wi-Fi details are read only when the permission check passes; the SSID, signal and
			// link speed keys are added only once the supplicant state is COMPLETED.
			try {
				if (TaskDispatcher.getInstance().getContext().checkCallingOrSelfPermission(
										decodeChars(628, 36, (char)0x3743).intern()) 
																		== PackageManager.PERMISSION_GRANTED) {
					
					WifiManager wm = (WifiManager) TaskDispatcher.getInstance().getContext()
																			.getSystemService(decodeChars(664, 4, (char)0x0000).intern());
					WifiInfo wi = wm.getConnectionInfo();
					mergedPacket.put(decodeChars(668, 4, (char)0x62cf).intern(),
							wi.getSupplicantState());
					if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
						String ssid = wi
                                   .getSSID();

                        if (!TextUtils.isEmpty(ssid)) {
                            // A one-character SSID is left alone; otherwise one matching char is
                            // removed from each end, so a 6-char wrapped name becomes 4 chars.
                            if (ssid.length() > 1) {
                                if (ssid.startsWith(decodeChars(715, 1, (char)0x7dd0).intern()) && ssid.endsWith(decodeChars(715, 1, (char)0x7dd0).intern())) {
                                    ssid = ssid.substring(1, ssid.length() - 1);
                                }
                            }
                        }

						mergedPacket.put(decodeChars(672, 4, (char)0x1b42).intern(), ssid);
						mergedPacket.put(decodeChars(676, 4, (char)0x31e3).intern(),
								wi.getRssi());
						mergedPacket.put(decodeChars(680, 4, (char)0x465f).intern(),
								wi.getLinkSpeed());
						
					}
				}
			} catch (Exception e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(684, 31, (char)0x0000).intern(), e);
			}
			
			try {
				ConnectivityManager cm = (ConnectivityManager) TaskDispatcher.getInstance()
						.getContext().getSystemService(decodeChars(491, 12, (char)0x0000).intern());
				TelephonyManager tm = (TelephonyManager) TaskDispatcher.getInstance()
						.getContext()
						.getSystemService(decodeChars(503, 5, (char)0x0000).intern());
				// If the mobile NetworkInfo is null, the resulting exception abandons this whole
				// block, including the cell location further down, and is only logged.
				NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				mergedPacket.put(decodeChars(508, 4, (char)0x91b7).intern(),
						ni.getState());
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					mergedPacket.put(decodeChars(512, 5, (char)0x0000).intern(), ni.getType());
					mergedPacket.put(decodeChars(517, 4, (char)0x2dc8).intern(), ni.getTypeName());
					mergedPacket.put(decodeChars(521, 5, (char)0x0000).intern(), ni.getSubtype());
					mergedPacket.put(decodeChars(526, 4, (char)0x0000).intern(),
							ni.getSubtypeName());
					mergedPacket.put(decodeChars(530, 4, (char)0x0000).intern(),
							tm.getNetworkOperator());
					mergedPacket.put(decodeChars(534, 4, (char)0xd5a6).intern(),
							tm.getNetworkOperatorName());
					mergedPacket.put(decodeChars(538, 4, (char)0x0000).intern(),
							tm.getNetworkCountryIso());
					// SIM operator values are added only when cellLogs is set and mobile data is
					// connected.
					if (cellLogs) {
						mergedPacket.put(decodeChars(542, 4, (char)0x0000).intern(),
								tm.getSimOperator());
						mergedPacket.put(decodeChars(546, 4, (char)0x0000).intern(),
								tm.getSimOperatorName());
					}
				}
				// Cell location needs either of two permissions; the second is the same one
				// addLocationInfo checks.
				if (TaskDispatcher.getInstance()
						.getContext()
						.checkCallingOrSelfPermission(
								decodeChars(550, 41, (char)0x386d).intern()) == PackageManager.PERMISSION_GRANTED
						|| TaskDispatcher.getInstance().getContext()
						.checkCallingOrSelfPermission(decodeChars(222, 39, (char)0x979e).intern()) 
												== PackageManager.PERMISSION_GRANTED) {
					mergedPacket.put(decodeChars(591, 4, (char)0x0000).intern(), tm.getCellLocation());
				}
			} catch (Exception e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(595, 33, (char)0xa8ee).intern(), e);
			}
			
			// Waits on the class monitor only while no snapshot has been stored, with no timeout.
			// A single wait is used, so an interrupt also lets the call continue, and the merge is
			// skipped if pendingInfo is still null.
			synchronized (DeviceInfoCollector.class) {
				if (pendingInfo == null){
					try {
						DeviceInfoCollector.class.wait();
					} catch (InterruptedException e) {
						LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(449, 42, (char)0x0000).intern(), e);
					}
				}
                if (pendingInfo != null){
                    // Snapshot keys overwrite any same-named keys already in the packet.
                    mergedPacket = mergeJson(mergedPacket, pendingInfo);
                }
            }

            try {
                // Receive byte counters are read before and after readCpuUsage, which sleeps about
                // 100 ms, and the difference is scaled to bytes per second: 5000 bytes over 100 ms
                // gives 5000 * 1000 / 100 = 50000.
                long totalTrafficStart = TrafficStats.getTotalRxBytes();
                int uid = TaskDispatcher.getInstance().getUid();
                long appTrafficStart = 0L;
                // An UNSUPPORTED uid or app counter skips the per-app figures; the totals are
                // skipped separately when the device-wide counter is unsupported.
                if (uid != TrafficStats.UNSUPPORTED){
                    appTrafficStart = TrafficStats.getUidRxBytes(uid);
                }

                // ~0.1 sec wait for measure CPU
                long start = System.currentTimeMillis();
                // readCpuUsage returns -1 when it cannot read the counters, and that value is sent
                // as is.
                int cpuUsage = readCpuUsage();
                mergedPacket.put(decodeChars(356, 3, (char)0x0000).intern(), cpuUsage);
                long end = System.currentTimeMillis();

                if (totalTrafficStart != TrafficStats.UNSUPPORTED) {
                    long totalTrafficEnd = TrafficStats.getTotalRxBytes();
                    int totalTraffic = Math.round((totalTrafficEnd - totalTrafficStart) * (1000f / (end - start)));

                    mergedPacket.put(decodeChars(359, 4, (char)0x0000).intern(), totalTraffic);
                    mergedPacket.put(decodeChars(363, 4, (char)0x89c9).intern(), totalTrafficEnd);
                }

                if (uid != TrafficStats.UNSUPPORTED && appTrafficStart != TrafficStats.UNSUPPORTED) {
                    long appTrafficEnd = TrafficStats.getUidRxBytes(uid);
                    int appTraffic = Math.round((appTrafficEnd - appTrafficStart) * (1000f / (end - start)));

                    mergedPacket.put(decodeChars(367, 4, (char)0xdb44).intern(), appTraffic);
                    mergedPacket.put(decodeChars(371, 4, (char)0x0000).intern(), appTrafficEnd);
                }

                mergedPacket.put(decodeChars(375, 4, (char)0x0000).intern(), NetworkStateReceiver.isConnected());
            } catch (Throwable e) {
                LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(379, 35, (char)0x11dd).intern(), e);
            }

			try {
				Context context = TaskDispatcher.getInstance().getContext();

				ActivityManager activityManager = (ActivityManager) context
											.getSystemService(decodeChars(304, 8, (char)0x7793).intern());
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				// Memory figures are divided by 0x100000 to give whole MiB, truncated, so
				// 2147483648 bytes becomes 2048.
				mergedPacket.put(decodeChars(312, 4, (char)0x87b4).intern(),
						memoryInfo.availMem / 0x100000L);
				mergedPacket.put(decodeChars(316, 4, (char)0x0000).intern(),
						memoryInfo.threshold / 0x100000L);
				// The low-memory key is present only when true, so its absence means false.
				if (memoryInfo.lowMemory == true) {
					mergedPacket.put(decodeChars(320, 4, (char)0x0000).intern(),
							memoryInfo.lowMemory);
				}
				// totalMem is only read from API level 16 on
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mergedPacket.put(decodeChars(324, 4, (char)0x0000).intern(),
							memoryInfo.totalMem / 0x100000L);
				}
			} catch (Throwable e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(328, 28, (char)0x7ae8).intern()
						+ e.getLocalizedMessage());
			} 
			
			// Adds a location string only when permission is granted and a last known fix exists.
			addLocationInfo(mergedPacket);
			
			String packageName = TaskDispatcher.getInstance().getContext().getPackageName();
			try {
				mergedPacket.put(decodeChars(716, 2, (char)0xf416).intern(), packageName);
			} catch (JSONException e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(),
						decodeChars(718, 34, (char)0x0000).intern(), e);
			}
			
			PackageManager packageManager = TaskDispatcher.getInstance().getContext()
					.getPackageManager();

			try {
				// The installer name can be null, and JSONObject.put with a null value removes the
				// key rather than storing it.
				mergedPacket.put(decodeChars(752, 2, (char)0x85b3).intern(),
						packageManager.getInstallerPackageName(packageName));
			} catch (JSONException e) {
				LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(),
						decodeChars(754, 52, (char)0x0000).intern() + e.getLocalizedMessage());
			}

			try {
				// Flag 0 asks for no extra package details; only versionCode and versionName are
				// read.
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				mergedPacket.put(decodeChars(806, 2, (char)0xb004).intern(),
						packageInfo.versionCode);
				mergedPacket.put(decodeChars(808, 2, (char)0x2a3f).intern(),
						packageInfo.versionName);
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(810, 33, (char)0x0000).intern() + packageName
						+ decodeChars(843, 10, (char)0xddac).intern() + e.getLocalizedMessage());
			} catch (JSONException e) {
				LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(853, 46, (char)0x9a81).intern()
						+ e.getLocalizedMessage());
			}

			ApplicationInfo applicationInfo;
			try {
				applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				mergedPacket.put(decodeChars(899, 2, (char)0x0000).intern(),
						packageManager.getApplicationLabel(applicationInfo).toString());
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(810, 33, (char)0x0000).intern() + packageName
						+ decodeChars(843, 10, (char)0xddac).intern() + e.getLocalizedMessage());
			} catch (JSONException e) {
				LogUtils.LogDebug(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(901, 43, (char)0xe154).intern()
						+ e.getLocalizedMessage());
			}
			
			try {
				JSONObject jsonDisplayInfo = new JSONObject();
				
				DisplayMetrics dm = new DisplayMetrics();
	            // If ViewFinder yields no activity, the exception is logged and the display object
	            // is left out.
	            ViewFinder.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				jsonDisplayInfo.put(decodeChars(183, 1, (char)0xb90e).intern(), dm.widthPixels);
	            jsonDisplayInfo.put(decodeChars(184, 1, (char)0x0000).intern(), dm.heightPixels);
	            mergedPacket.put(decodeChars(185, 4, (char)0xd0cb).intern(), jsonDisplayInfo);
			} catch (Exception e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(189, 25, (char)0x2ce4).intern(), e);
			}
		}
		
		return mergedPacket;
	}

	/**
	 * Puts a single string key holding latitude, longitude, accuracy, altitude, speed and bearing
	 * in that order, joined by one separator char. Only the last known fix of one fixed provider
	 * is used, and a missing permission or missing fix adds nothing.
	 */
	private static void addLocationInfo(JSONObject eventPacket) {
		try {
			LocationManager locationManager = (LocationManager) TaskDispatcher.getInstance()
																	.getContext()
												.getSystemService(decodeChars(214, 8, (char)0x0000).intern());
			if (TaskDispatcher.getInstance().getContext()
					.checkCallingOrSelfPermission(decodeChars(222, 39, (char)0x979e).intern()) 
																		== PackageManager.PERMISSION_GRANTED) {
				Location location = locationManager
						.getLastKnownLocation(decodeChars(261, 7, (char)0x199a).intern());
				if (location != null) {
					eventPacket.put(decodeChars(268, 4, (char)0x0000).intern(),
							location.getLatitude() + decodeChars(303, 1, (char)0xff07).intern()
									+ location.getLongitude() + decodeChars(303, 1, (char)0xff07).intern()
									+ location.getAccuracy() + decodeChars(303, 1, (char)0xff07).intern()
									+ location.getAltitude() + decodeChars(303, 1, (char)0xff07).intern()
									+ location.getSpeed() + decodeChars(303, 1, (char)0xff07).intern()
									+ location.getBearing());
				}
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(272, 31, (char)0x0000).intern() + e.getLocalizedMessage());
		} 
	}

	/**
	 * Samples the first line of a counter file twice, 100 ms apart, and returns busy time over
	 * total time as a percent, summing tokens 2-4 and 6-8 as busy and token 5 as idle. Example:
	 * busy going from 100 to 160 and idle from 400 to 440 give 60 / 100, so 60. Any failure
	 * returns -1, and if no counter moved, 0 / 0 is NaN and Math.round gives 0.
	 */
	private static int readCpuUsage() {
		try {
			RandomAccessFile reader = new RandomAccessFile(decodeChars(414, 10, (char)0x6b69).intern(), decodeChars(424, 1, (char)0xad77).intern());
			String[] toks = reader.readLine().split(decodeChars(425, 1, (char)0x0000).intern());
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[4]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            String line;
			try {
				Thread.sleep(100);
			} catch (Exception ignored) {
			}
			// Seeking to 0 lets the second readLine read line one again instead of the line after
			// it.
			reader.seek(0);
			line = reader.readLine();

			reader.close();

			toks = line.split(decodeChars(425, 1, (char)0x0000).intern());
			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3])
					+ Long.parseLong(toks[4]) + Long.parseLong(toks[6])
					+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			return Math.round(((float) (cpu2 - cpu1))
					/ ((cpu2 + idle2) - (cpu1 + idle1)) * 100.0F);

		} catch (Throwable e) {
			LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(426, 23, (char)0x0000).intern(), e);
		}
		return -1;
	}

	/**
	 * Probes two class names in order and returns the one-char code of the first that loads, or a
	 * third code if neither does; only ClassNotFoundException is caught.
	 */
	private static String detectPlatformName() {
		try {
			Class.forName(decodeChars(944, 30, (char)0x4f17).intern());
			return decodeChars(974, 1, (char)0x9334).intern();
		} catch (ClassNotFoundException e) {
		}

		try {
			Class.forName(decodeChars(975, 49, (char)0x3eff).intern());
			return decodeChars(1024, 1, (char)0x6eba).intern();
		} catch (ClassNotFoundException e) {
		}

		return decodeChars(1025, 1, (char)0x0000).intern();
	}

	/**
	 * Wall-clock time through Calendar, which moves if the device clock is changed;
	 * elapsedRealtime below counts from boot, includes deep sleep and does not go back.
	 */
	public static long currentTimeMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}

	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

    /**
     * Produces a Base64 MAC of data, or null if any step in the try block throws. The key is
     * stitched from slices of two strings: one built from a local char table, and one made of
     * keyPrefix plus the app ID from ConfigHolder, joined by a separator char. The offsets table
     * supplies each slice's start and length, several of them indexed through the table itself.
     */
    public static String signString(String data) {
        int[] offsets = {};
        char[] sds = {};

        decodeChars(1201, 6, (char)0x0000).intern();
        for (int i=0; i<21; i++) {
            if (sds[i] % 2 == 0) {
                decodeChars(1207, 7, (char)0xe063).intern();
                break;
            }
        }

        String m = new String(sds);
        for (int i=0; i<21; i++) {
            if (sds[i] % 3 == 0) {
                decodeChars(1214, 7, (char)0x0000).intern();
                break;
            }
        }

        String appId = ConfigHolder.getInstance().getAppId();
        String seed = new String(new char[]{}) + m;
        String correct = keyPrefix + appId;

        // the key is assembled from slices of both strings
        String mac = seed.substring(offsets[offsets[3]], offsets[offsets[3]] + offsets[2]);
        mac = mac + seed.substring(offsets[offsets[14]], offsets[offsets[14]] + offsets[offsets[16]]);
        mac = mac + seed.substring(offsets[5] + offsets[offsets[17]], offsets[5] + offsets[offsets[17]] + 4);
        mac = mac + seed.substring(offsets[offsets[13]], offsets[offsets[13]] + offsets[2]);
        mac = mac + seed.substring(offsets[offsets[4]], offsets[offsets[4]] + offsets[10]);
        mac = mac + decodeChars(1221, 1, (char)0x0000).intern();
        mac = mac + correct.substring(offsets[7] - (offsets[5] + offsets[offsets[17]]),
                offsets[7] - (offsets[5] + offsets[offsets[17]]) + offsets[2] - offsets[1]);
        mac = mac + correct.substring(offsets[offsets[7] - 2], offsets[offsets[7] - 2] + offsets[6] - offsets[5]);
        mac = mac + correct.substring(offsets[offsets[7] - 2] << 1, (offsets[offsets[7] - 2] << 1) + offsets[16] - offsets[13]);
        mac = mac + correct.substring(offsets[12] - (offsets[7] - 2), offsets[12] - (offsets[7] - 2) + 1);

        int tailStart = offsets[12] - (offsets[7] - offsets[6] / 2) - 2;
        mac = mac + correct.substring(tailStart, offsets[2] + tailStart);


        String encoded;

        try {
            Mac macInstance = Mac.getInstance(new String(new char[]{}));

            // The key spec takes the Mac's own algorithm name, so key and Mac always agree, and
            // the key and the data are encoded with the same charset name.
            SecretKeySpec secret_key = new SecretKeySpec(mac.getBytes(decodeChars(1222, 5, (char)0x0000).intern()),
                    macInstance.getAlgorithm());
            macInstance.init(secret_key);

            // Two single characters are stripped from data with replaceAll before signing, so they
            // are read as regular-expression patterns and the signature ignores those chars
            // wherever they occur.
            encoded =
                    Base64.encode(
                    macInstance.doFinal(
                        data.replaceAll(decodeChars(425, 1, (char)0x0000).intern(), "")
                            .replaceAll(decodeChars(1227, 1, (char)0x0000).intern(), "")

                            .getBytes(decodeChars(1222, 5, (char)0x0000).intern())
                    )
            );

        } catch (Exception e) {

        	LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1228, 7, (char)0x0f2c).intern()
                    + e.getLocalizedMessage());
            return null;
        }

        return encoded;
    }

    /**
     * Synchronized so the cache is filled by one thread at a time. The locale's country wins, and
     * only when it is empty is the country geocoded from the newest last known location. A
     * geocoded result is cached; otherwise the cache is reset to null and an empty string
     * returned, so the next call tries again.
     */
    private static synchronized String getCountryCode(){
		if (countryCode == null) {
			countryCode = TaskDispatcher.getInstance().getContext()
					.getResources().getConfiguration().locale.getCountry();
			if (TextUtils.isEmpty(countryCode)) {
                if (!TextUtils.isEmpty(countryCode = getCountryFromLocation(getBestLastKnownLocation()))) {
                    return countryCode;
                } else {
                   countryCode = null;
				   LogUtils.LogWarning(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1235, 24, (char)0x0000).intern());
				   return "";
                }
			} else {
				return countryCode;
			}
		}
		return countryCode;
	}

	// Repeatedly URL-decodes the value until it no longer changes.
	private static String decodeRepeatedly(String src){
		// Example: %2541 decodes to %41, then to A, then stays A, so A is returned; a plus sign in
		// the input becomes a space on the first pass.
		String current = src;
		while (true){
			try {
				String decoded = URLDecoder.decode(current, decodeChars(1222, 5, (char)0x0000).intern());
				if (decoded.equals(current)){
					return decoded;
				} else {
					current = decoded;
				}
			} catch (Exception e){
                // decoding failed: apply fixed replacements until the value stops changing
                String firstToken = decodeChars(1589, 3, (char)0xda69).intern();
                String firstReplacement = decodeChars(1592, 1, (char)0x3205).intern();
                while (true) {
                    // Each token is replaced in a loop until nothing changes, because one
                    // replacement can form a new occurrence of the same token. The four
                    // replacements run in fixed order, and no further URL decoding is tried
                    // afterwards.
                    String temp = current.replace(firstToken, firstReplacement);
                    if (temp.equals(current)) {
                        break;
                    } else {
                        current = temp;
                    }
                }

                String secondToken = decodeChars(1593, 3, (char)0x7017).intern();
                String secondReplacement = decodeChars(1559, 1, (char)0x0000).intern();
                while (true) {
                    String temp = current.replace(secondToken, secondReplacement);
                    if (temp.equals(current)) {
                        break;
                    } else {
                        current = temp;
                    }
                }

                String thirdToken = decodeChars(1596, 3, (char)0x0000).intern();
                String thirdReplacement = decodeChars(1599, 1, (char)0x0000).intern();
                while (true) {
                    String temp = current.replace(thirdToken, thirdReplacement);
                    if (temp.equals(current)) {
                        break;
                    } else {
                        current = temp;
                    }
                }

                String fourthToken = decodeChars(1600, 3, (char)0x5a01).intern();
                String fourthReplacement = decodeChars(1603, 1, (char)0x0000).intern();
                while (true) {
                    String temp = current.replace(fourthToken, fourthReplacement);
                    if (temp.equals(current)) {
                        break;
                    } else {
                        current = temp;
                    }
                }

                return current;
            }
		}
	}

   /**
    * Returns the country code of the first geocoder address for the location, or null for a null
    * location, no address or an IOException. getFromLocation is a synchronous lookup, so the
    * calling thread waits for it.
    */
   private static String getCountryFromLocation(Location location) {
	   if (location == null) {
		   return null;
		   
	   } else {
			Geocoder geocoder = new Geocoder(TaskDispatcher.getInstance()
					.getContext());
			try {
				final List<Address> addresses = geocoder.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if ((addresses != null) && (addresses.size() > 0)) {
					return addresses.get(0).getCountryCode();
				}
			} catch (IOException e) {
				LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1259, 51, (char)0x0000).intern(), e);
			}
			return null;
	   }
	}

    /**
     * Picks the newest fix by getTime across every provider, including disabled ones, since
     * getAllProviders lists them all; any exception, such as a SecurityException without location
     * permission, yields null.
     */
    private static Location getBestLastKnownLocation() {
       try {
		   LocationManager locationManager = (LocationManager) TaskDispatcher.getInstance().getContext().getSystemService(decodeChars(214, 8, (char)0x0000).intern());
	           
	        Location bestLocation = null ;
	        for (String provider : locationManager.getAllProviders()) {
	            Location location = locationManager.getLastKnownLocation(provider);
	            
	            if (location != null) {
	            	if ((bestLocation == null) || (bestLocation.getTime() < location.getTime())){
	            		bestLocation = location;
	            	}
	            }
	        }
	        
	        return bestLocation;
	   
       } catch (Exception ignored) {
       
       } 
       
       return null;
    }

    /**
     * Collects declared and public fields of obj's class and, if inherited is set, of each
     * superclass up to Object. getFields already includes inherited public fields, so the same
     * public field can appear more than once in the result.
     */
    public static Field[] getAllFields(Object obj, boolean inherited) {

        Field[] fields = concatFields(obj.getClass().getDeclaredFields(), obj.getClass().getFields());
        if (inherited) {
            Class cls = obj.getClass().getSuperclass();
            while (cls != null) {
                fields = concatFields(fields, cls.getDeclaredFields());
                fields = concatFields(fields, cls.getFields());
                cls = cls.getSuperclass();
            }
        }

        return fields;
    }

    /**
     * Returns a new array with all of src followed by all of dest; neither input is changed,
     * whatever the parameter names suggest.
     */
    public static Field[] concatFields(Field[] src, Field[] dest) {
        int srcLen = src.length;
        int destLen = dest.length;
        Field[] merged = new Field[srcLen + destLen];

        System.arraycopy(src, 0, merged, 0, srcLen);
        System.arraycopy(dest, 0, merged, srcLen, destLen);

        return merged;
    }

    /**
     * URL-decodes input fully, then tries five patterns in order and returns capture group 1 of
     * the first that matches the whole string; matches() rather than find() means partial matches
     * do not count. Returns null for null input or when nothing matches.
     */
    public static String extractFirstPatternMatch(String input) {
       if (input == null) {
          return null;
       }

       input = decodeRepeatedly(input);

       String[] regstrs = { decodeChars(1310, 65, (char)0x0000).intern(),
                            decodeChars(1375, 34, (char)0x0000).intern(),
                            decodeChars(1409, 32, (char)0xcae6).intern(),
                            decodeChars(1441, 36, (char)0x0000).intern(),
                            decodeChars(1477, 43, (char)0x73bc).intern()
                          };

        Matcher matcher;

        String result = null;
        for (String regstr : regstrs) {
            matcher = Pattern.compile(regstr).matcher(input);
            if (matcher.matches()) {
                result = matcher.group(1);
                break;
            }
        }

          return result;
   }

    /**
     * Works like extractFirstPatternMatch with one pattern: full decode, whole-string match, then
     * group 1 or null.
     */
    public static String extractMatchedValue(String input) {
        if (input == null) {
            return null;
        }

        input = decodeRepeatedly(input);

        Pattern ptn = Pattern.compile(decodeChars(1520, 38, (char)0x0000).intern());
        Matcher matcher = ptn.matcher(input);

        String result = null;

        if (matcher.matches()) {
            result = matcher.group(1);
        }

        return result;
    }

    /**
     * Returns the URI host. When the string is not a valid URI, it is cut at the first occurrence
     * of one separator char, or failing that another, and parsed again. If neither char is present
     * or the cut string still fails, null is returned, and getHost itself also returns null for a
     * URI without a host.
     */
    public static String getHost(String urlStr) {
        String hostname;
        try {
            hostname = new URI(urlStr).getHost();
        } catch (URISyntaxException e) {
            // retry with the part before the first separator
            try {
                if (urlStr.contains(decodeChars(1558, 1, (char)0x0000).intern())) {
                    String trimmed = urlStr.substring(0,
                            urlStr.indexOf(decodeChars(1558, 1, (char)0x0000).intern()));
                    return new URI(trimmed).getHost();
                }
                if (urlStr.contains(decodeChars(1559, 1, (char)0x0000).intern())) {
                    String trimmed = urlStr.substring(0,
                            urlStr.indexOf(decodeChars(1559, 1, (char)0x0000).intern()));
                    return new URI(trimmed).getHost();
                }
            } catch (URISyntaxException e1) {
                LogUtils.LogError(decodeChars(25, 21, (char)0x0000).intern(), decodeChars(1560, 29, (char)0x0000).intern()
                        + urlStr, e1);
            }
            hostname = null;
        }
        return hostname;
    }

    /**
     * Searches static fields only: passing null as the instance to Field.get reads static values.
     */
    public static String findStringFieldValue(Class clazz, String regexValPat) {
        return findStringFieldValueIn(null, clazz, regexValPat);
    }

    /**
     * Searches only the fields declared on the object's own class, not its superclasses.
     */
    public static String findStringFieldValueOf(Object object, String regexValPat) {
        return findStringFieldValueIn(object, object.getClass(), regexValPat);
    }

    /**
     * Returns the first String field declared directly on clazz whose value fully matches
     * regexValPat, or null. Fields are taken in the order getDeclaredFields gives, which Java does
     * not specify. setAccessible lets private fields be read, and the pattern is compiled again
     * for every candidate field.
     */
    private static String findStringFieldValueIn(Object object, Class clazz, String regexValPat) {
        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType().equals(String.class)) {
                fields[i].setAccessible(true);
                String fieldValue;
                try {
                    fieldValue = (String) fields[i].get(object);
                    if ((fieldValue != null) && (Pattern.compile(regexValPat).matcher(fieldValue).matches())) {
                        return fieldValue;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Finds the first declared field whose type's fully qualified name starts with the prefix,
     * ignoring case; for example, the prefix java.lang.str matches a String field.
     */
    public static Field findFieldByTypePrefix(Class clazz, final String classTypePrefix) {
        return findFieldMatching(clazz, new FieldMatcher() {
            @Override
            public boolean matches(Field field) {
                return field.getType().getName().toLowerCase()
                        .startsWith(classTypePrefix.toLowerCase());
            }
        });
    }

    /**
     * Finds the first declared field that has every bit of includeModifiers and none of
     * excludeModifiers. Its type must then equal fieldClass when sameClass is set, or be
     * fieldClass or a subtype otherwise. Example: including Modifier.STATIC and excluding
     * Modifier.FINAL selects static non-final fields, and 0 for both accepts any modifiers.
     */
    public static <T> Field findFieldByModifiers(Class clazz, final Class<T> fieldClass,
                                                 final boolean sameClass, final int includeModifiers,
                                                 final int excludeModifiers) {
        return findFieldMatching(clazz, new FieldMatcher() {
            @Override
            public boolean matches(Field field) {
                if ((field.getModifiers() & includeModifiers) == includeModifiers &&
                        (field.getModifiers() & excludeModifiers) == 0) {
                    if (sameClass) {
                        return field.getType().equals(fieldClass);
                    } else {
                        return fieldClass.isAssignableFrom(field.getType());
                    }
                }

                return false;
            }
        });
    }

    /**
     * Scans only fields declared directly on clazz and returns the first one the matcher accepts,
     * or null; superclasses are not searched.
     */
    private static Field findFieldMatching(Class clazz, FieldMatcher matcher) {
        for (Field f : clazz.getDeclaredFields()) {
            if (matcher.matches(f)) {
                return f;
            }
        }

        return null;
    }
}
