/*
 * Processes messages posted to ContactsActivity's handler, switching on msg.what. Message 0
 * switches the shown group tab to the index in arg1, 2 asks the activity to refresh, and 4 reloads
 * contacts and groups. Messages 6 and 9900 redraw the list, 7 handles an operation that ran too
 * long, and 8 leaves multi-select mode for the current group. The activity's fields are read and
 * written directly on the handler's looper thread. Message 4 ends by posting 0 for the current
 * group and 7 may post 8, so those follow-ups run only after the current message returns.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnora.R;

import java.util.ArrayList;
import java.util.HashMap;

final class ContactsHandler extends Handler {
    private ContactsActivity activity;

    ContactsHandler(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // A null message is ignored.
        if (msg != null) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int position = msg.arg1;
                    // Without contact data, only the list header is removed and the tabs are left
                    // as they are.
                    if (this.activity.contactData == null && this.activity.contactListView != null) {
                        this.activity.contactListView.removeHeaderView(this.activity.listHeaderView);
                        return;
                    }
                    ((TextView) ((LinearLayout) this.activity.groupTabs.getChildAt(this.activity.currentGroup)).findViewById(R.id.contacts_group_name)).setTextColor(this.activity.getResources().getColor(R.color.contacts_group));
                    ((LinearLayout) this.activity.groupTabs.getChildAt(this.activity.currentGroup)).setBackgroundResource(R.drawable.contact_list_selected);
                    // The old tab is restyled before this assignment; assigning first would
                    // restyle the new tab twice and leave the old one highlighted.
                    this.activity.currentGroup = position;
                    ((LinearLayout) this.activity.groupTabs.getChildAt(this.activity.currentGroup)).setBackgroundResource(R.drawable.contact_list_selected_on);
                    ((TextView) ((LinearLayout) this.activity.groupTabs.getChildAt(this.activity.currentGroup)).findViewById(R.id.contacts_group_name)).setTextColor(this.activity.getResources().getColor(R.color.contacts_group_on));
                    this.activity.currentGroupName = (String) this.activity.groupNames.get(this.activity.currentGroup);
                    // The group named 全部 shows the localized all_contacts title; any other group
                    // shows its raw name.
                    if (this.activity.currentGroupName != null && this.activity.currentGroupName.equals("全部")) {
                        this.activity.groupTitleView.setText(R.string.all_contacts);
                    } else {
                        this.activity.groupTitleView.setText(this.activity.currentGroupName);
                    }
                    ContactsActivity.resetGroupView(this.activity);
                    // The adapter takes this group's list, which also resets its row count.
                    this.activity.contactsAdapter.setItems((ArrayList) this.activity.groupContacts.get(position));
                    if (this.activity.multiSelectModes[this.activity.currentGroup]) {
                        ContactsActivity.updateChooseBar(this.activity, this.activity.getSelectedCount());
                    }
                    if (this.activity.fromPage != null && !this.activity.browseMode) {
                        ContactsActivity.updateChooseBar(this.activity, this.activity.getSelectedCount());
                    } else if (this.activity.fromPage == null) {
                        ContactsActivity.updateNormalBar(this.activity);
                    }
                    // Later visits to a group restore its saved position in groupPositions.
                    if (this.activity.groupShown[this.activity.currentGroup]) {
                        this.activity.contactListView.setSelection(this.activity.groupPositions[this.activity.currentGroup]);
                        return;
                    }
                    this.activity.groupShown[this.activity.currentGroup] = true;
                    // On a first visit the list jumps past the initial position when the list is
                    // long enough. For example, initialPositions 5 with 20 items selects row 6,
                    // while with 4 items the saved position is used. A value of 0 leaves the list
                    // where setItems put it.
                    if (this.activity.initialPositions[this.activity.currentGroup] > 0) {
                        if (this.activity.contactsAdapter.items.size() > this.activity.initialPositions[this.activity.currentGroup]) {
                            this.activity.contactListView.setSelection(this.activity.initialPositions[this.activity.currentGroup] + 1);
                            return;
                        } else {
                            this.activity.contactListView.setSelection(this.activity.groupPositions[this.activity.currentGroup]);
                            return;
                        }
                    }
                    return;
                case 2:
                    this.activity.refreshContacts();
                    return;
                case 4:
                    com.lorvitro.android.util.log.Logger.log("ContactsActivity", "begin process CONTACT_CHANGED");
                    // While the activity is busy, the change is neither processed nor queued
                    // again.
                    if (!this.activity.busy) {
                        ContactsActivity.reloadContacts(this.activity);
                        ContactsActivity.reloadGroups(this.activity);
                        // The follow-up message 0 re-applies the tab, title and adapter list for
                        // the current group after the reload.
                        Message message = new Message();
                        message.what = 0;
                        message.arg1 = this.activity.currentGroup;
                        this.activity.handler.sendMessage(message);
                        ContactsActivity.dismissProgressDialog(this.activity);
                        com.lorvitro.android.util.log.Logger.log("ContactsActivity", "end process CONTACT_CHANGED");
                        return;
                    }
                    return;
                case 6:
                    this.activity.contactsAdapter.notifyDataSetChanged();
                    return;
                case 7:
                    // While busy, the same check is queued again every 60000 ms, that is once a
                    // minute, until the activity is free.
                    if (this.activity.busy) {
                        this.activity.handler.sendEmptyMessageDelayed(7, 60000);
                        return;
                    }
                    if (this.activity.multiSelectModes[this.activity.currentGroup]) {
                        // Message 8 is only queued here, so the dialog is dismissed and the
                        // failure toast shown before multi-select is left.
                        sendEmptyMessage(8);
                    }
                    ContactsActivity.dismissProgressDialog(this.activity);
                    ContactsActivity.showToast(this.activity, this.activity.context.getString(R.string.execution_fail));
                    return;
                case 8:
                    // Drops the current group's selections, sets the shown count to 0 and brings
                    // back the bottom bar before redrawing.
                    this.activity.multiSelectModes[this.activity.currentGroup] = false;
                    ((HashMap) this.activity.groupSelections.get(this.activity.currentGroup)).clear();
                    ContactsActivity.updateSelectedCount(this.activity, 0);
                    this.activity.bottomBar.setVisibility(View.VISIBLE);
                    this.activity.updateSelectionViews();
                    if (this.activity.contactsAdapter != null) {
                        this.activity.contactsAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                case 9900:
                    if (this.activity.contactsAdapter != null) {
                        this.activity.contactsAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
