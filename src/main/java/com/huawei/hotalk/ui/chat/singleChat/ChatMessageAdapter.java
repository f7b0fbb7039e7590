/*
 * List adapter over a shared ArrayList of MessageItem that builds each row from the activity's
 * createDateView and createItemView and keeps the activity's latest-message fields in step. Most
 * lookups match direction 0 entries by mediaType and other entries by threadId, and lookups,
 * removals and replacements stop at the first match. getView decides for each row whether a date
 * header comes before the message and caches that decision in the item's flagged field. addMessage
 * appends without sorting, so the order that getLastMessageId and the date headers depend on comes
 * from sortMessages.
 */
package com.huawei.hotalk.ui.chat.singleChat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.ChatCommonAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Calendar;
import java.util.Iterator;

public final class ChatMessageAdapter extends ChatCommonAdapter {
    /**
     * Activity whose lastReceivedMsg, lastItem, currentItem and contactItem fields this adapter
     * writes, and whose view builders fill each row.
     */
    private SingleChatActivity activity;
    private int selectedPosition;
    /**
     * Stored by reference in the constructor and in setMessages, so changes made here are seen by
     * any holder of the same list, and the reverse.
     */
    ArrayList messages;
    private Context context;

    public ChatMessageAdapter(SingleChatActivity activity, Context c, ArrayList al) {
        super(activity);
        this.messages = null;
        this.context = null;
        this.selectedPosition = -1;
        this.activity = activity;
        this.context = c;
        this.messages = al;
        // Runs once here so the activity's latest-message fields match the initial list; the later
        // add, remove and replace calls do not refresh them.
        updateLatestMessages();
    }

