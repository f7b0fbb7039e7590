/*
 * Fires when the card-load wait expires and posts message 1002, MAIN_MESSAGE_CARD_TIMEOUT, to the
 * activity's handler through the dialog listener chain.
 */
package com.huawei.hotalk.ui.homepage.friend;

import java.util.TimerTask;

final class MaybeFriendTimeoutTask extends TimerTask {
	private MaybeFriendDialogListener listener;

	MaybeFriendTimeoutTask(MaybeFriendDialogListener dialogListener) {
		listener = dialogListener;
	}
	@Override
	public final void run() {
		listener.owner.owner.activity.handler.sendEmptyMessage(1002);
	}
}
