package com.dralatec.traceback.adevents;

import android.webkit.WebView;

final class ActivityTracker2$9 implements Runnable {
    private ActivityTracker2 outer;
    private WebView webView;

    ActivityTracker2$9(ActivityTracker2 this$0, WebView val$webView) {
        this.outer = this$0;
        this.webView = val$webView;
    }

    @Override
    public final void run() {
        ActivityTracker2.attachWebView(this.outer, this.webView);
    }
}
