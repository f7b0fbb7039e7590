/*
 * Renames the activity's current group to the name typed in a dialog. After trimming, an empty
 * name or one equal to the current name gets a toast; otherwise a do-while(false) block checks the
 * name against every group name in LocalContactCache's source, updates the title of the matching
 * row in the platform contacts Groups table, then renames the group in the source. Each failure
 * breaks out with a code that the final branch turns into a refresh or a toast.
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

final class RenameGroupListener implements android.content.DialogInterface.OnClickListener {

    RenameGroupListener(ContactsActivity contactsActivity, EditText input) {
        super();
        activity = contactsActivity;
        nameInput = input;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        int ret = 0;
        ContactsActivity.hideSoftInput(activity);
        String newName = nameInput.getText().toString().trim();
        if (newName != null && !"".equals(newName)) {
            // Renaming to the same name shows group_existed without touching the provider.
            if (newName.equals(activity.currentGroupName)) {
                ContactsActivity.showToast(activity,activity.appContext.getString(R.string.group_existed));
            } else {
                Context context = activity.appContext;
                String oldName = activity.currentGroupName;
                boolean nameTaken = false;
                do {
                    if (context == null) {
                        Logger.log("GroupOperate", "Indispensable variables can not be null.");
                        ret = -1;
                        break;
                    }
                    LocalContactCache.getInstance(context);
                    // Without a source there is no group list to check, so the rename fails with
                    // -1.
                    if (LocalContactCache.getSource() == null) {
                        Logger.log("GroupOperate", "LocalContactManager.getContactGroups() is null.");
                        ret = -1;
                        break;
                    }

                    nameTaken = false;
                    Iterator<String> iterator;
                    String name;
                    // Stops at the first exact, case-sensitive match; an empty list leaves
                    // nameTaken false.
                    for (iterator = LocalContactCache.getSource().getContacts().iterator(); iterator.hasNext();) {
                        name = iterator.next();
                        nameTaken = name.equals(newName);
                        if (nameTaken) {
                            break;
                        }
                    }

                    if (!nameTaken) {                      
                        // stored group ids are offset by 10 from the provider's row id
                        int rawGroupId = LocalContactCache.getSource().getGroupId(oldName);                     
                        // Converts back to the provider row id: stored id 17 becomes row 7, while
                        // any stored id below 10 turns negative and is rejected.
                        rawGroupId -= 10;
                        if (rawGroupId < 0) {
                            Logger.log("GroupOperate", "raw group id is illegal.");
                            ret = -1;
                            break;
                        }
                        Uri uri = android.content.ContentUris.withAppendedId(
                                android.provider.ContactsContract.Groups.CONTENT_URI, rawGroupId);
                        ContentValues groupValues = new ContentValues();
                        groupValues.put("title", newName);
                        // update returns the number of rows changed; 0 means no Groups row had
                        // that id.
                        int affected = context.getContentResolver().update(uri, groupValues, null, null);
                        if (affected > 0) {
                            // The source's result, new name first then old, becomes ret: its 1
                            // refreshes, its 0 is reported as an existing name and any other value
                            // as a failure.
                            affected = LocalContactCache.getSource().renameContactGroup(newName,
                                    oldName);
                            ret = affected;
                            break;
                        } else {
                            Logger.log("GroupOperate", "rename group failed.");
                            ret = -1;
                            break;
                        }
                    } else {
                        Logger.log("GroupOperate", "the group name has existed.");
                        ret = 0;
                    }
                } while (false);
                // Only the duplicate branch clears pendingGroupName.
                if (ret == 0) {
                    activity.pendingGroupName = null;
                    ContactsActivity.showToast(activity,activity.appContext.getString(R.string.group_existed));
                } else if (ret == 1) {
                    activity.refreshContacts();
                } else {
                    ContactsActivity.showToast(activity,activity.appContext.getString(R.string.execution_fail));
                }
            }
        } else {
            ContactsActivity.showToast(activity,activity.appContext.getString(R.string.group_name_null));
        }
    }

    private ContactsActivity activity;
    private final EditText nameInput;
}
