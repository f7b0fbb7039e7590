/*
 * Dialog button listener that asks the group chat layer to leave the activity's current group. If
 * that succeeds it ends editing; otherwise it shows an unconnected-error toast.
 */
package com.huawei.hotalk.ui.invite;

import android.content.DialogInterface;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;

final class ConnectCheckClickListener implements DialogInterface.OnClickListener {
    private EditMyGroupActivity activity;

    ConnectCheckClickListener(EditMyGroupActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only a result of 0 counts as success. Any other value falls through to the toast and
        // leaves editing open.
        if (GroupChatImpl.getInstance().leaveGroup(this.activity.groupId) == 0) {
            this.activity.exitEditing();
            return;
        }
        EditMyGroupActivity editMyGroupActivity = this.activity;
        Toast.makeText(editMyGroupActivity, editMyGroupActivity.getResources().getString(R.string.error_unconnected), Toast.LENGTH_SHORT).show();
    }
}
