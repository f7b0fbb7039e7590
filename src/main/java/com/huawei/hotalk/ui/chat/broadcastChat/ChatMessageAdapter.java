/*
 * Backs the broadcast chat list with a list of MessageItem objects and builds each row from views
 * that BroadcastChatActivity supplies. The adapter keeps the list reference it is given, so it and
 * the activity work on the same items, and the update methods change items in place. Only some of
 * those methods redraw. getView puts a date header above a message when its day differs from the
 * row before, and stores that decision in the item's flagged field. The constructor and
 * refreshLatestMessage also put the newest non-null item into the activity's previousItem.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.ui.chat.ChatCommonAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class ChatMessageAdapter extends ChatCommonAdapter {

    ArrayList messages = null;

    public ChatMessageAdapter(BroadcastChatActivity activity, Context context, ArrayList list) {
        super(activity);
        activity2 = activity;
        this.context = null;
        this.context = context;
        messages = list;
        // refreshLatestMessage reads messages, so it must run after the list is assigned.
        refreshLatestMessage();
    }

    /**
     * Gives null only when no list is attached; for an index outside the list, ArrayList.get
     * throws IndexOutOfBoundsException.
     */
    private MessageItem getMessage(int i) {
        MessageItem msgItem = null;
        if (messages != null) {
            msgItem = (MessageItem) messages.get(i);
        }
        return msgItem;
    }

    /**
     * Writes an item back at index i and reports success; an index outside the list is caught, its
     * stack trace printed, and false returned instead of throwing.
     */
    private boolean setMessageAt(int i, Object message) {
        boolean returnValue = false;
        if (messages != null) {
            try {
                messages.set(i, (MessageItem) message);
                returnValue = true;
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
                indexoutofboundsexception.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Removes the first element equal to message, using ArrayList.remove(Object), and reports
     * whether one was found; nothing is redrawn here.
     */
    public final boolean removeMessage(Object message) {
        boolean returnValue = false;
        if (messages != null) {
            returnValue = messages.remove((MessageItem) message);
        }
        return returnValue;
    }

    /**
     * Updates the first message whose origin equals origin: it sets the subtype to status, redraws, and
     * posts 210995 to the activity's handler. A null origin matches nothing.
     */
    public final void updateMessageStatusById(int status, String origin) {
        if (messages != null) {
            for (int j = 0; j < messages.size(); j++) {
                MessageItem msgItem = (MessageItem) messages.get(j);
                if (origin != null && msgItem != null && origin.equals(msgItem.origin)) {
                    // Status 5 is not applied again to an item already at 5, so that repeat causes
                    // neither a redraw nor a handler message.
                    if (5 == status && status == msgItem.subtype) {
                        Logger.log("BroadcastChatActivity", "the status is part success and no need to update!!!");
                        return;
                    }

                    msgItem.subtype = status;
                    setMessageAt(j, msgItem);
                    notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 210995;
                    msg.obj = msgItem;
                    activity2.uiHandler.sendMessage(msg);
                    break;
                }
            }            
        }
    }

    /**
     * Sets status on the first item whose threadId equals threadNum and whose direction equals
     * isSend, then stops. Unlike updateMessageStatusById, it neither redraws nor posts to the
     * handler.
     */
    public final void updateMessageStatusByIds(int status, int threadNum, int isSend) {
        if (messages != null) {
            for (int j = 0; j < messages.size(); j++) {
                MessageItem msgItem = (MessageItem) messages.get(j);
                if (threadNum == msgItem.threadId && isSend == msgItem.direction) {
                    msgItem.subtype = status;
                    break;
                }
            }            
        }
    }

    public final int getCount() {
        int size = 0;
        if (messages != null) {
            size = messages.size();
        }
        return size;
    }

    public final Object getItem(int i) {
        return getMessage(i);
    }

    /**
     * The position serves as the id, so an item's id changes whenever rows are inserted or removed
     * before it.
     */
    public final long getItemId(int i) {
        return (long) i;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are emptied first, so a header or message view from the previous item
        // never carries over.
        if (convertView == null) {
            convertView = new LinearLayout(context);
        } else {
            LinearLayout layout = (LinearLayout) convertView;
            layout.removeAllViews();
        }

        ((LinearLayout) convertView).setOrientation(1);
        MessageItem msgItem = getMessage(position);
        // a date header is shown for the first item and wherever the day changes
        if (!msgItem.flagged) {
            if (position != 0) {
                MessageItem nextMessage = getMessage(position - 1);
                if (msgItem.dateMillis != 0L && nextMessage.dateMillis != 0L) {
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTimeInMillis(msgItem.dateMillis);
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.setTimeInMillis(nextMessage.dateMillis);

                    // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. A row at 23:50
                    // followed by one at 00:10 the next day differs in day of month, so the later
                    // row gets a header. If either time is 0, no header is added.
                    if (calendar2.get(1) != calendar1.get(1) 
                        || calendar2.get(2) != calendar1.get(2)
                        || calendar2.get(5) != calendar1.get(5)) 
                    {
                        msgItem.flagged = true;
                    }
                }
            } else {
                msgItem.flagged = true;
            }
            // Stores the item back at its position, so the flag stays with it.
            setMessageAt(position, msgItem);
        }

        if (msgItem.flagged) {
            View dateView = activity2.createDateHeader(msgItem.dateMillis);
            ((LinearLayout) convertView).addView(dateView);
        }

        View messageView = activity2.createMessageView(msgItem);
        if (messageView != null && convertView != null) {
            ((LinearLayout) convertView).addView(messageView);
        }
        return convertView;
    }

    /**
     * Finds the first outgoing message (direction > 0) with the same thread and direction as message.
     * It maps message's subtype: 4 or 6 to 1, 2 to 2, 5 to 3, anything else to -1. No redraw follows.
     */
    public final void updateSendStatus(Object message) {
        if (message != null && messages != null) {
            Iterator iter = messages.iterator();

            do {
                if (!iter.hasNext()) {
                    break;
                }

                MessageItem messageItem = (MessageItem) iter.next();
                if (messageItem != null && messageItem.direction > 0
                    && messageItem.threadId == ((MessageItem) message).threadId && messageItem.direction == ((MessageItem) message).direction) 
                {
                    switch (((MessageItem) message).subtype) {
                    case 4:
                    case 6:
                        messageItem.subtype = 1;
                        break;

                    case 2:
                        messageItem.subtype = 2;
                        break;

                    case 5:
                        messageItem.subtype = 3;
                        break;

                    default:
                        messageItem.subtype = -1;
                        break;
                    }
                    return;
                }
            } while (true);
        }
    }

    /**
     * Scans from the end and replaces the last item whose dateMillis equals the new message's, so
     * the timestamp is the match key; nothing is redrawn.
     */
    public final boolean replaceMessage(Object message) {
        boolean returnValue = false;
        if (message == null || messages == null) {
            return returnValue;
        }

        MessageItem newMessage = (MessageItem) message;
        
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageItem messageItem = (MessageItem) messages.get(i);
            if (messageItem.dateMillis == newMessage.dateMillis) {
                messages.set(i, newMessage);
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Clears previousItem, then walks back from the end and keeps the first non-null item it
     * finds. An empty or missing list leaves previousItem null.
     */
    public final void refreshLatestMessage() {
        activity2.previousItem = null;
        if (messages == null || messages.size() == 0) {
            return;
        }
        
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageItem messageItem = (MessageItem) messages.get(i);
            if (activity2.previousItem == null) {
                activity2.previousItem = messageItem;
            }
            if (activity2.previousItem != null) {
                break;
            }
        }
    }

    /**
     * Owning activity; it supplies the row views, uiHandler and the previousItem slot.
     */
    private BroadcastChatActivity activity2;
    private Context context;
    private int lastPosition = -1;

}
