/*
 * Creates a contact group from the name typed in a dialog. The trimmed name is checked against the
 * group names held by LocalContactCache's source; a new name is inserted as a visible row in the
 * platform contacts Groups table and then registered with the source under an offset id. A
 * do-while(false) block lets each failure break out with a result code: 1 created, 0 name already
 * taken, -1 failure. The code after the block turns that code into a contact refresh or a toast.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.logic.contact.LocalContactCache;

import java.util.Iterator;

final class CreateGroupListener implements android.content.DialogInterface.OnClickListener {

    CreateGroupListener(ContactsClickListener clickListener, EditText input) {
        super();
        owner = clickListener;
        nameInput = input;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        int ret = 0;
        // Runs before validation, so the keyboard is hidden in every outcome, including an empty
        // name.
        ContactsActivity.hideSoftInput(owner.activity);
        String newGroupName = nameInput.getText().toString().trim();
        if (!newGroupName.equals("")) {
            // Recorded before any check; only the duplicate-name branch clears it again, so after
            // a -1 failure it stays set.
            owner.activity.pendingGroupName = newGroupName;
            Context context = owner.activity.appContext;
            boolean included = false;
            do {
                // newGroupName cannot be null here, having just come from trim, so only a missing
                // application context reaches this -1.
                if ((context == null) || (newGroupName == null)) {
                    Logger.log("GroupOperate", "Indispensable variables can not be null.");
                    ret = -1;
                    break;
                }
                LocalContactCache localContactCache = LocalContactCache.getInstance(context);
                if (LocalContactCache.getSource() == null) {
                    Logger.log("GroupOperate", "LocalContactManager.getContactGroups() is null.");
                    ret = -1;
                    break;
                } else {
                    included = false;
                    // Linear scan over every existing name that ends at the first exact,
                    // case-sensitive match; an empty list leaves included false.
                    Iterator<String> iterator = LocalContactCache.getSource().getContacts().iterator();
                    String name;
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        } 
                        name = iterator.next();
                        included = name.equals(newGroupName);
                    } while(!included);

                    if (!included) {
                        ContentValues groupValues = new ContentValues();
                        groupValues.put("title", newGroupName);
                        groupValues.put("group_visible", Integer.valueOf(1));
                        // The provider returns the new row's URI, or null when the insert fails.
                        Uri returnUri = context.getContentResolver().insert(
                                android.provider.ContactsContract.Groups.CONTENT_URI, groupValues);
                        if (returnUri == null) {
                            Logger.log("GroupOperate", "new group failed.");
                            ret = -1;
                            break;
                        }
                        // stored group ids are offset by 10 from the provider's row id
                        int newGroupId = Integer.valueOf(returnUri.getLastPathSegment()).intValue();
                        // For example, a returned URI ending in 7 is stored as group id 17. A last
                        // path segment that isn't an integer throws NumberFormatException out of
                        // onClick.
                        newGroupId += 10;
                        LocalContactCache.getSource().addContactGroup(Integer.valueOf(newGroupId),
                                newGroupName);
                        ret = 1;
                        break;
                    } else {
                        Logger.log("GroupOperate", "the group name has existed.");
                        ret = 0;
                    }
                }
            } while (false);
            
            // Duplicate clears the pending name and shows group_existed; success refreshes the
            // list; any other code shows execution_fail.
            if(ret == 0) {
                owner.activity.pendingGroupName = null;
                ContactsActivity.showToast(owner.activity, owner.activity.appContext.getString(R.string.group_existed));
            } else if (ret == 1) {
                owner.activity.refreshContacts();
            } else {
                ContactsActivity.showToast(owner.activity, owner.activity.appContext.getString(R.string.execution_fail));
            }
        } else {
            ContactsActivity.showToast(owner.activity, owner.activity.appContext.getString(R.string.group_name_null));
        }
    }

    private ContactsClickListener owner;
    private final EditText nameInput;
}
