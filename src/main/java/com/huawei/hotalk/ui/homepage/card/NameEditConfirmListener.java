/*
 * OK button of the name dialog. It normalizes the input and, if it differs from the stored
 * nickname and matches the regex_name string resource, runs a save. The save shows progress,
 * replaces the timeout, updates the card and local preferences, and submits the escaped name.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;

final class NameEditConfirmListener implements android.content.DialogInterface.OnClickListener {

	final BusinessCardClickListener owner;
	private final EditText input;

	NameEditConfirmListener(BusinessCardClickListener owner, EditText editText) {
		this.owner = owner;
		input = editText;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (GlobalState.networkConnected) {
			String string = StringUtil.normalize(input.getText().toString());
			if (!string.equals(GlobalState.selfProfile.nickName)) {
				// The pattern comes from resources, so it can differ per locale. A non-matching
				// name only shows a toast and nothing is sent.
				if (string.matches(owner.activity.getString(R.string.regex_name))) {
					owner.activity.showProgress();
					if (owner.activity.saveTask != null) {
						owner.activity.saveTask.cancel();
					}
					owner.activity.saveTask = new ContactCardQueryTimeoutTask(this);
					GlobalState.timer.schedule(owner.activity.saveTask,
							GlobalState.taskTimeout);
					owner.activity.card.nickName = string;
					VCardWrapper vCardWrapper = new VCardWrapper();
					vCardWrapper.setFrom(GlobalState.jid);
					vCardWrapper.setPhoto(GlobalState.selfProfile.photo);
					vCardWrapper.setVersion(GlobalState.selfProfile.version);
					vCardWrapper.setJabberId(GlobalState.solnoraId);
					vCardWrapper.setNickName(StringUtil.escape(string));
					// The nickname preference is written and marked uninitialized at this point,
					// before any server answer arrives. HandlerRegistry.sendEmpty(5, 10019) then
					// tells handler 5 about the change.
					SolnoRaPrefs.setNickname(string);
					SolnoRaPrefs.initialized = false;
					HandlerRegistry.sendEmpty(5, 10019);
					// The flag is set just before submitVCard, so it is already true while the
					// request is pending.
					GlobalState.vcardUpdating = true;
					ContactManagerImpl.getInstance().submitVCard(vCardWrapper);
				} else {
					Toast.makeText(owner.activity, R.string.business_name_null,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(
					owner.activity,
					owner.activity.getResources()
							.getString(R.string.internet_tag),
					Toast.LENGTH_SHORT).show();
		}

	}

}
