/*
 * Handles, on this handler's looper thread, the message-driven steps of editing or creating a
 * group, reading and writing EditMyGroupActivity's fields directly. Codes chain into each other: 8
 * renames a group or falls through to 6, and 9 reports a failed rename and then forwards to 6.
 * Code 6 matches a joined room's JID against the edited or new group before sending invitations
 * and opening the chat; a failed match ends in 7. Other codes refresh the member grid, create the
 * group, drop a pending member by id, or show a group name. Steps that call the server first check
 * network, connection and authentication.
 */
package com.huawei.hotalk.ui.invite;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;
import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

final class GroupMessageHandler extends Handler {
    private EditMyGroupActivity activity;

    GroupMessageHandler(EditMyGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1:
                // Non-owners of an existing group get a read-only name field. Owners, or a new
                // group with an empty groupId, get the counter shown and the field focused, but
                // only while the counter is not yet visible.
                if (!TextUtils.isEmpty(this.activity.groupId) && !this.activity.isOwner) {
                    this.activity.nameEdit.setCursorVisible(false);
                    this.activity.nameEdit.setFocusable(false);
                    this.activity.nameEdit.setFocusableInTouchMode(false);
                } else if (this.activity.nameCountView.getVisibility() != View.VISIBLE) {
                    this.activity.nameCountView.setVisibility(View.VISIBLE);
                    this.activity.nameEdit.setFocusableInTouchMode(true);
                    this.activity.nameEdit.setFocusable(true);
                    this.activity.nameEdit.requestFocus();
                    this.activity.nameEdit.setCursorVisible(true);
                    if (!TextUtils.isEmpty(this.activity.roomName)) {
                        this.activity.nameEdit.setSelection(this.activity.roomName.length());
                    }
                }
                if (this.activity.memberCountView != null) {
                    // The count shown is one less than the list size, against a cap of 50; a
                    // members list of 4 displays "3/50".
                    this.activity.memberCountView.setText(new StringBuilder(String.valueOf(this.activity.members.size() - 1)).append("/").append(50).toString());
                }
                EditMyGroupActivity.bindAdapter(this.activity);
                if (!TextUtils.isEmpty(this.activity.groupId)) {
                    try {
                        // Dialog 5 is dismissed only when editing an existing group. The catch
                        // covers the case where that dialog was never shown.
                        this.activity.dismissDialog(5);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                EditMyGroupActivity.bindAdapter(this.activity);
                break;
            case 4:
                // Creating a group needs network, an XMPP connection and authentication; otherwise
                // the progress dialog is closed with a network error.
                if (GlobalState.networkConnected && XmppConnectionManager.getInstance().isConnected()
                        && XmppConnectionManager.getInstance().isAuthenticated2()) {
                    // The group is created under the last five digits extracted from newGroupId. A
                    // nonzero result is treated as failure, while 0 leaves the progress dialog
                    // open.
                    if (GroupChatImpl.getInstance().createGroup(StringUtil.extractLastFiveDigits(this.activity.newGroupId)) != 0) {
                        EditMyGroupActivity.dismissProgressDialog(this.activity);
                        Toast.makeText(this.activity, R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                EditMyGroupActivity.dismissProgressDialog(this.activity);
                Toast.makeText(this.activity, R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                EditMyGroupActivity.dismissProgressDialog(this.activity);
                Toast.makeText(this.activity, this.activity.getString(R.string.error_create), Toast.LENGTH_SHORT).show();
                break;
            case 6:
                // A missing JID counts as an invite failure and is reported through code 7.
                if (message.obj == null) {
                    sendEmptyMessage(7);
                    break;
                }
                if (GlobalState.networkConnected && XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2()) {
                    String jid = (String) message.obj;
                    // drop the resource part of the JID
                    if (jid.indexOf("/") > 0) {
                        jid = jid.substring(0, jid.indexOf("/"));
                    }
                    // For the existing group, invitations are sent only when pending members
                    // exist, then the chat opens.
                    if (!TextUtils.isEmpty(this.activity.groupId) && jid.equals(this.activity.groupId)) {
                        if (this.activity.pendingMembers.size() > 0) {
                            EditMyGroupActivity.sendInvitations(this.activity);
                        }
                        EditMyGroupActivity.openGroupChat(this.activity);
                        break;
                    }
                    // A newly created group is matched by the same five-digit suffix used in
                    // createGroup. It always saves the owner and sends invitations before opening
                    // the chat.
                    if (!TextUtils.isEmpty(this.activity.newGroupId) && jid.equals(StringUtil.extractLastFiveDigits(this.activity.newGroupId))) {
                        EditMyGroupActivity.saveOwnerMember(this.activity);
                        EditMyGroupActivity.sendInvitations(this.activity);
                        EditMyGroupActivity.openGroupChat(this.activity);
                        break;
                    }
                    // A JID matching neither group is treated as an invite failure.
                    sendEmptyMessage(7);
                    break;
                }
                // Without a connection, this step leaves editing rather than only dismissing the
                // progress dialog.
                this.activity.exitEditing();
                Toast.makeText(this.activity, R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                EditMyGroupActivity.dismissProgressDialog(this.activity);
                Toast.makeText(this.activity, this.activity.getString(R.string.error_invite), Toast.LENGTH_LONG).show();
                break;
            case 8:
                if (message.obj == null) {
                    sendEmptyMessage(9);
                    break;
                }
                if (GlobalState.networkConnected && XmppConnectionManager.getInstance().isConnected() && XmppConnectionManager.getInstance().isAuthenticated2()) {
                    // rename an existing group when the name was changed
                    if (this.activity.isOwner && !TextUtils.isEmpty(this.activity.roomName) && !TextUtils.isEmpty(this.activity.originalRoomName)
                            && !this.activity.roomName.equals(this.activity.originalRoomName)) {
                        // Only -1 counts as a rename failure. For the existing group that exits
                        // editing, whereas the new-group branch below only closes the progress
                        // dialog.
                        if (-1 == GroupChatImpl.getInstance().renameGroup(this.activity.roomName, this.activity.groupId)) {
                            this.activity.exitEditing();
                            Toast.makeText(this.activity, R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    // With no name change on an existing group, a group being created is renamed
                    // to roomName under its five-digit suffix.
                    if (!TextUtils.isEmpty(this.activity.newGroupId)) {
                        if (-1 == GroupChatImpl.getInstance().renameGroup(this.activity.roomName, StringUtil.extractLastFiveDigits(this.activity.newGroupId))) {
                            EditMyGroupActivity.dismissProgressDialog(this.activity);
                            Toast.makeText(this.activity, R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    // Nothing to rename, so the same JID goes straight to the join step in code 6.
                    sendMessage(obtainMessage(6, message.obj));
                    break;
                }
                EditMyGroupActivity.dismissProgressDialog(this.activity);
                Toast.makeText(this.activity.getApplicationContext(), R.string.editmygroup_networkerror, Toast.LENGTH_SHORT).show();
                break;
            case 9:
                {
                    EditMyGroupActivity.dismissProgressDialog(this.activity);
                    // The failed rename is flagged on the activity, yet joining still proceeds by
                    // forwarding obj to code 6. When code 8 got a null obj, this chain goes 8,
                    // then 9, then 6, and ends in 7.
                    EditMyGroupActivity.markRoomNameChanged(this.activity);
                    Toast.makeText(this.activity, R.string.editmygroup_name_change_fail, Toast.LENGTH_SHORT).show();
                    sendMessage(obtainMessage(6, message.obj));
                    break;
                }
            case 10:
                EditMyGroupActivity.dismissProgressDialog(this.activity);
                break;
            case 11:
                // Re-enables the action button with white text; codes 57 and 58 disable it again
                // when the pending list empties.
                this.activity.button.setEnabled(true);
                this.activity.button.setTextColor(this.activity.getResources().getColor(R.color.white));
                break;
            case 57:
            case 58:
                {
                    String memberId = (String) message.obj;
                    // Members are reloaded, then each pending entry whose solnora id differs from
                    // obj is added to members and solnoraIds.
                    EditMyGroupActivity.loadGroupMembers(this.activity);
                    if (this.activity.pendingMembers.size() > 0) {
                        AvatarInfo removed = null;
                        for (AvatarInfo member : (ArrayList<AvatarInfo>) this.activity.pendingMembers) {
                            // If several pending entries share the id, only the last of them is
                            // remembered and removed.
                            if (member.description.equals(memberId)) {
                                removed = member;
                                continue;
                            }
                            this.activity.members.add(member);
                            this.activity.solnoraIds.add(member.description);
                        }
                        if (removed != null) {
                            this.activity.pendingMembers.remove(removed);
                            // Emptying the pending list disables the button and changes its text
                            // colour, the reverse of code 11.
                            if (this.activity.pendingMembers.size() == 0) {
                                this.activity.button.setEnabled(false);
                                this.activity.button.setTextColor(this.activity.getResources().getColor(R.color.delete_statr_color));
                            }
                        }
                    }
                    this.activity.memberCountView.setText(new StringBuilder(String.valueOf(this.activity.members.size() - 1)).append("/").append(50).toString());
                    EditMyGroupActivity.bindAdapter(this.activity);
                    break;
                }
            case 65:
                if (message.obj != null) {
                    OutboxMessage info = (OutboxMessage) message.obj;
                    // Applies a name only for the group being edited. originalRoomName keeps the
                    // full text, while the field shows at most 20 characters, so a 25-character
                    // name shows only its first 20.
                    if (!TextUtils.isEmpty(this.activity.groupId) && this.activity.groupId.equals(info.groupId) && !TextUtils.isEmpty(info.groupName)) {
                        this.activity.originalRoomName = info.groupName;
                        if (info.groupName.length() > 20) {
                            this.activity.nameEdit.setText(info.groupName.substring(0, 20));
                            break;
                        }
                        this.activity.nameEdit.setText(info.groupName);
                    }
                }
                break;
            default:
                break;
        }
    }
}
