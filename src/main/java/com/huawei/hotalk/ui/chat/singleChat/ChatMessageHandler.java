/*
 * Reacts to messages posted to the chat screen by their what code and applies each one to the
 * SingleChatActivity it holds. It updates rows in the message adapter, scrolls the list, shows and
 * hides alert bars, and starts sends of text, voice, picture, card and location messages. Most
 * list changes follow the same steps: ensureAdapter, then adapterRef.get() for the
 * ChatMessageAdapter, a change, and notifyDataSetChanged. Many cases post 110 to the activity's
 * messageHandler to scroll to the bottom, and 117 reloads the whole thread from ChatManager. The
 * cases share activity fields such as pendingMessages, lastMessageTime, needsScroll and
 * contactItem, which several of them both read and write.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.MediaUtil;
import com.solnora.R;
import com.welvelix.com.solnora.packet.probePresenceState;

import java.io.File;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles UI events posted to {@link SingleChatActivity}.
 */
final class ChatMessageHandler extends Handler {
    /**
     * The screen whose views and fields every case reads and writes. It is set once in the
     * constructor and never reassigned.
     */
    final SingleChatActivity activity;

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * builds it, so every case runs on that thread.
     */
    ChatMessageHandler(SingleChatActivity singleChatActivity) {
        super();
        this.activity = singleChatActivity;
    }

