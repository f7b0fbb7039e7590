/*
 * Holds one row's name view, detail view and avatar image, together with the SearchFriendAdapter
 * that created the holder.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.widget.ImageView;
import android.widget.TextView;

final class FriendViewHolder {
	TextView nameView,detailView;
	ImageView avatar;
	private SearchFriendAdapter adapter;
	FriendViewHolder(SearchFriendAdapter adapter2) {
		adapter = adapter2;
	}

}
