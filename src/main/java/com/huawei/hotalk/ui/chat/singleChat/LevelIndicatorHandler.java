/*
 * Keeps the four page dots under the face picker in step with faceScrollLayout. On message 1111 it
 * reads the current screen, shows the yefu_on image on the matching dot and shows yefu on the
 * other three.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;

import com.solnora.R;

final class LevelIndicatorHandler extends Handler {
    private SingleChatActivity activity;

    LevelIndicatorHandler(SingleChatActivity chatActivity) {
        super();
        activity = chatActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any other what value is ignored.
        switch (msg.what) {
        case 1111:
            // The screen index is read when the message is handled, not when it was sent. Screen
            // 2, for example, lights pageIndicator3.
            int wifiLevel = this.activity.faceScrollLayout.getCurrentScreen();
            if (wifiLevel == 0) {
                this.activity.pageIndicator1.setImageResource(R.drawable.yefu_on);
                this.activity.pageIndicator2.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator3.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator4.setImageResource(R.drawable.yefu);
            } else if (1 == wifiLevel) {
                this.activity.pageIndicator2.setImageResource(R.drawable.yefu_on);
                this.activity.pageIndicator1.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator3.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator4.setImageResource(R.drawable.yefu);
            } else if (2 == wifiLevel) {
                this.activity.pageIndicator3.setImageResource(R.drawable.yefu_on);
                this.activity.pageIndicator4.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator2.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator1.setImageResource(R.drawable.yefu);
            } else if (3 == wifiLevel) {
                this.activity.pageIndicator4.setImageResource(R.drawable.yefu_on);
                this.activity.pageIndicator3.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator2.setImageResource(R.drawable.yefu);
                this.activity.pageIndicator1.setImageResource(R.drawable.yefu);
            }
        // Screens outside 0 to 3 leave all four dots as they were, and the empty default adds
        // nothing.
        default:
        }
    }
}
