/*
 * Handles the quick-reply screen's messages by their what code, reading and writing fields of the
 * owning QuickReplyActivity. It covers voice-recording feedback (too-short alert, countdown text,
 * level shown as image alpha, hiding the alert), the avatar, contact refresh for the current
 * scroll screen, switching input modes, and judging presence. It also opens the full single chat
 * with the reply draft, throttles typing-state notifications, and records the send result of a
 * message. Delayed work goes to VoiceTooShortResetTask, which reads this handler's activity field.
 * A null message is ignored.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.util.CommonUtil;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.sql.Date;

final class QuickReplyMessageHandler extends Handler {
    /**
     * Package-visible so that VoiceTooShortResetTask can reach the activity through this handler.
     */
    final QuickReplyActivity activity;

    QuickReplyMessageHandler(QuickReplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg != null) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    // A negative lastActionTime (record length) ignores the message entirely.
                    if (0L <= this.activity.lastActionTime) {
                        // a recording shorter than one second is rejected
                        if (this.activity.lastActionTime < 1L && this.activity.animAlertLayout != null) {
                            ImageView img = (ImageView) this.activity.animAlertLayout.findViewById(R.id.chat_record_ani);
                            TextView stateInfo = (TextView) this.activity.animAlertLayout.findViewById(R.id.chat_voice_text);
                            img.setImageResource(R.drawable.icon_voice_chat_short_mic);
                            stateInfo.setText(R.string.chat_too_short);
                            this.activity.animAlertLayout.invalidate();
                            // After 2000 ms the task hides the alert layout. Until then the "too
                            // short" image and text stay on screen.
                            this.activity.delayedHandler.postDelayed(new VoiceTooShortResetTask(this), 2000L);
                            // Leaves the switch so a too-short recording never reaches
                            // sendAndShowNext; the alert stays up for 2 s. Without an alert
                            // layout a short recording is handled as normal.
                            break;
                        }
                        // The alert is hidden before sending, so sendAndShowNext(111) runs with
                        // the recording overlay already gone.
                        this.activity.hideAnimatedLayout(this.activity.animAlertLayout);
                        this.activity.sendAndShowNext(111);
                    }
                    break;
                case 116:
                    this.activity.showVoiceAnimation();
                    break;
                case 120:
                    this.activity.hideAnimatedLayout(this.activity.animAlertLayout);
                    break;
                case 135:
                    if (this.activity.animAlertLayout != null) {
                        // The text is built as a prefix string, then the seconds from msg.obj,
                        // then a suffix. msg.obj must be an Integer, or the cast throws.
                        StringBuilder alertWord = new StringBuilder(String.valueOf(this.activity.getString(R.string.cound_down_have)));
                        alertWord.append((Integer) msg.obj).append(this.activity.getString(R.string.second_to_finish));
                        ((TextView) this.activity.animAlertLayout.findViewById(R.id.chat_voice_text)).setText(alertWord.toString());
                        this.activity.animAlertLayout.invalidate();
                    }
                    break;
                case 136:
                    if (this.activity.animAlertLayout != null) {
                        ImageView img = (ImageView) this.activity.animAlertLayout.findViewById(R.id.chat_record_ani);
                        // Levels 0 to 4 map to alpha values 25, 51, 102, 153 and 204, which are
                        // about 10, 20, 40, 60 and 80 percent of 255. Any other value, including
                        // negatives, is drawn fully opaque.
                        int resId = ((Integer) msg.obj).intValue();
                        if (resId == 0) {
                            img.setAlpha(25);
                        } else if (resId == 1) {
                            img.setAlpha(51);
                        } else if (resId == 2) {
                            img.setAlpha(102);
                        } else if (resId == 3) {
                            img.setAlpha(153);
                        } else if (resId == 4) {
                            img.setAlpha(204);
                        } else {
                            img.setAlpha(255);
                        }
                        this.activity.animAlertLayout.invalidate();
                    }
                    break;
                case 142: {
                    // The cached avatar of currentContact is scaled to 55 by 55. When the cache
                    // returns null, the group icon is shown instead.
                    Bitmap img = AvatarCache.getInstance(this.activity.getApplicationContext()).getAvatar(this.activity.currentContact);
                    if (img != null) {
                        this.activity.headPic.setImageBitmap(CommonUtil.scaleBitmap(img, 55, 55));
                    } else {
                        this.activity.headPic.setImageResource(R.drawable.icon_avatar_group);
                    }
                    break;
                }
                case 3333: {
                    int currentScreen = this.activity.contentScrollLayout.getCurrentScreen();
                    // When messages is null the size is 0, so no screen index passes the check and
                    // nothing is refreshed.
                    int size = this.activity.messages != null ? this.activity.messages.size() : 0;
                    if (currentScreen < size) {
                        this.activity.refreshCurrentContact2(this.activity.messages, currentScreen);
                    }
                    break;
                }
                case 12222:
                    // The cursor is saved before switching to the other input mode, presumably so
                    // it can be restored afterwards.
                    this.activity.cursorIndex = this.activity.inputEdit.getSelectionStart();
                    this.activity.switchInputMode(true, false);
                    break;
                case probePresenceState.MESSAGE_PPSTATE:
                    if (this.activity.presenceState != null) {
                        probePresenceState.stateType stateType = this.activity.presenceState.getStateType();
                        if (probePresenceState.stateType.offline.equals(stateType)) {
                            // Only an offline state with a non-empty last stamp is judged. The
                            // stamp is parsed as a long of milliseconds.
                            String lastStamp = this.activity.presenceState.getLastStamp();
                            if (lastStamp != null && lastStamp.length() > 0) {
                                CommonUtil.formatRelativeDate(lastStamp, this.activity.getApplicationContext());
                                Logger.log("QuickReplyActivity", "---sTimeStamp=" + lastStamp);
                                long days = CommonUtil.getDaysUntilEndOfDay(new Date(Long.valueOf(lastStamp).longValue()));
                                Logger.log("QuickReplyActivity", "未登录的天数 - " + String.valueOf(days));
                                // Sends what 5 to callbackHandler with arg1 set to 1 when the day
                                // count exceeds user_offline_days, and 0 otherwise. For example,
                                // with a threshold of 30, 31 days gives 1. The online state always
                                // sends 0, and other states send nothing.
                                this.activity.callbackHandler.sendMessage(this.activity.callbackHandler.obtainMessage(5, days > ((long) this.activity.getResources().getInteger(R.integer.user_offline_days)) ? 1 : 0, 0));
                            }
                        } else if (probePresenceState.stateType.online.equals(stateType)) {
                            this.activity.callbackHandler.sendMessage(this.activity.callbackHandler.obtainMessage(5, 0, 0));
                        }
                    }
                    break;
                case 112233: {
                    int currentScreen = this.activity.contentScrollLayout.getCurrentScreen();
                    // In edit mode, a touch on the scroll layout only leaves edit mode and
                    // returns, without opening the chat.
                    if (this.activity.isEditMode) {
                        this.activity.cursorIndex = this.activity.inputEdit.getSelectionStart();
                        this.activity.switchInputMode(false, false);
                        return;
                    }
                    Logger.log("QuickReplyActivity", "quickreply FusionCode.SCROLL_LAYOUT_TOUCH ");
                    int messageSize = this.activity.messages != null ? this.activity.messages.size() : 0;
                    if (currentScreen < messageSize) {
                        this.activity.refreshCurrentContact2(this.activity.messages, currentScreen);
                        Bundle b = new Bundle();
                        // Screens count from the end of the list. For example, with 5 messages,
                        // screen 1 shows index 3.
                        b.putString("solnora_id", ((MessageItem) this.activity.messages.get((messageSize - 1) - currentScreen)).sender);
                        b.putString("phone", ((MessageItem) this.activity.messages.get((messageSize - 1) - currentScreen)).owner);
                        // When the message has no owner but does have a sender, the phone extra is
                        // replaced by the result of getSolnoraIdByPhone(sender).
                        if (((MessageItem) this.activity.messages.get((messageSize - 1) - currentScreen)).owner == null && ((MessageItem) this.activity.messages.get((messageSize - 1) - currentScreen)).sender != null) {
                            b.putString("phone", ContactInfoManager.getInstance(this.activity.getApplicationContext()).getSolnoraIdByPhone(((MessageItem) this.activity.messages.get((messageSize - 1) - currentScreen)).sender));
                        }
                        // A non-empty draft is passed on as quickreply_input so it is not lost
                        // when this screen closes.
                        this.activity.inputText = this.activity.inputEdit.getText().toString();
                        if (!TextUtils.isEmpty(this.activity.inputText)) {
                            b.putString("quickreply_input", this.activity.inputText);
                        }
                        b.putBoolean("is_quickreply", true);
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(this.activity, SingleChatActivity.class);
                        intent.putExtras(b);
                        try {
                            // prepareExit runs before the chat starts. A failure is only printed,
                            // and finish still runs afterwards, so this screen closes either way.
                            this.activity.prepareExit();
                            this.activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.activity.finish();
                    }
                    break;
                }
                case 191601:
                    this.activity.sendAndShowNext(191601);
                    break;
                case 191602:
                    // Typing notices are throttled. The first keystroke sends 191604 at once, and
                    // later ones send it again only when more than 10 s have passed. For example,
                    // keystrokes at 0, 4 and 11 s send at 0 and 11.
                    if (!this.activity.readyFlag) {
                        this.activity.readyFlag = true;
                        this.activity.readyTime = System.currentTimeMillis();
                        this.activity.sendInputState(191604);
                    } else if (System.currentTimeMillis() - this.activity.readyTime > 10000L) {
                        this.activity.readyTime = System.currentTimeMillis();
                        this.activity.sendInputState(191604);
                    }
                    break;
                case 191603:
                    // 191605 is sent only when a 191604 is in effect. Clearing readyFlag makes the
                    // next keystroke send 191604 at once.
                    if (this.activity.readyFlag) {
                        this.activity.readyFlag = false;
                        this.activity.sendInputState(191605);
                    }
                    break;
                case 221930: {
                    MessageItem message = (MessageItem) msg.obj;
                    if (message != null) {
                        // The incoming subtype is kept before being overwritten, because it later
                        // decides whether the record is saved and unread counters are cleared.
                        int cmccOfflineDays = message.subtype;
                        message.subtype = 1;
                        // A message with a non-zero direction and a valid thread goes through
                        // SmsFacade.setStatus instead of being sent as text.
                        if (message.direction != 0 && message.threadId >= 0) {
                            SmsFacade.getInstance(this.activity.appContext);
                            SmsFacade.setStatus(message.threadId);
                        } else if (message.origin != null && message.origin.length() > 0) {
                            // A result of 0 marks the message as done with subtype 1, records time
                            // status 1, and stores an empty origin as the packet id. Every other
                            // result, including the listed negative codes, marks subtype 2.
                            switch (SingleChatManager.getInstance().sendText(this.activity.solnoraId, message.origin)) {
                                case -22:
                                case -21:
                                case -2:
                                case -1:
                                    message.subtype = 2;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).setMessageTime((long) message.mediaType, 2);
                                    break;
                                case 0:
                                    message.subtype = 1;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).setMessageTime((long) message.mediaType, 1);
                                    message.origin = "";
                                    ChatManager.getInstance(this.activity.getApplicationContext()).setMessagePacketId(message.mediaType, message.origin);
                                    break;
                                default:
                                    message.subtype = 2;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).setMessageTime((long) message.mediaType, 2);
                                    break;
                            }
                        } else if ((message.origin == null || "".equals(message.origin.trim())) && message.type == 0 && cmccOfflineDays == 0) {
                            message.subtype = 1;
                            ChatManager.getInstance(this.activity.getApplicationContext()).setMessageTime((long) message.mediaType, 1);
                        }
                        // Only a message whose original subtype was 0 is saved. The conversation
                        // counters are zeroed only when it has unread messages.
                        if (cmccOfflineDays == 0) {
                            CommonUtil.saveMessageRecord(message, this.activity.getApplicationContext());
                            if (!(this.activity.currentConversation == null || this.activity.currentConversation.unreadCount <= 0)) {
                                this.activity.currentConversation.notifyCount = 0;
                                this.activity.currentConversation.pendingCount = 0;
                                this.activity.currentConversation.unreadCount = 0;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