    /**
     * Returns false when the list is null or the index is out of range; the
     * IndexOutOfBoundsException is printed, not thrown.
     */
    private boolean setMessageAt(int position, Object o) {
        boolean b = false;
        if (this.messages != null) {
            try {
                this.messages.set(position, (MessageItem) o);
                b = true;
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Returns null only for a null list; an out-of-range index throws from ArrayList.get.
     */
    private MessageItem getMessageAt(int index) {
        if (this.messages == null) return null;
        return (MessageItem) this.messages.get(index);
    }

    /**
     * With splitLatestByType, lastReceivedMsg gets the newest type 0 item and lastItem the newest
     * type 1 item. Both are cleared first, so a type with no items stays null. Otherwise
     * currentItem gets the last element. Example: types [0,1,0,1,1] set lastItem from index 4 and
     * lastReceivedMsg from index 2.
     */
    public final void updateLatestMessages() {
        if (GlobalState.splitLatestByType) {
            this.activity.lastReceivedMsg = null;
            this.activity.lastItem = null;
            if (this.messages == null || this.messages.size() == 0) return;

            // Walk backwards to find the newest message of each type.
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                MessageItem m = (MessageItem) this.messages.get(i);
                if (m.type == 0 && this.activity.lastReceivedMsg == null) {
                    this.activity.lastReceivedMsg = m;
                }
                if (m.type == 1 && this.activity.lastItem == null) {
                    this.activity.lastItem = m;
                }
                // Once both are found, older items cannot change either field, so the scan ends.
                if (this.activity.lastReceivedMsg != null && this.activity.lastItem != null) return;
            }
        } else {
            this.activity.currentItem = null;
            if (this.messages == null || this.messages.size() == 0) return;

            this.activity.currentItem = (MessageItem) this.messages.get(this.messages.size() - 1);
        }
    }

    /**
     * Compares the windowId argument with mediaType and changes the subtype of the first match
     * only; setMessageAt writes the same object back to its own index.
     */
    public final void updateMessageStatus(int status, int windowId) {
        if (this.messages != null) {
            for (int i = 0; i < this.messages.size(); i++) {
                MessageItem messageInfo = (MessageItem) this.messages.get(i);
                if (windowId == messageInfo.mediaType) {
                    messageInfo.subtype = status;
                    setMessageAt(i, messageInfo);
                    return;
                }
            }
        }
    }

    /**
     * Appends at the end without sorting or refreshing the latest-message fields; with a null list
     * the item is dropped.
     */
    public final void addMessage(Object o) {
        if (this.messages != null) {
            this.messages.add((MessageItem) o);
        }
    }

    /**
     * Swaps only the list reference; neither updateLatestMessages nor a change notification runs.
     */
    public final void setMessages(ArrayList message) {
        this.messages = message;
    }

    /**
     * Orders the rows by dateMillis, oldest first.
     */
    public final void sortMessages() {
        if (this.messages != null) {
            Collections.sort(this.messages, new Comparator() {
                public int compare(Object a, Object b) {
                    long da = ((MessageItem) a).dateMillis;
                    long db = ((MessageItem) b).dateMillis;
                    // Compares the longs directly, so timestamps far apart give the right sign
                    // with no overflow. Collections.sort is stable, so items with equal dateMillis
                    // keep their earlier order.
                    return da < db ? -1 : (da == db ? 0 : 1);
                }
            });
        }
    }

    /**
     * Removes the first item whose mediaType equals id. The break right after remove keeps the
     * iterator from advancing over a modified list, which would throw
     * ConcurrentModificationException.
     */
    public final boolean removeMessageById(int id) {
        boolean result = false;
        if (this.messages != null) {
            Iterator it = this.messages.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                MessageItem m = (MessageItem) it.next();
                if (m != null && m.mediaType == id) {
                    result = this.messages.remove(m);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The direction must match first; then direction 0 items compare by mediaType and all other
     * items by threadId. Null entries are skipped.
     */
    public final boolean containsMessage(MessageItem message) {
        if (message == null || this.messages == null) return false;

        Iterator it = this.messages.iterator();
        while (it.hasNext()) {
            MessageItem item = (MessageItem) it.next();
            if (item == null || message.direction != item.direction) {
                continue;
            }
            if (message.direction == 0) {
                if (item.mediaType == message.mediaType) {
                    return true;
                }
            } else if (item.threadId == message.threadId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last element's dateMillis, or 0 for a null or empty list; this is the newest
     * time only when the list is in sortMessages order.
     */
    public final long getLastMessageId() {
        long lastId = 0;
        if (this.messages != null && this.messages.size() > 0) {
            lastId = ((MessageItem) this.messages.get(this.messages.size() - 1)).dateMillis;
        }
        return lastId;
    }

    /**
     * Copies only subtype, from o to the first item with direction above 0 and the same threadId
     * and direction as o. Direction 0 items never match, and when nothing matches the list stays
     * unchanged.
     */
    public final void updateMessageStatusFrom(Object o) {
        if (o == null || this.messages == null) return;

        Iterator it = this.messages.iterator();
        MessageItem found;
        do {
            if (!it.hasNext()) {
                return;
            }
            found = (MessageItem) it.next();
        } while (found == null || found.direction <= 0 || found.threadId != ((MessageItem) o).threadId || found.direction != ((MessageItem) o).direction);
        found.subtype = ((MessageItem) o).subtype;
    }

    /**
     * First removes the first item with the same threadId and direction as message, then sets
     * hasSent if any direction 1 item remains.
     */
    public final boolean removeMessage(MessageItem message) {
        boolean result = false;
        boolean hasSent = false;
        if (this.messages != null) {
            Iterator it = this.messages.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                MessageItem item = (MessageItem) it.next();
                if (item != null && item.threadId == message.threadId && item.direction == message.direction) {
                    result = this.messages.remove(item);
                    break;
                }
            }
            Iterator it2 = this.messages.iterator();
            while (true) {
                if (it2.hasNext()) {
                    if (1 == ((MessageItem) it2.next()).direction) {
                        hasSent = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Reset the chat's pending state once no such message is left.
        if (!hasSent && this.activity.contactItem != null && this.activity.contactItem.pendingState == 1) {
            // With a null list hasSent stays false, so this reset still runs. pendingPosition
            // returns to -1 together with the state, then updateChat stores the contact and
            // message 8801 goes through HandlerRegistry to target 5.
            this.activity.contactItem.pendingState = 0;
            this.activity.contactItem.pendingPosition = -1;
            ChatListManager.getInstance(this.activity.getApplicationContext()).updateChat(this.activity.contactItem);
            HandlerRegistry.sendEmpty(5, 8801);
        }
        return result;
    }

    /**
     * The backward scan stops at the first match, so this returns the threadId of the last
     * direction 1 entry in list order; 0 if there is none.
     */
    public final int getLastRecordId() {
        int lastId = 0;
        if (this.messages != null && this.messages.size() > 0) {
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                MessageItem m = (MessageItem) this.messages.get(i);
                if (m.direction == 1) {
                    lastId = m.threadId;
                    break;
                }
            }
        }
        return lastId;
    }

    public final boolean removeMessageObject(Object o) {
        boolean result = false;
        if (this.messages != null) {
            result = this.messages.remove((MessageItem) o);
        }
        return result;
    }

    /**
     * Scans newest first and replaces the first hit in place: a direction 0 entry matches on
     * mediaType, a direction 1 or 2 entry on threadId, and the incoming item's own direction is
     * not checked. Example: an entry with direction 2 and threadId 7 is replaced by any o with
     * threadId 7, unless a later direction 0 entry shares o's mediaType.
     */
    public final boolean replaceMessage(Object o) {
        if (o == null || this.messages == null) return false;

        MessageItem messageInfo = (MessageItem) o;
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            MessageItem eachInfo = (MessageItem) this.messages.get(i);
            if (eachInfo != null && eachInfo.direction == 0) {
                if (eachInfo.mediaType == messageInfo.mediaType) {
                    this.messages.set(i, messageInfo);
                    return true;
                }
                // A direction 0 entry without a mediaType match is skipped and never tested on
                // threadId.
                continue;
            }
            if (eachInfo == null || (1 != eachInfo.direction && 2 != eachInfo.direction) || eachInfo.threadId != messageInfo.threadId) {
                continue;
            }
            this.messages.set(i, messageInfo);
            return true;
        }
        return false;
    }

    @Override
    public final int getCount() {
        return this.messages != null ? this.messages.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getMessageAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are positions, so they shift whenever items are removed or re-sorted.
        return (long) position;
    }

    /**
     * A recycled convertView is cast to LinearLayout and emptied; this holds because every view
     * this method returns is a LinearLayout.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View lv;
        if (convertView == null) {
            lv = new LinearLayout(this.context);
        } else {
            ((LinearLayout) convertView).removeAllViews();
            lv = convertView;
        }
        ((LinearLayout) lv).setOrientation(LinearLayout.VERTICAL);
        MessageItem m = getMessageAt(position);

        // A time header is shown before the first message of each day.
        if (!m.flagged) {
            // Items whose flagged is still false are checked again on every bind, while a true
            // value sticks. Position 0 always gets a header, and if either timestamp is 0 the item
            // gets none. Days are compared in the default time zone. Example: a previous message
            // at 23:59 and this one at 00:01 the next day differ in DAY_OF_MONTH, so a header is
            // shown.
            if (position != 0) {
                MessageItem prev = getMessageAt(position - 1);
                if (m.dateMillis != 0 && prev.dateMillis != 0) {
                    Calendar calendar_now = Calendar.getInstance();
                    calendar_now.setTimeInMillis(m.dateMillis);
                    Calendar calendar_pre = Calendar.getInstance();
                    calendar_pre.setTimeInMillis(prev.dateMillis);
                    if (calendar_pre.get(Calendar.YEAR) == calendar_now.get(Calendar.YEAR) && calendar_pre.get(Calendar.MONTH) == calendar_now.get(Calendar.MONTH) && calendar_pre.get(Calendar.DAY_OF_MONTH) == calendar_now.get(Calendar.DAY_OF_MONTH)) {
                        m.flagged = false;
                    } else {
                        m.flagged = true;
                    }
                }
            } else {
                m.flagged = true;
            }
            // Writes the item back to its own index.
            setMessageAt(position, m);
        }
        if (m.flagged) {
            View timeStampHeaderView = this.activity.createDateView(m.dateMillis);
            ((LinearLayout) lv).addView(timeStampHeaderView);
        }
        View messageEntryView = this.activity.createItemView(m);
        // A null item view leaves the row holding only its header, if it has one.
        if (!(messageEntryView == null || lv == null)) {
            ((LinearLayout) lv).addView(messageEntryView);
        }
        return lv;
    }
}
