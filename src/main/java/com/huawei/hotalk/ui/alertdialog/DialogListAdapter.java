/*
 * Supplies the rows of a list built into a dialog by its builder. Each row shows the builder's
 * item text and, for single- or multi-choice lists, a check or radio icon. The row count, texts
 * and check state are read from the builder's package fields on every call, so a change to those
 * fields shows once notifyDataSetChanged runs.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solnora.R;

/**
 * 列表适配器
 * <p/>
 * 注意：开发中，非必要情况，请不要重写下列代码 
 * 
 */
public final class DialogListAdapter extends SimpleAdapter {

	/**
	 * Shared with the item click listener, which changes checkedItem or checkedItems and then asks
	 * this adapter to redraw.
	 */
	private SolnoraDialogBuilder builder;

	public DialogListAdapter(SolnoraDialogBuilder builder, Context context) {
		// Null data and layout arguments are passed because getCount and getView are overridden
		// and read the builder instead.
		super(context, null, 0, null, null);
		this.builder = builder;
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		// items must be set before the list asks for rows; each builder setter that attaches this
		// adapter assigns items first.
		return builder.items.length;
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ListRowHolder holder = null;

		// A recycled row is reused only if its tag is a ListRowHolder, which skips the inflate and
		// view lookups.
		if (convertView != null && convertView.getTag() != null
				&& (convertView.getTag() instanceof ListRowHolder)) {
			holder = (ListRowHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) builder.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.hotalkdialog_list_row,
					null);
			holder = new ListRowHolder();

			holder.text = (TextView) convertView
					.findViewById(R.id.ItemTextView);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_choose_symbol);
			convertView.setTag(holder);
		}

		// Multi-choice is tested first, so if both flags were set the row shows checkbox state.
		// Example: checkedItems {true, false} gives row 0 ico_choose_on and row 1 ico_choose.
		if (builder.multiChoice 
				|| builder.singleChoice) {
			holder.icon.setVisibility(View.VISIBLE);
			if (builder.multiChoice) {
				boolean isChecked = builder.checkedItems[position];
				if (isChecked) {
					holder.icon.setImageResource(R.drawable.ico_choose_on);
				} else {
					holder.icon.setImageResource(R.drawable.ico_choose);
				}
			} else if (builder.singleChoice) {
				// Only the row equal to checkedItem gets the radio-on icon; a checkedItem of -1
				// leaves every row with the plain icon.
				if (position == builder.checkedItem) {
					holder.icon.setImageResource(R.drawable.ico_radio_on);
				} else {
					holder.icon.setImageResource(R.drawable.ico_choose);
				}
			}
		}

		holder.text.setText(builder.items[position]);
		return convertView;
	}
}
