/*
 * Runs the owner's flush while holding the dispatcher monitor, the same lock the watcher waits on.
 */
package com.dralatec.traceback.adevents;

final class PostRunnable implements Runnable {

	private InterruptWatcher owner;

	PostRunnable(InterruptWatcher ownerInterruptWatcher) {
		this.owner = ownerInterruptWatcher;
	}

	@Override
	public final void run() {
		synchronized (owner.owner) {
			owner.owner.runFlush();
		}
	}
}
