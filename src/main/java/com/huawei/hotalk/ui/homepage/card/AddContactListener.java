/*
 * Pre-fills a new contact from the contact shown on a ContactCardActivity and opens
 * AddContactActivity when the dialog button is pressed. Up to three numbers, the first email and a
 * name or nickname go in as extras, and the outcome returns under request code 1000.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.util.StringUtil;

import java.util.Collection;

final class AddContactListener implements android.content.DialogInterface.OnClickListener {

    private ContactCardActivity activity;

    AddContactListener(ContactCardActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");
        String email = null;
        // With no contact on the card, nothing is launched and the click is ignored.
        if (activity.contact != null) {
            if (activity.contact.numberMap != null) {
                // The numbers are the map's keys, so the key set's iteration order decides which
                // number becomes the primary phone.
                Collection<String> list = activity.contact.numberMap.keySet();
                if (list != null) {
                    String[] keys = {"phone", "secondary_phone", "tertiary_phone"};
                    String[] types = {"phone_type", "secondary_phone_type", "tertiary_phone_type"};
                    // Caps the copy at the three slot names; for example, five keys fill phone,
                    // secondary_phone and tertiary_phone and drop two, while two keys fill only
                    // the first two slots.
                    int size = 3;
                    if (list.size() <= 3) {
                        size = list.size();
                    }
                    for (int index = 0; index < size; index++) {
                        // 2 means "Mobile" type
                        intent.putExtra(types[index], 2);
                        // Each pass builds a fresh array from the key set and passes the entry at
                        // index through StringUtil.toPhoneNumber.
                        intent.putExtra(keys[index], StringUtil.toPhoneNumber(list.toArray()[index].toString()));
                    }
                }
            }

            if (activity.contact.emails != null) {
                String[] emaiList = (String[]) activity.contact.emails.toArray(new String[0]);
                // Only the first address is passed; null emails leave email empty, so no email extra
                // is added.
                email = emaiList.length > 0 ? emaiList[0] : "";
            } else {
                email = "";
            }

            if (email != null && !"".equals(email)) {
                // 1 means "Home" type
                intent.putExtra("email_type", 1);
                intent.putExtra("email", email);
            }
            // 拼装姓名（昵称）
            if (activity.contact.name != null && !"".equals(activity.contact.name)) {
                intent.putExtra("name", activity.contact.name);
            } else if (activity.contact.nickname != null && !"".equals(activity.contact.nickname)) {
                // 没有真实姓名，用显示名称
                intent.putExtra("name", activity.contact.nickname);
            }
            // Setting the class makes the intent explicit, so the insert goes to
            // AddContactActivity rather than to a system-chosen app.
            intent.setClass(activity.appContext, AddContactActivity.class);
            activity.startActivityForResult(intent, 1000);
        }
    }

}
