package com.huawei.hotalk.logic.chat;

import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

/**
 * Updates the playing message's state and remaining time from the progress and stop messages
 * posted during voice playback.
 * 
 */
final class ProgressHandler extends Handler {

    /**
     * Reference to the containing audio player instance
     */
    private VoicePlayer owner;

    /**
     * Creates a new <code>ProgressHandler</code> instance bound to the given
     * <code>VoicePlayer</code>.
     * 
     * @param parent reference to the containing <code>VoicePlayer</code> instance
     */
    ProgressHandler(VoicePlayer parent) {
        // The no-argument Handler binds to the Looper of the thread that creates the VoicePlayer.
        super();
        this.owner = parent;
    }

    /**
     * Processes progress and stop messages.
     * 
     * @param msg message with the type and, for progress updates, the elapsed seconds
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 999:
                // 999 and 80 must match MSG_PROGRESS and MSG_RESET in VoicePlayer. For 999, obj
                // must be an Integer of elapsed seconds.
                int elapsed = (Integer) msg.obj;
                // The cast depends on isChatMessage matching the type of currentMedia set in
                // play().
                if (owner.isChatMessage) {
                    ((MessageItem)owner.currentMedia).read = true;
                } else {
                    ((OutboxMessage)owner.currentMedia).sent = true;
                }
                if (owner.isChatMessage) {
                    // Remaining time is shown as mm:ss, e.g. duration 75 with elapsed 10 gives 65,
                    // shown as "01:05". For chat messages a negative remainder shows "00:00".
                    if (owner.duration - elapsed >= 0) {
                        ((MessageItem)owner.currentMedia).address = CommonUtil.padTwoDigits((owner.duration - elapsed) / 60) + ":" + CommonUtil.padTwoDigits((owner.duration - elapsed) % 60);
                    } else {
                        ((MessageItem)owner.currentMedia).address = "00:00";
                    }
                    HandlerRegistry.send(2, 100036, owner.currentMedia);
                } else {
                    ((OutboxMessage)owner.currentMedia).error = CommonUtil.padTwoDigits((owner.duration - elapsed) / 60) + ":" + CommonUtil.padTwoDigits((owner.duration - elapsed) % 60);
                    HandlerRegistry.send(3, 100036, owner.currentMedia);
                }
                break;
            case 80:
                // The reset clears the playing flag of the message it carries (obj) and restores
                // its text from folder or ext.
                if (msg.obj instanceof MessageItem) {
                    ((MessageItem)msg.obj).read = false;
                    ((MessageItem)msg.obj).address = ((MessageItem)msg.obj).folder;
                    HandlerRegistry.send(2, 100035, msg.obj);
                } else {
                    ((OutboxMessage)msg.obj).sent = false;
                    ((OutboxMessage)msg.obj).error = ((OutboxMessage)msg.obj).ext;
                    HandlerRegistry.send(3, 100035, msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
