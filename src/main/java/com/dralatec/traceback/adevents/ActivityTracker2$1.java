package com.dralatec.traceback.adevents;

import android.os.Handler;

final class ActivityTracker2$1 implements Runnable {
    private ActivityTracker2 outer;
    private ActivityTracker2.Condition condition;
    private int maxTries;
    private int delay;
    private Runnable giveUp;
    private int attempts;

    ActivityTracker2$1(ActivityTracker2 outer, ActivityTracker2.Condition condition, int maxTries, int delay, Runnable giveUp) {
        this.outer = outer;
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
                new Handler().postDelayed(this, (long) this.delay);
            } else if (this.giveUp != null) {
                this.giveUp.run();
            }
        }
    }
}
