/*
 * Callback for a click on a recipient item and for an update to an array of drawable spans.
 */
package com.huawei.hotalk.util;

import com.huawei.hotalk.ui.message.ViewDrawableSpan;
import com.huawei.hotalk.ui.message.RecipientItem;

public interface MessageActionListener {
    void onMessageClick(RecipientItem recipientItem);

    void onMessagesUpdated(ViewDrawableSpan[] viewDrawableSpans, int arg);
}
