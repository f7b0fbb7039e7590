/*
 * Holds the views of one group list row, including the four head images, the name, time, unread
 * and draft text and the status, so the adapter can fill a row through one object.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class GroupItemViewHolder {
	
	private GroupListAdapter adapter;
	
	GroupItemViewHolder(GroupListAdapter adapter){
		this.adapter = adapter;
	}

    RelativeLayout headsLayout;
    ImageView head1;
	ImageView head2;
	ImageView head3;
	ImageView head4;
	TextView nameView;
	TextView logView;
	ImageView contentView;
	TextView timeView ;
    TextView unreadView;
    TextView draftView;
	TextView statusView;
	ImageView notifyCloseIcon;
	RelativeLayout itemLayout;
    RelativeLayout itemView;
}
