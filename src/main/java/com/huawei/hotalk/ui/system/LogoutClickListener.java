/*
 * Performs the logout once the user confirms. It clears the card store, releases the chat manager,
 * finishes all activities, sets push to 0, tells the connection manager it is disconnected and
 * disconnects, then cleans client data and opens the welcome screen. isLoggingOut is reset only
 * after all of that, and the settings activity finishes last.
 */
package com.huawei.hotalk.ui.system;

import android.content.DialogInterface;

import com.huawei.hotalk.iflayer.dispatch.SettingsImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.CommonUtil;

final class LogoutClickListener implements DialogInterface.OnClickListener {
	private SettingsActivity activity;

	LogoutClickListener(final SettingsActivity parent) {
		this.activity = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		CardStore.getInstance(this.activity).clear();
		ChatManager.getInstance(this.activity).release();
		CommonUtil.finishAllActivities();
		SettingsImpl.getInstance().setPushEnable(0);
		XmppConnectionManager.getInstance().onDisconnected();
		CommonUtil.disconnectAndClear(false);
		this.activity.cleanClientData(this.activity);
		this.activity.openWelcome();
		dialog.dismiss();
		activity.isLoggingOut = false;
		this.activity.finish();
	}
}
