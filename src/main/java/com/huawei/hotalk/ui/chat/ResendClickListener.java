/*
 * Opens the resend screen for the message shown in the detail view, passing its origin as the
 * packet id, then finishes the detail activity.
 */
package com.huawei.hotalk.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class ResendClickListener implements View.OnClickListener {

    private ChatMessageDetailActivity activity;

    ResendClickListener(ChatMessageDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("packet_id", activity.singleItem.origin);
        intent.putExtras(bundle);
        intent.setClass(activity, ChatMessageResendActivity.class);
        activity.startActivity(intent);
        // Finishing here means Back from the resend screen does not return to this detail screen.
        activity.finish();
    }
}
