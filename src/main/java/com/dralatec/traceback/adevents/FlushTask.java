package com.dralatec.traceback.adevents;

import java.util.ArrayList;

final class FlushTask implements Runnable {

	private TaskDispatcher owner;

	FlushTask(TaskDispatcher ownerTD) {
		this.owner = ownerTD;
	}

	@Override
	public final void run() {
		boolean pending = owner.hasPendingWork();
		if (pending) {
			for (AttributionRecord record : (ArrayList<AttributionRecord>) owner.pending) {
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
