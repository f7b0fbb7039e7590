/*
 * Tracks in isListAtBottom whether the chat list last came to rest at its bottom.
 * ActivityBarHandler reads that flag before asking messageHandler for 110. A fling also calls
 * updateInputState with both flags false.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {
    private SingleChatActivity activity;

    ScrollStateListener(SingleChatActivity chatActivity) {
        activity = chatActivity;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // The flag is set only when scrolling stops, with the last item
        // visible.
        case SCROLL_STATE_IDLE:
            // With 20 rows, a last visible position of 19 sets the flag and 18 clears it.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                this.activity.isListAtBottom = true;
                return;
            } else {
                this.activity.isListAtBottom = false;
                return;
            }
        // Touch scrolling does nothing.
        case SCROLL_STATE_FLING:
            SingleChatActivity.updateInputState(this.activity, false, false);
            return;
        default:
            return;
        }
    }
}
