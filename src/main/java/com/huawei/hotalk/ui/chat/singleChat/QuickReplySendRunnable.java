package com.huawei.hotalk.ui.chat.singleChat;

import android.view.inputmethod.EditorInfo;

/**
 * Sends the text a quick reply put into the input, as the send key of the input would.
 */
final class QuickReplySendRunnable implements Runnable {
    private SingleChatActivity activity;

    QuickReplySendRunnable(SingleChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new SendEditorActionListener(this.activity).onEditorAction(this.activity.chatBodyInput,
                EditorInfo.IME_ACTION_SEND, null);
    }
}
