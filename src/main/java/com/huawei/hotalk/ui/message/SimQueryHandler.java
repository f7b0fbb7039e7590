/*
 * Receives the result of the asynchronous SIM message query for ManageSimMessages and turns it
 * into the list adapter and the view state.
 */
package com.huawei.hotalk.ui.message;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

final class SimQueryHandler extends AsyncQueryHandler {
	private ManageSimMessages messages;
	private final ManageSimMessages activity;

	public SimQueryHandler(ManageSimMessages messages, ContentResolver resolver, ManageSimMessages activity) {
		super(resolver);
		this.messages = messages;
		this.activity = activity;
	}

	/**
	 * AsyncQueryHandler delivers this call on the thread that created the handler, here the thread
	 * running onCreate, so views are changed directly. A null or empty cursor shows the no-SMS
	 * state, and otherwise a new MessageListAdapter replaces the old one. Every non-null cursor,
	 * even an empty one, is stored and managed so that refreshMessageList and onDestroy can close
	 * it.
	 */
	@Override
	protected final void onQueryComplete(final int token,
			final Object cookie,
			final Cursor cursor) {
		messages.cursor = cursor;
		if (messages.cursor != null) {
			if (!messages.cursor.moveToFirst()) {
				ManageSimMessages.updateViewState(messages, ManageSimMessages.ViewStateNoSmsText);
			}else{
				messages.messageAdapter = null;
				messages.messageAdapter = new MessageListAdapter(this.activity, messages.cursor,
						messages.listView);
				messages.listView.setAdapter(messages.messageAdapter);
				ManageSimMessages.updateViewState(messages, ManageSimMessages.ViewStateMsgList);
			}
			messages.startManagingCursor(messages.cursor);
		}else{
			ManageSimMessages.updateViewState(messages, ManageSimMessages.ViewStateNoSmsText);
		}
	}
}
