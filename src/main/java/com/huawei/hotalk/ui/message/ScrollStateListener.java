/*
 * Scroll listener that calls toggleInputMode(false, false) on every scroll-state change, idle
 * included, while the per-frame onScroll callbacks are ignored.
 */
package com.huawei.hotalk.ui.message;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {
	private NewMessageActivity activity;

	ScrollStateListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
		activity.toggleInputMode(false, false);
	}
}
