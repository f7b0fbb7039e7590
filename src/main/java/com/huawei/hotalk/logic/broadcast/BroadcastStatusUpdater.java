/*
 * Checks, on a background thread, which groups in a list of SessionItem rows are known, moving
 * each confirmed row's rowState from 0 to 1. startUpdate spawns a new thread on every call to run
 * a BroadcastStatusTask, which calls back into the synchronized updateStatusList, so overlapping
 * runs on one updater execute one after another.
 */
package com.huawei.hotalk.logic.broadcast;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastStatusUpdater {
	/**
	 * volatile so that a setEnabled call from another thread is seen by a loop that is already
	 * running.
	 */
	private volatile boolean enabled = true;
	private Thread thread = null;
	private ChatListener listener;

	public void setListener(ChatListener listener) {
		this.listener = listener;
	}

	public BroadcastStatusUpdater() {

	}

	public void startUpdate(final List list) {
		thread = new Thread(new BroadcastStatusTask(this, list));
		thread.start();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void updateStatusList(List list) {

		if (list == null)
			return;

		int size = list.size();

		for (int i = 0; i < size; i++) {

			// Items met while disabled or offline are skipped without ending the loop, so a run
			// that loses its connection still walks the remaining items but changes none.
			if (!enabled || !XmppConnectionManager.getInstance().isConnected()
					|| !XmppConnectionManager.getInstance().isAuthenticated2()) {
				continue;
			}
			SessionItem ci = (SessionItem) list.get(i);
			if (ci.rowState == 0) {
				ArrayList<String> members = GroupManager.getInstance(
						GlobalState.context).getMembers(ci.name);
				if (members != null && members.size() > 0) {
					ci.rowState = 1;
				} else {
					// A group with no local members is confirmed only when checkGroup returns 0. A
					// 50 ms pause follows each such check, whatever it returns.
					if (GroupChatImpl.getInstance().checkGroup(ci.name) == 0) {
						ci.rowState = 1;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

}
