package com.huawei.hotalk.ui.chat.broadcastChat;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {

	ScrollStateListener(BroadcastChatActivity activity) {
		super();
		this.activity = activity;
	}
	
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState) {		
        switch (scrollState) {

        // When scrolling stops, atListBottom records whether the last row
        // is visible.
        case SCROLL_STATE_IDLE:
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                activity.atListBottom = true;
            } else {
                activity.atListBottom = false;
            }
            break;

        // A fling starts a reload with both flags false.
        case SCROLL_STATE_FLING:
            activity.reloadMessages(false, false);
            break;
        }
	}
	
	private BroadcastChatActivity activity;
	 
}
