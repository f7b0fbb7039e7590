/*
 * Supplies bless list rows built in code rather than inflated. On first use, getView creates a
 * vertical LinearLayout with a title and a smaller subtitle and keeps both TextViews in a
 * BlessListViewHolder tag. Recycled rows reuse that holder. Every call sets the text and then the
 * colours and background according to the activity's selectedPosition, so a reused row never keeps
 * the look of its old position.
 */
package com.huawei.hotalk.ui.chat;

import java.util.ArrayList;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.logic.model.HotMessage;

/**
 * Rows of the bless list: the greeting text over its popularity. The selected row is drawn
 * highlighted.
 */
final class BlessingAdapter extends BaseAdapter {

    private BlessListActivity activity;

    /** The HotMessage items shown; null shows an empty list. */
    ArrayList items = null;

    BlessingAdapter(BlessListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        // A null items list gives zero rows, so getView is not asked for any.
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position; rows have no stable ids.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        BlessListViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            // Converts 8 dp to pixels; at density 1.5 this gives 12 px on each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    activity.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            holder = new BlessListViewHolder(activity);
            holder.titleView = new TextView(activity);
            holder.subtitleView = new TextView(activity);
            holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(holder.titleView);
            row.addView(holder.subtitleView);
            // The holder is stored as the row's tag so a recycled row gets its two TextViews back.
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (BlessListViewHolder) convertView.getTag();
        }
        HotMessage message = (HotMessage) getItem(position);
        // A null item sets empty text, so a reused row does not show its previous message.
        holder.titleView.setText(message == null ? "" : message.msgContent);
        // The subtitle is the activity's hotNumber label, a space, then the count, such as the
        // label followed by 120.
        holder.subtitleView.setText(message == null ? "" : activity.hotNumber + " " + message.hotNum);
        if (position == activity.selectedPosition) {
            convertView.setBackgroundResource(R.drawable.blesssms_list_button_on);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.white));
            holder.subtitleView.setTextColor(activity.getResources().getColor(R.color.white));
        } else {
            // Both background and colours are reset here, because a recycled row may have been the
            // selected one.
            convertView.setBackgroundDrawable(null);
            holder.titleView.setTextColor(activity.getResources().getColor(R.color.bless_sms));
            holder.subtitleView.setTextColor(activity.getResources().getColor(R.color.bless_fever));
        }
        return convertView;
    }
}
