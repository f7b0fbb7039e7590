/*
 * Hides the soft keyboard on every scroll state change. When scrolling stops, it records in the
 * activity's atBottom flag whether the last list row is visible.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener
{
	private GroupChatActivity activity;
	
	ScrollStateListener(GroupChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.hideSoftKeyboard(false, false);
		switch (scrollState)
		{
		// With 20 rows, a last visible position of 19 sets atBottom and 18 clears it.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 记录列表是否停在最后一条
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				activity.atBottom = true;
			} else {
				activity.atBottom = false;
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			activity.hideSoftKeyboard(false, false);
			break;
		}
	}
}
