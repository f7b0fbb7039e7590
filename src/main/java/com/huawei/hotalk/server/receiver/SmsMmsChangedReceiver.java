/*
 * Reacts to the app's SMS/MMS-changed broadcast by checking the newest unread SMS and then the
 * newest unread MMS. For each one judged new, it marks the matching chat, posts a status-bar
 * notification and may broadcast a quick-reply request. Newness is tracked in
 * GlobalState.smsLastUnreadId and mmsLastUnreadId: a message counts only if its id is above the
 * stored one, and the stored id moves down when the newest unread id drops. onReceive runs under a
 * per-instance lock and calls the two private helpers, which read preferences and the running-task
 * list to decide whether to show anything.
 */
package com.huawei.hotalk.server.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.logic.notify.CodeMessage;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.StringUtil;

import java.util.List;

public class SmsMmsChangedReceiver extends BroadcastReceiver {

    private static final String smsChangeAction = "com.huawei.hotalk.server.service.SolnoraService.SmsChange";
    private static final String singleChatActivityClass = "com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity";

    /**
     * Sends the quick-reply broadcast unless the user's toggle is off or the screen in front makes
     * it unneeded. A type of 0 marks an SMS and any other value an MMS, which decides the
     * "solnoraOrsms" extra.
     */
    private static void showQuickReplyPopup(Context context, int recordID, String address, int type) {
        // 如果快速回复选项 关闭，则不弹出快速回复对话框
        SharedPreferences msgPeferences = context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
        boolean showPopup = msgPeferences.getBoolean("is_quickreply_popup_on", true);
        if (!showPopup) {
            Logger.debug(tag, "Settings QuickReply toggle OFF, will not show quickreply!");
            return;
        }

        // 顶层不是快速回复页面，且处于Hotalk界面或弹出开关关闭时，不发送快速回复广播
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // an empty list (SDK 35 lists only the app's own tasks): no app screen in front
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // An empty task list is replaced by a component with empty package and class names, so the
        // checks below never read from an empty list.
        ComponentName top = tasks.isEmpty() ? new ComponentName("", "") : tasks.get(0).topActivity;
        String topClassName = top.getClassName();
        // Skips the popup when QuickReplyActivity is not on top and either this app's package is
        // in front or the global popup flag is off. With QuickReplyActivity on top, the broadcast
        // is always sent.
        if (!"com.huawei.hotalk.ui.chat.singleChat.QuickReplyActivity".equals(topClassName)
                && (GlobalState.solnoraPackageName.equals(top.getPackageName())
                || !GlobalState.quickReplyPopupEnabled)) {
            Logger.debug(tag, "QuickReply is not needed to popup.");
        } else {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putString("solnoraId_phoneNum", address);
            bundle.putInt("smsDBId", recordID);
            if (type == 0) {
                bundle.putString("solnoraOrsms", "sms");
            } else {
                bundle.putString("solnoraOrsms", "mms");
            }
            intent.putExtras(bundle);
            intent.setAction(GlobalState.quickReplyAction);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds the title from the contact's nickname when the number is found with a non-empty
     * nickname, and otherwise from the raw number. It then posts the notification through
     * RemindMessageManager with the current time, and returns early for an empty number.
     */
    private static void showSmsNotification(Context context, String address, String content) {
        if (TextUtils.isEmpty(address)) {
            Logger.error(tag, "phone is null or empty.");
            return;
        }

        ContactRecord contact = LocalContactCache.getInstance(context).findContactByNumber(address);

        String contentTitle;
        if (contact != null && !TextUtils.isEmpty(contact.nickname)) {
            context.getString(R.string.nodification_sms_tickerText, contact.nickname, content); // tickerText
            contentTitle = context.getString(R.string.nodification_sms_contentTitle, contact.nickname);
        } else {
            context.getString(R.string.nodification_sms_tickerText, address, content); // tickerText
            contentTitle = context.getString(R.string.nodification_sms_contentTitle, address);
        }

        // When a chat is marked as current, no notification is posted if SingleChatActivity is on
        // top and its phone matches this address under PhoneNumberUtils.compare, which tolerates
        // formatting differences between numbers.
        if (GlobalState.currentChatKey != null && GlobalState.currentChatPhone != null) {
            // 用于判断是不是当前聊天Activity
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            String topClassName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
            if (singleChatActivityClass.equals(topClassName) && PhoneNumberUtils.compare(address, GlobalState.currentChatPhone)) {
                Logger.debug(tag, "the number is equals and return");
                return;
            }
        }
        CodeMessage codeMessage = new CodeMessage(3, address);
        RemindMessageManager remindMessageManager = RemindMessageManager.getInstance(context);
        remindMessageManager.notifyNewMessage(
                contentTitle, //notification title
                content, // notification messasge
                System.currentTimeMillis(), // notification date
                codeMessage,
                true
        );
    }

    /**
     * Guards onReceive for one receiver instance only; it does not serialize calls that arrive on
     * separate receiver objects.
     */
    private final Object lock = new Object();
    private static final String tag = "SmsMmsChangedReceiver";

    /** 新短信的最大时效，60s **/
    private final Long maxSmsAgeMillis = 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        SolnoRaPrefs.setContext(context);

        synchronized (lock) {

            if (null == context || null == intent) {
                Logger.debug(tag, "intent is null or context is null");
                return;
            }

            // This one toggle gates both the SMS and the MMS checks, unlike the quick-reply toggle
            // read in the helper.
            SharedPreferences msgPeferences = context.getSharedPreferences("SolnoRa_Properties", Context.MODE_PRIVATE);
            boolean showPopup = msgPeferences.getBoolean("is_sms_notification_on", true);
            if (!showPopup) {
                Logger.debug(tag, "Sms Notificaion is Off");
                return;
            }
            String action = intent.getAction();

            if (null == action || !smsChangeAction.equals(action)) {
                Logger.debug(tag, "intent action is null or the action does not represent the  sms/mms changed");
                return;
            }

            /**
             * 监听到收到新的短信的时候，从短信中获取，如果：
             * 1: 短信被删除
             * 2: 短信没有更新
             * 则，更新短信中的id
             * 
             * 假设，前一次短信是LastUnread = 10。当短信没有更新，或被删除的时候，收到一个id是3的短信，那么lastUnread就等于3。
             * 用来区分开，前一次的是10，这一次的是3.
             */
            SmsFacade.getInstance(context);
            SmsRecord sms = SmsFacade.getLastUnreadSms();
            // With no unread SMS the stored id goes back to 0, so the next unread SMS with a
            // positive id counts as new.
            if (null == sms) {
                GlobalState.smsLastUnreadId = 0;
                Logger.debug(tag, "sms is null");
            } else if (sms.index <= GlobalState.smsLastUnreadId) {
                // An id at or below the stored one means nothing newer arrived, so the stored id
                // is lowered or kept and no notification is shown. For example, stored 10 and
                // newest 3 gives stored 3, and a later id 4 is then new.
                Logger.debug(tag, "the last sms is deleted or not changed. before the reset action: \r\n ID =" + sms.index + ", FusionField.smsLastUnreadId =" + GlobalState.smsLastUnreadId);
                GlobalState.smsLastUnreadId = sms.index;
                Logger.debug(tag, "the last sms is deleted or not changed. After the reset action: \r\n reset FusionField.smsLastUnreadId:" + GlobalState.smsLastUnreadId);
            } else {
                if (!TextUtils.isEmpty(sms.name)) {
                    // firstTime是指本条短信的发送时间
                    long firstTime = sms.size;
                    long internalTime = maxSmsAgeMillis;// internalTime是指延时时间
                    // When the SMS is older than the limit, nothing is shown and the stored id is
                    // not advanced, so the same SMS is tested again on the next broadcast. The
                    // same holds when the SMS has no address.
                    if (internalTime > (System.currentTimeMillis() - firstTime)) {
                        // Advancing the id first means a repeat broadcast for this SMS falls into
                        // the branch above and is not notified twice.
                        GlobalState.smsLastUnreadId = sms.index;
                        String smsAddress = StringUtil.formatPhoneNumber(sms.name);
                        Logger.debug(tag, "New sms, sms.id=" + sms.index);

                        // ContactItem的userUnreadStatus为4时，重置为1并通知界面
                        ContactItem contentItem = ChatListManager.getInstance(context).findChatByMembers(new String[] { smsAddress });
                        if (null != contentItem && 4 == contentItem.userUnreadStatus) {
                            contentItem.userUnreadStatus = 1;
                            ChatListManager.getInstance(context).updateContactItem(contentItem);
                            HandlerRegistry.sendEmpty(5, 8801);
                        }

                        // 状态栏有新短信到达时，提供通知
                        showSmsNotification(context, smsAddress, sms.source);

                        // 生成门户快速回复通知
                        showQuickReplyPopup(context, sms.index, smsAddress, 0);
                    } else {
                        Logger.debug(tag, "internalTime > System.currentTimeMillis() - sms.date" + sms.source);
                    }
                } else {
                    Logger.debug(tag, "New sms have not address.");
                }
            }

            MmsHelper.getInstance(context);
            // Uses the same tracking as for SMS with its own stored id, but there is no age limit,
            // the notification text is the des_new_mms string, and the popup is sent with type 1.
            AttachmentRef mms = MmsHelper.getLastUnreadMms();
            if (null == mms) {
                GlobalState.mmsLastUnreadId = 0;
                Logger.debug(tag, "mms is null");
            } else if (mms.id <= GlobalState.mmsLastUnreadId) {
                Logger.debug(tag, "the last mms is deleted or not changed. before the reset action: \r\n ID =" + mms.id + ", FusionField.mmsLastUnreadId =" + GlobalState.mmsLastUnreadId);
                GlobalState.mmsLastUnreadId = mms.id;
                Logger.debug(tag, "the last mms is deleted or not changed. After the reset action: \r\n reset FusionField.mmsLastUnreadId:" + GlobalState.mmsLastUnreadId);
            } else {
                if (!TextUtils.isEmpty(mms.address)) {
                    GlobalState.mmsLastUnreadId = mms.id;
                    String mmsAddress = StringUtil.formatPhoneNumber(mms.address);
                    Logger.debug(tag, "New mms: mms From:" + mmsAddress + " smsId =" + mms.id);

                    // ContactItem的userUnreadStatus为4时，重置为1并通知界面
                    ContactItem contentItem = ChatListManager.getInstance(context).findChatByMembers(new String[] { mmsAddress });
                    if (null != contentItem && 4 == contentItem.userUnreadStatus) {
                        contentItem.userUnreadStatus = 1;
                        ChatListManager.getInstance(context).updateContactItem(contentItem);
                        HandlerRegistry.sendEmpty(5, 8801);
                    }

                    // 状态栏有新彩信到达时，提供通知
                    showSmsNotification(context, mmsAddress, context.getString(R.string.des_new_mms));

                    // 生成门户快速回复通知
                    showQuickReplyPopup(context, mms.id, mmsAddress, 1);
                } else {
                    Logger.debug(tag, "New ms have not address.");
                }
            }

            Logger.debug(tag, "Receiver SMSCHANGEBROADCAST end");
        }
    }

}
