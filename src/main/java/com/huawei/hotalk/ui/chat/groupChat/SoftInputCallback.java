/*
 * Resets the activity's input state when the soft input callback finishes. Outside voice mode, it
 * shows the attach bar if the attach panel is visible and the text input bar otherwise, hiding the
 * voice bar in both cases.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

import com.huawei.hotalk.ui.chat.OnFinishCallback;
import com.lorvitro.android.util.log.Logger;

final class SoftInputCallback implements OnFinishCallback
{
	private GroupChatActivity activity;
	
	SoftInputCallback(GroupChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onFinish() {
    	activity.resetInputState();
		// resetInputState above runs even when chatListView is null, and only the bar changes
		// depend on it.
		if (activity.chatListView != null)
		{
			if(!activity.voiceMode)
			{
				if (activity.attachPanel.getVisibility() == View.VISIBLE) {
					activity.attachBar.setVisibility(View.VISIBLE);
					activity.voiceBar.setVisibility(View.GONE);
					activity.inputBar.setVisibility(View.GONE);
				} else {
					activity.voiceBar.setVisibility(View.GONE);
					activity.inputBar.setVisibility(View.VISIBLE);
				}
			}

			Logger.log("GroupChatActivity", "onSoftInputHide-------");
		}
    }
}
