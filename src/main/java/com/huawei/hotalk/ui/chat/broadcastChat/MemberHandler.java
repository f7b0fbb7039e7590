/*
 * Handler that refreshes the broadcast member screen when it receives message code 2; every other
 * code is ignored.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;

final class MemberHandler extends Handler{
    private BroadcastMemberActivity activity;

    MemberHandler(BroadcastMemberActivity activity) {
    	this.activity = activity;
    }

    public final void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
	        case 2:
	            // The first refresh builds the grid, and later refreshes only tell the existing
	            // adapter that its data changed.
	            if (activity.adapter != null) {
	            	activity.adapter.notifyDataSetChanged();
	            } else {
	            	activity.setupGridView();
	            }
	            if (activity.titleView != null) {
	                // With more than one member the count is appended to the title, so 5 members
	                // give the list title followed by (5人). One or zero members show the plain
	                // title.
	                if (1 < activity.memberList.size()) {
	                	activity.titleView.setText(activity.appContext.getString(R.string.chat_broadcast_member_list) +'('+ activity.memberList.size() + "人)");
	                } else {
	                	activity.titleView.setText(R.string.chat_broadcast_member_list);
	                }
	            } else {
	                Logger.log("BroadcastMemberActivity", "error: title can not be null");
	            }
    	    default:
    	        return;
	    }
    }
}
