/*
 * Tracks the lifecycle of activities whose class is assignable to a configured class and reports
 * each pause and resume as an event through TaskDispatcher. On resume it finds the WebView by id
 * and tag, attaching and detaching it through the base tracker, or waits for a layout pass when
 * the view is not there yet. The eventSent flag records whether a pending event has gone out:
 * sendPendingEvent sets it and onEventCompleted and the finish hooks clear it. saveState and
 * restoreState carry it across recreation through the Bundle.
 */
package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewActivityTracker extends AdActivityTracker {
    /**
     * Multiplier that decodeString XORs into each character, scaled by the character's position.
     */
    private static long decodeKey = 3724485124229229213L;
    private static char[] encodedChars = "".toCharArray();
    /**
     * sequenceBase and sequenceIndex are rewritten modulo 128 throughout, but their values never
     * steer any branch or result in this class.
     */
    private static int sequenceBase = 0;
    private static int sequenceIndex = 1;
    /**
     * Bundle key under which eventSent is saved and restored.
     */
    private static String savedStateKey = decodeString(202, 28, '\ud5e2').intern();
    private boolean eventSent = false;
    private boolean activityFinishing = false;
    private boolean stateRestored = false;
    /**
     * Stays null if the configured class cannot be loaded, and then isTrackedClass returns false
     * for every activity, so no hook here acts.
     */
    private Class targetClass;
    private String viewTag;
    private int viewId;
    private boolean verbose;

    public WebViewActivityTracker(String className, String event, String action, boolean speed, List<String> ignoreStartsWith, String webViewTag, int webViewId, boolean verbose, List<String> ignoreEndsWith, boolean shouldEnsurePendingEvents) {
        super(event, action, speed, ignoreStartsWith, ignoreEndsWith, shouldEnsurePendingEvents);
        try {
            this.targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decodeString(0, 30, '\0').intern(), decodeString(30, 29, '\u5873').intern() + className + decodeString(59, 2, '\0').intern() + e.getLocalizedMessage());
        }
        this.viewTag = webViewTag;
        this.viewId = webViewId;
        this.verbose = verbose;
    }

    /**
     * A null bundle means a fresh start, so eventSent is cleared. A restored bundle also sets
     * stateRestored, so the next resume takes the WebView path instead of delegating to the base
     * class.
     */
    protected final void restoreState(Activity activity, Bundle savedInstanceState) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            if (savedInstanceState != null) {
                this.eventSent = savedInstanceState.getBoolean(savedStateKey);
                this.stateRestored = true;
                return;
            }
            this.eventSent = false;
        }
    }

    /**
     * Setting activityFinishing here stops onActivityDestroyed from finishing the activity when it
     * is destroyed after saving state, unless a resume clears the flag first.
     */
    protected final void saveState(Activity activity, Bundle outState) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            if (outState != null) {
                outState.putBoolean(savedStateKey, this.eventSent);
            }
            this.activityFinishing = true;
        }
    }

    @Override
    protected final boolean canSendEvent() {
        // Only one pending event may be outstanding, so a new event is allowed only after
        // onEventCompleted or a finish hook clears eventSent.
        return !this.eventSent;
    }

    @Override
    protected final void onActivityPaused(Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            // The pause event is always reported for a tracked activity, but the base pause
            // handling runs only while an event is outstanding.
            sendEvent(decodeString(72, 10, '\0').intern(), activity.getClass().getName());
            if (this.eventSent) {
                super.onActivityPaused(activity);
            }
        }
    }

    protected final void trackClassName(String className) {
        // Called only for the error it logs when the class cannot be loaded; the boolean result is
        // discarded.
        isTrackedClass(className);
    }

    @Override
    protected final void onActivityResumed(final Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            int counter = sequenceIndex + 83;
            sequenceBase = counter % 128;
            sendEvent(decodeString(61, 11, '\0').intern(), activity.getClass().getName());
            this.activityFinishing = false;
            // An event already outstanding and not just restored from a Bundle is left to the base
            // class. A restored one falls through and is re-sent, because sendPendingEvent then
            // dispatches it marked as not to be sent.
            if (this.eventSent && !this.stateRestored) {
                super.onActivityResumed(activity);
            } else if (!activity.isFinishing()) {
                recordId(Integer.toHexString(activity.hashCode()));
                // With no pending event and no deferral, the event goes out straight away and no
                // WebView lookup is done.
                if (!(hasPendingEvent() || shouldDefer())) {
                    counter = sequenceBase + 55;
                    sequenceIndex = counter % 128;
                    sendPendingEvent(activity);
                    return;
                }
                final WebView webView = ViewFinder.findView(activity, WebView.class, this.viewId, this.viewTag);
                if (webView != null) {
                    if (this.verbose) {
                        counter = sequenceBase + 29;
                        sequenceIndex = counter % 128;
                        recordId(Integer.toHexString(webView.hashCode()));
                    }
                    // Attaching completes the current event, which clears eventSent, so the
                    // following sendPendingEvent sends it afresh rather than marking it as already
                    // sent.
                    super.onWebViewAttached(webView);
                    onEventCompleted(currentEvent());
                    sendPendingEvent(activity);
                    if (hasPendingEvent()) {
                        super.onWebViewDetached(webView);
                    }
                } else {
                    counter = sequenceBase + 47;
                    sequenceIndex = counter % 128;
                    // The event is sent now, and the listener on the content view attaches the
                    // WebView later, once a layout pass finds it.
                    View content = activity.findViewById(android.R.id.content);
                    if (content != null) {
                        // The WebView is not in the layout yet; attach once it shows up.
                        content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                WebView webView = ViewFinder.findView(activity, WebView.class, WebViewActivityTracker.this.viewId, WebViewActivityTracker.this.viewTag);
                                if (webView != null) {
                                    if (WebViewActivityTracker.this.verbose) {
                                        WebViewActivityTracker.this.recordId(Integer.toHexString(webView.hashCode()));
                                    }
                                    View content = activity.findViewById(android.R.id.content);
                                    if (content != null) {
                                        // The listener removes itself on the first layout that
                                        // finds the WebView, so the attach and detach run once per
                                        // registration.
                                        content.removeOnLayoutChangeListener(this);
                                    }
                                    WebViewActivityTracker.this.onWebViewAttached(webView);
                                    WebViewActivityTracker.this.onWebViewDetached(webView);
                                }
                            }
                        });
                    }
                    sendPendingEvent(activity);
                    return;
                }
            }
            // Reached only when the base class handled the resume or the activity is finishing,
            // which are the paths that do not return early.
            this.stateRestored = false;
        }
    }

    @Override
    protected final void onWebViewAttached(WebView webView) {
        super.onWebViewAttached(webView);
        onEventCompleted(currentEvent());
    }

    @Override
    protected final void onWebViewDetached(WebView webView) {
        if (hasPendingEvent()) {
            super.onWebViewDetached(webView);
        }
    }

    @Override
    protected final void sendPendingEvent(Object event) {
        // A repeat call while an event is outstanding dispatches a dictionary carrying the
        // do-not-send flag instead of sending the event a second time.
        if (this.eventSent) {
            JSONObject dict = new JSONObject();
            try {
                dict.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, 30, '\0').intern(), decodeString(170, 32, '\u2b39').intern() + e.getLocalizedMessage());
            }
            super.dispatchEvent(dict, event);
            return;
        }
        int counter = sequenceBase + 27;
        sequenceIndex = counter % 128;
        // The flag is set before delegating, so a call back into this method while sending takes
        // the do-not-send branch.
        this.eventSent = true;
        super.sendPendingEvent(event);
    }

    @Override
    protected final void onEventCompleted(Object event) {
        this.eventSent = false;
        super.onEventCompleted(event);
    }

    @Override
    protected final boolean isReady() {
        // Always false, so the base class never treats this tracker as ready.
        return false;
    }

    protected final void onActivityDestroyed(Activity activity) {
        // Finishes only a tracked activity that is itself finishing and whose state was not saved
        // since its last resume.
        if (activity != null && isTrackedClass(activity.getClass().getName()) && !this.activityFinishing && activity.isFinishing()) {
            this.eventSent = false;
            super.finishActivity(activity);
        }
    }

    protected final void onActivityFinishing(Activity activity) {
        // Finishes only while an event is outstanding, and clears the flag first so the finish is
        // not repeated.
        if (activity != null && isTrackedClass(activity.getClass().getName()) && this.eventSent && activity.isFinishing()) {
            this.eventSent = false;
            super.finishActivity(activity);
        }
    }

    /**
     * Wraps the activity's class name in a one-entry dictionary and sends it with an empty second
     * dictionary.
     */
    private static void sendEvent(String event, String className) {
        JSONObject dict = new JSONObject();
        try {
            dict.put(decodeString(82, 7, '\u95d9').intern(), className);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(0, 30, '\0').intern(), decodeString(97, 36, '\0').intern() + e.getLocalizedMessage());
        }
        TaskDispatcher.getInstance().sendEvent(event, dict, new JSONObject());
    }

    /**
     * Matches subclasses as well as the class itself. With targetClass set to X, an activity of
     * class X or of any subclass of X returns true, and an unrelated class returns false. A class
     * name that cannot be loaded logs an error and returns false.
     */
    private boolean isTrackedClass(String target) {
        Class candidate;
        try {
            candidate = Class.forName(target);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decodeString(0, 30, '\0').intern(), decodeString(133, 37, '\ue7ac').intern() + target + decodeString(59, 2, '\0').intern() + e.getLocalizedMessage());
            return false;
        }
        int counter = sequenceBase + 27;
        sequenceIndex = counter % 128;
        if (this.targetClass == null) {
            return false;
        }
        if (this.targetClass.isAssignableFrom(candidate)) {
            counter = sequenceBase + 65;
            sequenceIndex = counter % 128;
            return true;
        }
        return false;
    }

    // Decodes a string from the encoded character table, starting at offset.
    private static String decodeString(int offset, int length, char mask) {
        char[] value = new char[length];
        int j = 0;
        while (j < length) {
            int counter = sequenceBase + 75;
            sequenceIndex = counter % 128;
            // Each output character is the table character XORed with the position times
            // decodeKey, truncated to a char, and with the mask; offset plus length must stay
            // within the table.
            value[j] = (char) (encodedChars[offset + j] ^ j * decodeKey ^ mask);
            j++;
        }
        return new String(value);
    }
}
