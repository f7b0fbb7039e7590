/*
 * Handles a pick in the long-press menu of a message that contains phone numbers. The pick index
 * is decoded against the phones list. With n numbers, the first 2n items pair a dial entry and an
 * add-contact entry for each number. The four items after them copy the text, run message options
 * 0 and 1, or show the details. Each action goes through the activity reached from the long-click
 * listener.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

final class ContactActionDialogListener implements DialogInterface.OnClickListener {
    private PhoneNumberLongClickListener dialogContext;
    private final ArrayList phones;
    private final MessageItem message;
    private final View view;

    ContactActionDialogListener(PhoneNumberLongClickListener dialogContext, ArrayList phones, MessageItem message,
            View view) {
        this.dialogContext = dialogContext;
        this.phones = phones;
        this.message = message;
	    this.view = view;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // two entries per phone number (dial, add contact), then copy, the two message options and delete
        if (which < phones.size() * 2) {
            // Odd indexes are add-contact entries, and the phone is item (which + 1) / 2 - 1, so
            // which = 3 maps to phone 1.
            if (which % 2 == 1) {
                Intent intent = new Intent("android.intent.action.INSERT", Uri.withAppendedPath(Uri
                    .parse("content://com.android.contacts"), "contacts"));
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                intent.putExtra("phone_type", 2);
                intent.putExtra("phone", StringUtil.normalizePhone((String) phones.get((which + 1) / 2 - 1)));
                // The explicit class sends the insert intent to the app's own add-contact screen,
                // not to whatever handles the action system-wide.
                intent.setClass(dialogContext.activity.getApplicationContext(), AddContactActivity.class);
                dialogContext.activity.startActivity(intent);
            } else {
                // Even indexes dial, so which = 4 uses phone 2. DIAL opens the dialer with the
                // number filled in and does not place the call.
                Uri uri = Uri.parse("tel:" + (String) phones.get(which / 2));
                dialogContext.activity.startActivity(new Intent("android.intent.action.DIAL", uri));
            }
        } else if (which == phones.size() * 2) {
            dialogContext.activity.clipboardManager.setText(message.text);
        } else if (which == phones.size() * 2 + 1) {
        	dialogContext.activity.handleMessageOption(0, message, view);
        } else if (which == phones.size() * 2 + 2) {
        	dialogContext.activity.handleMessageOption(1, message, view);
        } else if (which == phones.size() * 2 + 3) {
        	dialogContext.activity.showMessageDetail(message);
        }
    }
}
