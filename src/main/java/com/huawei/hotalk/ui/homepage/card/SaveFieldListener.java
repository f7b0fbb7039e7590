/*
 * Confirm handler for the address edit dialog. When online, it compares the trimmed text with the
 * stored locality and, if different, uploads the new value. It shows uploadDialog, replaces any
 * pending timeout with a BusinessCardAddressTimeoutTask, puts the value in the activity's card and
 * submits a vCard. Offline it only shows a toast. The activity's onResult later confirms the
 * change or restores the card from GlobalState.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.util.StringUtil;

final class SaveFieldListener implements DialogInterface.OnClickListener {

	final BusinessCardClickListener owner;

	private final EditText textField;

	SaveFieldListener(BusinessCardClickListener ownerInput,
			final EditText textFieldInput) {
		owner = ownerInput;
		textField = textFieldInput;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which) {
		if (GlobalState.networkConnected) {
			String locality = StringUtil.trimInput(textField.getText().toString());
			// An unchanged address sends nothing and shows no dialog; GlobalState.selfProfile must
			// be non-null here.
			if (!locality.equals(GlobalState.selfProfile.locality)) {
				owner.activity.uploadDialog = new ProgressDialog(
						owner.activity);
				owner.activity.uploadDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				owner.activity.uploadDialog.setMessage(owner.activity
						.getResources().getString(
								R.string.business_card_uploading));
				owner.activity.uploadDialog.setOnKeyListener(GlobalState.backKeyListener);
				owner.activity.uploadDialog.show();
				// The earlier timeout is cancelled first, so only one timeout task is pending per
				// upload.
				if (owner.activity.saveTask != null)
					owner.activity.saveTask.cancel();
				owner.activity.saveTask = new BusinessCardAddressTimeoutTask(this);
				GlobalState.timer.schedule(
						owner.activity.saveTask, GlobalState.requestTimeout);
				// The card is updated before the server answers; a failed reply makes the activity
				// reload it from GlobalState.
				owner.activity.card.locality = locality;
				VCardWrapper vcardwrapper = new VCardWrapper();
				vcardwrapper.setFrom(GlobalState.jid);
				vcardwrapper.setPhoto(GlobalState.selfProfile.photo);
				vcardwrapper.setVersion(GlobalState.selfProfile.version);
				vcardwrapper.setJabberId(GlobalState.solnoraId);
				// Only the locality is set as a home address field, alongside the current photo,
				// version and id. It is escaped before being placed in the vCard.
				vcardwrapper.setHomeAddress("LOCALITY",
						StringUtil.escapeValue(locality));
				// The flag is raised before submitting so it is already set if the reply arrives
				// quickly.
				GlobalState.vcardUpdating = true;
				ContactManagerImpl.getInstance().submitVCard(vcardwrapper);
			}
		} else {
			Toast.makeText(owner.activity, owner.activity.getResources()
					.getString(R.string.internet_tag), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
