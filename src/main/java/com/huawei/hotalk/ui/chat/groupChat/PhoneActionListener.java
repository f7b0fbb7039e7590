/*
 * Click handler bound to one phone number and display name, which it passes unchanged to the
 * activity's showPhoneActions; the clicked view is not used.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.view.View;

final class PhoneActionListener implements View.OnClickListener {
    private GroupChatActivity activity;
    private final String phoneNumber;
    private final String displayName;

    PhoneActionListener(GroupChatActivity activity, String phoneNumber, String displayName) {
        this.activity = activity;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showPhoneActions(this.phoneNumber, this.displayName);
    }
}
