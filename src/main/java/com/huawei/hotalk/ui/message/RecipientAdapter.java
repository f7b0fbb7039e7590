/*
 * Adapts a list of RecipientItem objects to rows that show a name, a number and a selection icon.
 * Row views are reused through a RecipientViewHolder kept in each view's tag.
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

final class RecipientAdapter extends BaseAdapter {
	
	/**
	 * Starts empty. setItems keeps the passed reference rather than a copy, so later changes to
	 * that list appear after the next notifyDataSetChanged.
	 */
	private ArrayList items = new ArrayList();
	
	private NewMessageActivity activity;
	private Context context;
	
	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are plain positions, so an id does not follow its item across setItems calls.
		return position;
	}
	
	
	public RecipientAdapter(NewMessageActivity activity, Context context){
		super();
		this.activity = activity;
		this.context = context;
	}
	
	public final void setItems(ArrayList items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		RecipientItem item = (RecipientItem)this.getItem(position);
		RecipientViewHolder holder;
		// A row is inflated only when no recycled view is passed in; recycled views already carry
		// their holder, so findViewById runs once per row view.
		if (view == null) {
			holder = new RecipientViewHolder(this);
			view = LayoutInflater.from(context).inflate(R.layout.message_recipient, parent, false);
			holder.nameView = (TextView) view.findViewById(R.id.recipient_name);
			holder.numberView = (TextView) view.findViewById(R.id.recipient_number);
			holder.iconView = (ImageView) view.findViewById(R.id.recipient_icon);
			view.setTag(holder);
		}else{
			holder = (RecipientViewHolder) view.getTag();
		}
		// For a null item, a recycled row keeps showing its previous content.
		if(item != null){
			holder.nameView.setText(item.displayName);
			holder.numberView.setText(item.number);
			if(item.selected){
				holder.iconView.setVisibility(View.VISIBLE);
			}else{
				holder.iconView.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
