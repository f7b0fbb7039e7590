/*
 * Routes the group chat screen's UI events, keyed by msg.what, onto the GroupChatActivity it
 * holds: each case reads its input from msg.obj or msg.arg1, changes the activity's state (list
 * adapter, selection and pending-view maps, record view, focus) and calls back into activity
 * methods. Most list cases call activity.ensureAdapter() before dereferencing adapterRef.get(),
 * mutate the adapter and then call notifyDataSetChanged(). Many cases finish by posting code 110
 * to activity.uiHandler so the list scrolls to its newest row. Messages are told apart by
 * attempts: 1 is kept through SmsFacade by createdAt, 2 through MmsHelper by flags, and 0 is
 * matched by code.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.group.GroupManager;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.sms.SmsFacade;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群聊天handler类
 *
 */
final class GroupChatMessageHandler extends Handler {
    /**
     * The screen whose fields and views every case reads and writes.
     */
    final GroupChatActivity activity;

    /**
     * Keeps the activity so each dispatched message can act on it.
     */
    GroupChatMessageHandler(GroupChatActivity activity) {
        this.activity = activity;
    }

    /**
     * handle message 处理消息
     *
     * @param msg handler message
     */
    @Override
    public final void handleMessage(Message msg) {
        // Declared at method scope so cases 126 and 291000 can both fill it with a path before
        // they use it.
        String uriStr = null;
        super.handleMessage(msg);
        // A null message is ignored before any state is touched.
        if (null == msg)
            return;
        // Set only by the duplicate scan in cases 104, 107 and 109.
        boolean exist = false;
        OutboxMessage conversation = null;
        // Case 150 compares against this object when msg.obj is not an OutboxMessage, so that
        // comparison always has a non-null value.
        OutboxMessage dummy = new OutboxMessage();

        switch (msg.what) {
            // Reloads the group's header information.
            case 1:
                activity.refreshGroupInfo();
                break;

            // Deletes the messages in selectedMessages and then puts the screen back from delete
            // mode to input mode.
            case 2:
                // 删除选中的消息
                ChatManager.getInstance(activity).saveConversations(activity.selectedMessages);
                Iterator<?> deleteIterator = activity.selectedMessages.keySet().iterator();
                while (deleteIterator.hasNext()) {
                    conversation = (OutboxMessage) activity.selectedMessages.get(deleteIterator.next());
                    // Only attempts 1 and 2 reach a store (SMS by createdAt, MMS by flags); any
                    // other value is only taken out of the adapter list.
                    if (conversation.attempts == 1) {
                        // The returned instance is not kept; the static deleteById call follows
                        // right after.
                        SmsFacade.getInstance(activity);
                        SmsFacade.deleteById(conversation.createdAt);
                    } else {
                        if (conversation.attempts == 2) {
                            MmsHelper.getInstance(activity);
                            MmsHelper.deleteById(conversation.flags);
                        }
                    }
                    // Runs on every pass, so the adapter exists before its list is changed.
                    activity.ensureAdapter();
                    if (this.activity.adapterRef.get().messages != null) {
                        activity.adapterRef.get().messages.remove(conversation);
                    }
                }
                // A single notify after the loop redraws the list once for the whole batch.
                activity.ensureAdapter();
                activity.adapterRef.get().notifyDataSetChanged();
                activity.resetDeleteState();
                activity.deleteBar.setVisibility(View.GONE);
                activity.deleteTitleBar.setVisibility(View.GONE);
                activity.inputBar.setVisibility(View.VISIBLE);
                activity.titleBar.setVisibility(View.VISIBLE);
                activity.showInputArea();
                activity.messageListView.setDividerHeight(0);
                // Clearing the map after the loop means the next delete starts from an empty
                // selection, and the counter text goes back to "0" to match.
                activity.selectedMessages.clear();
                activity.deleteCountText.setText("0");
                activity.deleteCountText.setTextColor(this.activity.getResources().getColor(com.solnora.R.color.delete_statr_color));
                // Scrolls to the newest row now that rows are gone.
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                this.activity.refreshMoments();
                Toast.makeText(activity, com.solnora.R.string.chat_delete_success, Toast.LENGTH_SHORT).show();
                break;

            // Refreshes only when the message's ident equals this screen's groupId; a null groupId
            // or a null message does nothing.
            case 65:
                conversation = (OutboxMessage) msg.obj;
                if (activity.groupId != null && conversation != null &&
                        activity.groupId.equals(conversation.ident)) {
                    activity.refreshConversation();
                }
                break;

            // Appends a message with no duplicate check, unlike cases 104, 107 and 109.
            case 101:
            case 105:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    // chatInForeground decides whether the newest arrival is stored as
                    // foregroundMessage or backgroundMessage.
                    if (GlobalState.chatInForeground)
                        activity.foregroundMessage = conversation;
                    else
                        activity.backgroundMessage = conversation;

                    activity.ensureAdapter();
                    activity.adapterRef.get().addMessage((Object) conversation);
                    activity.adapterRef.get().notifyDataSetChanged();
                    // Scrolls only when autoScroll is on, so a user reading older rows keeps their
                    // place.
                    if (activity.autoScroll)
                        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                }
                break;
            // Appends a message only if the list doesn't already hold the same one.
            case 104:
            case 107:
            case 109:
                conversation = (OutboxMessage) msg.obj;
                activity.ensureAdapter();
                if (conversation != null) {
                    MessageListAdapter adapter = this.activity.adapterRef.get();
                    // 列表中是否已有同一条消息
                    if (adapter.messages != null) {
                        Iterator<?> iterator = adapter.messages.iterator();
                        while (iterator.hasNext()) {
                            OutboxMessage item = (OutboxMessage) iterator.next();
                            // Same attempts are needed, then for attempts 0 the code must match
                            // and for any other value the flags must match; for example, an
                            // incoming attempts=2 flags=17 matches a listed attempts=2 flags=17
                            // and is skipped, but not a listed attempts=0 code=17.
                            if (item != null && conversation.attempts == item.attempts
                                    && (conversation.attempts == 0 ? item.code == conversation.code
                                    : item.flags == conversation.flags)) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    // The foreground or background record is updated only for a message that was
                    // actually added.
                    if (!exist) {
                        if (GlobalState.chatInForeground)
                            activity.foregroundMessage = conversation;
                        else
                            activity.backgroundMessage = conversation;

                        activity.adapterRef.get().addMessage((Object) conversation);
                        activity.adapterRef.get().notifyDataSetChanged();
                        if (activity.autoScroll) {
                            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                        }
                    }
                }
                break;

            // Moves the list to its last row, e.g. with 12 rows it selects index 11.
            case 110:
                // 滚动到最新消息
                activity.ensureAdapter();
                if (activity.messageListView != null && activity.adapterRef != null && activity.adapterRef.get().getCount() > 0) {
                    // With keepInputFocus, the list takes focus from touch so setSelection
                    // applies, and then focus goes back to the input box.
                    if (activity.keepInputFocus)
                        activity.messageListView.requestFocusFromTouch();
                    activity.messageListView.setSelection(activity.adapterRef.get().getCount() - 1);
                    if (activity.keepInputFocus) {
                        activity.inputEdit.requestFocus();
                        // The Instrumentation is made once, on first need, and reused on later
                        // scrolls.
                        if (activity.instrumentation == null)
                            activity.instrumentation = new Instrumentation();
                        activity.instrumentation.setInTouchMode(true);
                    }
                }

                // Called even when the list is empty or missing, so scroll-dependent state is
                // refreshed on every code 110.
                activity.onListScrolled();
                break;

            // Handles a finished voice recording.
            case 111:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    // Needs a non-null sid and a recordDuration of at least 0; a negative duration
                    // does nothing.
                    if (conversation.sid != null && 0L <= activity.recordDuration) {
                        // A duration below 1, i.e. 0, shows the "too short" mic and text, and
                        // ReloadRunnable runs 2000 ms later; 1 or more hides the record view and
                        // sends.
                        if (activity.recordDuration < 1L && activity.recordView != null) {
                            ImageView img = (ImageView) activity.recordView.findViewById(com.solnora.R.id.chat_record_ani);
                            TextView voice_rcd_text = (TextView) activity.recordView.findViewById(com.solnora.R.id.chat_voice_text);
                            img.setImageResource(com.solnora.R.drawable.icon_voice_chat_short_mic);
                            voice_rcd_text.setText(com.solnora.R.string.chat_too_short);
                            activity.recordView.invalidate();
                            activity.uiHandler.postDelayed(new ReloadRunnable(this), 2000L);
                        } else {
                            activity.hideRecordView(activity.recordView);
                            activity.sendChatMessage(conversation);
                        }
                    }
                }
                break;

            // Refreshes the recording state in the activity.
            case 116:
                activity.updateRecordState();
                break;

            // Reloads the conversation from the local database, but only while the screen is
            // resumed.
            case 117:
                if (activity.resumed) {
                    // Queued add messages are dropped first, so they can't append onto a list that
                    // is about to be replaced by the database copy.
                    removeMessages(12200);
                    removeMessages(101);
                    removeMessages(104);
                    removeMessages(105);
                    removeMessages(107);
                    removeMessages(109);

                    // Resets this group's history in ChatManager and signals registry slot 20 with
                    // 8801 before the reload.
                    ChatManager.getInstance(activity).resetHistory(activity.groupId);
                    HandlerRegistry.sendEmpty(20, 8801);
                    // 从本地数据库重新加载消息
                    activity.messageList = ChatManager.getInstance(activity).getMessageListBySolnoraId(activity.groupId);

                    // lastMessage becomes the newest reloaded row; case 12200 compares incoming
                    // messages against it.
                    if (activity.messageList != null && activity.messageList.size() != 0) {
                        activity.lastMessage = activity.messageList.get(activity.messageList.size() - 1);
                    }
                    // With no adapter, one is built on the new list and the view scrolls;
                    // otherwise the existing adapter gets the new list.
                    if (activity.adapterRef == null) {
                        activity.adapterRef = new SoftReference<>(new MessageListAdapter(
                                activity, activity, activity.messageList));
                        activity.messageListView.setAdapter(activity.adapterRef.get());
                        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                    } else {
                        if (activity.messageList != null) {
                            // The count is taken before the swap, so a scroll only happens on a
                            // change, e.g. 20 rows before and 21 after scrolls, 20 and 20 does
                            // not.
                            int c = activity.adapterRef.get().getCount();
                            MessageListAdapter listAdapter = activity.adapterRef.get();
                            listAdapter.messages = activity.messageList;
                            listAdapter.notifyDataSetChanged();
                            activity.adapterRef.get().updateLatestMessages();
                            if (c != activity.messageList.size() && activity.autoScroll) {
                                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                            }
                        }
                    }

                    activity.ensureAdapter();
                    SessionItem si = ConversationManager.getInstance(GlobalState.currentActivity)
                            .findItem(activity.groupId);
                    // Unread count for this group is taken out of the global total, e.g. a total
                    // of 7 with a score of 3 leaves 4; registry slot14 is told with 1112 and the
                    // session is saved with score 0.
                    if (si != null && si.score > 0) {
                        GlobalState.unreadGroupCount -= si.score;
                        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
                        si.score = 0;
                        ConversationManager.getInstance(GlobalState.currentActivity).update(si);
                    }

                    if (activity.groupId != null) {
                        // All four top avatar backgrounds are cleared before showTopMembers draws
                        // the current top members.
                        String[] tops = GroupManager.getInstance(activity).getTopMemberIds(activity.groupId);
                        if (activity.topAvatar1 != null)
                            activity.topAvatar1.setBackgroundDrawable(null);
                        if (activity.topAvatar2 != null)
                            activity.topAvatar2.setBackgroundDrawable(null);
                        if (activity.topAvatar3 != null)
                            activity.topAvatar3.setBackgroundDrawable(null);
                        if (activity.topAvatar4 != null)
                            activity.topAvatar4.setBackgroundDrawable(null);
                        activity.showTopMembers(tops, activity.topMembersLayout);
                    }
                }
                break;

            // Hides the recording overlay.
            case 120:
                activity.hideRecordView(activity.recordView);
                break;

            // Fills in the address text of a location message whose view is waiting in
            // positionTextViews under its code.
            case 121:
                // 显示位置消息的地址文字
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null && activity.positionTextViews != null && conversation != null &&
                        activity.positionTextViews.containsKey(conversation.code)) {
                    final TextView positionTextView = activity.positionTextViews.get(conversation.code);
                    try {
                        // The message's sid holds the JSON with the location fields.
                        ExtraJson json = new ExtraJson(conversation.sid);
                        String locationName = json.getString("positionText");
                        // Without positionText, the text is built from "position": "31.2,121.5"
                        // becomes "31.2N,121.5E", as every comma gets "N" before it and "E" is
                        // added at the end.
                        if (locationName == null || "".equals(locationName)) {
                            locationName = json.getString("position");
                            locationName = locationName.replace(",", "N,");
                            locationName = locationName + "E";
                        }
                        positionTextView.setText(locationName);
                        // After the adapter update, code 150 with this message scrolls only if it
                        // is the last row.
                        if (this.activity.adapterRef != null && conversation != null) {
                            activity.ensureAdapter();
                            activity.adapterRef.get().updateMessage(conversation);
                            activity.adapterRef.get().notifyDataSetChanged();
                            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(150, conversation));
                        }
                        // The entry is removed so each view is filled once; if parsing throws
                        // first, the entry stays and a later 121 can try again.
                        activity.positionTextViews.remove(conversation.code);
                    } catch (NetException e) {
                        e.printStackTrace();
                    }

                }
                break;

