/*
 * List adapter for the maybe-friend screen that binds ContactSortKey items to rows showing an
 * avatar, a name and an add button. Adding or removing an item writes to FriendStore, re-queries
 * the whole list through MaybeFriendActivity.queryFriends, stores it in the activity's friendList
 * and rebinds through setItems, so adapter and activity share one list object. Its scroll
 * callbacks track flings, and getView skips avatar loading while one is in progress.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.friend.FriendStore;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.ImageAlternateButton;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;

final class MaybeFriendAdapter  extends BaseAdapter implements OnScrollListener{
	final MaybeFriendActivity activity;
	/**
	 * True only from a fling's start until the next scroll-state change; meanwhile newly bound
	 * rows get the placeholder avatar.
	 */
	private boolean scrolling = false;	
	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Added to every position in getItem and getItemId; each assignment sets it to 0, so a
	 * position is used directly as a list index.
	 */
	private int firstIndex = 0;
	/**
	 * Size captured in setItems and returned by getCount; items added to the list without calling
	 * setItems are not counted until the next call.
	 */
	private int count = 0;
	private ArrayList items;
	private int pendingCount = 0;
	
	public MaybeFriendAdapter(MaybeFriendActivity maybeFriendActivity, Context context){
	    this.activity = maybeFriendActivity;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		items = new ArrayList();
		firstIndex = 0;
		count = 0;
	}
	public final void addFriendItem(ContactSortKey item) {
		FriendStore.getInstance(GlobalState.context).add(item);
		activity.friendList = MaybeFriendActivity.queryFriends();
		setItems(activity.friendList);
	}
	
	public final void setItems(ArrayList list){
		items = list;
		firstIndex = 0;
		count = items.size();
		notifyDataSetChanged();
	}
	public final void removeFriendItem(ContactSortKey item) {
		FriendStore.getInstance(GlobalState.context).remove(item);
		activity.friendList = MaybeFriendActivity.queryFriends();
		setItems(activity.friendList);
	}
	@Override
	public final int getCount() {
		return count;
	}

	@Override
	public final Object getItem(int position) {
		// Returns null unless firstIndex + position lies inside the list; with 3 items, position 3
		// gives null.
		int size = items.size();
		if(size > 0 && firstIndex + position >= 0 
				&& size > firstIndex +position)
			return items.get(firstIndex + position);
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return firstIndex + position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		if(position >= items.size()){
			return null;
		}
		final ContactSortKey item = (ContactSortKey) getItem(position);
		if(item == null){
		    Logger.log("jdoe",position+"");
		    return null;
		}
		
		// A new row is inflated and its child views cached in a ViewHolder stored as the view's
		// tag; a recycled row reuses that holder.
		if (convertView == null) {
			viewHolder = new ViewHolder(this);
			convertView = LayoutInflater.from(context).inflate(R.layout.friend_joinnone_item, parent, false);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.firendnone_join_headphoto);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.firendnone_join_name);
			viewHolder.detailView = (TextView) convertView.findViewById(R.id.firendnone_join_type);
			viewHolder.actionButton = (ImageAlternateButton) convertView.findViewById(R.id.firendnone_join_button);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.listnone_item_head);
			viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.friendnone_zimu_conter);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		view = convertView;
		
		if(item != null){
			viewHolder.iconView.setTag(item);
			
			// A throwaway ContactRecord whose aliases carry the item's email serves only as the
			// key for the avatar cache lookup.
			ContactRecord contactRecord=new ContactRecord();
			contactRecord.aliases.put("",item.email);
			
			Bitmap photo = null;
			//滚动时不读取头像
			if(!scrolling){
				photo = AvatarCache.getInstance(activity.appContext).getAvatar(contactRecord);
			}
			// photo stays null both while flinging and when the cache has no avatar; ending a
			// fling does not rebind rows already drawn, so they keep the default.
			if (photo != null) {
				viewHolder.iconView.setImageBitmap(photo);
			} else {
				viewHolder.iconView.setImageResource(R.drawable.icon_avatar_list);
			}
			
			// New listeners are created on every bind, replacing those a recycled row had for
			// another item; the add button carries this position.
			viewHolder.iconView.setOnClickListener(new MaybeFriendClickListener(MaybeFriendAdapter.this));
			
			viewHolder.actionButton.setVisibility(View.VISIBLE);
			viewHolder.actionButton.setTag(item);
			viewHolder.actionButton.setOnClickListener(new AddContactClickListener(MaybeFriendAdapter.this, position));
			
			viewHolder.titleView.setVisibility(View.GONE);
			viewHolder.itemLayout.setVisibility(View.GONE);
			
			// Name priority: profile nickname, else its formatted phone, else the item's
			// displayName, else person_unknown; displayName is used only when no profile matches
			// the email.
			ProfileInfo phoneInfo = ContactInfoManager.getInstance(activity).getContactByPhone(item.email);
			if(phoneInfo != null){
				String formatted = phoneInfo.nickName;
				if(formatted == null || formatted.length() <= 0){
					formatted = StringUtil.formatPhone(phoneInfo.phone);
				}
				viewHolder.nameView.setText(formatted);
			}else {
				if(item.displayName!=null&&item.displayName.length()>0){
			    viewHolder.nameView.setText(item.displayName);
				}else{
					viewHolder.nameView.setText(R.string.person_unknown);
				}
			}
		}
		
		return view;
	}
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling sets the flag; idle and touch scrolling both clear it.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING){
			scrolling = true;
		} else {
			scrolling = false;
		}
	}
}
