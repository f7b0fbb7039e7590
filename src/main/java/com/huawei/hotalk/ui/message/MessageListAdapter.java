/*
 * Binds each cursor row of the message list to a list item showing avatar, name, label and a
 * month-day date. Rows are wrapped in RecipientRow objects cached by id in an LruEntryMap, so
 * rebinding a recycled view does not rebuild a row that is still cached. viewsByAddress records
 * which item views currently show each address, and outgoing-folder rows are grouped under the
 * sim_local_address string. release clears both maps and nulls them, so it must be the last call:
 * a later bindView dereferences the nulled itemCache.
 */
package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class MessageListAdapter extends CursorAdapter {
    
    private LayoutInflater inflater;
    
    private final ListView listView;
    /**
     * Row cache keyed by cursor row id, holding at most 50 rows, with the least recently used
     * dropped first.
     */
    private LinkedHashMap itemCache;
    
    private final SmsColumnIndexes columns;
    
    /**
     * Package-private so the click listeners can build dialogs and read strings with it.
     */
    Context context;
    private HashMap viewsByAddress = new HashMap();
    
    public MessageListAdapter(Context context, Cursor cursor, ListView listView) {
        super(context, cursor);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
        itemCache = new LruEntryMap(this);
        columns = new SmsColumnIndexes(cursor);
    }
    
    public final void release() {
        inflater = null;
        if (itemCache != null) {
            itemCache.clear();
            itemCache = null;
        }
        if (viewsByAddress != null) {
            viewsByAddress.clear();
            viewsByAddress = null;
        }
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        long rowID = cursor.getLong(columns.idIndex);
        RecipientRow row = (RecipientRow) itemCache.get(rowID);
        // A cache miss builds a new row only when the cursor is open and on a real row. Otherwise
        // row stays null and the view keeps whatever it showed before.
        if (row == null && cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            row = new RecipientRow(this, cursor, columns);
            itemCache.put(row.id, row);
        }
        if (row != null) {
            RelativeLayout rl = (RelativeLayout) view;
            // The tag holds the row this recycled view showed last, or null on its first bind.
            RecipientRow prevRow = (RecipientRow) rl.getTag();
            // Views that were bound before leave their old group; every view then joins the
            // group of its current row.
            if (prevRow != null) {
                // Move the view from its old address group to the new one
                String prevKey = !android.provider.Telephony.Sms.isOutgoingFolder(prevRow.type) ? prevRow.address : this.context.getString(R.string.sim_local_address);
                if (prevKey != null) {
                    HashSet oldViewSet = (HashSet) viewsByAddress.get(prevKey);
                    if (oldViewSet != null) {
                        oldViewSet.remove(rl);
                    }
                }
            }
            rl.setTag(row);
            HashSet viewSet;
            String address;
            // When Telephony.Sms.isOutgoingFolder(row.type) is true, the group key is the sim_local_address
            // string rather than row.address.
            address = !android.provider.Telephony.Sms.isOutgoingFolder(row.type) ? row.address : this.context.getString(R.string.sim_local_address);
            viewSet = (HashSet) viewsByAddress.get(address);
            if (viewSet == null) {
                viewSet = new HashSet();
                viewsByAddress.put(address, viewSet);
            }
            viewSet.add(rl);
            ImageView avatarView = (ImageView) rl.findViewById(R.id.avatar_image);
            // AddContactClickListener reads this tag to decide whether to offer adding the
            // contact.
            avatarView.setTag(row);
            if (row.photo != null) {
                avatarView.setImageBitmap(row.photo);
            } else {
                avatarView.setImageResource(R.drawable.icon_avatar_list);
            }
            TextView textName = (TextView) rl.findViewById(R.id.text_name);
            TextView textContent = (TextView) rl.findViewById(R.id.text_content);
            TextView textDate = (TextView) rl.findViewById(R.id.text_date);
            avatarView.setOnClickListener(new AddContactClickListener(this));
            textName.setText(row.displayName);
            textContent.setText(row.label);
            long time = row.timestamp;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // Calendar months are zero-based, so a timestamp in March gives 2 here and the text
            // reads 3月5日 for March 5, in the device's default time zone.
            int month = calendar.get(Calendar.MONTH);
            month++;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuilder builder = new StringBuilder(String.valueOf(month));
            builder.append("月");
            builder.append(day);
            builder.append("日");
            textDate.setText(builder.toString());
            rl.setTag(row);
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching; the list adds the view itself, and bindView fills it
        // afterwards.
        return inflater.inflate(R.layout.message_list_item, parent, false);
    }

}
