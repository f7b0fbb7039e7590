/*
 * Applies list updates to RecommendFriendActivity by message code, reading and replacing the
 * activity's adapter, friendItems and friendList fields directly. Codes 2, 3 and 143 only redraw
 * the list. Code 4 appends the MessageItem in obj and then queues 110, which scrolls to the last
 * row. Code 117 reloads friendItems from ChatManager's conversations and builds and attaches the
 * adapter on first use. A code 4 message that arrives while adapter is null is dropped, item
 * included.
 */
package com.huawei.hotalk.ui.chat;

import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;

final class RecommendFriendHandler extends Handler {
    private RecommendFriendActivity activity;

    RecommendFriendHandler(RecommendFriendActivity recommendFriendActivity) {
        this.activity = recommendFriendActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 2:
            case 3:
            case 143:
                if (!(this.activity.adapter == null)) {
                    this.activity.adapter.notifyDataSetChanged();
                }
                break;
            case 4:
                MessageItem messageItem = (MessageItem) message.obj;
                if (!(messageItem == null || this.activity.adapter == null)) {
                    this.activity.friendItems.add(messageItem);
                    this.activity.adapter.notifyDataSetChanged();
                    sendEmptyMessage(110);
                }
                break;
            case 110:
                // Scrolls only when there are at least two rows: with a count of 1, 1 - 1 = 0
                // fails the test, and with a count of 5 the selection moves to row 4.
                if (!(this.activity.friendList == null || this.activity.adapter == null || this.activity.adapter.getCount() - 1 <= 0)) {
                    this.activity.friendList.setSelection(this.activity.adapter.getCount() - 1);
                }
                break;
            case 117:
                this.activity.friendItems = ChatManager.getInstance(this.activity).getConversations();
                // The adapter is built and given the list only on the first reload; later reloads
                // just redraw it.
                if (this.activity.adapter == null) {
                    this.activity.adapter = new RecommendFriendAdapter(this.activity, this.activity, this.activity.friendItems);
                    this.activity.friendList.setAdapter(this.activity.adapter);
                    this.activity.adapter.setItems(this.activity.friendItems);
                    // Only the first build scrolls to the newest row.
                    this.activity.handler.sendEmptyMessage(110);
                } else if (this.activity.friendList != null) {
                    this.activity.adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }
}
