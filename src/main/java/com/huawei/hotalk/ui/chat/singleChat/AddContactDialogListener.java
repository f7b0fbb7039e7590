/*
 * Dialog click handler that builds an insert-contact intent from the stored ContactRecord and
 * opens AddContactActivity for a result with request code 1000. The first key of aliases goes in
 * as the phone extra after StringUtil.formatPhoneNumber, the first element of numbers goes in as
 * the email extra, and the nickname goes in as the name. Each extra is added only when its value
 * is non-empty, and a null record makes the click do nothing.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.util.StringUtil;

final class AddContactDialogListener implements DialogInterface.OnClickListener {

    private final ContactRecord record;
    private SingleChatActivity activity;

    AddContactDialogListener(SingleChatActivity activity, ContactRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String value;
        Intent intent = new Intent("android.intent.action.INSERT", Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        // Each setType call replaces the type set before it, so the intent carries the raw_contact
        // type.
        intent.setType("vnd.android.cursor.dir/raw_contact");
        if (this.record != null) {
            if (this.record.aliases != null) {
                // The key taken is the first in the map's iteration order, so with several aliases
                // the choice follows that order.
                value = ((String[]) this.record.aliases.keySet().toArray(new String[0]))[0];
            } else {
                value = "";
            }
            String email;
            if (this.record.numbers != null) {
                email = ((String[]) this.record.numbers.toArray(new String[0]))[0];
            } else {
                email = "";
            }
            if (value != null && !"".equals(value)) {
                String phone = StringUtil.formatPhoneNumber(value);
                intent.putExtra("phone_type", 2);
                intent.putExtra("phone", phone);
            }
            if (email != null && !"".equals(email)) {
                intent.putExtra("email_type", 1);
                intent.putExtra("email", email);
            }
            if (!(this.record.nickname == null || "".equals(this.record.nickname))) {
                intent.putExtra("name", this.record.nickname);
            }
            // setClass makes the intent explicit, so AddContactActivity is started directly
            // instead of being resolved from the INSERT action.
            intent.setClass(this.activity, AddContactActivity.class);
            this.activity.startActivityForResult(intent, 1000);
        }
    }
}
