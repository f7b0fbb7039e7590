/*
 * Click listener that opens a single chat with the alias the contact maps to chatKey. If the card
 * was reached from a single chat and chatMode equals otherId, it finishes instead, returning to
 * that chat. Nothing happens when chatKey or the contact is null.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.view.View;

final class ChatOpenClickListener implements View.OnClickListener {

	private ContactCardActivity activity;
	private final String otherId;
	private final String chatMode;
	private final String chatKey;

	ChatOpenClickListener(ContactCardActivity activity, final String chatKeyInput,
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
					&& chatMode.equals(otherId)) {
				activity.finish();
			} else {
				ContactCardActivity.openSingleChat(activity, alias, chatKey);
			}
		}
	}
}
