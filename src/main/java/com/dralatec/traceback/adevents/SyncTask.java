/*
 * Hands the owner's installed-package list to the ad event tracker while holding the tracker's
 * lock.
 */
package com.dralatec.traceback.adevents;

final class SyncTask implements Runnable {

	private TaskDispatcher owner;

	SyncTask(TaskDispatcher ownerTD) {
		this.owner = ownerTD;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public final void run() {
		synchronized (owner.adEventTracker) {
			owner.adEventTracker.updateInstalledPackages(owner
					.getInstalledPackages());
		}
	}
}
