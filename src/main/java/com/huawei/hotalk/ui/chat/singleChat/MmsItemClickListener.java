/*
 * Handles taps on a multimedia message. In select mode it toggles the item in selectedItems, keyed
 * by dateMillis. For protocol 11 it starts a download. Otherwise it opens SlideShowActivity with
 * the thread id and with the thumb as the subject.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.mms.SlideShowActivity;

final class MmsItemClickListener implements View.OnClickListener {
    private SingleChatActivity activity;
    private final MessageItem  message;
    private final TextView     textView;

    MmsItemClickListener(SingleChatActivity singleChatActivity, MessageItem item, TextView tv) {
        activity = singleChatActivity;
        message = item;
        textView = tv;
    }

    @Override
    public final void onClick(View v) {
        if (activity.deleteMode) {
            if (activity.selectedItems.containsKey(message.dateMillis)) {
                activity.selectedItems.remove(message.dateMillis);
            } else {
                activity.selectedItems.put(message.dateMillis, message);
            }
            activity.updateSelection();
            ((ChatMessageAdapter) activity.adapterRef.get()).notifyDataSetChanged();
            return;
        } else if (message.protocol == 11) {
            // downloadingItems keeps the same download from starting twice. The item is added
            // after the label changes to the downloading text. Nothing here removes it, so later
            // taps on that item return at once.
            if (activity.downloadingItems.contains(message))
                return;
            Uri uri = Uri.parse(message.uriText);
            textView.setText(activity.getString(R.string.mms_down_loading));
            activity.downloadingItems.add(message);
            MessageSender.getInstance().saveSms(message.nameText, uri);
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra("slide_show_mid", message.threadId);
            intent.putExtra("slide_show_subject", message.thumb);
            intent.setClass(activity, SlideShowActivity.class);
            activity.startActivity(intent);
            return;
        }
    }
}
