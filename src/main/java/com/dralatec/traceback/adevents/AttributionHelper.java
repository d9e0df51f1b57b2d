/*
 * Pulls install attribution data from the AppsFlyer SDK and sends it once as an event through
 * TaskDispatcher when its media source matches a decoded value. scheduleListenerRegistration first
 * reads the SDK's current conversion listener by reflection on the main thread. It then registers
 * a ConversionListenerWrapper around that listener, so live install callbacks reach the wrapper
 * before the original. A delayed polling task rebuilds the same data from the stored referrer or
 * from a serialized JSON preference. The two paths share the static flags, and polling stops once
 * either path has reported.
 */
package com.dralatec.traceback.adevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionHelper {
    private static long sCipherKey = 5497466582426645057L;
    private static char[] sCipherChars = {};
    /**
     * Set by either reporting path; the polling task reads it so it does not send again.
     */
    private static boolean sInstallEventReported = false;
    /**
     * Set only after the wrapper step ends without error; if it is still false when the delayed
     * task first runs, that task ends without rescheduling.
     */
    private static boolean sListenerRegistered = false;
    /**
     * Counts polling attempts; with the limit of 20 the task runs at most 20 times, from 5 s to
     * 100 s after scheduling.
     */
    private static int sRegCounter = 0;

    public static void putAppsFlyerUid(Context context, JSONObject json) {
        try {
            // Any failure, including inside the SDK call, is only logged, so the caller's JSON is
            // then left without this key.
            json.put(decode(0, 3, '\0').intern(), AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        } catch (Throwable e) {
            LogUtils.LogDebug(decode(3, 27, '\0').intern(), decode(30, 29, '\0').intern() + e.getLocalizedMessage());
        }
    }

    public static void scheduleListenerRegistration(final Context context) {
        // Both tasks go to the main looper, so the registration runs before the delayed poll
        // starts.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Finds a field of listener type on the SDK singleton's class and reads it, so
                    // the existing listener becomes the delegate.
                    Field field = DeviceInfoCollector.findFieldByModifiers(AppsFlyerLib.getInstance().getClass(),
                            AppsFlyerConversionListener.class, false, 0, 0);
                    field.setAccessible(true);
                    AppsFlyerConversionListener wrappedInstallConversionDataLoadedListener =
                            (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());

                    // do not wrap again if it's already wrapped
                    if (!(wrappedInstallConversionDataLoadedListener instanceof ConversionListenerWrapper)) {
                        // Registering replaces the SDK's listener; the instanceof check stops
                        // repeated calls from nesting wrappers inside each other.
                        AppsFlyerLib.getInstance().registerConversionListener(context, new ConversionListenerWrapper(wrappedInstallConversionDataLoadedListener));
                    }
                    // Also set when a wrapper was already present, so the poll runs in that case
                    // too.
                    sListenerRegistered = true;
                } catch (Throwable e) {
                    LogUtils.LogDebug(decode(3, 27, '\0').intern(), decode(199, 30, '\0').intern() + e.getLocalizedMessage());
                }
            }
        });

        final Handler handler2 = new Handler(Looper.getMainLooper());
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sListenerRegistered && !sInstallEventReported) {
                    HashMap<String, String> installConvData = null;
                    try {
                        sRegCounter++;

                        SharedPreferences prefs = context.getSharedPreferences(decode(59, 14, '\0').intern(), Context.MODE_PRIVATE);


                        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
                        // A referrer that contains the decoded marker is parsed directly;
                        // otherwise a JSON string stored in private preferences is used.
                        if (referrer != null && referrer.length() > 0 && referrer.contains(decode(73, 9, '\0').intern())) {
                            installConvData = parseReferrer(context, referrer);
                        } else {

                            String afSerialized = prefs.getString(decode(82, 13, '\0').intern(), null);
                            if (afSerialized != null && afSerialized.length() > 0) {
                                installConvData = parseJsonToMap(afSerialized);
                            } else {
                                // Missing or empty stored data throws only to reach the retry
                                // branch below.
                                throw new RuntimeException();
                            }
                        }

                        // If parseJsonToMap returned null for bad JSON, this get throws
                        // NullPointerException, which is a RuntimeException and so is retried as
                        // well.
                        String mediaSource = installConvData.get(decode(164, 9, '\u2294').intern());
                        if (decode(192, 5, '\ubf4d').intern().equalsIgnoreCase(mediaSource)) {
                            // Only a case-insensitive match sends the event; any other source ends
                            // polling, because no exception leads to a reschedule.
                            TaskDispatcher.getInstance().sendEvent(decode(197, 2, '\ub752').intern(), new JSONObject(installConvData), new JSONObject());

                            sInstallEventReported = true;
                        }
                    } catch (Exception ex) {
                        // Only runtime exceptions are retried; any other exception ends polling.
                        if (ex instanceof RuntimeException && sRegCounter < 20) {
                            handler2.postDelayed(this, 5000);
                        }
                    }
                }
            }
        }, 5000);
    }

    /**
     * Splits the referrer into pieces on one decoded separator and splits each piece at the first
     * of another. It renames three decoded keys and fills in defaults for install time and media
     * source. For a key of two characters followed by the separator and nothing else, i is 2 and
     * the length is 3, so the value is null.
     */
    private static LinkedHashMap parseReferrer(Context context, String referrer) {
        String key, value;
        boolean dropMappedKey = false;

        LinkedHashMap conversionData = new LinkedHashMap();

        String[] referrerArray = referrer.split(decode(95, 1, '\0').intern());

        for (String referrerString : referrerArray) {
            // Split on the first separator only, so that values may contain it as well

            int i = referrerString.indexOf(decode(96, 1, '\0').intern());

            // A separator at position 0 gives i = 0, so the whole piece becomes the key and its
            // value is null.
            if (i > 0) {
                key = referrerString.substring(0, i);
            } else {
                key = referrerString;
            }

            // A raw key that is renamed is never stored under its raw name, so it is renamed again
            // each time it appears; for any key, a later duplicate overwrites the earlier value.
            if (!conversionData.containsKey(key)) {
                if (key.equals(decode(97, 1, '\0').intern())) {
                    key = decode(98, 8, '\0').intern();
                } else if (key.equals(decode(106, 3, '\u363c').intern())) {
                    key = decode(109, 12, '\0').intern();
                } else if (key.equals(decode(121, 6, '\0').intern())) {
                    // This third mapping also flags the second mapping's target key for removal at
                    // the end.
                    dropMappedKey = true;
                    key = decode(127, 6, '\u1b90').intern();
                }

                conversionData.put(key, new String());
            }

            value = (i > 0 && referrerString.length() > i + 1) ? referrerString.substring(i + 1)
                    : null;

            conversionData.put(key, value);
        }

        try {
            // The install time comes from the package's first install time, formatted with a
            // decoded pattern, only when the referrer lacked it; a failure leaves the entry
            // absent.
            if (!conversionData.containsKey(decode(133, 12, '\u80bd').intern())) {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                long installTimestamp = packageInfo.firstInstallTime;
                SimpleDateFormat sdf = new SimpleDateFormat(decode(145, 19, '\0').intern());
                conversionData.put(decode(133, 12, '\u80bd').intern(), sdf.format(new Date(installTimestamp)));
            }
        } catch (Exception e) {
            // never mind
        }

        if (!conversionData.containsKey(decode(164, 9, '\u2294').intern())) {
            conversionData.put(decode(164, 9, '\u2294').intern(), decode(173, 11, '\ua2f5').intern());
        }

        // Removal runs after the defaults, so it also drops an entry that was supplied by the
        // referrer.
        if (dropMappedKey) {
            conversionData.remove(decode(109, 12, '\0').intern());
        }

        return conversionData;
    }

    /**
     * Copies each top-level field as a string and skips one decoded key. Any JSONException returns
     * null instead of a partial map.
     */
    private static HashMap parseJsonToMap(String jsonString) {
        HashMap<String, String> map = new HashMap<>();

        try {
            JSONObject jObject = new JSONObject(jsonString);
            Iterator<String> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();

                List notAllowedKeys = Arrays.asList(decode(184, 8, '\u2d1a').intern());
                if (notAllowedKeys.contains(key))
                    continue;

                map.put(key, jObject.getString(key));
            }

        } catch (JSONException e) {
            return null;
        }

        return map;
    }

    // Decodes a string from the XOR-obfuscated character table.
    private static String decode(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (sCipherChars[offset + i] ^ i * sCipherKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Forwards all four callbacks to the delegate when it is non-null. Only the install conversion
     * data callback also checks the media source and reports, before forwarding.
     */
    static final class ConversionListenerWrapper implements AppsFlyerConversionListener {
        private AppsFlyerConversionListener mDelegate = null;

        ConversionListenerWrapper(AppsFlyerConversionListener delegate) {
            mDelegate = delegate;
        }

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> data) {
            String mediaSource = data.get(decode(164, 9, '\u2294').intern());
            if (decode(192, 5, '\ubf4d').intern().equalsIgnoreCase(mediaSource)) {
                TaskDispatcher.getInstance().sendEvent(decode(197, 2, '\ub752').intern(), new JSONObject(data), new JSONObject());

                sInstallEventReported = true;
            }

            if (mDelegate != null) {
                mDelegate.onInstallConversionDataLoaded(data);
            }
        }

        @Override
        public void onInstallConversionFailure(String s) {
            if (mDelegate != null) {
                mDelegate.onInstallConversionFailure(s);
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {
            if (mDelegate != null) {
                mDelegate.onAppOpenAttribution(data);
            }
        }

        @Override
        public void onAttributionFailure(String s) {
            if (mDelegate != null) {
                mDelegate.onAttributionFailure(s);
            }
        }
    }
}
