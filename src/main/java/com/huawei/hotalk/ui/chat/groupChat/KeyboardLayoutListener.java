/*
 * Reacts to layout size changes of the chat screen, read from the callback's arguments. It shows
 * or hides the touch mask and posts message 144 with a boolean to the activity's main handler. The
 * grow branch and the shrink branch each run only when left equals right.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Build;
import android.view.View;

import com.huawei.hotalk.ui.LayoutCallback;

final class KeyboardLayoutListener implements LayoutCallback
{
	private GroupChatActivity activity;
	
	KeyboardLayoutListener(GroupChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onLayoutChanged(int left, int top, int right, int oldBottom) {
		// 布局高度变大
		if ((top > oldBottom) && (left == right))
		{
			// The threshold is 80% of the display height: on an 800 px display, a top below 640
			// hides the mask and posts true.
			if (top < activity.getWindowManager().getDefaultDisplay().getHeight()*0.8f)
			{
				activity.touchMask.setVisibility(View.GONE);
				activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(144, true));
			} else {
				// Near full height, an open input panel still posts true; otherwise the mask is
				// shown and the activity takes its touches.
				if (activity.inputPanelShown)
				{
					activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(144, true));
				} else {
					activity.touchMask.setVisibility(View.VISIBLE);
					activity.touchMask.setOnTouchListener(activity);
					activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(144, false));
				}
			}
		}

		// 布局高度变小
		if ((top < oldBottom) && (left == right))
		{
			// This reads as (no resize support and SDK 13 or lower) or pick mode, so pick mode
			// alone is enough to take this branch.
			if ((!activity.resizeSupported) && (Integer.parseInt(Build.VERSION.SDK) <= 13) || (activity.pickMode))
			{
				activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(144, true));
				activity.touchMask.setVisibility(View.GONE);
				activity.touchMask.setOnTouchListener(null);
			}
			else
			{	
				activity.mainHandler.sendMessage(activity.mainHandler.obtainMessage(144, false));
				activity.exitPickMode();
				activity.touchMask.setVisibility(View.VISIBLE);
			}
		}
		// Runs on every callback, including when top equals oldBottom or left differs from right
		// and neither branch ran.
		activity.measureFullScreen();
	}
}
