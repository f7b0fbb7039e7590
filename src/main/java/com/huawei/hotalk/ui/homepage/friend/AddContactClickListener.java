/*
 * Opens a confirmation dialog when the add-contact control in a maybe-friend row is clicked. The
 * dialog's OK button passes the row position to MaybeFriendDialogListener, and its cancel button
 * goes to DismissMaybeFriendListener.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

final class AddContactClickListener implements View.OnClickListener {
	/**
	 * Row index captured when the listener was created; it is handed to the OK-button listener
	 * unchanged.
	 */
	final private int position;
	final MaybeFriendAdapter owner;

	AddContactClickListener(MaybeFriendAdapter adapter, int rowPosition) {
		owner = adapter;
		position = rowPosition;
	}

	public final void onClick(View v) {
		// Only one dialog exists at a time: a click while the activity's itemDialog is showing
		// does nothing, and any old hidden dialog is replaced.
		if ((null == owner.activity.itemDialog)
				|| (!owner.activity.itemDialog.isShowing())) {
			if (null != owner.activity.itemDialog)
				owner.activity.itemDialog = null;

			owner.activity.itemDialog = (new SolnoraDialogBuilder(GlobalState.context))
					.setTitleRes(R.string.dialog_title)
					.setMessageRes(R.string.addContactCard)
					.setPositiveButtonRes(R.string.business_ok,
							new MaybeFriendDialogListener(this, position))
					.setNegativeButtonRes(R.string.business_cancel,
							new DismissMaybeFriendListener(this)).create();
			owner.activity.itemDialog.show();
		}
	}
}
