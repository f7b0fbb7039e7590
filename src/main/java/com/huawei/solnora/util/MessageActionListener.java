package com.huawei.solnora.util;

import com.huawei.solnora.ui.message.ViewDrawableSpan;
import com.huawei.solnora.ui.message.RecipientItem;

/**
 * Receives taps on a recipient item and updates to the displayed spans.
 */
public interface MessageActionListener {
    void onMessageClick(RecipientItem recipientItem);

    void onMessagesUpdated(ViewDrawableSpan[] viewDrawableSpans, int arg);
}
