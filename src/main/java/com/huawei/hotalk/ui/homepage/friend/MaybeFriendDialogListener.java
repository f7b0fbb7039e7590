/*
 * Handles a choice in a row's dialog by looking up the row's contact locally. If the contact is
 * found, message 1000 is posted at once. If not, the listener shows the card-loading dialog and
 * schedules a MaybeFriendTimeoutTask that posts 1002 after GlobalState.cardLoadTimeout. The
 * activity is reached through owner.owner.activity, and the chosen dialog item is not read.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;

final class MaybeFriendDialogListener implements
		android.content.DialogInterface.OnClickListener {
	private final int position;
	final AddContactClickListener owner;

	MaybeFriendDialogListener(AddContactClickListener listener, int position) {
		owner = listener;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The row's email field is what gets passed as the lookup key to getContactByPhone.
		owner.owner.activity.selectedContact  = (ContactSortKey) owner.owner.getItem(position);
		owner.owner.activity.contactInfo  = ContactInfoManager.getInstance(owner.owner.activity.appContext)
				.getContactByPhone(owner.owner.activity.selectedContact .email);// 根据hotalk_id获取联系人
		if (owner.owner.activity.contactInfo  != null){
			owner.owner.activity.handler.sendEmptyMessage(1000);
		}
		else {
			// Any earlier timeout is cancelled before being replaced, so only the newest lookup
			// can raise a timeout.
			if (owner.owner.activity.timeoutTask != null) {
				if (!owner.owner.activity.timeoutTask.cancel()){
					owner.owner.activity.timeoutTask.cancel();
				}			
			}
			owner.owner.activity.timeoutTask = new MaybeFriendTimeoutTask(this);
			owner.owner.activity.loaded = false;
			owner.owner.activity.cardLoadingDialog = new ProgressDialog(owner.owner.activity);
			owner.owner.activity.cardLoadingDialog.setCancelable(true);
			owner.owner.activity.cardLoadingDialog.setOnCancelListener(new MaybeFriendCancelListener(owner.owner.activity));
			owner.owner.activity.cardLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			owner.owner.activity.cardLoadingDialog.setMessage(owner.owner.activity.getResources().getString(
					R.string.card_load_message));
			owner.owner.activity.cardLoadingDialog.show();
			// The timer starts only after the dialog is shown; cancelling the dialog goes through
			// MaybeFriendCancelListener.
			GlobalState.timer.schedule(owner.owner.activity.timeoutTask, GlobalState.cardLoadTimeout);
		}
		}
}
