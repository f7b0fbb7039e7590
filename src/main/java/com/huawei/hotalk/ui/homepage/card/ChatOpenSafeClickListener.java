/*
 * Opens a single chat with the contact's alias for chatKey, or finishes when the card came from
 * "singleChat" and chatMode equals otherId. A null chatMode falls through to opening the chat.
 * Nothing happens without a chatKey or a contact.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.view.View;

final class ChatOpenSafeClickListener implements View.OnClickListener {

	private ContactCardActivity activity;
	private final String otherId;
	private final String chatMode;
	private final String chatKey;

	ChatOpenSafeClickListener(ContactCardActivity activity, final String chatKeyInput,
			final String chatModeInput, final String otherIdInput) {
		this.activity = activity;
		chatKey = chatKeyInput;
		chatMode = chatModeInput;
		otherId = otherIdInput;
	}

	@Override
	public final void onClick(View view) {
		if (chatKey != null && activity.contact != null) {
			String alias = (String) activity.contact.aliases.get(chatKey);
			if (activity.fromSource != null
					&& "singleChat".equals(activity.fromSource)
					&& chatMode != null && chatMode.equals(otherId)) {
				activity.finish();
			} else {
				ContactCardActivity.openSingleChat(activity, alias, chatKey);
			}
		}
	}
}
