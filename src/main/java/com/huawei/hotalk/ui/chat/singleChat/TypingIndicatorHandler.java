/*
 * Animates the peer-typing title by stepping through six frames, messages 1 to 6, each one posting
 * the next after 180 ms, so the cycle repeats about every 1080 ms. Each frame sets titleView's
 * background and text. The backgrounds run 100, 80, 60, 40, 60, 80, and the text moves from one to
 * two to three. The cycle starts from message 1, which ActivityBarHandler sends after showing
 * footerView. It stops at the first frame that finds footerView not visible.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.settings.XmppConnectionManager;

final class TypingIndicatorHandler extends Handler {
    private SingleChatActivity activity;

    TypingIndicatorHandler(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg != null) {
            super.handleMessage(msg);
            // The frames keep cycling only while the typing layout is shown
            boolean isLayoutVisible = activity.footerView.getVisibility() == View.VISIBLE;
            switch (msg.what) {
            // Frame 1 is the only frame that also checks the XMPP connection. When footerView is
            // hidden or the connection is down, it sends 115 to messageHandler instead of going
            // on.
            case 1:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_100);
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_one));
                if (!isLayoutVisible || !XmppConnectionManager.getInstance().isConnected()) {
                    activity.messageHandler.sendMessage(activity.messageHandler.obtainMessage(115));
                    return;
                } else {
                    sendEmptyMessageDelayed(2, 180);
                    return;
                }
            case 2:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_80);
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_one));
                // Frames 2 to 6 stop silently when footerView is hidden, so a new start from
                // message 1 is needed.
                if (isLayoutVisible) {
                    sendEmptyMessageDelayed(3, 180);
                    return;
                }
                return;
            case 3:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_60);
                // The text changes only on frames 1, 3 and 5; frames 2, 4 and 6 repeat it with a
                // new background.
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_two));
                if (isLayoutVisible) {
                    sendEmptyMessageDelayed(4, 180);
                    return;
                }
                return;
            case 4:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_40);
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_two));
                if (isLayoutVisible) {
                    sendEmptyMessageDelayed(5, 180);
                    return;
                }
                return;
            case 5:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_60);
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_three));
                if (isLayoutVisible) {
                    sendEmptyMessageDelayed(6, 180);
                    return;
                }
                return;
            case 6:
                activity.titleView.setBackgroundResource(R.drawable.dialog_box_typing_80);
                activity.titleView.setText(this.activity.getString(R.string.chat_writing_three));
                if (isLayoutVisible) {
                    // Frame 6 returns to frame 1, closing the loop and repeating the connection
                    // check.
                    sendEmptyMessageDelayed(1, 180);
                    return;
                }
                return;
            // Not part of the cycle: hides the send-mode hint that toggleSendMode shows for 3 s and
            // then lets the activity show the formula button again.
            case 101010:
                activity.formularAlert.setVisibility(View.GONE);
                this.activity.updateInputHint();
                return;
            }
        }
    }
}
