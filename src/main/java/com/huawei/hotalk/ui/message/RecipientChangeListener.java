/*
 * Listener for recipient span events. A clicked recipient's normalized number is reported removed
 * to recipientHelper. A deleted span's number is removed from recipientList and recipientStatus,
 * the helper is told, and the UI handler gets 120107 with arg2 30 and 121600, plus 81530 when the
 * list becomes empty.
 */
package com.huawei.hotalk.ui.message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.util.MessageActionListener;
import com.huawei.hotalk.util.StringUtil;

final class RecipientChangeListener implements MessageActionListener {
	private NewMessageActivity activity;

	RecipientChangeListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onMessageClick(RecipientItem recipientItem) {
		Logger.log("alex.moore", "Recipient name: " + recipientItem.displayName);
		// Recipients without a number are ignored.
		if (recipientItem.number != null) {
			activity.recipientHelper.onNumberRemoved(StringUtil.normalizeNumber(recipientItem.number.toString()));
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120107, 0, 30));
		}
	}

	@Override
	public final void onMessagesUpdated(ViewDrawableSpan[] spanArray, int position) {
		Logger.log("NewMessageActivity", "onDeleted(CmImageSpan[] spanArray, int position)");
		// A null array or a position outside the array is ignored, so no index error is raised.
		if (spanArray != null && position < spanArray.length && position >= 0) {
			String address = spanArray[position].getFirstText();
			// Only the first entry whose number matches by isSameNumber is removed; breaking right
			// away also avoids skipping the element that shifts into index i.
			for (int i = 0; i < activity.recipientList.size(); i++) {
				if (StringUtil.isSameNumber(address, activity.recipientList.get(i).number.toString())) {
					activity.recipientList.remove(i);
					break;
				}
			}
			String normalizedAddress = StringUtil.normalizeNumber(address);
			// recipientStatus is looked up with the normalized form, so the raw span text is
			// normalized first.
			if (activity.recipientStatus.containsKey(normalizedAddress)) {
				activity.recipientStatus.remove(normalizedAddress);
			}
			if (activity.recipientList.size() == 0) {
				activity.uiHandler.sendEmptyMessage(81530);
			}
			activity.recipientHelper.onNumberRemoved(normalizedAddress);
			activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(120107, 0, 30));
			activity.uiHandler.sendEmptyMessage(121600);
		}
	}
}
