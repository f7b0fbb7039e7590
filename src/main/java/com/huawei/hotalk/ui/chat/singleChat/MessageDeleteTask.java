/*
 * Runnable that, on whatever thread runs it, calls SmsFacade.getInstance with the quick reply
 * activity and then the static setFlag with the SMS record's index.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;

final class MessageDeleteTask implements Runnable {
    private final SmsRecord item;
    private QuickReplyActivity activity;

    MessageDeleteTask(QuickReplyActivity activity2, SmsRecord item2) {
    	activity = activity2;
        item = item2;
    }

    @Override
    public final void run() {
        SmsFacade.getInstance(activity);
        SmsFacade.setFlag(item.index);
    }
}
