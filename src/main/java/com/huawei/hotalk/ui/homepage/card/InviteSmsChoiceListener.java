/*
 * Opens NewMessageActivity with an invitation SMS for the number picked from a dialog list,
 * forwarding the card activity's own extras plus the contact name, invitation text and chosen
 * number.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solnora.R;
import com.huawei.hotalk.ui.message.NewMessageActivity;

final class InviteSmsChoiceListener implements android.content.DialogInterface.OnClickListener {

    private ContactCardActivity activity;
    private final String[] phoneNumbers;
    private final boolean isEnabled;

    InviteSmsChoiceListener(ContactCardActivity activity, String[] phoneNumbers) {
        this.activity = activity;
        this.isEnabled = true;
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * which is the tapped item's position and indexes phoneNumbers directly, so the dialog must
     * list numbers in the same order.
     */
    public final void onClick(DialogInterface dialog, int which) {
        if (isEnabled) {
            Intent intent = new Intent();
            Bundle extras = activity.getIntent().getExtras();
            extras.putString("message_name", activity.contact.name);
            extras.putString("forward_text", activity.getString(R.string.invite_firend_message));
            extras.putString("message_number", phoneNumbers[which]);
            extras.putInt("forward_type", 0);
            intent.setClass(activity, NewMessageActivity.class);
            intent.putExtras(extras);
            activity.startActivity(intent);
        }
    }

}
