/*
 * OK button of the signature dialog. When the normalized text differs from the stored one, it
 * shows progress and swaps in a taskTimeout timer. It then sets card.signatureText and submits the
 * escaped text as X-SOLNORA-SIGNATURE.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.util.StringUtil;

final class SignatureEditConfirmListener implements android.content.DialogInterface.OnClickListener{

	final BusinessCardClickListener owner;
	private final EditText input;
	
	SignatureEditConfirmListener(BusinessCardClickListener owner, EditText editText) {
		this.owner = owner;
		input = editText;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (GlobalState.networkConnected) {
			// No content check is made here, so an empty signature is accepted and sent whenever
			// it differs from the stored value.
			String string = StringUtil.normalize(input.getText().toString());
			if (!string.equals(GlobalState.selfProfile.signatureText)) {
				owner.activity.showProgress();
				if (owner.activity.saveTask != null) {
					owner.activity.saveTask.cancel();
				}
				// The earlier timer is cancelled before being replaced, so a stale timeout cannot
				// interrupt this save.
				owner.activity.saveTask = new BusinessCardTimeoutTask(this);
				GlobalState.timer.schedule(owner.activity.saveTask, GlobalState.taskTimeout);
				owner.activity.card.signatureText = string;
				VCardWrapper vCardWrapper = new VCardWrapper();
				vCardWrapper.setFrom(GlobalState.jid);
				vCardWrapper.setPhoto(GlobalState.selfProfile.photo);
				vCardWrapper.setVersion(GlobalState.selfProfile.version);
				vCardWrapper.setJabberId(GlobalState.solnoraId);
				vCardWrapper.setField("X-SOLNORA-SIGNATURE", StringUtil.escape(string));
				GlobalState.vcardUpdating = true;
				ContactManagerImpl.getInstance().submitVCard(vCardWrapper);
			}
		} else {
			Toast.makeText(owner.activity, owner.activity.getResources().getString(R.string.internet_tag), Toast.LENGTH_SHORT).show();
        }
		
	}
	
}