    /**
     * Each case returns as soon as its work is done, and an unknown code falls to default and does
     * nothing. applicationContext is read only by the login check in 81518, the resend in 221930
     * and the stored-message lookup in 281427.
     */
    @Override
    public final void handleMessage(Message message) {
        // A null message is dropped without any work.
        if (message != null) {
            super.handleMessage(message);
            Context applicationContext = this.activity.getApplicationContext();
            switch (message.what) {
                // After a contact is saved, contactRecord is looked up again from solnoraId and
                // phoneNumber, contactSaved is set and the contact views refreshed. Both invite
                // buttons are hidden, so the screen stops offering to add or invite this person.
                case 20:
                    Logger.log("SingleChatActivity", "hanler from saveContact.");
                    this.activity.contactRecord = this.activity.resolveContact(this.activity.solnoraId, this.activity.phoneNumber);
                    this.activity.contactSaved = true;
                    this.activity.refreshContactViews();
                    this.activity.inviteFriendButton.setVisibility(View.GONE);
                    this.activity.addInviteFriendButton.setVisibility(View.GONE);
                    return;
                // Both codes carry a new MessageItem in obj and share the path in
                // showReceivedMessage.
                case 101:
                case 105:
                    showReceivedMessage(message);
                    return;
                case 102:
                    Logger.log("SingleChatActivity", "receive delivered status from service.");
                    // obj carries an origin string that is only checked for null, and arg1 is the
                    // id the adapter matches on. Value 2 goes with the delivered report here, 4
                    // with displayed in 103 and 3 with sent in 124. A null origin or an arg1 of -1
                    // changes nothing.
                    String deliveredOrigin = (String) message.obj;
                    int deliveredWindowId = message.arg1;
                    if (!(deliveredOrigin == null || -1 == deliveredWindowId)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateMessageStatus(2, deliveredWindowId);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 103:
                    Logger.log("SingleChatActivity", "receive display status from service.");
                    // Same shape as 102, with status 4 for the displayed report.
                    String displayedOrigin = (String) message.obj;
                    int displayedWindowId = message.arg1;
                    if (!(displayedOrigin == null || -1 == displayedWindowId)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateMessageStatus(4, displayedWindowId);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 104:
                case 107:
                case 109:
                    // An updated item replaces its row when containsMessage finds it in the
                    // adapter. Otherwise it takes the new-arrival path, so an item the list has
                    // not shown yet is still added at the end.
                    MessageItem messageItem2 = (MessageItem) message.obj;
                    this.activity.ensureAdapter();
                    if (((ChatMessageAdapter) this.activity.adapterRef.get()).containsMessage(messageItem2)) {
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem2);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    // Not in the list yet: show it as a newly received message.
                    showReceivedMessage(message);
                    return;
                case 110:
                    // Scrolls to the last row, but only when the list view, the adapter reference
                    // and at least one row exist. With the footer from 117 attached, the adapter
                    // count equals the footer's position in the list, so setSelection lands just
                    // past the last message.
                    this.activity.ensureAdapter();
                    if (!(this.activity.chatListView == null || this.activity.adapterRef == null || ((ChatMessageAdapter) this.activity.adapterRef.get()).getCount() <= 0)) {
                        // When the input had focus, the list first takes focus from touch so the
                        // selection can move. Focus then goes back to chatBodyInput, and touch
                        // mode is set again through an Instrumentation that is built the first
                        // time it is needed.
                        if (this.activity.inputFocused) {
                            this.activity.chatListView.requestFocusFromTouch();
                        }
                        this.activity.chatListView.setSelection(((ChatMessageAdapter) this.activity.adapterRef.get()).getCount());
                        if (this.activity.inputFocused) {
                            this.activity.chatBodyInput.requestFocus();
                            if (this.activity.instrumentation == null) {
                                this.activity.instrumentation = new Instrumentation();
                            }
                            this.activity.instrumentation.setInTouchMode(true);
                        }
                    }
                    // onScrolledToBottom runs even when the list is empty or missing and nothing
                    // moved.
                    this.activity.onScrolledToBottom();
                    return;
                // Message 2 is rescheduled 10 s after the latest 114, so steady 114s keep pushing
                // it back. It is obtained from messageHandler, but sendMessageDelayed retargets it to
                // composingHandler, so removeMessages(2) there can cancel it.
                case 114:
                    this.activity.composingHandler.removeMessages(2);
                    this.activity.composingHandler.sendMessageDelayed(this.activity.messageHandler.obtainMessage(2), 10000);
                    // Code 1 goes to composingHandler right away on every 114, while the delayed 2
                    // fires only after a full 10 s with no further 114.
                    this.activity.composingHandler.sendEmptyMessage(1);
                    return;
                case 115:
                    // The pending delayed 2 is cancelled before 2 is sent at once, so the stop
                    // signal is not delivered a second time later.
                    this.activity.composingHandler.removeMessages(2);
                    this.activity.composingHandler.sendEmptyMessage(2);
                    return;
                case 116:
                    this.activity.showVoiceAnimation();
                    return;
                case 117:
                    // Full reload of the thread. Queued arrivals 101, 104, 105, 107 and 109 are
                    // first removed from this handler's queue, so their rows are not appended on
                    // top of the reloaded list.
                    removeMessages(101);
                    removeMessages(104);
                    removeMessages(105);
                    removeMessages(107);
                    removeMessages(109);
                    // The chat's position is the second argument to getMessagesForThread, and -1
                    // is passed when there is no contactItem.
                    int i3 = -1;
                    if (this.activity.contactItem != null) {
                        i3 = this.activity.contactItem.position;
                    }
                    // Unread is cleared only for a chat with a positive count. The global total
                    // drops by this chat's count, so 12 overall and 3 here leave 9. The chat list
                    // handler then gets 1111 and the chat is saved through ChatListManager.
                    // Because unread is set to 0, a second 117 skips this block and the total is
                    // not lowered twice.
                    if (!(this.activity.contactItem == null || this.activity.contactItem.unread <= 0)) {
                        this.activity.contactItem.hidden = 0;
                        this.activity.contactItem.unreadMmsCount = 0;
                        GlobalState.unreadChatCount -= this.activity.contactItem.unread;
                        this.activity.contactItem.unread = 0;
                        HandlerRegistry.dispatch(HandlerRegistry.chatListHandler, 1111);
                        ChatListManager.getInstance(GlobalState.currentActivity).updateChat(this.activity.contactItem);
                    }
                    // messageList is replaced by the query result. The loop below calls iterator()
                    // on it without a null check, so the query has to return a list.
                    this.activity.messageList = ChatManager.getInstance(this.activity.getApplicationContext()).getMessagesForThread(this.activity.solnoraId, i3);
                    Iterator it = this.activity.messageList.iterator();
                    while (it.hasNext()) {
                        MessageItem messageItem3 = (MessageItem) it.next();
                        // Only rows with direction 1 or 2 are handled. They raise lastMessageTime
                        // to the newest date seen. Type 1, subtype 1 rows go into pendingMessages,
                        // keyed by threadId, for the status polling in 141. Type 0, subtype 0 rows
                        // are marked read, and direction 2 rows are also marked read as MMS.
                        if (1 == messageItem3.direction || 2 == messageItem3.direction) {
                            if (messageItem3.dateMillis > this.activity.lastMessageTime) {
                                this.activity.lastMessageTime = messageItem3.dateMillis;
                            }
                            if (1 == messageItem3.type && 1 == messageItem3.subtype) {
                                this.activity.pendingMessages.put(messageItem3.threadId, messageItem3);
                            }
                            if (messageItem3.type == 0 && messageItem3.subtype == 0) {
                                ChatManager.getInstance(this.activity.getApplicationContext()).markMessageRead(messageItem3.threadId);
                                if (2 == messageItem3.direction) {
                                    ChatManager.getInstance(this.activity.getApplicationContext());
                                    ChatManager.markMmsRead(messageItem3.threadId);
                                }
                            }
                        }
                    }
                    // A new adapter is built when none exists or the list view has lost its
                    // adapter. It is held through a SoftReference, which the collector may clear,
                    // and ensureAdapter is called before each get() in this class. The writing
                    // footer is hidden and is added only while the list has no footer, so repeated
                    // rebuilds do not stack footers.
                    if (this.activity.adapterRef == null || (this.activity.chatListView != null && this.activity.chatListView.getAdapter() == null)) {
                        this.activity.adapterRef = new SoftReference(new ChatMessageAdapter(this.activity, this.activity, this.activity.messageList));
                        this.activity.footerView = this.activity.createWritingView();
                        if (this.activity.footerView != null) {
                            this.activity.footerView.setVisibility(View.INVISIBLE);
                            if (this.activity.chatListView != null && this.activity.chatListView.getFooterViewsCount() == 0) {
                                this.activity.chatListView.addFooterView(this.activity.footerView);
                            }
                        }
                        this.activity.ensureAdapter();
                        if (this.activity.chatListView != null) {
                            this.activity.chatListView.setAdapter((ListAdapter) this.activity.adapterRef.get());
                        }
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        // A freshly built list always scrolls to the bottom.
                        this.activity.messageHandler.sendEmptyMessage(110);
                    } else if (this.activity.messageList != null) {
                        this.activity.ensureAdapter();
                        // With an adapter already in place, it gets the new list and is sorted
                        // again. It scrolls only when needsScroll is set and the row count
                        // changed, for example 20 rows before and 21 after. An unchanged count of
                        // 20 does not scroll.
                        int count = ((ChatMessageAdapter) this.activity.adapterRef.get()).getCount();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).setMessages(this.activity.messageList);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).sortMessages();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        if (count != this.activity.messageList.size() && this.activity.needsScroll) {
                            this.activity.messageHandler.sendEmptyMessage(110);
                        }
                    }
                    // A locate request is served after the reload when the locate target's
                    // messageId equals locateMessageId. A locateMessageId of 0 or less means there
                    // is no request. clearLocateTarget runs before locateMessage.
                    if (0 < this.activity.locateMessageId && this.activity.locateTarget != null && this.activity.locateMessageId == this.activity.locateTarget.messageId) {
                        this.activity.clearLocateTarget();
                        this.activity.locateMessage();
                        return;
                    }
                    return;
                case 120:
                    // Hides the animated alert layout that the voice cases use.
                    this.activity.hideAnimatedLayout(this.activity.animAlertLayout);
                    return;
                case 121:
                    MessageItem messageItem4 = (MessageItem) message.obj;
                    // A row is replaced only when an adapter reference already exists. A null
                    // adapterRef is not built here, unlike in most other cases.
                    if (!(messageItem4 == null || this.activity.adapterRef == null || messageItem4 == null)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem4);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 123:
                    MessageItem messageItem5 = (MessageItem) message.obj;
                    // Status 5 is set in three places: the item's subtype, the adapter row matched
                    // by mediaType, and the store through CommonUtil.updateMessageStatus, keyed by
                    // sender and mediaType.
                    if (messageItem5 != null) {
                        messageItem5.subtype = 5;
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateMessageStatus(5, messageItem5.mediaType);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        CommonUtil.updateMessageStatus(messageItem5.sender, messageItem5.mediaType, 5);
                        return;
                    }
                    return;
                case 124:
                    Logger.log("SingleChatActivity", "receive sent status from service.");
                    // Same shape as 102, with status 3 for the sent report.
                    String sentOrigin = (String) message.obj;
                    int sentWindowId = message.arg1;
                    if (!(sentOrigin == null || -1 == sentWindowId)) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).updateMessageStatus(3, sentWindowId);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 133:
                    // obj is passed to replaceMessage as it is, without a cast, and only when both
                    // obj and adapterRef are non-null.
                    if (this.activity.adapterRef != null && message.obj != null) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(message.obj);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 135:
                    // The countdown line is the cound_down_have text, then the Integer from obj,
                    // then the second_to_finish text. obj has to be an Integer for append to take
                    // that overload.
                    if (this.activity.animAlertLayout != null) {
                        ((TextView) this.activity.animAlertLayout.findViewById(R.id.chat_voice_text)).setText(new StringBuilder(String.valueOf(this.activity.getString(R.string.cound_down_have))).append((Integer) message.obj).append(this.activity.getString(R.string.second_to_finish)).toString());
                        this.activity.animAlertLayout.invalidate();
                        return;
                    }
                    return;
                case 136:
                    if (this.activity.animAlertLayout != null) {
                        ImageView imageView = (ImageView) this.activity.animAlertLayout.findViewById(R.id.chat_record_ani);
                        imageView.setImageResource(R.drawable.icon_voice_chat_mic);
                        // Maps the level in obj to an alpha out of 255: 0 gives 25, 1 gives 51, 2
                        // gives 102, 3 gives 153 and 4 gives 204. Any other value, including
                        // negatives and 5 or more, gives full 255. For example, level 2 draws the
                        // mic about 40% opaque.
                        int intValue = ((Integer) message.obj).intValue();
                        if (intValue == 0) {
                            imageView.setAlpha(25);
                        } else if (intValue == 1) {
                            imageView.setAlpha(51);
                        } else if (intValue == 2) {
                            imageView.setAlpha(102);
                        } else if (intValue == 3) {
                            imageView.setAlpha(153);
                        } else if (intValue == 4) {
                            imageView.setAlpha(204);
                        } else {
                            imageView.setAlpha(255);
                        }
                        this.activity.animAlertLayout.invalidate();
                        return;
                    }
                    return;
                case 138:
                    MessageItem messageItem6 = (MessageItem) message.obj;
                    if (messageItem6 == null) {
                        return;
                    }
                    // The row's map thumbnail was saved: the row is replaced (nothing is sent again).
                    if (this.activity.adapterRef != null && messageItem6 != null) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem6);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                    return;
                case 141:
                    Logger.log("SingleChatActivity", "receive a message of REFRESH_OR_ADD_SMS from chatLogList.. ");
                    // The adapter's last message id and row count are passed as the last two
                    // arguments of getMergedMessages. Both are 0 when there is no adapter or its
                    // reference was cleared.
                    long lastTime = (this.activity.adapterRef == null || this.activity.adapterRef.get() == null) ? 0 : ((ChatMessageAdapter) this.activity.adapterRef.get()).getLastMessageId();
                    int loadedCount = (this.activity.adapterRef == null || this.activity.adapterRef.get() == null) ? 0 : ((ChatMessageAdapter) this.activity.adapterRef.get()).getCount();
                    // A negative position marks contactItem as stale, so it is fetched again. A
                    // non-blank solnoraId is used with second argument 0, otherwise a non-blank
                    // phoneNumber is used with 1. When both are blank, contactItem stays as it
                    // was.
                    if (this.activity.contactItem != null && this.activity.contactItem.position < 0) {
                        Logger.log("SingleChatActivity", "currentChat has changed,get the currentChat again");
                        if (this.activity.solnoraId == null || "".equals(this.activity.solnoraId.trim())) {
                            if (this.activity.phoneNumber != null && !"".equals(this.activity.phoneNumber.trim())) {
                                this.activity.contactItem = ChatListManager.getInstance(this.activity.getApplicationContext()).getOrCreateChat(this.activity.phoneNumber, 1);
                            }
                        } else {
                            this.activity.contactItem = ChatListManager.getInstance(this.activity.getApplicationContext()).getOrCreateChat(this.activity.solnoraId, 0);
                        }
                    }
                    // Three outcomes. When solnoraId is null but contactItem has one, solnoraId is
                    // copied from contactItem inside the call and that id is passed. Otherwise,
                    // with a contactItem, null is passed as the id. Without a contactItem,
                    // newMessages is null and nothing is added.
                    ArrayList newMessages = (this.activity.solnoraId != null || this.activity.contactItem == null || this.activity.contactItem.solnoraId == null) ? this.activity.contactItem != null ? ChatManager.getInstance(this.activity.getApplicationContext()).getMergedMessages(this.activity.contactItem.position, null, lastTime, loadedCount) : null : ChatManager.getInstance(this.activity.getApplicationContext()).getMergedMessages(this.activity.contactItem.position, this.activity.solnoraId = this.activity.contactItem.solnoraId, lastTime, loadedCount);
                    if (newMessages != null && newMessages.size() > 0) {
                        Iterator it2 = newMessages.iterator();
                        while (it2.hasNext()) {
                            MessageItem messageItem7 = (MessageItem) it2.next();
                            // Rows with a direction above 0 raise lastMessageTime and mark plain
                            // type 0, subtype 0 rows read, as in 117.
                            if (messageItem7.direction > 0) {
                                if (this.activity.lastMessageTime < messageItem7.dateMillis) {
                                    this.activity.lastMessageTime = messageItem7.dateMillis;
                                }
                                if (messageItem7.type == 0 && messageItem7.subtype == 0) {
                                    ChatManager.getInstance(this.activity.getApplicationContext()).markMessageRead(messageItem7.threadId);
                                    if (2 == messageItem7.direction) {
                                        ChatManager.getInstance(this.activity.getApplicationContext());
                                        ChatManager.markMmsRead(messageItem7.threadId);
                                    }
                                }
                            }
                            this.activity.ensureAdapter();
                            // Rows already in the adapter are skipped. A new row flagged valid is
                            // not added here; it queues a full reload through 117 after 500 ms,
                            // and several such rows queue several reloads. Other new rows are
                            // added, and the list is sorted again after each one.
                            if (!((ChatMessageAdapter) this.activity.adapterRef.get()).containsMessage(messageItem7)) {
                                if (messageItem7.valid) {
                                    this.activity.messageHandler.sendMessageDelayed(this.activity.messageHandler.obtainMessage(117), 500);
                                } else {
                                    ((ChatMessageAdapter) this.activity.adapterRef.get()).addMessage((Object) messageItem7);
                                    ((ChatMessageAdapter) this.activity.adapterRef.get()).sortMessages();
                                }
                            }
                        }
                        // Scrolling happens only with needsScroll set, and only when the query
                        // returned at least one row.
                        if (this.activity.needsScroll) {
                            if (!(this.activity.adapterRef == null || this.activity.adapterRef.get() == null)) {
                                ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                            }
                            this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                        }
                    }
                    // This block runs whenever pendingMessages is non-null. Each pending row is
                    // read again by threadId: direction 1 with querySms, direction 2 with
                    // queryMms. When a row is found, its subtype is copied over and the row
                    // replaced. The entry leaves the map once its subtype is no longer 1, so a row
                    // still at 1 is polled on every 141. Removal goes through the iterator, which
                    // avoids a ConcurrentModificationException.
                    if (this.activity.pendingMessages != null && (this.activity.pendingMessages == null || this.activity.pendingMessages.size() >= 0)) {
                        Iterator it3 = this.activity.pendingMessages.keySet().iterator();
                        while (it3.hasNext()) {
                            MessageItem messageItem8 = (MessageItem) this.activity.pendingMessages.get(it3.next());
                            MessageItem latest;
                            if (messageItem8.direction == 1) {
                                ChatManager.getInstance(this.activity.getApplicationContext());
                                latest = ChatManager.querySms(messageItem8.threadId);
                            } else if (messageItem8.direction == 2) {
                                ChatManager.getInstance(this.activity.getApplicationContext());
                                latest = ChatManager.queryMms(messageItem8.threadId);
                            } else {
                                latest = null;
                            }
                            if (latest != null) {
                                messageItem8.subtype = latest.subtype;
                                this.activity.ensureAdapter();
                                ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage((Object) messageItem8);
                                ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                                if (messageItem8.subtype != 1) {
                                    it3.remove();
                                }
                            }
                        }
                        return;
                    }
                    return;
                case 142:
                    // The contact's cached avatar is scaled to 64 by 64 for the header. Without a
                    // cached bitmap the header image is left unchanged.
                    Bitmap avatar = AvatarCache.getInstance(this.activity.getApplicationContext()).getAvatar(this.activity.contactRecord);
                    if (avatar != null) {
                        this.activity.headPicSingle.setImageBitmap(CommonUtil.scaleBitmap(avatar, 64, 64));
                        return;
                    }
                    return;
                case 144:
                    // obj has to be a Boolean. A scroll to the bottom is queued behind the layout
                    // change.
                    boolean booleanValue = ((Boolean) message.obj).booleanValue();
                    this.activity.onLayoutResizing(booleanValue);
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                    Logger.log("SingleChatActivity", "LAYOUT_RESIZING.... SCROLLTOBOTTOM");
                    return;
                case 148:
                    MessageItem messageItem9 = (MessageItem) message.obj;
                    // Replaces the row and stores the item's current subtype through CommonUtil,
                    // keyed by sender and mediaType.
                    if (messageItem9 != null) {
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem9);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        CommonUtil.updateMessageStatus(messageItem9.sender, messageItem9.mediaType, messageItem9.subtype);
                        return;
                    }
                    return;
                case 149:
                    handleMmsReport(message);
                    return;
                case 150:
                    this.activity.ensureAdapter();
                    // Scrolls to the bottom only when the list has rows and obj matches, by
                    // isSameMessage, the last entry of the list view's own adapter.
                    if (!(this.activity.chatListView == null || this.activity.adapterRef == null || ((ChatMessageAdapter) this.activity.adapterRef.get()).getCount() <= 0)) {
                        MessageItem messageItem10 = (MessageItem) message.obj;
                        if (messageItem10 != null && SingleChatActivity.isSameMessage(messageItem10, (MessageItem) this.activity.chatListView.getAdapter().getItem(this.activity.chatListView.getAdapter().getCount() - 1))) {
                            this.activity.chatListView.setSelection(((ChatMessageAdapter) this.activity.adapterRef.get()).getCount());
                            return;
                        }
                        return;
                    }
                    return;
                case 151:
                    Logger.log("SingleChatActivity", "receive a message of RECEIVE_SMS_DELIVERED .. ");
                    // obj is an SMS id as an Integer. The stored SMS is read again, and its row is
                    // replaced only when that SMS has subtype 2.
                    if (message.obj != null) {
                        int intValue2 = ((Integer) message.obj).intValue();
                        ChatManager.getInstance(this.activity.getApplicationContext());
                        MessageItem smsMessage = ChatManager.querySms(intValue2);
                        if (smsMessage != null && 2 == smsMessage.subtype) {
                            this.activity.ensureAdapter();
                            ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage((Object) smsMessage);
                            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    return;
                // With a network, or in isSolnoraMode, the message is sent directly. Otherwise it
                // goes through MMS, asking first if an attachment would be replaced. The main tab
                // handler is told in all three paths.
                case 158:
                    MessageItem messageItem11 = (MessageItem) message.obj;
                    if (messageItem11 != null) {
                        if (MediaUtil.isNetworkConnected(this.activity) || this.activity.isSendAllowed()) {
                            this.activity.sendMessage(messageItem11);
                        } else if (this.activity.hasPendingAttachment()) {
                            // Confirming runs ResendListener with the item, and cancelling runs
                            // ReplaceCancelListener. show() does not block, so the main tab
                            // dispatch below runs at once, before the user answers.
                            new SolnoraDialogBuilder(this.activity).setTitleRes(R.string.dialog_title).setMessageRes(R.string.new_message_isreplace).setPositiveButtonRes(R.string.business_ok, new ResendListener(this, messageItem11)).setNegativeButtonRes(R.string.business_cancel, new ReplaceCancelListener(this)).create().show();
                        } else {
                            this.activity.prepareMms(messageItem11);
                        }
                        HandlerRegistry.dispatch(HandlerRegistry.mainTabHandler);
                        return;
                    }
                    return;
                case 160:
                    // A quick-reply rule in obj fills the input. The input method button gets this
                    // activity as its listener again, the voice layout is hidden, and the text is
                    // set with the cursor at its end, so a 5-character text leaves it at 5. A
                    // RefreshRunnable runs 500 ms later. A null rule is stored but changes nothing
                    // else.
                    this.activity.triggerRule = (HotMessage) message.obj;
                    if (this.activity.triggerRule != null) {
                        this.activity.inputMethodButton.setVisibility(View.GONE);
                        this.activity.inputMethodButton.setOnClickListener(null);
                        this.activity.inputMethodButton.setVisibility(View.VISIBLE);
                        this.activity.inputMethodButton.setOnClickListener(this.activity);
                        this.activity.chatBodyInput.setVisibility(View.VISIBLE);
                        this.activity.speakAndTextLayout.setVisibility(View.GONE);
                        this.activity.speakAndTextLayout.setOnClickListener(null);
                        this.activity.chatBodyInput.setVisibility(View.VISIBLE);
                        this.activity.chatBodyInput.setOnClickListener(this.activity);
                        this.activity.chatBodyInput.setText(this.activity.triggerRule.msgContent);
                        this.activity.updateInputHint();
                        this.activity.chatBodyInput.setSelection(this.activity.triggerRule.msgContent.length());
                        this.activity.messageHandler.postDelayed(new RefreshRunnable(this), 500);
                        return;
                    }
                    return;
                case 3333:
                case 21540:
                    // Looks up the contact by phone number first, then by solnoraId. A hash above
                    // 0 counts as saved and hides the add button; no contact, or a hash of 0 or
                    // less, shows it. The title uses a non-blank nickname, otherwise the key of
                    // the first alias entry the iterator returns, otherwise its value. With none
                    // of these the title is left as it was.
                    ContactRecord findContactOrRemote = LocalContactCache.getInstance((Context) this.activity).findContactOrRemote(this.activity.phoneNumber);
                    if (findContactOrRemote == null) {
                        findContactOrRemote = LocalContactCache.getInstance((Context) this.activity).findContactBySolnoraId(this.activity.solnoraId);
                    }
                    if (findContactOrRemote == null || findContactOrRemote.hash <= 0) {
                        this.activity.contactSaved = false;
                        this.activity.addInviteFriendButton.setVisibility(View.VISIBLE);
                    } else {
                        this.activity.contactSaved = true;
                        this.activity.addInviteFriendButton.setVisibility(View.GONE);
                    }
                    if (findContactOrRemote != null && findContactOrRemote.nickname != null && !"".equals(findContactOrRemote.nickname.trim())) {
                        this.activity.chatName.setText(findContactOrRemote.nickname);
                        return;
                    } else if (findContactOrRemote != null && findContactOrRemote.aliases != null) {
                        Iterator it4 = findContactOrRemote.aliases.entrySet().iterator();
                        if (it4 != null && it4.hasNext()) {
                            Map.Entry entry = (Map.Entry) it4.next();
                            String alias = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if (alias != null) {
                                this.activity.chatName.setText(alias);
                                return;
                            } else if (value != null) {
                                this.activity.chatName.setText(value);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 10029:
                    // Shows the recorder error as a short toast.
                    Toast.makeText(this.activity, R.string.chat_recorder_error, Toast.LENGTH_SHORT).show();
                    return;
                case 12222:
                    // Asks the activity to probe presence again, with the first flag off and the
                    // second on, the reverse of 191003.
                    this.activity.probePresence(false, true);
                    return;
                case 12345:
                    Logger.log("sam.lee", "--------->>\u83b7\u53d6\u4e0a\u4f20\u7801\u9519\u8bef\uff01\uff01\uff01\uff01");
                    // obj's MessageItem has to be non-null. The MMS at its uriText is set to
                    // status 5, and when content is non-empty the SMS whose URI is held in content
                    // is set to status 5 as well.
                    MessageItem messageItem12 = (MessageItem) message.obj;
                    MmsHelper.getInstance(this.activity.getApplicationContext());
                    MmsHelper.updateStatus(Uri.parse(messageItem12.uriText), 5);
                    if (!TextUtils.isEmpty(messageItem12.content)) {
                        SmsFacade.getInstance(this.activity.getApplicationContext());
                        SmsFacade.updateStatus(Uri.parse(messageItem12.content), 5);
                        return;
                    }
                    return;
                case 21541:
                    MessageItem messageItem13 = (MessageItem) message.obj;
                    this.activity.ensureAdapter();
                    // The row is replaced only for a non-null obj, but the list is refreshed
                    // either way.
                    if (messageItem13 != null) {
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem13);
                    }
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                    return;
                case probePresenceState.MESSAGE_PPSTATE:
                    // Updates the online line from presenceState. Offline with a stamp shows a
                    // relative date and sends code 5 to callbackHandler. Offline without a stamp
                    // clears the line. Invalid, notaUserHere and unsubscribed all show
                    // chat_status_invalid. Online shows chat_status_online and sends code 5 with
                    // arg1 0.
                    if (this.activity.presenceState != null) {
                        probePresenceState.stateType stateType = this.activity.presenceState.getStateType();
                        if (probePresenceState.stateType.offline.equals(stateType)) {
                            String lastStamp = this.activity.presenceState.getLastStamp();
                            if (lastStamp != null && lastStamp.length() > 0) {
                                String lastSeen = CommonUtil.formatRelativeDate(lastStamp, this.activity.getApplicationContext());
                                Logger.log("SingleChatActivity", "---sTimeStamp=" + lastStamp);
                                this.activity.onlineText.setText(lastSeen);
                                // The stamp is parsed with Long.valueOf as epoch milliseconds, so
                                // a non-numeric stamp throws NumberFormatException. arg1 is 0 when
                                // getDaysUntilEndOfDay for that date is at most the
                                // user_offline_days integer, and 1 otherwise.
                                this.activity.callbackHandler.sendMessage(this.activity.callbackHandler.obtainMessage(5, CommonUtil.getDaysUntilEndOfDay(new Date(Long.valueOf(lastStamp).longValue())) <= ((long) this.activity.getResources().getInteger(R.integer.user_offline_days)) ? 0 : 1, 0));
                            } else {
                                this.activity.onlineText.setText("");
                            }
                        } else if (probePresenceState.stateType.invalid.equals(stateType)) {
                            this.activity.onlineText.setText(this.activity.getString(R.string.chat_status_invalid));
                        } else if (probePresenceState.stateType.online.equals(stateType)) {
                            this.activity.callbackHandler.sendMessage(this.activity.callbackHandler.obtainMessage(5, 0, 0));
                            this.activity.onlineText.setText(this.activity.getString(R.string.chat_status_online));
                        } else if (probePresenceState.stateType.notaUserHere.equals(stateType)) {
                            this.activity.onlineText.setText(this.activity.getString(R.string.chat_status_invalid));
                        } else if (probePresenceState.stateType.unsubscribed.equals(stateType)) {
                            this.activity.onlineText.setText(this.activity.getString(R.string.chat_status_invalid));
                        }
                        // The line is made visible only when it was GONE and now holds text. Empty
                        // text leaves its visibility as it was.
                        String trim = this.activity.onlineText.getText().toString().trim();
                        if (this.activity.onlineText.getVisibility() == View.GONE && trim != null && !trim.equals("")) {
                            this.activity.onlineText.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    return;
                case 81518:
                    // Shows the tip bar. Any hide steps 81519 and 81520 still queued are removed
                    // first, so an older timer cannot close the new tip early. A login state of -1
                    // takes priority over formulaMode. Modes 0, 1, 2 and 3 each set their own text
                    // and schedule 81519 after 10 s. Any other mode keeps the old text and sets no
                    // timer, so the bar stays up.
                    int tipState = this.activity.formulaMode;
                    this.activity.formularAlterLayout.setVisibility(View.VISIBLE);
                    this.activity.formularAlterLayout.setVisibility(View.VISIBLE);
                    this.activity.messageHandler.removeMessages(81519);
                    this.activity.messageHandler.removeMessages(81520);
                    if (-1 == CommonUtil.getLoginState(applicationContext)) {
                        this.activity.formularAlert.setText(R.string.chat_single_not_yanzheng);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81519, 10000);
                    } else if (tipState == 0) {
                        this.activity.formularAlert.setText(R.string.chat_single_unknown);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81519, 10000);
                    } else if (tipState == 2) {
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(this.activity.getResources().getString(R.string.chat_single_no_solnoraUser));
                        int length = this.activity.getResources().getString(R.string.chat_single_no_solnoraUser).length();
                        // Mode 2 colours and underlines the last 4 characters of the
                        // chat_single_no_solnoraUser text with a fixed opaque colour. A
                        // 20-character text gets both spans over 16 to 20. The length is read from
                        // resources separately from the builder.
                        int linkStart = length - 4;
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(255, 90, 97, 247)), linkStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new UnderlineSpan(), linkStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.activity.formularAlert.setText(spannableStringBuilder);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81519, 10000);
                    } else if (tipState == 1) {
                        this.activity.formularAlert.setText(R.string.chat_single_no_netWork);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81519, 10000);
                    } else if (tipState == 3) {
                        this.activity.formularAlert.setText(R.string.chat_single_offline_two_days);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81519, 10000);
                    }
                    // A scroll to the bottom is queued whatever the mode.
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                    return;
                case 81519:
                    // Slides the bar up by its own height over 500 ms; type 1 is RELATIVE_TO_SELF,
                    // and y runs from 0 to -1. 81520 hides it as the 500 ms run ends. A bar that
                    // is not visible is left alone and no 81520 is posted.
                    if (this.activity.formularAlterLayout.getVisibility() == View.VISIBLE) {
                        this.activity.recordAnimation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, -1.0f);
                        this.activity.recordAnimation.setDuration(500);
                        this.activity.formularAlterLayout.startAnimation(this.activity.recordAnimation);
                        this.activity.messageHandler.sendEmptyMessageDelayed(81520, 500);
                        return;
                    }
                    return;
                case 81520:
                    // Final step after the slide; the bar is gone and takes no layout space.
                    this.activity.formularAlterLayout.setVisibility(View.GONE);
                    return;
                case 81521:
                    // Hides the bar at once with no animation. Any queued 81519 or 81520 stays
                    // queued.
                    this.activity.formularAlterLayout.setVisibility(View.GONE);
                    return;
                case 100035:
                    MessageItem messageItem14 = (MessageItem) message.obj;
                    // Replaces the row, then puts the audio system back in normal mode; "audio" is
                    // the audio service name.
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem14);
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                    ((AudioManager) this.activity.getSystemService("audio")).setMode(AudioManager.MODE_NORMAL);
                    return;
                case 100036:
                    MessageItem messageItem15 = (MessageItem) message.obj;
                    // Replaces the row and moves chatHelper.position on by one.
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage(messageItem15);
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                    this.activity.chatHelper.position = this.activity.chatHelper.position + 1;
                    return;
                // The send button and hint follow isSolnoraMode.
                case 122333:
                    this.activity.updateInputHint();
                    // The hint set here comes after updateInputHint, so it is the one left in
                    // place if both set it. A send-allowed chat gets chat_send_button and the
                    // app_name hint; otherwise the SMS button and the chat_edit_sms hint are used.
                    if (this.activity.isSendAllowed()) {
                        this.activity.sendButton.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_button));
                        this.activity.chatBodyInput.setHint(R.string.app_name);
                        return;
                    }
                    this.activity.sendButton.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.chat_send_sms_button));
                    this.activity.chatBodyInput.setHint(R.string.chat_edit_sms);
                    return;
                case 190971:
                    // obj is an MMS URI string, loaded through MmsHelper. A contactItem whose
                    // position is 0 or less takes the attachment's type, and if that is still 0 or
                    // less, the new item's channel. Subtype 1 items wait in pendingMessages for
                    // polling in 141. lastMessageTime is set to this item's date rather than
                    // raised to a maximum.
                    String mmsUri = (String) message.obj;
                    MmsHelper.getInstance(this.activity.getApplicationContext());
                    AttachmentRef attachmentRef = MmsHelper.loadMms(Uri.parse(mmsUri));
                    if (!(this.activity.contactItem == null || this.activity.contactItem.position > 0)) {
                        this.activity.contactItem.position = attachmentRef.type;
                    }
                    MessageItem messageItem16 = new MessageItem(attachmentRef, (byte) 0);
                    if (this.activity.contactItem != null && this.activity.contactItem.position <= 0) {
                        this.activity.contactItem.position = messageItem16.channel;
                    }
                    if (1 == messageItem16.subtype) {
                        this.activity.pendingMessages.put(messageItem16.threadId, messageItem16);
                    }
                    this.activity.lastMessageTime = messageItem16.dateMillis;
                    this.activity.ensureAdapter();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).addMessage((Object) messageItem16);
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).sortMessages();
                    ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                    this.activity.messageHandler.sendMessage(this.activity.messageHandler.obtainMessage(110));
                    return;
                case 190972:
                    Uri uri = (Uri) message.obj;
                    // Removes the sending placeholder whose uriText equals obj's URI string,
                    // scanning from the end of sendingMmsList. Only the first match is removed,
                    // and the report is then handled as in 149.
                    String uri2 = uri != null ? uri.toString() : null;
                    this.activity.ensureAdapter();
                    for (int size = this.activity.sendingMmsList.size() - 1; size >= 0; size--) {
                        if (((MessageItem) this.activity.sendingMmsList.get(size)).uriText.equals(uri2)) {
                            ((ChatMessageAdapter) this.activity.adapterRef.get()).removeMessage((MessageItem) this.activity.sendingMmsList.get(size));
                            this.activity.sendingMmsList.remove(size);
                            break;
                        }
                    }
                    handleMmsReport(message);
                    return;
                case 190996:
                    MessageItem messageItem17 = (MessageItem) message.obj;
                    // Needs a non-null text and a voiceDuration of 0 or more. A duration under 1 s
                    // while the alert is showing skips the send and shows the too-short icon and
                    // text instead; HideAlertRunnable runs after 2 s.
                    if (messageItem17.text != null && 0 <= this.activity.voiceDuration) {
                        if (this.activity.voiceDuration >= 1 || this.activity.animAlertLayout == null) {
                            this.activity.hideAnimatedLayout(this.activity.animAlertLayout);
                            // Label from whole seconds: 0 to 9 gives 00:0N, so 7 gives 00:07; 10
                            // to 59 gives 00:NN, so 42 gives 00:42; 60 or more gives 01:00.
                            String durationLabel = this.activity.voiceDuration < 10 ? "00:0" + this.activity.voiceDuration : (10 > this.activity.voiceDuration || 60 <= this.activity.voiceDuration) ? "01:00" : "00:" + this.activity.voiceDuration;
                            // With a network, or in isSolnoraMode, the voice note is sent directly
                            // with the label in folder. Otherwise it becomes an MMS attachment.
                            if (MediaUtil.isNetworkConnected(this.activity) || this.activity.isSendAllowed()) {
                                messageItem17.folder = durationLabel;
                                this.activity.sendMessage(messageItem17);
                                return;
                            }
                            // Size in KB of the file at lastSearchKey, so 51200 bytes gives 50.0.
                            // A missing file has length 0. Above 100 KB a long toast refuses the
                            // file and nothing is staged.
                            float length2 = ((float) new File(this.activity.lastSearchKey).length()) / 1024.0f;
                            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
                            TextView textView = (TextView) this.activity.imageAndTextLayout.findViewById(R.id.message_right);
                            if (length2 > 100.0f) {
                                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.mms_limit), Toast.LENGTH_LONG).show();
                                return;
                            }
                            this.activity.chatBodyInput.setVisibility(View.VISIBLE);
                            this.activity.imageAndTextLayout.setVisibility(View.VISIBLE);
                            this.activity.chatBodyInput.setVisibility(View.VISIBLE);
                            this.activity.chatBodyInput.setOnClickListener(this.activity);
                            this.activity.inputMethodButton.setVisibility(View.GONE);
                            this.activity.speakAndTextLayout.setVisibility(View.GONE);
                            this.activity.inputMethodButton.setVisibility(View.VISIBLE);
                            // With an attachment already staged, confirming runs
                            // SoundSelectListener with the size text parts, the label and the
                            // item, and cancelling runs NoOpClickListener.
                            if (this.activity.hasPendingAttachment()) {
                                new SolnoraDialogBuilder(this.activity).setTitleRes(R.string.dialog_title).setMessageRes(R.string.new_message_isreplace).setPositiveButtonRes(R.string.business_ok, new SoundSelectListener(this, textView, decimalFormat, length2, durationLabel, messageItem17)).setNegativeButtonRes(R.string.business_cancel, new NoOpClickListener(this)).create().show();
                                return;
                            }
                            // Otherwise the size text is set, for example 50.0KB. The preview is
                            // reset and then shows the label with the sound icon, and the item
                            // becomes pendingMessage with the chat_sound thumb.
                            textView.setText(new StringBuilder(String.valueOf(decimalFormat.format((double) length2))).append("KB").toString());
                            Resources resources = this.activity.getResources();
                            this.activity.resetAttachmentPreview();
                            this.activity.showImagePreview(durationLabel, BitmapFactory.decodeResource(resources, R.drawable.fumeiti_sound));
                            this.activity.pendingMessage = messageItem17;
                            this.activity.pendingMessage.thumb = this.activity.getString(R.string.chat_sound);
                            return;
                        }
                        ImageView imageView2 = (ImageView) this.activity.animAlertLayout.findViewById(R.id.chat_record_ani);
                        TextView textView2 = (TextView) this.activity.animAlertLayout.findViewById(R.id.chat_voice_text);
                        imageView2.setImageResource(R.drawable.icon_voice_chat_short_mic);
                        textView2.setText(R.string.chat_too_short);
                        this.activity.animAlertLayout.invalidate();
                        this.activity.messageHandler.postDelayed(new HideAlertRunnable(this), 2000);
                        return;
                    }
                    return;
                case 190997:
                    // Finds a file path for the picture from originalUri, which has to be set.
                    if (this.activity.originalUri == null) {
                        Logger.log("SingleChatActivity", "error. the originalUri is null.");
                        return;
                    }
                    int intValue3 = ((Integer) message.obj).intValue();
                    String picturePath = null;
                    if (("" + String.valueOf(this.activity.originalUri)).contains("/sdcard")) {
                        picturePath = this.activity.originalUri.toString().substring(this.activity.originalUri.toString().indexOf("/sdcard"));
                    } else if (("" + String.valueOf(this.activity.originalUri)).contains("/data")) {
                        picturePath = this.activity.originalUri.toString().substring(this.activity.originalUri.toString().indexOf("/data"));
                    } else if (String.valueOf(this.activity.originalUri.getPath()).startsWith(com.huawei.hotalk.config.AppConstants.picDir)) {
                        // the chat's own camera file (SingleChatActivity, chat_send_take_pic)
                        picturePath = this.activity.originalUri.getPath();
                    } else {
                        Cursor query = this.activity.getContentResolver().query(this.activity.originalUri, null, null, null, null);
                        if (query != null) {
                            if (query.moveToFirst()) {
                                picturePath = query.getString(1);
                            }
                            query.close();
                        }
                    }
                    // picturePath stays null when the query returns no cursor or no row, and it is
                    // passed on in either case. obj's Integer goes along as the third argument.
                    SingleChatActivity.startSendPicture(this.activity, picturePath, intValue3);
                    return;
                case 190998:
                    ProfileInfo profileInfo = new ProfileInfo();
                    // Builds a contact card from obj's Bundle: a name and a phones list.
                    Bundle bundle = (Bundle) message.obj;
                    if (bundle != null) {
                        profileInfo.nickName = bundle.getString("name");
                        profileInfo.extras = bundle.getStringArrayList("phones");
                        ExtraJson extraJson = new ExtraJson();
                        try {
                            if (profileInfo.nickName != null) {
                                extraJson.put("name", profileInfo.nickName);
                            }
                            if (profileInfo.extras != null) {
                                extraJson.put("size", profileInfo.extras.size());
                                // Phones are joined with a trailing comma and the last comma is
                                // cut, so a list of a and b gives a,b. An empty list gives size 0
                                // and an empty phones string.
                                String phones = "";
                                for (int i6 = 0; i6 < profileInfo.extras.size(); i6++) {
                                    phones = new StringBuilder(String.valueOf(phones)).append((String) profileInfo.extras.get(i6)).append(",").toString();
                                }
                                extraJson.put("phones", phones == null || "".equals(phones) ? phones : phones.substring(0, phones.length() - 1));
                            }
                        } catch (NetException e) {
                            e.printStackTrace();
                        }
                        // The card is sent with 4 as the third constructor argument; the location
                        // in 190999 uses 3.
                        MessageItem messageItem18 = new MessageItem(1, 1, 4, extraJson.toString(), System.currentTimeMillis(), this.activity.solnoraId, null, null, null);
                        this.activity.sendMessage(messageItem18);
                        return;
                    }
                    return;
                case 190999:
                    // Rejects a latitude or longitude on or beyond its bounds, so a latitude of
                    // exactly 90.0 is refused and nothing is sent.
                    if (-180.0 >= this.activity.locationLongitude || 180.0 <= this.activity.locationLongitude || -90.0 >= this.activity.latitude || 90.0 <= this.activity.latitude) {
                        Logger.log("SingleChatActivity", "error. the latitude is not in (-90, 90) or the longitude is not in (-180, 180).");
                        return;
                    }
                    // The pair is saved as floats in the solnora_location preferences. commit
                    // writes synchronously on this thread.
                    SharedPreferences.Editor edit = this.activity.getSharedPreferences("solnora_location", 0).edit();
                    edit.putFloat("latitude", (float) this.activity.latitude);
                    edit.putFloat("longitude", (float) this.activity.locationLongitude);
                    edit.commit();
                    ExtraJson extraJson2 = new ExtraJson();
                    try {
                        // position is latitude and longitude joined by a comma, for example
                        // 31.2,121.5. positionText is added only when it is non-empty, after
                        // removing any earlier key with that name.
                        extraJson2.put("position", new StringBuilder(String.valueOf(this.activity.latitude)).append(",").append(this.activity.locationLongitude).toString());
                        if (this.activity.positionText != null && !"".equals(this.activity.positionText)) {
                            if (extraJson2.has("positionText")) {
                                extraJson2.remove("positionText");
                            }
                            extraJson2.put("positionText", this.activity.positionText);
                        }
                    } catch (NetException e2) {
                        e2.printStackTrace();
                    }
                    // The preview path comes from getCachedAvatarPath with both coordinates as
                    // strings.
                    String locationPreview = CommonUtil.getCachedAvatarPath("" + this.activity.latitude, "" + this.activity.locationLongitude);
                    MessageItem messageItem19 = new MessageItem(1, 1, 3, extraJson2.toString(), System.currentTimeMillis(), this.activity.solnoraId, locationPreview, null, null);
                    this.activity.sendMessage(messageItem19);
                    return;
                case 191003:
                    // Presence is probed only while the current activity is a SingleChatActivity.
                    if (GlobalState.currentActivity instanceof SingleChatActivity) {
                        this.activity.probePresence(true, false);
                        return;
                    }
                    return;
                case 191004:
                    // Sends whatever the activity has staged as pendingMessage.
                    this.activity.sendPendingMessage();
                    return;
                // Resend. oldSubtype keeps the subtype from before it is set to 1. A non-zero direction
                // with threadId of at least 0 goes through the SMS store. Otherwise a non-empty
                // origin goes through MessageSender. A blank origin of type 0 with original
                // subtype 0 is only marked status 1.
                case 221930:
                    MessageItem messageItem20 = (MessageItem) message.obj;
                    if (messageItem20 != null) {
                        int oldSubtype = messageItem20.subtype;
                        messageItem20.subtype = 1;
                        if (messageItem20.direction != 0 && messageItem20.threadId >= 0) {
                            SmsFacade.getInstance(applicationContext);
                            SmsFacade.resendSms(messageItem20.threadId);
                        } else if (messageItem20.origin != null && messageItem20.origin.length() > 0) {
                            // Codes -22, -21, -2 and -1, and any other non-zero result, all set
                            // status 2. Only 0 sets status 1, clears origin to an empty string and
                            // stores that empty packet id. Both statuses are saved by mediaType.
                            switch (MessageSender.getInstance().resend(this.activity.solnoraId, messageItem20.origin)) {
                                case -22:
                                case -21:
                                case -2:
                                case -1:
                                    messageItem20.subtype = 2;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).updateStatus((long) messageItem20.mediaType, 2);
                                    break;
                                case 0:
                                    messageItem20.subtype = 1;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).updateStatus((long) messageItem20.mediaType, 1);
                                    messageItem20.origin = "";
                                    ChatManager.getInstance(this.activity.getApplicationContext()).updatePacketId(messageItem20.mediaType, messageItem20.origin);
                                    break;
                                default:
                                    messageItem20.subtype = 2;
                                    ChatManager.getInstance(this.activity.getApplicationContext()).updateStatus((long) messageItem20.mediaType, 2);
                                    break;
                            }
                        } else if ((messageItem20.origin == null || "".equals(messageItem20.origin.trim())) && messageItem20.type == 0 && oldSubtype == 0) {
                            messageItem20.subtype = 1;
                            ChatManager.getInstance(this.activity.getApplicationContext()).updateStatus((long) messageItem20.mediaType, 1);
                        }
                        // Only a message whose subtype was 0 before the resend updates its
                        // notification. If the chat also has unread, its hidden, unreadMmsCount
                        // and unreadCount fields are cleared.
                        if (oldSubtype == 0) {
                            CommonUtil.updateMessageNotification(messageItem20, this.activity.getApplicationContext());
                            if (this.activity.contactItem != null && this.activity.contactItem.unreadCount > 0) {
                                this.activity.contactItem.hidden = 0;
                                this.activity.contactItem.unreadMmsCount = 0;
                                this.activity.contactItem.unreadCount = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                case 281300:
                    // Typing start. The first keystroke sends setting 191230 and stamps
                    // lastInputTime. Later keystrokes send it again only after more than 10 s, so
                    // input at 0 s, 4 s and 12 s sends at 0 and 12.
                    if (!this.activity.composing) {
                        this.activity.composing = true;
                        this.activity.lastInputTime = System.currentTimeMillis();
                        this.activity.dispatchSetting(191230);
                        return;
                    } else if (System.currentTimeMillis() - this.activity.lastInputTime > 10000) {
                        this.activity.lastInputTime = System.currentTimeMillis();
                        this.activity.dispatchSetting(191230);
                        return;
                    } else {
                        return;
                    }
                case 281301:
                    // Typing stop. Setting 191231 is sent once and composing is cleared, so a
                    // second stop does nothing.
                    if (this.activity.composing) {
                        this.activity.composing = false;
                        this.activity.dispatchSetting(191231);
                        return;
                    }
                    return;
                case 281427:
                    String sender = (String) message.obj;
                    int storedId = message.arg1;
                    // An unsupported message is shown only when obj's sender equals solnoraId,
                    // arg1 is a positive stored id, and the row read back by that id has the same
                    // sender. It is added without sorting.
                    if (sender == null || !sender.equals(this.activity.solnoraId)) {
                        Logger.log("SingleChatActivity", "receive a unsupported message, but not from current chat.");
                        return;
                    } else if (storedId <= 0) {
                        Logger.log("SingleChatActivity", "receive a unsupported message, but id saved in local database is less than 0, there maybe something wrong.");
                        return;
                    } else {
                        MessageItem storedMessage = ChatManager.getInstance(applicationContext).queryMessage(new StringBuilder(String.valueOf(storedId)).toString());
                        if (storedMessage == null || storedMessage.sender == null || !storedMessage.sender.equals(sender)) {
                            Logger.log("SingleChatActivity", "get a unsupported message from loacl database, but not match current chat.");
                            return;
                        }
                        this.activity.ensureAdapter();
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).addMessage((Object) storedMessage);
                        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    // Adds a newly received message to the list and scrolls to it if auto-scroll is on.
    private void showReceivedMessage(Message message) {
        // obj has to be a MessageItem; a null one is only logged.
        MessageItem messageItem = (MessageItem) message.obj;
        if (messageItem == null) {
            Logger.log("SingleChatActivity", "error. the message received is null. there may be something error.");
            return;
        }
        // The item becomes both lastReceivedMsg and currentItem, and the writing footer is hidden.
        this.activity.lastReceivedMsg = this.activity.currentItem = messageItem;
        if (this.activity.footerView != null) {
            this.activity.footerView.setVisibility(View.INVISIBLE);
        }
        this.activity.ensureAdapter();
        ((ChatMessageAdapter) this.activity.adapterRef.get()).addMessage((Object) messageItem);
        ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
        // No sortMessages call follows the add, unlike 141 and 190971. onNewMessageShown runs for
        // every non-null item, whether or not the list scrolls.
        if (this.activity.needsScroll) {
            this.activity.messageHandler.sendEmptyMessage(110);
        }
        this.activity.onNewMessageShown();
    }

    // Applies an MMS report (id in arg1, report type in arg2) to the list.
    private void handleMmsReport(Message message) {
        // arg1 is the MMS id and arg2 the report type.
        int mmsId = message.arg1;
        int reportType = message.arg2;
        // Only report type 134 changes the list. A stub with the MMS id as threadId, direction 2
        // and subtype 2 is passed to replaceMessage, and its other fields keep MessageItem()'s
        // defaults. Every report, 134 or not, is logged with its id and type.
        if (reportType == 134) {
            MessageItem messageItem = new MessageItem();
            messageItem.threadId = mmsId;
            messageItem.direction = 2;
            messageItem.subtype = 2;
            this.activity.ensureAdapter();
            ((ChatMessageAdapter) this.activity.adapterRef.get()).replaceMessage((Object) messageItem);
            ((ChatMessageAdapter) this.activity.adapterRef.get()).notifyDataSetChanged();
        }
        Logger.log("sam.lee", "Mms Report: _id = " + mmsId + ";type = " + reportType);
    }
}
