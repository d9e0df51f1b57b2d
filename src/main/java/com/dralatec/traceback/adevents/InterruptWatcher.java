/*
 * Runs as a watcher loop on its own thread, waiting on the owner's monitor. Each notify cancels
 * every queued handler task and posts one PostRunnable, delayed 100 ms when a sync is pending and
 * otherwise immediate. An interrupt logs an error, calls finishWatching under the same lock and
 * ends the loop.
 */
package com.dralatec.traceback.adevents;

import com.dralatec.traceback.LogUtils;

final class InterruptWatcher implements Runnable {

	final TaskDispatcher owner;
	private static long seed = -6631679720212544605L;

	/**
	 * Constructor
	 * @param ownerTD owner
	 */
	InterruptWatcher(TaskDispatcher ownerTD) {
		this.owner = ownerTD;
	}

	/**
	 * Runnable run
	 */
	@Override
	public final void run() {
		LogUtils.LogDebug(decode(16, 0, '\u623c').intern(), decode(52, 16, '\u3083').intern());
		while (!Thread.currentThread().isInterrupted()) {
			try {
				synchronized (owner) {
					// wait releases the monitor until another thread calls notify on the owner,
					// then reacquires it before the handler calls below.
					owner.wait();
					owner.handler.removeCallbacksAndMessages(null);
					long delay = owner.hasPendingSync() ? 100L : 0L;
					owner.handler.postDelayed(new PostRunnable(this), delay);
				}
			} catch (InterruptedException e) {
				LogUtils.LogError(decode(16, 0, '\u623c').intern(), decode(63, 68, '\0').intern());
				synchronized (owner) {
					owner.finishWatching();
				}
				return;
			}
		}
	}

	private static char[] keyChars = {};

	private static String decode(int length, int offset, char mask) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (keyChars[offset + i] ^ (seed * i) ^ mask);
		}
		return new String(chars);
	}


}
