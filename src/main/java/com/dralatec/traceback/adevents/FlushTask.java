/*
 * Sends each pending record through the owner's sender, clears the pending list under the owner's
 * lock, and schedules another flush only if work was pending.
 */
package com.dralatec.traceback.adevents;

final class FlushTask implements Runnable {

	private TaskDispatcher owner;

	FlushTask(TaskDispatcher ownerTD) {
		this.owner = ownerTD;
	}

	@Override
	public final void run() {
		boolean pending = owner.hasPendingWork();
		if (pending) {
			for (AttributionRecord record : owner.pending) {
				owner.sender.send(record);
			}
		}
		synchronized (owner) {
			owner.clearPendingRecords();
		}
		if (pending) {
			owner.postFlush();
		}
	}
}
