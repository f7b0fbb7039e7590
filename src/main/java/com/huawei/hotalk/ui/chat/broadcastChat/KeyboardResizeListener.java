/*
 * Watches layout size changes on the chat screen and acts only when the height changes while the
 * width stays the same. It tells uiHandler through message 144 with a Boolean, and shows or hides
 * selectButtonLayout along with its touch listener. A change that also alters the width skips both
 * branches. updateMenuState runs after every call.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.os.Build;
import android.view.View;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.ui.LayoutCallback;

final class KeyboardResizeListener implements LayoutCallback {
    private BroadcastChatActivity activity;

    KeyboardResizeListener(BroadcastChatActivity broadcastChatActivity) {
        this.activity = broadcastChatActivity;
    }

    @Override
    public final void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
        Logger.log("BroadcastChatActivity", "setonresizelistener");
        if (height > oldHeight && width == oldWidth) {
            // The layout grew but is still under 80% of the screen height. With a 1000 px display,
            // 700 px takes this branch and 850 px does not.
            if (((float) height) < 0.8f * ((float) this.activity.getWindowManager().getDefaultDisplay().getHeight())) {
                this.activity.selectButtonLayout.setVisibility(View.GONE);
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(144, Boolean.valueOf(true)));
            } else if (this.activity.menuOpened) {
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(144, Boolean.valueOf(true)));
            } else {
                // Full height with no menu: the buttons show and receive touches through the
                // activity, and false is sent.
                this.activity.selectButtonLayout.setVisibility(View.VISIBLE);
                this.activity.selectButtonLayout.setOnTouchListener(this.activity);
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(144, Boolean.valueOf(false)));
            }
        }
        // The height shrank while the width stayed the same. With cameraPending or SDK above
        // 13, the overlay is shown unless keyboardShown is set.
        if (height < oldHeight && width == oldWidth) {
            if ((this.activity.cameraPending || Integer.parseInt(Build.VERSION.SDK) > 13) && !this.activity.keyboardShown) {
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(144, Boolean.valueOf(false)));
                this.activity.updateBottomBar(true);
                this.activity.selectButtonLayout.setVisibility(View.VISIBLE);
            } else {
                this.activity.uiHandler.sendMessage(this.activity.uiHandler.obtainMessage(144, Boolean.valueOf(true)));
                this.activity.selectButtonLayout.setVisibility(View.GONE);
                this.activity.selectButtonLayout.setOnTouchListener(null);
            }
        }
        this.activity.updateMenuState();
    }
}
