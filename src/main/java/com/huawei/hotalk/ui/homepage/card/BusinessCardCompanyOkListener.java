/*
 * OK button of the company dialog. Offline, it only shows a toast. Otherwise it trims the input,
 * and if the text differs from the stored organization it shows progress and starts a request
 * timeout. It then sets card.organization and sends the encoded name in a vCard via updateVCard.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.util.StringUtil;

final class BusinessCardCompanyOkListener implements DialogInterface.OnClickListener
{
	final BusinessCardClickListener owner;

	private final EditText input;

	BusinessCardCompanyOkListener(BusinessCardClickListener businesscardclicklistener,
			EditText edittext)
	{
		this.owner = businesscardclicklistener;
		this.input = edittext;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int which)
	{
		if (!GlobalState.networkConnected)
		{
			Toast.makeText(
					owner.activity,
					owner.activity.getResources().getString(R.string.internet_tag),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// selfProfile must be non-null here. The click listener only opens this dialog when the
		// profile and organization are set.
		String text = StringUtil.trim(input.getText().toString());

		// An unchanged name returns before the progress circle or a timer starts, so nothing is
		// left waiting.
		if (text.equals(GlobalState.selfProfile.organization))
		{
			return;
		}
		BusinessCardActivity businesscardactivity = owner.activity;
		businesscardactivity.showProgress(); // 弹出圆圈

		if (owner.activity.saveTask != null)
		{
			owner.activity.saveTask.cancel();
		}

		// Any pending save timeout is cancelled and replaced, so exactly one timer can post
		// message 100 for the latest request. This timeout uses GlobalState.requestTimeout.
		owner.activity.saveTask = new BusinessCardCompanyTimeoutTask(this);
		GlobalState.timer.schedule(owner.activity.saveTask, GlobalState.requestTimeout);

		owner.activity.card.organization = text;

		// 把公司信息发送给自己
		VCardWrapper vcard = new VCardWrapper();
		vcard.setFrom(GlobalState.jid);
		vcard.setPhoto(GlobalState.selfProfile.photo);
		vcard.setVersion(GlobalState.selfProfile.version);
		vcard.setJabberId(GlobalState.solnoraId);

		// The text stored on the card is the plain trimmed string. Only the copy sent in the vCard
		// goes through StringUtil.encode.
		vcard.setOrganization(StringUtil
				.encode(text));

		GlobalState.vcardUpdating = true;
		
		ContactManagerImpl.getInstance().updateVCard(vcard);
	}
}
