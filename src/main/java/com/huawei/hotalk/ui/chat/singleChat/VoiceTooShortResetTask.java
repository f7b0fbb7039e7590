/*
 * Runnable posted 2 s after a too-short voice recording. It hides the activity's alert layout,
 * reaching it through the handler's activity field.
 */
package com.huawei.hotalk.ui.chat.singleChat;

final class VoiceTooShortResetTask implements Runnable {
    private QuickReplyMessageHandler handler;

    VoiceTooShortResetTask(QuickReplyMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.activity.hideAnimatedLayout(this.handler.activity.animAlertLayout);
    }
}
