/*
 * Runnable that, when its thread runs it, calls updateStatusList on the owning updater with the
 * list given at construction.
 */
package com.huawei.hotalk.logic.broadcast;

import java.util.List;

final class BroadcastStatusTask implements Runnable {
	private BroadcastStatusUpdater owner;
	private final List list;

	BroadcastStatusTask(BroadcastStatusUpdater owner, List list) {
		this.owner = owner;
		this.list = list;
	}

	@Override
	public void run() {
		owner.updateStatusList(list);
	}

}
