/*
 * Item click listener for the recipient suggestion list: it clears pendingInput and moves focus to
 * the recipients list, and for an item with a number adds a copy to recipientList, reports its
 * normalized number to recipientHelper and shows it through addRecipient.
 */
package com.huawei.hotalk.ui.message;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.hotalk.util.StringUtil;

final class RecipientItemClickListener implements AdapterView.OnItemClickListener {
	private NewMessageActivity activity;

	RecipientItemClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
		RecipientItem info = (RecipientItem)parentView.getItemAtPosition(position);
		activity.pendingInput = null;
		activity.recipientsListView.requestFocus();
		String contactName = info.displayName.toString();
		String contactId = info.address;
		// Items without a number only clear the input and move focus.
		if (info.number != null) {
			String number = info.number.toString();
			String phone = StringUtil.normalizeNumber(number);
			RecipientItem recipientItem = new RecipientItem();
			recipientItem.number = number;
			recipientItem.address = contactId;
			recipientItem.displayName = contactName;
			// An entry with a non-empty address is marked selected with source 2; others keep
			// RecipientItem's default values.
			if (contactId != null && !"".equals(contactId)) {
				recipientItem.selected = true;
				recipientItem.source = 2;
			}
			activity.recipientList.add(recipientItem);
			activity.recipientHelper.onTelephoneNumber(phone);
			activity.addRecipient(contactName, number, contactId);
		}
	}
}
