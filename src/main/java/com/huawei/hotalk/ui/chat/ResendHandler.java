package com.huawei.hotalk.ui.chat;

import android.os.Handler;
import android.os.Message;

import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Applies the send results that ChatMessageResendActivity.onResult posts to its success and fail
 * lists, and redraws the list on screen.
 */
final class ResendHandler extends Handler {

    private ChatMessageResendActivity activity;

    ResendHandler(ChatMessageResendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 2012001: // msgUpdateList: redraw the list on screen
            if (activity.adapter == null) {
                break;
            }
            if (activity.showingSuccess) {
                activity.showSuccessList();
            } else {
                activity.showFailList();
            }
            activity.adapter.notifyDataSetChanged();
            break;
        case 2012002: // msgSendFailed: obj is the message id as text
            if (msg.obj != null) {
                try {
                    activity.updateMessageStatus(Integer.parseInt((String) msg.obj), 5);
                } catch (NumberFormatException e) {
                    activity.markWaitingAsFailed();
                }
            }
            break;
        case 123: // upload failed
        case 12345: // sms send failed
            if (msg.obj instanceof MessageItem) {
                activity.updateMessageStatus(((MessageItem) msg.obj).mediaType, 5);
            } else {
                activity.markWaitingAsFailed();
            }
            break;
        case 124: // sent report
            ChatMessageResendActivity.markSolnoraWaitingAsSent(activity);
            break;
        case 102: // delivered report, arg1 is the message id
            ChatMessageResendActivity.updateSolnoraStatus(activity, msg.arg1, 2);
            break;
        case 103: // displayed report
            ChatMessageResendActivity.updateSolnoraStatus(activity, msg.arg1, 4);
            break;
        case 2012003: // msgRefreshStatus: obj is the id of the sms now being sent
            if (msg.obj instanceof Integer) {
                activity.updateMessageStatus(((Integer) msg.obj).intValue(), 1);
            }
            break;
        case 2012004: // msgPacketStatus: the whole batch is done, sms still waiting failed
            ChatMessageResendActivity.moveSmsWaitingToFailed(activity);
            break;
        default:
            break;
        }
    }
}
