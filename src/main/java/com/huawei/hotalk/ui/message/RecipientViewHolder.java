/*
 * Holds the name, number and icon views of one recipient row so that RecipientAdapter can reuse
 * them without looking them up again.
 */
package com.huawei.hotalk.ui.message;

import android.widget.ImageView;
import android.widget.TextView;

final class RecipientViewHolder {
	
	private RecipientAdapter adapter;
	TextView nameView;
	TextView numberView;
	ImageView iconView;
	
	RecipientViewHolder(RecipientAdapter adapter) {
		this.adapter = adapter;
	}
}
