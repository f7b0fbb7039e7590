package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.util.StringUtil;

/**
 * Positive button of the "add to contacts" dialog of a SIM message row: opens AddContactActivity
 * with the row's address as the phone number.
 */
final class AddContactConfirmListener implements DialogInterface.OnClickListener {
    private MessageListAdapter owner;
    private final String address;

    AddContactConfirmListener(MessageListAdapter owner, String address) {
        this.owner = owner;
        this.address = address;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/raw_contact");
        if (address != null && !"".equals(address)) {
            intent.putExtra("phone_type", 2);
            intent.putExtra("phone", StringUtil.formatPhoneNumber(address));
        }
        intent.setClass(owner.context, AddContactActivity.class);
        owner.context.startActivity(intent);
    }
}
