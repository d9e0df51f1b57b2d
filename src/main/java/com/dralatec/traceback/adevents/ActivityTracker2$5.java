package com.dralatec.traceback.adevents;

final class ActivityTracker2$5 implements Runnable {
    private ActivityTracker2 outer;

    ActivityTracker2$5(ActivityTracker2 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        if (this.outer.handler != null) {
            this.outer.handler.removeCallbacksAndMessages(null);
        }
        ActivityTracker2.flushPending(this.outer);
    }
}
