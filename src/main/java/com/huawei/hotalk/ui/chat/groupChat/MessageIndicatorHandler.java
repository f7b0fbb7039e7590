/*
 * Handles message 1111, which ChatTouchUpListener posts, by reading the pager's current screen. It
 * gives the matching one of four indicator images the "on" drawable and the other three the plain
 * one.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.os.Handler;
import android.os.Message;

import com.solnora.R;

final class MessageIndicatorHandler extends Handler
{
	private GroupChatActivity activity;
	
	MessageIndicatorHandler(GroupChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// A null message is ignored, and so are what codes other than 1111.
		if (msg != null)
		{
			switch (msg.what)
			{
				case 1111 :
				{
					// 高亮当前页对应的指示点
					int position = activity.pager.getCurrentScreen();
					
					// Only screens 0 through 3 are handled, and any other index leaves all four
					// images unchanged.
					if (0 == position)
					{
						// Every branch sets all four images, so the previously lit dot is reset
						// without being tracked.
						activity.pageIndicator1.setImageResource(R.drawable.yefu_on);
						activity.pageIndicator2.setImageResource(R.drawable.yefu);
						activity.pageIndicator3.setImageResource(R.drawable.yefu);
						activity.pageIndicator4.setImageResource(R.drawable.yefu);
					}
					else if (1 == position)
					{
						activity.pageIndicator2.setImageResource(R.drawable.yefu_on);
						activity.pageIndicator1.setImageResource(R.drawable.yefu);
						activity.pageIndicator3.setImageResource(R.drawable.yefu);
						activity.pageIndicator4.setImageResource(R.drawable.yefu);
					}
					else if (2 == position)
					{
						activity.pageIndicator3.setImageResource(R.drawable.yefu_on);
						activity.pageIndicator2.setImageResource(R.drawable.yefu);
						activity.pageIndicator1.setImageResource(R.drawable.yefu);
						activity.pageIndicator4.setImageResource(R.drawable.yefu);
					}
					else if (3 == position)
					{
						activity.pageIndicator4.setImageResource(R.drawable.yefu_on);
						activity.pageIndicator2.setImageResource(R.drawable.yefu);
						activity.pageIndicator1.setImageResource(R.drawable.yefu);
						activity.pageIndicator3.setImageResource(R.drawable.yefu);
					}
					
					break;
				}
			}
		}
	}
}