            // Adds a group notice to the list and redraws member data, only for this group's
            // ident.
            case 122:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    if (activity.groupId != null && activity.groupId.equals(conversation.ident)) {
                        activity.refreshConversation();
                        ArrayList groupData = GroupManager.getInstance(activity.getApplicationContext())
                                .getMembers(activity.groupId);
                        activity.ensureAdapter();
                        activity.adapterRef.get().addMessage((Object) conversation);
                        activity.adapterRef.get().notifyDataSetChanged();
                        activity.showGroupData(groupData);
                    }
                    // Posted even when the notice belongs to another group.
                    activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                }
                break;

            // Sets status 5 on the message whose id is in msg.obj, both in the adapter and through
            // CommonUtil's record status.
            case 123:
                int failedId = (Integer) msg.obj;
                activity.ensureAdapter();
                activity.adapterRef.get().updateMessageStatus(5, failedId);
                activity.adapterRef.get().notifyDataSetChanged();
                CommonUtil.updateRecordStatus(activity.groupId, failedId, 5);
                break;

            // Maps the service's packet id to a local message id; -1 means no match and nothing
            // changes.
            case 124:
                Logger.d("GroupChatActivity", "receive sent status from service.");
                String sentKey = (String) msg.obj;
                if (sentKey != null) {
                    int sentId = ChatManager.getInstance(activity).getMessageIdByPacketId(sentKey);
                    if (-1 != sentId) {
                        // The message leaves the sending map, its status view (if tracked) shows
                        // the sent text, and the adapter row gets status 3.
                        if (activity.sendingMessages.containsKey(sentId)) {
                            activity.sendingMessages.remove(Integer.valueOf(sentId));
                        }
                        if (activity.statusTextViews.containsKey(sentId)) {
                            activity.statusTextViews.get(sentId).setText(com.solnora.R.string.chat_body_sended);
                        }
                        activity.ensureAdapter();
                        activity.adapterRef.get().updateMessageStatus(3, sentId);
                        activity.adapterRef.get().notifyDataSetChanged();
                    }
                }
                break;

            // Sends the current location as a message.
            case 126:
                // Both bounds are exclusive: a latitude of 90.0 or a longitude of -180.0 is
                // rejected, 89.9 and 179.9 pass.
                if (-180.0 >= activity.longitude || 180.0 <= activity.longitude || -90.0 >= activity.latitude || 90.0 <= activity.latitude) {
                    Logger.d("GroupChatActivity", "error. the latitude is not in (-90, 90) or the longitude is not in (-180, 180).");
                    break;
                }
                // The last valid position is saved to preferences as floats before the message is
                // built.
                SharedPreferences preferences = activity.getSharedPreferences("solnora_location", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("latitude", (float) activity.latitude);
                editor.putFloat("longitude", (float) activity.longitude);
                editor.commit();

                ExtraJson json = new ExtraJson();
                try {
                    // "position" is stored as "lat,lon", the same form case 121 reads back;
                    // positionText is added only when locationText is non-empty.
                    json.put("position", String.valueOf(activity.latitude) + "," + activity.longitude);
                    if (activity.locationText != null && !"".equals(activity.locationText)) {
                        if (json.has("positionText")) {
                            json.remove("positionText");
                        }
                        json.put("positionText", activity.locationText);
                    }
                } catch (NetException e) {
                    e.printStackTrace();
                }
                // The path is keyed by the latitude and longitude strings and goes into the new
                // message.
                uriStr = CommonUtil.getCachedAvatarPath("" + activity.latitude, "" + activity.longitude);
                conversation = CommonUtil.createSmsMessage(1, 1, 3, json.toString(),
                        System.currentTimeMillis(), null, uriStr,
                        null, activity.groupId, activity.groupName);
                activity.sendChatMessage(conversation);
                break;

            // Sets status 5 on the message's code and drops it from the sending map; nothing
            // happens while adapterRef is null.
            case 132:
                conversation = (OutboxMessage) msg.obj;
                if (activity.adapterRef != null && conversation != null) {
                    // A code of -1 is never looked up in sendingMessages.
                    if (-1 != conversation.code && activity.sendingMessages.containsKey(conversation.code)) {
                        activity.sendingMessages.remove(Integer.valueOf(conversation.code));
                    }
                    activity.ensureAdapter();
                    activity.adapterRef.get().updateMessageStatus(5, conversation.code);
                    activity.adapterRef.get().notifyDataSetChanged();
                }
                break;

            // Removes the row whose id is the Integer in msg.obj.
            case 133:
                if (activity.adapterRef != null && msg.obj != null) {
                    activity.ensureAdapter();
                    activity.adapterRef.get().removeMessage(((Integer) msg.obj).intValue());
                    activity.adapterRef.get().notifyDataSetChanged();
                }
                break;

            // 录音倒计时
            case 135:
                // Shows the countdown as prefix text, the seconds left from msg.obj, then suffix
                // text.
                if (activity.recordView != null) {
                    ((TextView) activity.recordView.findViewById(com.solnora.R.id.chat_voice_text)).setText(activity.getString(com.solnora.R.string.cound_down_have) + ((Integer) msg.obj) +
                            activity.getString(com.solnora.R.string.second_to_finish));
                    activity.recordView.invalidate();
                }
                break;
            // 语音录制音量控制
            case 136:
                // Shows recording volume through the mic icon's alpha.
                if (activity.recordView != null) {
                    ImageView img = (ImageView) activity.recordView.findViewById(com.solnora.R.id.chat_record_ani);
                    img.setImageResource(com.solnora.R.drawable.icon_voice_chat_mic);
                    int toShow = (Integer) msg.obj;
                    // Levels 0 to 4 give alpha 25, 51, 102, 153 and 204; any other value,
                    // including 5 or a negative one, gives full 255; e.g. level 2 shows the mic at
                    // 102 out of 255.
                    if (toShow == 0) {
                        img.setAlpha(25);
                    } else if (toShow == 1) {
                        img.setAlpha(51);
                    } else if (toShow == 2) {
                        img.setAlpha(102);
                    } else if (toShow == 3) {
                        img.setAlpha(153);
                    } else if (toShow == 4) {
                        img.setAlpha(204);
                    } else {
                        img.setAlpha(255);
                    }
                    activity.recordView.invalidate();
                }
                break;
            // 图片下载完成后更新显示
            case 138:
                conversation = ((OutboxMessage) msg.obj);
                if (conversation != null && conversation.ext != null) {
                    File file = new File(conversation.ext);
                    if (file.exists()) {
                        // If a placeholder is waiting under this code, the image is loaded scaled
                        // with 280 and set as its background, the progress layout is hidden, and
                        // both map entries are removed.
                        if (activity.pendingImageViews != null && activity.pendingImageViews.containsKey(conversation.code)) {
                            ImageView iv = activity.pendingImageViews.get(conversation.code);
                            RelativeLayout tmp_layout = activity.pendingProgressLayouts.get(conversation.code);
                            Bitmap tmp_bitmap = CommonUtil.loadScaledBitmap(conversation.ext, 280);
                            iv.setBackgroundDrawable(new BitmapDrawable(tmp_bitmap));
                            tmp_layout.setVisibility(View.GONE);
                            activity.pendingImageViews.remove(conversation.code);
                            activity.pendingProgressLayouts.remove(conversation.code);
                        }

                        // While not resumed, a message with positive flags only gets its MMS image
                        // path saved, and the break skips the adapter update below.
                        if (!activity.resumed && conversation.flags > 0) {
                            Logger.d("alex.lee", "new Position Picture!!!!!!");
                            MmsHelper.getInstance(activity);
                            MmsHelper.updateImagePath(conversation.flags, conversation.ext);
                            break;
                        }
                    }
                }

                // Runs when the file is missing, ext is null, the screen is resumed or flags is
                // not positive.
                if (activity.adapterRef != null && conversation != null) {
                    activity.ensureAdapter();
                    activity.adapterRef.get().updateMessage(conversation);
                    activity.adapterRef.get().notifyDataSetChanged();
                }
                break;

            // Redraws the top member avatars for the current group.
            case 142:
                String[] list = GroupManager.getInstance(activity).getTopMemberIds(activity.groupId);
                activity.showTopMembers(list, activity.topMembersLayout);
                break;

            // Passes the layout resize direction on to the activity, then scrolls to the newest
            // row.
            case 144:
                boolean down = (Boolean) msg.obj;
                activity.onLayoutResized(down);
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                Logger.d("GroupChatActivity", "LAYOUT_RESIZING.... SCROLLTOBOTTOM");
                break;

            // Updates a row and saves the message's channel as its record status under ident and
            // code.
            case 148:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    activity.ensureAdapter();
                    activity.adapterRef.get().updateMessage(conversation);
                    activity.adapterRef.get().notifyDataSetChanged();
                    CommonUtil.updateRecordStatus(conversation.ident, conversation.code, conversation.channel);
                }
                break;

            // Moves to the last row only when the given message is that row.
            case 150:
                activity.ensureAdapter();
                if (activity.messageListView != null && activity.adapterRef != null && activity.adapterRef.get().getCount() > 0) {
                    // The last item is read through the list view's own adapter, not through
                    // adapterRef.
                    OutboxMessage last = (OutboxMessage) activity.messageListView.getAdapter()
                            .getItem(activity.messageListView.getAdapter().getCount() - 1);
                    boolean notify = false;
                    if (msg.obj instanceof OutboxMessage)
                        dummy = (OutboxMessage) msg.obj;
                    if (last != null) {
                        // attempts 0 matches by code and attempts 2 by flags; attempts 1 never
                        // causes a scroll here.
                        if (dummy.attempts == 0 && dummy.code == last.code) {
                            notify = true;
                        } else if (dummy.attempts == 2 && dummy.flags == last.flags) {
                            notify = true;
                        }
                    }
                    if (notify) {
                        activity.messageListView.setSelection(activity.adapterRef.get().getCount() - 1);
                    }
                }
                break;

            // Sends the message with secondary set to the group name, then unregisters registry
            // slot19.
            case 158:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    conversation.secondary = activity.groupName;
                    activity.sendChatMessage(conversation);
                    HandlerRegistry.unregister(HandlerRegistry.slot19);
                }
                break;

            // Puts a topic message into the text input to be edited before sending.
            case 160:
                activity.topicMessage = (HotMessage) msg.obj;
                if (activity.topicMessage != null) {
                    // Switches to text mode: the text button and record button are hidden and lose
                    // their listeners, while the voice button, send layout and input box are
                    // shown.
                    activity.textModeButton.setVisibility(View.GONE);
                    activity.textModeButton.setOnClickListener(null);

                    activity.voiceModeButton.setVisibility(View.VISIBLE);
                    activity.voiceModeButton.setOnClickListener(activity);
                    activity.sendLayout.setVisibility(View.VISIBLE);

                    activity.recordButton.setVisibility(View.GONE);
                    activity.recordButton.setOnClickListener(null);

                    activity.inputEdit.setVisibility(View.VISIBLE);
                    activity.inputEdit.setOnClickListener(activity);

                    activity.inputEdit.setText(activity.topicMessage.msgContent);
                    // The cursor goes after the last character, e.g. content of length 8 puts it
                    // at 8.
                    int length = activity.topicMessage.msgContent.length();
                    activity.inputEdit.setSelection(length);
                    // RefreshRunnable runs 500 ms later.
                    activity.uiHandler.postDelayed(new RefreshRunnable(this), 500L);
                }
                break;

            // Refreshes the conversation for a message of this group; ident is compared without a
            // null check.
            case 1991:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null && conversation.ident.equals(activity.groupId)) {
                    activity.refreshConversation();
                }
                break;

            // When checkGroup returns non-zero, code 5501 is queued on this same handler.
            case 5500:
                if (GroupChatImpl.getInstance().checkGroup(activity.groupId) != 0) {
                    sendEmptyMessage(5501);
                }
                break;

            // Shows member data from the group's stored history only when it is non-empty.
            case 5501:
                ArrayList dbMessages = ChatManager.getInstance(activity
                        .getApplicationContext()).getHistory(activity.groupId);
                if (dbMessages != null && dbMessages.size() > 0) {
                    activity.showGroupData(dbMessages);
                }
                break;

            // Shows the recorder error toast.
            case 10029:
                Toast.makeText(this.activity, com.solnora.R.string.chat_recorder_error, Toast.LENGTH_SHORT).show();
                break;

            // Adds an incoming message for this group.
            case 12200:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null && activity.groupId != null && conversation.ident != null
                        && activity.groupId.equals(conversation.ident)) {
                    activity.ensureAdapter();
                    ArrayList members = GroupManager.getInstance(activity.getApplicationContext())
                            .getMembers(activity.groupId);
                    // 与上一条消息内容相同时不重复添加
                    if (activity.lastMessage == null || activity.lastMessage.sid == null
                            || !activity.lastMessage.sid.equals(conversation.sid)) {
                        activity.adapterRef.get().addMessage((Object) conversation);
                        activity.adapterRef.get().notifyDataSetChanged();
                        activity.showGroupData(members);
                    }
                    activity.refreshConversation();
                    // Updated even when the add was skipped, so the next comparison uses this
                    // message.
                    activity.lastMessage = conversation;
                }
                // Posted even when the message belongs to another group.
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(110));
                break;

            // Updates the group status only if more than 300 ms have passed since lastEventTime,
            // e.g. lastEventTime 1000 and now 1250 skips, now 1400 updates; this case doesn't
            // reset lastEventTime.
            case 12222:
                if (System.currentTimeMillis() - activity.lastEventTime > 300L) {
                    activity.updateGroupStatus(false, true);
                }
                break;

            // Sets status 5 on the message's MMS record and on each non-empty SMS uri it lists.
            case 12345:
                Logger.d("alex.lee",
                        "--------->>\u83b7\u53d6\u4e0a\u4f20\u7801\u9519\u8bef\uff01\uff01\uff01\uff01");
                conversation = (OutboxMessage) msg.obj;
                MmsHelper.getInstance(activity);
                // mmsUri is parsed without a null check.
                MmsHelper.updateStatus(Uri.parse(conversation.mmsUri), 5);
                if (conversation.smsUris != null) {
                    String[] smsUris = conversation.smsUris;
                    int count = smsUris.length;
                    for (int i = 0; i < count; i++) {
                        String smsUri = smsUris[i];
                        if (!TextUtils.isEmpty(smsUri)) {
                            SmsFacade.getInstance(activity.getApplicationContext());
                            SmsFacade.updateStatus(Uri.parse(smsUri), 5);
                        }
                    }
                }
                break;

            // Updates a row after playback and sets the audio mode back to MODE_NORMAL.
            case 100035:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    activity.ensureAdapter();
                    activity.adapterRef.get().updateMessage(conversation);
                    activity.adapterRef.get().notifyDataSetChanged();
                    ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                }
                break;

            // Updates a row and increments the shared playback count.
            case 100036:
                conversation = (OutboxMessage) msg.obj;
                if (conversation != null) {
                    activity.ensureAdapter();
                    activity.adapterRef.get().updateMessage(conversation);
                    activity.adapterRef.get().notifyDataSetChanged();
                    activity.playbackState.playCount++;
                }
                break;

            // Adds one stored message by database id, taken from arg1, for the group named in
            // msg.obj.
            case 281427:
                int tid = msg.arg1;
                String tag = (String) msg.obj;
                if (tag == null || !tag.equals(activity.groupId)) {
                    Logger.d("GroupChatActivity", "receive a unsupported message, but not from current chat.");
                    break;
                }

                // Ids of 0 or less are not looked up.
                if (tid <= 0) {
                    Logger.d("GroupChatActivity", "receive a unsupported message, but id saved in local database is less than 0, there maybe something wrong.");
                    break;
                }

                conversation = ChatManager.getInstance(activity.appContext).getConversationById(tid);
                // The stored message must also belong to this group; then it is appended with no
                // duplicate check.
                if (conversation == null || conversation.ident == null || !conversation.ident.equals(activity.groupId)) {
                    Logger.d("GroupChatActivity", "get a unsupported message from loacl database, but not match current chat.");
                    break;
                }

                activity.ensureAdapter();
                activity.adapterRef.get().addMessage((Object) conversation);
                activity.adapterRef.get().notifyDataSetChanged();
                break;

            // Turns the picked attachment URI into a file path, then sends it with the subtype
            // from msg.obj.
            case 291000:
                int subType = (Integer) msg.obj;
                if (activity.attachmentUri != null) {
                    String uriStr1 = "" + String.valueOf(activity.attachmentUri);
                    if (uriStr1.contains("/sdcard")) {
                        uriStr = activity.attachmentUri.toString().substring(activity.attachmentUri.toString().indexOf("/sdcard"));
                    } else if (uriStr1.contains("/data")) {
                        uriStr = activity.attachmentUri.toString().substring(activity.attachmentUri.toString().indexOf("/data"));
                    } else {
                        // Otherwise column 1 of the first row from the content resolver gives the
                        // path; a null or empty cursor leaves uriStr null and sendAttachment still
                        // runs.
                        Cursor cursor = activity.getContentResolver().query(activity.attachmentUri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                uriStr = cursor.getString(1);
                            }
                            cursor.close();
                        }
                    }
                    activity.sendAttachment(uriStr, subType);
                }
                break;

            // Updates a row when a message is given; the redraw happens either way.
            case 291001:
                conversation = (OutboxMessage) msg.obj;
                activity.ensureAdapter();
                if (conversation != null) {
                    activity.adapterRef.get().updateMessage(conversation);
                }
                activity.adapterRef.get().notifyDataSetChanged();
                break;

            // Shows the toast for sending to a group that doesn't exist.
            case 291002:
                Toast.makeText(this.activity, com.solnora.R.string.group_sendmsg_unexist_error, Toast.LENGTH_SHORT).show();
                break;

            // Updates the group status only while a GroupChatActivity is the current activity.
            case 291003:
                if (GlobalState.currentActivity instanceof GroupChatActivity) {
                    activity.updateGroupStatus(true, false);
                }
                break;

            // Redraws the list and then the top member avatars.
            case 1000000:
                activity.ensureAdapter();
                activity.adapterRef.get().notifyDataSetChanged();

                if (activity.groupId != null) {
                    // Reuses the list variable declared in case 142, which is in scope across the
                    // switch but must be assigned here.
                    list = GroupManager.getInstance(activity).getTopMemberIds(activity.groupId);
                    if (activity.topAvatar1 != null)
                        activity.topAvatar1.setBackgroundDrawable(null);
                    if (activity.topAvatar2 != null)
                        activity.topAvatar2.setBackgroundDrawable(null);
                    if (activity.topAvatar3 != null)
                        activity.topAvatar3.setBackgroundDrawable(null);
                    if (activity.topAvatar4 != null)
                        activity.topAvatar4.setBackgroundDrawable(null);
                    activity.showTopMembers(list, activity.topMembersLayout);
                }
                break;

            default:
                break;
        }
    }
}
