/*
 * Layout-size callback that treats a height change at the same width as the soft keyboard hiding
 * or showing. Each case sends message 144 to messageHandler with a Boolean, and shows or hides
 * smsMaskLayout, in some branches also setting or clearing its touch listener. applyBottomPadding
 * runs after every call, even when the width changed and neither case applies.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.os.Build;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.LayoutCallback;

final class KeyboardResizeListener implements LayoutCallback {
    private SingleChatActivity activity;

    KeyboardResizeListener(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChanged(int w, int h, int oldw, int oldh) {
        Logger.log("SingleChatActivity", "setonresizelistener");
        // Layout grew: the soft keyboard was hidden.
        if (h > oldh && w == oldw) {
            // A grown height still under 80% of the display height takes this branch. Example:
            // with a 1280 px display the limit is 1024, so h = 900 hides the mask and sends true.
            if (((float) h) < ((float) this.activity.getWindowManager().getDefaultDisplay().getHeight()) * 0.8f) {
                this.activity.smsMaskLayout.setVisibility(View.GONE);
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(144, true));
            } else if (this.activity.overlayDisabled) {
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(144, true));
            } else {
                this.activity.smsMaskLayout.setVisibility(View.VISIBLE);
                this.activity.smsMaskLayout.setOnTouchListener(this.activity);
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(144, false));
            }
        }
        // Layout shrank: the soft keyboard was shown.
        if (h < oldh && w == oldw) {
            // Build.VERSION.SDK is the API level as a string. Above 13 the mask shows unless
            // overlaySuppressed is set, and overlayForced gives the same result on lower levels.
            if ((this.activity.overlayForced || Integer.parseInt(Build.VERSION.SDK) > 13) && !this.activity.overlaySuppressed) {
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(144, false));
                this.activity.onSoftInputShown();
                this.activity.smsMaskLayout.setVisibility(View.VISIBLE);
            } else {
                this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(144, true));
                this.activity.smsMaskLayout.setVisibility(View.GONE);
                this.activity.smsMaskLayout.setOnTouchListener(null);
            }
        }
        this.activity.applyBottomPadding();
    }
}
