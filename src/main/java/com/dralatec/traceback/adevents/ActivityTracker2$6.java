package com.dralatec.traceback.adevents;

import android.os.Handler;
import android.webkit.WebView;

import org.json.JSONObject;

final class ActivityTracker2$6 implements ActivityTracker2.Condition {
    private ActivityTracker2 outer;
    private WebView webView;

    ActivityTracker2$6(ActivityTracker2 this$0, WebView val$webView) {
        this.outer = this$0;
        this.webView = val$webView;
    }

    @Override
    public final boolean check() {
        if (ActivityTracker2.isSendable(this.outer.eventKey)) {
            JSONObject payload = ActivityTracker2.toJson(ActivityTracker2.decodePayload(ActivityTracker2.readPayload(this.outer.eventKey)));
            if (this.outer.isReady()) {
                this.outer.dispatchEvent(payload, ActivityTracker2.targetOf(this.webView));
            } else {
                this.outer.dispatchDeferred(payload, ActivityTracker2.targetOf(this.webView));
            }
            ActivityTracker2.markSent(this.outer.eventKey);
            final String k = this.outer.eventKey;
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ActivityTracker2.dropKey(k);
                }
            }, 2000);
            return true;
        } else if (!ActivityTracker2.isExpired(this.outer.eventKey)) {
            return false;
        } else {
            ActivityTracker2.dropKey(this.outer.eventKey);
            return true;
        }
    }
}
