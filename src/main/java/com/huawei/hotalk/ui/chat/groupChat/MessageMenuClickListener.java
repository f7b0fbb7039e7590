/*
 * Acts on a three-item message menu: 0 deletes, 1 forwards and 2 shows details through the
 * activity. Deletion removes the row at the index held in the view's tag, clears voice playback
 * entries when position is 3, and sets status 1. It then deletes the MMS when attempts is 2,
 * refreshes the session summary if the message is owned by the group address, and updates the
 * adapter's latest messages.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.DialogInterface;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

import dalvik.system.VMRuntime;

final class MessageMenuClickListener implements DialogInterface.OnClickListener {
	private MessageLongClickListener holder;
	private final OutboxMessage message;
	private final View view;
	private final int position;

	MessageMenuClickListener(MessageLongClickListener holder, OutboxMessage message, View view, int position) {
		this.holder = holder;
		this.message = message;
		this.view = view;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			// Read before the message is changed and used at the end to decide whether to refresh
			// the session summary.
			boolean assign = CommonUtil.isMessageOwnedBy(holder.activity.groupAddress, message.code, 0);
			if (view != null) {
				if (view.getTag() != null) {
					// The index stays -1 when the tag is not an Integer, and that value is still
					// passed to removeMessage.
					int index = -1;
					try {
						index = ((Integer) view.getTag()).intValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.activity.prepareAdapter();
					boolean remove = false;
					// Only messages with attempts 0 or above are removed from the adapter. For any
					// other value remove stays false, the error line is logged and the list is not
					// refreshed.
					if (message.attempts > 0) {
						holder.activity.prepareAdapter();
						remove = holder.activity.adapterRef.get().removeMessage(index);
					} else if (message.attempts == 0) {
						holder.activity.prepareAdapter();
						remove = holder.activity.adapterRef.get().removeMessage(index);
					}
					if (!remove) {
						Logger.log("john.doe", "remove message error!!!!1");
					} else {
						holder.activity.prepareAdapter();
						holder.activity.adapterRef.get().notifyDataSetChanged();
					}
				}
				// 删除后，从声音播放相关的集合中移除该消息
				if (position==3) {
						// voicePlayTimers is cleared only when voicePlayRates holds the code, not
						// when voicePlayViews alone does.
						if (holder.activity.voicePlayViews.containsKey(message.code)) {
							holder.activity.voicePlayViews.remove(Integer.valueOf(message.code));
						}
						if (holder.activity.voicePlayRates.containsKey(message.code)) {
							holder.activity.voicePlayRates.remove(Integer.valueOf(message.code));
							holder.activity.voicePlayTimers.remove(Integer.valueOf(message.code));
						}
				}
				VMRuntime.getRuntime().gcSoftReferences();
			}
			// Status 1 is set for the message code even when the view was null and no row was
			// removed.
			ChatManager.getInstance(holder.activity).setMessageStatus(message.code, 1);
			if (message.attempts == 2) {
				MmsHelper.init(holder.activity);
				// MMS removal is keyed by the message's flags value.
				MmsHelper.deleteMms(message.flags);
			}
			if (assign) {
				holder.activity.refreshSessionSummary();
			}
			
			// Runs after every delete, whether or not a row was removed above.
			holder.activity.prepareAdapter();
			holder.activity.adapterRef.get().updateLatestMessages();
		} else if (which == 1) {
			holder.activity.forwardMessage(message);
		} else if (which == 2) {
			holder.activity.showMessageDetail(message);
		}

	}

}
