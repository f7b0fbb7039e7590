/*
 * Feeds the recipient picker list from the ArrayList it was given, keeping the same reference, so
 * changes to that list show after the list is refreshed. Each row shows a name, a number, one
 * source icon and a check mark taken from RecipientManagerActivty.containsRecipient at draw time.
 */
package com.huawei.hotalk.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnora.R;

import java.util.ArrayList;

public final class RecipientListAdapter extends BaseAdapter {
    
    private RecipientManagerActivty activity;
    private Context context;
    private ArrayList recipients;
    private int layoutResId;
    
    public RecipientListAdapter(RecipientManagerActivty activity, Context context, ArrayList recipients) {
        super();
        this.activity = activity;
        this.context = context;
        layoutResId = R.layout.recipient_manager_dialog;
        this.recipients = recipients;
    }

    @Override
    public final int getCount() {
        return recipients.size();
    }

    @Override
    public final Object getItem(int position) {
        // Null is returned only for an empty list; an out-of-range position on a non-empty list
        // makes ArrayList.get throw.
        return recipients.size() != 0 ? recipients.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they shift when items are added or removed.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        RecipientItem item = (RecipientItem) getItem(position);
        // convertView is ignored and a fresh row is inflated on every call, so the icon branch
        // below need not restore the visibility it hid on a previous item.
        View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        RecipientListViewHolder holder = new RecipientListViewHolder(this);
        holder.nameView = (TextView) itemView.findViewById(R.id.recipient_name);
        holder.numberView = (TextView) itemView.findViewById(R.id.recipient_num);
        holder.solnoraIcon = (ImageView) itemView.findViewById(R.id.solnora_symbol);
        holder.smsIcon = (ImageView) itemView.findViewById(R.id.sms_symbol);
        holder.chooseIcon = (ImageView) itemView.findViewById(R.id.choose_symbol);
        itemView.setTag(holder);
        holder.nameView.setText(item.displayName);
        holder.numberView.setText(item.number);
        
        // Source 2 shows the solnora icon and hides the SMS icon; any other value, including the
        // default 1, does the reverse.
        if (2 == item.source) {
            holder.solnoraIcon.setImageResource(R.drawable.solnora_icon_in_contact_list);
            holder.smsIcon.setVisibility(View.GONE);
        } else {
            holder.smsIcon.setImageResource(R.drawable.icon_chat_sms);
            holder.solnoraIcon.setVisibility(View.GONE);
        }
        // Asked on every draw, so a selection change appears once the row is drawn again.
        if (activity.containsRecipient(item)) {
            holder.chooseIcon.setImageResource(R.drawable.ico_choose_on);
        } else {
            holder.chooseIcon.setImageResource(R.drawable.ico_choose);
        }
        return itemView;
    }
    
}
