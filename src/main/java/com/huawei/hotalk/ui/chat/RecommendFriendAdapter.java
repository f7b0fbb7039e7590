/*
 * Builds a fresh view list for each recommended-friend row. The row is a vertical LinearLayout,
 * reused when recycled. The activity adds a date header to it when the item's day differs from the
 * previous item's, and then adds the friend view. A header appears based on the item just before
 * it, so the order of the list decides where headers fall. setItems replaces the list and redraws.
 */
package com.huawei.hotalk.ui.chat;

import java.util.ArrayList;
import java.util.Calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solnora.R;
import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Rows of the recommended-friend list: a date header where the day changes, then the friend
 * row built by the activity. Each row is tagged with its MessageItem under
 * R.layout.recommendfriend_adapter, which the activity's click handlers read back.
 */
final class RecommendFriendAdapter extends ChatCommonAdapter {

    private RecommendFriendActivity activity;

    private Context context;

    private ArrayList items;

    RecommendFriendAdapter(RecommendFriendActivity activity, Context context, ArrayList items) {
        super(activity);
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps the list and redraws; a null list shows no rows.
     */
    final void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
        } else {
            row = (LinearLayout) convertView;
            // A recycled row is emptied so its old header and friend views do not pile up.
            row.removeAllViews();
        }
        MessageItem item = (MessageItem) getItem(position);
        if (item == null) {
            // A null item yields an empty row.
            return row;
        }
        // The first row always has a header. Items at 23:50 and at 00:10 the next day differ in
        // day of year, so the later one gets its own header.
        if (position == 0 || isOtherDay(item, (MessageItem) getItem(position - 1))) {
            row.addView(activity.createDateHeader(item.dateMillis));
        }
        row.addView(activity.createFriendItemView(item));
        // The item is keyed by a layout id, so this tag does not take the row's default tag slot.
        row.setTag(R.layout.recommendfriend_adapter, item);
        return row;
    }

    private static boolean isOtherDay(MessageItem item, MessageItem previous) {
        // A zero date on either item, or no previous item, never starts a new header.
        if (previous == null || item.dateMillis == 0L || previous.dateMillis == 0L) {
            return false;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(item.dateMillis);
        Calendar previousDay = Calendar.getInstance();
        previousDay.setTimeInMillis(previous.dateMillis);
        // The year is checked too, so day 10 of two different years still counts as another day;
        // both dates are taken in the default time zone.
        return day.get(Calendar.YEAR) != previousDay.get(Calendar.YEAR)
                || day.get(Calendar.DAY_OF_YEAR) != previousDay.get(Calendar.DAY_OF_YEAR);
    }
}
