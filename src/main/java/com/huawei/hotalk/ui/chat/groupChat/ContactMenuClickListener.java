/*
 * Acts on the long-press menu built by LinkLongClickListener, whose item order it decodes by
 * index. For n phone numbers, items 0 to 2n-1 alternate between dial and save for each number, and
 * 2n to 2n+3 are copy, delete, forward and detail. Dial and save start activities on the owner's
 * activity, copy puts the message's sid on the clipboard, and delete removes the list row, marks
 * the message and may delete the stored SMS.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;
import com.lorvitro.android.util.log.Logger;

import dalvik.system.VMRuntime;

import java.util.ArrayList;

final class ContactMenuClickListener implements DialogInterface.OnClickListener {
	private LinkLongClickListener owner;
	private final ArrayList phones;
	private final OutboxMessage message;
	private final View view;

	ContactMenuClickListener(LinkLongClickListener owner, final ArrayList phones, final OutboxMessage message, final View view) {
		this.owner = owner;
		this.phones = phones;
		this.message = message;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// 每个号码占两项：拨打、保存
		if (which < (this.phones.size() * 2)) {
			if ((which % 2) == 1) {
				Intent newIntent = new Intent("android.intent.action.INSERT",
						Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
				// Each setType call replaces the type set before it, and the explicit class set
				// below picks the activity that opens.
				newIntent.setType(android.provider.Contacts.People.CONTENT_TYPE);
				newIntent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
				newIntent.setType(android.provider.ContactsContract.RawContacts.CONTENT_TYPE);
				newIntent.putExtra(android.provider.Contacts.Intents.Insert.PHONE_TYPE, android.provider.Contacts.Phones.TYPE_MOBILE);
				// Odd items are "save": item 3 gives (3+1)/2-1 = 1, which is the second number.
				newIntent.putExtra(android.provider.Contacts.Intents.Insert.PHONE, StringUtil.normalizeNumber((String) this.phones.get((which + 1) / 2 - 1)));
				newIntent.setClass(this.owner.activity.getApplicationContext(), AddContactActivity.class);
				this.owner.activity.startActivity(newIntent);
			} else {
				// Even items are "dial": item 2 gives 2/2 = 1, which is also the second number, so
				// each number's pair is adjacent.
				Uri uri = Uri.parse("tel:" + (String) this.phones.get(which / 2));
				Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
				this.owner.activity.startActivity(callIntent);
			}
		} else if (which == (this.phones.size() * 2)) {
			// The copy item puts the message's sid field on the clipboard.
			this.owner.activity.clipboard.setText(this.message.sid);
		} else if (which == (this.phones.size() * 2) + 1) {

			// Ownership is read before the message is changed and is used at the end to decide
			// whether to refresh the session summary.
			boolean assign = CommonUtil.isMessageOwnedBy(this.owner.activity.groupAddress, this.message.code, 0);

			// Row removal needs the view and its tag, because the adapter index is stored in the
			// tag.
			if (this.view != null) {
				if (this.view.getTag() != null) {
					// The index stays -1 when the tag cannot be read as an Integer, and that value
					// is still passed to removeMessage.
					int index = -1;
					try {
						index = ((Integer) this.view.getTag()).intValue();
					} catch (Exception e) {
					e.printStackTrace();
					}

				boolean removes = false;
				// Only messages with attempts 0 or above are removed from the adapter. Otherwise
				// removes stays false and the error line is logged.
				if (this.message.attempts > 0) {
					this.owner.activity.prepareAdapter();
					removes = this.owner.activity.adapterRef.get().removeMessage(index);
				} else if (this.message.attempts == 0) {
					this.owner.activity.prepareAdapter();
					removes = this.owner.activity.adapterRef.get().removeMessage(index);
				}

				if (!removes) {
					Logger.log("john.doe", "remove message error!!!!1");
				} else {
					this.owner.activity.prepareAdapter();
					this.owner.activity.adapterRef.get().notifyDataSetChanged();
				}
			}
				// Asks the VM runtime to clear soft references once the row has been handled.
				VMRuntime.getRuntime().gcSoftReferences();
            }
            // Status 1 is set for the message code even when the view was null and no row was
            // removed.
            ChatManager.getInstance(this.owner.activity).setMessageStatus(this.message.code, 1);
            // Messages whose attempts value is 1 also have their SMS deleted, looked up by
            // createdAt.
            if (this.message.attempts == 1) {
            	SmsFacade.init(this.owner.activity);
            	SmsFacade.deleteSms(this.message.createdAt);
            }
            if (assign) {
            	this.owner.activity.refreshSessionSummary();
            }
        } else if (which == (this.phones.size() * 2) + 2) {
			// 2n+2 forwards the message and 2n+3, below, shows its details, both through the
			// activity.
			this.owner.activity.forwardMessage(this.message);
        } else if (which == (this.phones.size() * 2) + 3) {
			this.owner.activity.showMessageDetail(this.message);
        }
    }


}
