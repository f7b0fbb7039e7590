/*
 * Keeps the four page-indicator dots of the face pager in step with its current screen. On what
 * 1112, the dot matching the current screen gets the highlighted image and the other three get the
 * plain one. 1112 is also the code the touch listener in this package posts 100 ms after a finger
 * lifts.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Handler;
import android.os.Message;

import com.solnora.R;

final class QuickReplyTabHandler extends Handler {
    private QuickReplyActivity activity;

    QuickReplyTabHandler(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int currentScreen;
        switch (msg.what) {
            case 1112:
                // The screen is read when the message arrives, not when it was posted, so it
                // reflects where the pager settled.
                currentScreen = this.activity.faceScrollLayout2.getCurrentScreen();
                if (currentScreen == 0) {
                    this.activity.pageDot1.setImageResource(R.drawable.yefu_on);
                    this.activity.pageDot2.setImageResource(R.drawable.yefu);
                    this.activity.pageDot3.setImageResource(R.drawable.yefu);
                    this.activity.pageDot4.setImageResource(R.drawable.yefu);
                } else if (1 == currentScreen) {
                    this.activity.pageDot2.setImageResource(R.drawable.yefu_on);
                    this.activity.pageDot1.setImageResource(R.drawable.yefu);
                    this.activity.pageDot3.setImageResource(R.drawable.yefu);
                    this.activity.pageDot4.setImageResource(R.drawable.yefu);
                } else if (2 == currentScreen) {
                    this.activity.pageDot3.setImageResource(R.drawable.yefu_on);
                    this.activity.pageDot4.setImageResource(R.drawable.yefu);
                    this.activity.pageDot2.setImageResource(R.drawable.yefu);
                    this.activity.pageDot1.setImageResource(R.drawable.yefu);
                } else if (3 == currentScreen) {
                    this.activity.pageDot4.setImageResource(R.drawable.yefu_on);
                    this.activity.pageDot3.setImageResource(R.drawable.yefu);
                    this.activity.pageDot2.setImageResource(R.drawable.yefu);
                    this.activity.pageDot1.setImageResource(R.drawable.yefu);
                }
                break;
            default:
                break;
        }
    }
}
