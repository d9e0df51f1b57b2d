/*
 * Tracks the app's activities through Android lifecycle callbacks, turning each callback into a
 * local broadcast and deriving app-wide foreground and background events from a count of started
 * activities. create builds one shared tracker, chosen by platform level, and later calls return
 * it. On API 14 and up, ApiActivityTracker registers itself with the Application, keeps a weak
 * reference to the current activity and records started activities by their toString keys. Below
 * that, LegacyActivityTracker has no callbacks and answers hasActivity by asking the system for
 * foreground processes. Log text and a system service name are held encoded and decoded at
 * runtime.
 */
package com.dralatec.traceback.adevents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityTracker {

    /**
     * Set once by the first create call; the check is unsynchronized, so callers are expected to
     * invoke create from one thread, typically the main thread.
     */
    private static ActivityTracker instance;

    /**
     * Key for decode, used both by CharScrambler and as the multiplier in the per-char XOR.
     */
    private static long decodeKey = 1294362772920409360L;

    /**
     * Written in onActivityStopped and read in the next onActivityStarted, so a stop-then-start
     * caused by a configuration change (for example a rotation) produces neither a background nor
     * a foreground event.
     */
    boolean changingConfigurations = false;

    /**
     * Later calls ignore both arguments and return the existing tracker, so the origin activity
     * only matters on the first call.
     */
    public static ActivityTracker create(Application app, Activity originActivity) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new ApiActivityTracker(app, originActivity);
            } else {
                // legacy mode: no lifecycle callbacks before API 14
                instance = new LegacyActivityTracker();
                LogUtils.LogDebug(decode("").intern(), decode("").intern());
            }
        }

        return instance;
    }


    public abstract Activity getActivity();
    public abstract String getActivityClassName();

    public abstract boolean hasActivity();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class ApiActivityTracker
            extends ActivityTracker
            implements Application.ActivityLifecycleCallbacks {

        private static final int CHAR_BASE = 107;

        /**
         * Weak so the tracker does not keep a finished activity alive; getActivity can therefore
         * return null after collection.
         */
        private WeakReference<Activity> activityRef;
        private String activityClassName = "";

        /**
         * Holds one key per started-but-not-stopped activity; with the default Object.toString,
         * each instance gets its own key, so two live copies of one activity class count twice.
         */
        private HashSet startedActivities = new HashSet<String>();

        public ApiActivityTracker(final Application app, Activity originActivity) {
            // Registering first means callbacks for activities that start after construction are
            // seen; the origin activity is counted by hand because its own start has already
            // happened.
            app.registerActivityLifecycleCallbacks(this);
            if (originActivity != null) {
                setCurrentActivity(originActivity);
                startedActivities.add(originActivity.toString());
            }
        }

        // shifts each char, then optionally rotates and reverses the result
        private static String decodeShifted(int rotation, int shift, boolean reverse, String encoded, int length) {
            char[] source = encoded.toCharArray();
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (source[i] + shift);
                result[i] -= CHAR_BASE;
            }

            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                System.arraycopy(copy, 0, result, length - rotation, rotation);
                System.arraycopy(copy, rotation, result, 0, length - rotation);
            }

            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = result[length - i - 1];
                }
                result = reversed;
            }

            return new String(result);
        }

        @Override
        public final Activity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        @Override
        public final String getActivityClassName() {
            return this.activityClassName;
        }

        private void setCurrentActivity(Activity activity) {
            // The name stored is that of the activity being replaced, not the new one: resuming B
            // after A leaves getActivityClassName returning A's class name.
            Activity prevActivity = (activityRef != null ? activityRef.get() : null);
            if (prevActivity != null) {
                this.activityClassName = prevActivity.getClass().getName();
            }

            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public final boolean hasActivity() {
            // True while at least one activity is between onActivityStarted and onActivityStopped.
            return startedActivities.size() > 0;
        }

        /**
         * Sends a local intent whose action is the event name, carrying the activity's class name
         * as JSON, the activity stored via DeviceInfoCollector under UUID key suffix 0, and any
         * Bundle under suffix 1. If JSON building fails, only an error is logged and nothing is
         * broadcast.
         */
        private static void broadcastEvent(Activity activity, String eventName, Bundle state) {
            LogUtils.LogDebug(decodeShifted(4, 197, true, "", 17).intern(),
                    decodeShifted(4, 204, false, "", 23).intern()
                    + eventName + decodeShifted(1, 185, false, "", 5).intern() + activity);
            try {
                Intent intent = new Intent(eventName)
                        .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
                                new JSONObject().put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName())
                                        .toString())
                        .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 0,
                                DeviceInfoCollector.storeEventObject(activity, eventName));

                if (state != null) {
                    intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 1,
                            DeviceInfoCollector.storeEventObject(state, eventName));
                }

                LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            } catch (JSONException e) {
                LogUtils.LogError(decodeShifted(4, 197, true, "", 17).intern(),
                        decodeShifted(14, 200, false, "", 21).intern() + e.getLocalizedMessage());
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // Resume is the only callback that always replaces the current activity, so the
            // tracked activity follows whichever one came to the front last.
            setCurrentActivity(activity);
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Holds the class monitor so threads waiting on ActivityTracker.class are woken once
            // the first activity is known; later creations skip this block.
            synchronized (ActivityTracker.class) {
                if (activityRef == null) {
                    setCurrentActivity(activity);
                    ActivityTracker.class.notifyAll();
                }
            }
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, savedInstanceState);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            if (activityRef == null) {
                setCurrentActivity(activity);
            }

            // Added before the excluded-class check, so that activity still counts toward
            // hasActivity and toward the size tests below.
            startedActivities.add(activity.toString());

            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED, null);

            // Activities with this local class name are kept out of the foreground decision.
            if (activity.getLocalClassName().equals(decodeShifted(35, 208, false, "", 43).intern())){
                return;
            }

            // Size 1 means this is the first started activity after none were running; example:
            // the app returns from the home screen, set goes from 0 to 1, and a foreground event
            // is sent unless the previous stop was a configuration change.
            if (startedActivities.size() == 1 && !changingConfigurations) {
                LocalBroadcaster.getInstance(activity.getApplicationContext())
                        .sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
                LogUtils.LogDebug(decodeShifted(4, 197, true, "", 17).intern(),
                        decodeShifted(7, 208, true, "", 17).intern());
                return;
            }

            LogUtils.LogDebug(decodeShifted(4, 197, true, "", 17).intern(),
                    decodeShifted(9, 211, true, "", 16).intern());
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);
            // Captured before the early returns so even untracked or excluded activities update
            // the flag that the next start reads.
            changingConfigurations = activity.isChangingConfigurations();

            // Stops that were never counted as starts leave the set and the background logic
            // untouched.
            if (!startedActivities.contains(activity.toString())) {
                return;
            }

            startedActivities.remove(activity.toString());

            if (activity.getLocalClassName().equals(decodeShifted(35, 208, false, "", 43).intern())){
                return;
            }

            // Example: the last visible activity stops, the set empties and, unless it is only
            // being recreated, a background event is sent and dispatched tasks are paused.
            if (startedActivities.size() == 0 && !changingConfigurations) {
                LocalBroadcaster.getInstance(activity.getApplicationContext())
                        .sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                TaskDispatcher.getInstance().pauseTasks();
                LogUtils.LogDebug(decodeShifted(4, 197, true, "", 17).intern(),
                        decodeShifted(9, 206, true, "", 17).intern());
                return;
            }

            LogUtils.LogDebug(decodeShifted(4, 197, true, "", 17).intern(),
                    decodeShifted(9, 211, true, "", 16).intern());
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, outState);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            broadcastEvent(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
        }
    }


    /**
     * Fallback for platforms without lifecycle callbacks; it tracks no activity, so only
     * hasActivity gives a real answer.
     */
    static final class LegacyActivityTracker extends ActivityTracker {

        /**
         * Four key chars passed together to TeaCipher.decrypt for each two-char block.
         */
        private static char cipherKey1 = '\u31b6';
        private static char cipherKey2 = '\ud6be';
        private static char cipherKey3 = '\u5fc1';
        private static char cipherKey4 = '\u1d8f';

        private LegacyActivityTracker() {
        }

        @Override
        public final Activity getActivity() {
            return null;
        }

        @Override
        public final String getActivityClassName() {
            return "";
        }

        @Override
        public final boolean hasActivity() {
            Context ctx = TaskDispatcher.getInstance().getContext();

            // the service name is deciphered two chars at a time
            char[] encoded = "".toCharArray();
            char[] decoded = new char[encoded.length];
            char[] block = new char[2];
            // Reads two chars per step, so the encoded text must have an even length.
            for (int i = 0; i < encoded.length; i += 2) {
                block[0] = encoded[i];
                block[1] = encoded[i + 1];
                TeaCipher.decrypt(block, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
                decoded[i] = block[0];
                decoded[i + 1] = block[1];
            }

            // the first deciphered char holds the name's length
            char nameLength = decoded[0];
            // The deciphered name, starting after the length char, is passed to getSystemService
            // and the result cast to ActivityManager.
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(
                    new String(decoded, 1, nameLength).intern());
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();

            if (appProcesses != null) {
                final String packageName = TaskDispatcher.getInstance().getContext().getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // The app counts as having an activity only when a process named after its own
                    // package is reported at foreground importance; a null process list gives
                    // false.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appProcess.processName.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

        /**
         * Scrambles the input, then XORs every char from index 4 on with the char at index i % 4
         * and with the low 16 bits of (i - 4) * decodeKey. The four-char prefix is dropped from
         * the result, so the scrambled array needs at least four chars.
         */
        private static String decode(String encoded) {
        char[] array = encoded.toCharArray();
        array = CharScrambler.scramble(decodeKey, array);

        // the first four chars are the key for the rest
        for (int i = 4; i < array.length; ++i){
            array[i] = (char)(array[i] ^ array[i % 4] ^ ((i - 4) * decodeKey));
        }

        return new String(array, 4, array.length - 4);
    }
}
