/*
 * Supplies the group chat list rows from a message list and keeps the activity's latest-message
 * fields in step with it. Each row is a LinearLayout built from the activity's createDateHeader
 * and createMessageView. A date header is added above the first message and above any message
 * whose calendar day differs from the previous one. Status changes and removal look up messages by
 * code. Replacement matches by code or flags depending on attempts.
 */
package com.huawei.hotalk.ui.chat.groupChat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.ui.chat.ChatCommonAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class MessageListAdapter extends ChatCommonAdapter {
    /**
     * Holds the list reference passed to the constructor and may be null; then getCount returns 0
     * and addMessage creates a new list.
     */
    ArrayList messages = null;
    private Context context = null;
    private GroupChatActivity groupChatActivity;
    private int cachedIndex = -1;

    public MessageListAdapter(GroupChatActivity activity, Context context, ArrayList messages) {
        super(activity);
        this.groupChatActivity = activity;
        this.context = context;
        this.messages = messages;
        // Called here so the activity's latest-message fields match the initial list before any
        // row is drawn.
        updateLatestMessages();
    }

    /**
     * Writes the message back at position; a bad index is printed and reported as false instead of
     * being thrown.
     */
    private boolean replaceMessage(int position, Object message) {
        boolean result = false;

        if (messages != null) {
            try {
                messages.set(position, (OutboxMessage) message);
                result = true;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Unlike replaceMessage, an out-of-range position throws here, while a null list yields null.
     */
    private OutboxMessage getMessage(int position) {
        OutboxMessage message = null;

        if (messages != null) {
            message = (OutboxMessage) messages.get(position);
        }

        return message;
    }

    /**
     * In group layout, it walks from the newest entry backwards and keeps the most recent msgType
     * 0 and msgType 1 messages, stopping once both are found. For example, types [0,1,0,0] pick
     * index 3 for type 0 and index 1 for type 1. Otherwise, latestMessage becomes the last entry.
     * The fields are cleared first, so a null or empty list leaves them null.
     */
    public final void updateLatestMessages() {
        if (GlobalState.isGroupLayout) {
            groupChatActivity.typeZeroMessage = null;
            groupChatActivity.typeOneMessage = null;

            if (messages != null) {
                if (messages.size() == 0) return;

                for (int i = messages.size() - 1; i >= 0; i--) {
                    OutboxMessage message = (OutboxMessage) messages.get(i);

                    if (message.msgType == 0 && groupChatActivity.typeZeroMessage == null) {
                        groupChatActivity.typeZeroMessage = message;
                    }

                    if (message.msgType == 1 && groupChatActivity.typeOneMessage == null) {
                        groupChatActivity.typeOneMessage = message;
                    }

                    if (groupChatActivity.typeZeroMessage != null && groupChatActivity.typeOneMessage != null) {
                        break;
                    }
                }
            }
        } else {
            groupChatActivity.latestMessage = null;

            if (messages != null) {
                if (messages.size() == 0) return;

                OutboxMessage latestMessage = (OutboxMessage) messages.get(messages.size() - 1);
                groupChatActivity.latestMessage = latestMessage;
            }
        }
    }

    /**
     * Sets the status on the first message with a matching code, swaps that message into the list
     * through updateMessage and passes it to ChatManager.updateConversation. Later entries with
     * the same code are left alone, and no redraw is triggered here.
     */
    public final void updateMessageStatus(int status, int code) {
        if (this.messages != null) {
            for (int i = 0; i < this.messages.size(); i++) {
                OutboxMessage message = (OutboxMessage) this.messages.get(i);
                int oldCode = message.code;

                if (code == oldCode) {
                    message.status = status;
                    updateMessage(message);
                    ChatManager.getInstance(groupChatActivity).updateConversation(message);
                    return;
                }
            }
        }
    }

    /**
     * Appends the message and redraws, then sets the score of the conversation item found by the
     * message's ident to 0 when such an item exists.
     */
    public final void addMessage(Object message) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }

        this.messages.add((OutboxMessage) message);
        this.notifyDataSetChanged();
        SessionItem item = ConversationManager.getInstance(context).findItem(((OutboxMessage) message).ident);

        if (item != null) {
            item.score = 0;
            ConversationManager.getInstance(context).update(item);
        }
    }

    /**
     * Removes the first message, oldest first, whose code equals the argument, skipping null
     * entries. It returns false when nothing matches or the list is null. It does not call
     * notifyDataSetChanged, so callers redraw themselves.
     */
    public final boolean removeMessage(int code) {
        if (this.messages != null) {
            Iterator it = this.messages.iterator();

            while (true) {
                OutboxMessage message;

                do {
                    if (!it.hasNext()) return false;

                    message = (OutboxMessage) it.next();
                } while (message == null || message.code != code);

                return this.messages.remove(message);
            }
        } else {
            return false;
        }
    }

    /**
     * Scans from newest to oldest and replaces the first match. Entries with attempts 0 match on
     * code, entries with attempts 1 or 2 match on flags, and entries with any other attempts value
     * never match. A null message or no match returns false.
     */
    public final boolean updateMessage(OutboxMessage message) {
        boolean result = false;

        if (message == null) return result;

        if (this.messages != null) {
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                OutboxMessage oldMessage = (OutboxMessage) this.messages.get(i);

                if (oldMessage != null && oldMessage.attempts == 0) {
                    if (oldMessage.code == message.code) {
                        this.messages.set(i, message);
                        result = true;
                        return result;
                    }
                } else if (oldMessage != null && (1 == oldMessage.attempts || 2 == oldMessage.attempts) && oldMessage.flags == message.flags) {
                    this.messages.set(i, message);
                    result = true;
                    return result;
                }
            }
        }

        return result;
    }

    public final boolean updateMessageItem(Object message) {
        return this.updateMessage((OutboxMessage) message);
    }

    @Override
    public final int getCount() {
        return this.messages != null ? this.messages.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return this.getMessage(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The tag holds the message this row last showed, set below; a recycled row without a tag
        // is cleared and reused.
        if (convertView != null && convertView.getTag() != null) {
            OutboxMessage message = this.getMessage(position);
            OutboxMessage tagMessage = (OutboxMessage) convertView.getTag();

            // Rebuild the row when the same message changed its status
            if (tagMessage.createdAt == message.createdAt && message.flags == tagMessage.flags && message.status != tagMessage.status) {
                view = null;
            }
        }

        if (view == null) {
            view = new LinearLayout(context);
        } else {
            ((LinearLayout) view).removeAllViews();
        }

        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        OutboxMessage message = this.getMessage(position);
        ((LinearLayout) view).setTag(message);

        // Position 0 always gets a header. Any other message gets one when its year, month or date
        // differs from the previous message, unless either createdAt is 0. For example, 23:59
        // followed by 00:01 the next day sets enabled. A true result stays cached in enabled,
        // while a false one is checked again on each call.
        if (!message.enabled) {
            if (position != 0) {
                OutboxMessage prevMessage = this.getMessage(position - 1);

                if (message.createdAt != 0L && prevMessage.createdAt != 0L) {
                    Calendar current = Calendar.getInstance();
                    current.setTimeInMillis(message.createdAt);
                    Calendar prev = Calendar.getInstance();
                    prev.setTimeInMillis(prevMessage.createdAt);

                    if (prev.get(Calendar.YEAR) != current.get(Calendar.YEAR) || prev.get(Calendar.MONTH) != current.get(Calendar.MONTH) || prev.get(Calendar.DATE) != current.get(Calendar.DATE)) {
                        message.enabled = true;
                    }
                }
            } else {
                message.enabled = true;
            }

            this.replaceMessage(position, message);
        }

        if (message.enabled) {
            View dateHeader = GroupChatActivity.createDateHeader(groupChatActivity, message.createdAt);
            ((LinearLayout) view).addView(dateHeader);
        }

        // A null result leaves the row with only its date header, or with no children at all.
        View messageView = GroupChatActivity.createMessageView(groupChatActivity, message);

        if (messageView != null && view != null) {
            ((LinearLayout) view).addView(messageView);
        }

        return view;
    }
}
