/*
 * Handles a tap on one blessing category row: it clears the activity's current selection, restores
 * the previously highlighted row to its normal look, highlights the tapped row, shows its text as
 * the title and asks the bless service to query messages for that position. The stored
 * selectedTypeId is both the tapped view's id and the child index passed to getChildAt, so row ids
 * must equal their positions.
 */
package com.huawei.hotalk.ui.chat;

import android.view.View;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;

final class BlessItemClickListener implements View.OnClickListener {

    private BlessListActivity activity;
    private final String text;
    private final int position;
    private final TextView textView;
    
    BlessItemClickListener(BlessListActivity activity, TextView textView, String text, int position) {
        this.activity = activity;
        this.textView = textView;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        activity.clearSelectedPosition();

        activity.clearSelectedBlessing();

        // The selected button is greyed and made unclickable because the chosen blessing was just
        // cleared.
        activity.selectedButton.setTextColor(activity.getResources().getColor(R.color.delete_statr_color));// delete_statr_color
        activity.selectedButton.setClickable(false);

        // Null when nothing was selected yet or the index is past the last child, and then the
        // reset is skipped.
        View view = activity.smsListLayout.getChildAt(activity.selectedTypeId);
        if (view != null) {
            TextView oldSelectedTextView = (TextView) view.findViewById(R.id.ItemText);
            oldSelectedTextView.setTextColor(activity.getResources().getColor(R.color.bless_name));
            view.setBackgroundResource(R.drawable.contact_list_selected);
            view.setClickable(true);
        }

        activity.selectedTypeId = v.getId();
        textView.setTextColor(activity.getResources().getColor(R.color.bless_name_on));
        v.setBackgroundResource(R.drawable.contact_list_selected_on);
        // The tapped row stops taking clicks, so tapping the already selected category does
        // nothing.
        v.setClickable(false);

        activity.titleView.setText(text);

        activity.selectedTypeIndex = position;

        BlessSmsServiceImpl.getInstance().queryMessage(position);

        // Scrolls back to the top only when the list exists and has rows.
        if (activity.listView != null && activity.listView.getCount() != 0) {
            activity.listView.setSelection(0);
        }

    }
}
