/*
 * Handles a tap on a dialog list row by calling the builder's plain item listener or, when there
 * is none, its multi-choice listener, then either redraws the list or closes the dialog.
 */
package com.huawei.hotalk.ui.alertdialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * 对话框Item的单击事件监听类
 * <p/>
 * 注意：开发中，非必要情况，请不要重写下列代码 
 * 
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
	private SolnoraDialogBuilder builder;
	
	private final SolnoraDialog dialog;

	ItemClickListener(SolnoraDialogBuilder builder, SolnoraDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		if (builder.itemClickListener != null) {
			builder.itemClickListener.onClick(dialog, position);
			// Only a single-choice list set to stay open moves the radio mark to the tapped row;
			// any other plain item tap dismisses.
			if (builder.singleChoice && builder.keepOpenOnItemClick) {
				builder.checkedItem = position;
				((DialogListAdapter)builder.listView.getAdapter()).notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		} else if (builder.multiChoiceListener != null) {
			// The listener gets the new state before the array is flipped, so reading checkedItems
			// inside it still gives the old value.
			boolean isChecked = builder.checkedItems[position];
			builder.multiChoiceListener.onClick(dialog, position, !isChecked);
			builder.checkedItems[position] = !isChecked;
			((DialogListAdapter)builder.listView.getAdapter()).notifyDataSetChanged();
		}
	}

}
