/*
 * Handles the delete button on the recommended friends screen: it copies the selected entries from
 * the static selectedFriends map into a list, then asks for confirmation in a dialog whose message
 * shows the count. The confirm button goes to DeleteMessagesConfirmListener and cancel to
 * DeleteCancelListener.
 */
package com.huawei.hotalk.ui.chat;

import android.view.View;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

final class RecommendDeleteClickListener implements View.OnClickListener {

    /**
     * 外部Activity
     */
    final RecommendFriendActivity activity;

    RecommendDeleteClickListener(RecommendFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_msg_button: {
                // With a null or empty map nothing happens, not even a dialog.
                if (RecommendFriendActivity.selectedFriends == null || RecommendFriendActivity.selectedFriends.size() == 0) {
                    return;
                }

                // A new list is filled here, so later changes to the map do not alter what the
                // confirm handler removes; null entries are skipped.
                ArrayList selectedList = new ArrayList();
                Set<Map.Entry> set = (Set<Map.Entry>) RecommendFriendActivity.selectedFriends.entrySet();
                for (Map.Entry entity : set) {
                    if (entity == null) {
                        continue;
                    }
                    selectedList.add((MessageItem) entity.getValue());
                }

                int count = selectedList.size();

                SolnoraDialogBuilder builder = new SolnoraDialogBuilder(activity);
                builder.setTitleRes(R.string.dialog_title);
                // For example, three selected friends format the delete message with the count 3.
                builder.setMessage(activity.getResources().getString(R.string.delete_chat_message, count));
                builder.setPositiveButton(activity.getString(R.string.business_ok), new DeleteMessagesConfirmListener(this, selectedList));
                builder.setNegativeButton(activity.getString(R.string.business_cancel), new DeleteCancelListener(this));
                builder.show();
                break;
            }
        }
    }
}
