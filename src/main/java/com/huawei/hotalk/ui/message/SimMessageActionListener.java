package com.huawei.hotalk.ui.message;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.solnora.R;

/**
 * Handles the SIM message action dialog for the row at cursor. Item 0 shows a toast for the copy
 * result; item 1 runs deleteFromSim, then refreshMessageList.
 */
final class SimMessageActionListener implements DialogInterface.OnClickListener {
    private ManageSimMessages messages;
    private final Cursor cursor;
    
    SimMessageActionListener(ManageSimMessages manageSimMessages, Cursor cursor) {
        this.messages = manageSimMessages;
        this.cursor = cursor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the chosen item index; any index other than 0 or 1 does nothing.
        if (which == 0) {
            if (ManageSimMessages.copyToPhone(messages, cursor)) {
                Toast.makeText(messages, messages.getString(R.string.sim_sms_copy_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(messages, messages.getString(R.string.sim_sms_copy_fail), Toast.LENGTH_SHORT).show();
            }
        } else if (which == 1) {
            ManageSimMessages.deleteFromSim(messages, cursor);
            ManageSimMessages.refreshMessageList(messages);
        }
    }
}
