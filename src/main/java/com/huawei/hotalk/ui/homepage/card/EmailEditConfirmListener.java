/*
 * OK button of the email dialog. It normalizes the input and, when the value changed, either
 * clears the email (empty input) or checks the address format. It then shows progress, replaces
 * the save timer with a GlobalState.taskTimeout one, and submits the escaped address via
 * submitVCard.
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

final class EmailEditConfirmListener implements android.content.DialogInterface.OnClickListener{

	final BusinessCardClickListener owner;
	private final EditText input;
	
	EmailEditConfirmListener(BusinessCardClickListener owner, EditText editText) {
		this.owner = owner;
		input = editText;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (GlobalState.networkConnected) {
			String string = StringUtil.normalize(input.getText()
					.toString());
			// An unchanged value, including an empty input against a stored empty email, does
			// nothing and returns silently.
			if (!string.equals(GlobalState.selfProfile.email)) {
				if ((input.getText() == null)
						|| (input.getText().toString().length() <= 0)) {
					string = "";
				} else {
					// The pattern needs a local part of dot-separated runs, then @, then a host of
					// at least two dot-separated labels. A local part with two dots in a row, or a
					// single-label host, fails and shows an error toast without sending anything.
					if (!string
							.matches("^[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?")) {
						Toast.makeText(owner.activity,
								R.string.business_email_cuo, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				owner.activity.showProgress();
				if (owner.activity.saveTask != null) {
					owner.activity.saveTask.cancel();
				}
				owner.activity.saveTask = new ContactCardTimeoutTask(this);
				GlobalState.timer.schedule(owner.activity.saveTask, GlobalState.taskTimeout);
				// card.email keeps the plain normalized value. The vCard gets the
				// StringUtil.escape form.
				owner.activity.card.email = string;
				VCardWrapper vCardWrapper = new VCardWrapper();
				vCardWrapper.setFrom(GlobalState.jid);
				vCardWrapper.setPhoto(GlobalState.selfProfile.photo);
				vCardWrapper.setVersion(GlobalState.selfProfile.version);
				vCardWrapper.setJabberId(GlobalState.solnoraId);
				vCardWrapper.setHomeEmail(StringUtil.escape(string));
				GlobalState.vcardUpdating = true;
				ContactManagerImpl.getInstance().submitVCard(vCardWrapper);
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
