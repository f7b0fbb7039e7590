/*
 * Single-choice handler for gender. Index 1 maps to "1" and every other index maps to "0". A
 * changed value is stored on the card and submitted as X-SOLNORA-GENDER under a new taskTimeout
 * timer.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;

final class GenderChoiceListener implements android.content.DialogInterface.OnClickListener { // 更改性别

	final BusinessCardClickListener owner;

	GenderChoiceListener(BusinessCardClickListener owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (GlobalState.networkConnected) {
			String string = "0";
			if (which == 1) {
				string = "1";
			}
			// Picking the value already stored sends nothing. The dialog still closes below.
			if (!string.equals(GlobalState.selfProfile.gender)) {
				owner.activity.showProgress();
				if (owner.activity.saveTask != null) {
					owner.activity.saveTask.cancel();
				}
				// Any earlier save timer is cancelled first, so only this request's timeout can
				// post message 100.
				owner.activity.saveTask = new BusinessCardSexTimeoutTask(
						this);
				GlobalState.timer.schedule(owner.activity.saveTask,
						GlobalState.taskTimeout);
				owner.activity.card.gender = string;
				VCardWrapper vCardWrapper = new VCardWrapper();
				vCardWrapper.setFrom(GlobalState.jid);
				vCardWrapper.setPhoto(GlobalState.selfProfile.photo);
				vCardWrapper.setVersion(GlobalState.selfProfile.version);
				vCardWrapper.setJabberId(GlobalState.solnoraId);
				vCardWrapper.setField("X-SOLNORA-GENDER", string);
				GlobalState.vcardUpdating = true;
				ContactManagerImpl.getInstance().submitVCard(vCardWrapper);
			}
		} else {
			owner.activity.showToast(R.string.internet_tag);
		}
		// Dismissed on every path, since a single-choice tap alone does not end this flow.
		dialog.dismiss();
	}

}
