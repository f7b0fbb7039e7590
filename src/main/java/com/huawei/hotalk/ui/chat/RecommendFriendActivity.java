/*
 * Shows a list of recommended-friend message items and lets the user open a single chat, open a
 * profile card, or delete entries one at a time or in batches. The handler registered in slot 25
 * gets message codes 2, 117 and 143, and these drive list refreshes. `friendItems` holds the rows.
 * Deleting rows also updates the draft-box chat entry: its `signature` field holds a date in
 * milliseconds as decimal text, and `avatarUrl` holds the text shown for it. Edit mode decides how
 * rows look and what clicks do, and the static `selectedFriends` map collects the rows picked for
 * deletion, keyed by sender.
 */
package com.huawei.hotalk.ui.chat;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class RecommendFriendActivity extends ChatCommonActivity 
 implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ResultCallback{
	
	private RelativeLayout deleteMsgLayout;
	private TextView deleteAlertText;
	private TextView deleteButton;
	private RelativeLayout friendLayout;
	private RelativeLayout titleBar;
	private TextView chooseNumberText;
	
	private final int statusOne = 1;
	private final int statusTwo = 2;
	private final int statusThree = 3;
	
	/**
	 * Flips between normal clicks (open chat or profile) and selection clicks. It also changes how
	 * rows are built and which options menu is shown.
	 */
	public boolean editMode = false;
	private View.OnClickListener deleteClickListener = new RecommendDeleteClickListener(this);
	/**
	 * Static, so every instance of this activity shares it. It maps a sender to the MessageItem
	 * selected for it, so each sender is counted once. Every entry and exit of edit mode empties
	 * it.
	 */
	public static HashMap selectedFriends = new HashMap();
	/**
	 * Set by the last click or long click. `removeSelectedFriend` acts on this item, so it must be
	 * set before that method runs.
	 */
	private MessageItem selectedItem;
	ListView friendList;
	RecommendFriendHandler handler = new RecommendFriendHandler(this);
	RecommendFriendAdapter adapter = null;
	
	private int year = -1;
	private int month = -1;
	private int dayOfMonth = -1;
	private int dayOfWeek = -1;
	
	/**
	 * Holds MessageItem rows. Delete code reads the last element to refill the draft-box entry.
	 */
	ArrayList friendItems = new ArrayList();
	ProgressDialog progressDialog;
	
	private Bitmap avatarBitmap = null;
	private Bitmap decodedAvatar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendfriend_layout_list);
		
		titleBar = (RelativeLayout) findViewById(R.id.recommend_friend_title_bar);
		
		// 调整标题栏的高度和背景图片
		double scale = GlobalState.density / 1.5;
		ViewGroup.LayoutParams para = titleBar.getLayoutParams();
		
		/**
		 * 标题栏的高度为 65 乘以缩放比例
		 */
		para.height = (int) (65.0F * scale);
		titleBar.setLayoutParams(para);
		
		final Bitmap bmWall2 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
		BitmapDrawable bgDrawable2 = new BitmapDrawable(bmWall2);
		bgDrawable2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bgDrawable2.setDither(true);
		titleBar.setBackgroundDrawable(bgDrawable2);
		
		// 调整好友列表布局的背景图片
		friendLayout = (RelativeLayout) findViewById(R.id.recommend_friend_layout);
		
		final Bitmap bmWall = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bg_shading);
		BitmapDrawable bgDrawable = new BitmapDrawable(bmWall);
		bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bgDrawable.setDither(true);
		friendLayout.setBackgroundDrawable(bgDrawable);
		
		friendList = (ListView)findViewById(R.id.recommend_friend_list);
		friendList.setOnItemClickListener(this);
		friendList.setOnItemLongClickListener(this);
		
		deleteMsgLayout = (RelativeLayout)findViewById(R.id.chat_delete_msg_top_layout);
		deleteButton = (TextView)findViewById(R.id.delete_msg_button);
		chooseNumberText = (TextView)findViewById(R.id.delete_msg_choose_number);
		deleteAlertText = (TextView)findViewById(R.id.delete_msg_alert_msg);
		// Called before any adapter exists. `exitEditMode` checks for a null adapter, so the call
		// works here and sets the delete bar's initial hidden state.
		exitEditMode();
		
		// Needs the matching unregister and listener removal in `onDestroy`. Without them the
		// registry and ContactManagerImpl would keep pointing at a destroyed activity.
		HandlerRegistry.register(HandlerRegistry.slot25, handler);
		
		ContactManagerImpl.getInstance().addListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared before items are added, so calling this again from
		// `onPrepareOptionsMenu` does not duplicate entries. Item id 0 starts delete mode and id 1
		// clears everything.
		if(!editMode){
			menu.clear();
			menu.add(1, 0, 0, R.string.chatlog_menu_delete_msg).setIcon(R.drawable.icon_empty_menu);
				menu.add(1, 1, 1, R.string.chat_menu_clear).setIcon(R.drawable.icon_empty_menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:{
			// Puts the same state in place as `exitEditMode`, with the bars swapped. The delete
			// button stays unclickable and greyed until a row is selected, and the title bar gives
			// way to the delete bar.
			editMode = true;
			selectedFriends.clear();
			deleteButton.setOnClickListener(deleteClickListener);
			deleteButton.setClickable(false);
			chooseNumberText.setText("0");
			chooseNumberText.setTextColor(getResources().getColor(R.color.delete_statr_color));
			deleteButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
			
            friendList.setDividerHeight(2);
            
            titleBar.setVisibility(View.GONE);
			deleteMsgLayout.setVisibility(View.VISIBLE);
			deleteAlertText.setText(R.string.single_chat_delete_msg_txt);
		}
		break;
		case 1:{
			//清空消息记录后，草稿箱也随之清空
			ChatManager.getInstance(this).clearAll();
			ContactItem draftChat = ChatListManager.getInstance(this).getDraftChat();
			if(draftChat != null){
				draftChat.avatarUrl = "";//草稿箱显示的信息
				draftChat.signature = "";//草稿箱信息的日期
				ChatListManager.getInstance(this).updateSpecialChat(draftChat);
			}
			friendItems.clear();
			// `friendItems` is emptied first, so whatever message 2 triggers sees an empty list.
			handler.sendEmptyMessage(2);
		}
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In edit mode the menu is left empty, so the delete and clear options can't run during a
		// selection.
		if(editMode){
			menu.clear();
		}else{
			onCreateOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandlerRegistry.unregister(HandlerRegistry.slot25);
		ContactManagerImpl.getInstance().removeListener(this);
	}

	/**
	 * Resets selection state in the same order `onOptionsItemSelected` sets it. When an adapter
	 * exists, it also refreshes the list so rows built with selected backgrounds are redrawn
	 * plain.
	 */
	final void exitEditMode(){
		editMode = false;
		selectedFriends.clear();
		deleteButton.setOnClickListener(deleteClickListener);
		deleteButton.setClickable(false);
		chooseNumberText.setText("0");
		chooseNumberText.setTextColor(getResources().getColor(R.color.delete_statr_color));
		deleteButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
		
		friendList.setDividerHeight(2);
		if(null!=adapter){
			adapter.notifyDataSetChanged();
		}
		titleBar.setVisibility(View.VISIBLE);
		deleteMsgLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The row's MessageItem is stored as a view tag under the row layout id. Row views are
		// expected to carry it.
		selectedItem = (MessageItem)view.getTag(R.layout.recommendfriend_adapter);
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.recommend_item);
		LinearLayout itemLayout = (LinearLayout)view.findViewById(R.id.recommend_item_layout);
		TextView chatText = (TextView)view.findViewById(R.id.recommendfriend_item_chat);
		
		if(editMode){
			// Membership is keyed by sender. Tapping a selected row again removes it and puts the
			// unselected backgrounds back.
			if(selectedFriends.containsKey(selectedItem.sender)){
				selectedFriends.remove(selectedItem.sender);
				layout.setBackgroundResource(R.color.transparent);
				itemLayout.setBackgroundResource(R.drawable.recommendfriend_item_selector);
				chatText.setBackgroundResource(R.drawable.dialog_button);
			}else{
				selectedFriends.put(selectedItem.sender, selectedItem);
				layout.setBackgroundResource(R.drawable.delete_list_button_on);
				itemLayout.setBackgroundResource(R.drawable.chat_bubble_receive_on);
				chatText.setBackgroundResource(R.drawable.button_gray_on);
			}
			
			chooseNumberText.setText(selectedFriends.size()+"");
			// The delete button can be clicked only while at least one row is selected. For
			// example, selecting two rows shows "2" and enables it, and deselecting both shows "0"
			// and disables it again.
			if(selectedFriends.size()>0){
				chooseNumberText.setTextColor(getResources().getColor(R.color.white));
				deleteButton.setTextColor(getResources().getColor(R.color.white));
				deleteButton.setClickable(true);
			}else {
				chooseNumberText.setTextColor(getResources().getColor(R.color.delete_statr_color));
				deleteButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
				deleteButton.setClickable(false);
			}
		}else{//跳转至单聊页面
			Bundle extras = new Bundle();
			extras.putString("solnora_id", selectedItem.sender);
			// `owner` is filled by `createFriendItemView` with the formatted phone. It stays unset
			// for rows whose profile lookup found nothing.
			extras.putString("phone", selectedItem.owner);//对方号码
			launchActivity(SingleChatActivity.class, extras, false, 0, false);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// Long clicks only open the dialog outside edit mode. Returning true in every case keeps
		// the long press from also firing a normal item click.
		if(!editMode){
			selectedItem = (MessageItem)view.getTag(R.layout.recommendfriend_adapter);
			final SolnoraDialogBuilder builder = new SolnoraDialogBuilder(this);
			
			String displayName = "";
	        // The dialog title prefers the sort-key display name and then passes through
	        // `CommonUtil.getDisplayName` along with the sender. It stays empty when there is no
	        // item or no sender.
	        if (selectedItem != null && !TextUtils.isEmpty(selectedItem.sender)) {
	            // 填充显示名
	            ContactSortKey sortKey = CardStore.getInstance(this).getSortKey(selectedItem.sender);
	            if(sortKey != null && !TextUtils.isEmpty(sortKey.displayName)){
	            	displayName = sortKey.displayName;
	            }
	            displayName = CommonUtil.getDisplayName(displayName, selectedItem.sender);
	        }
	        
			builder.setTitle(displayName)
					.setItems(R.array.recommend_friend_delete, new ProgressDeleteListener(this))
					.create().show();
		}
		return true;
	}
	/**
	 * 编辑模式下按返回键退出编辑模式
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
			exitEditMode();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Overwrites the year, month, dayOfMonth and dayOfWeek fields each time it is called. Calendar
	 * months start at 0, so January becomes 1 here. The weekday is Calendar's DAY_OF_WEEK value
	 * and is handed on unchanged to `getWeekdayName`.
	 */
	public final View createDateHeader(long millis){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH)+1;
		dayOfMonth = calendar.get(Calendar.DATE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		String dateText = year+getString(R.string.chat_year)+month+getString(R.string.chat_month)+dayOfMonth+getString(R.string.chat_day)+"    "+getWeekdayName(dayOfWeek);
		
		return createTimeItemView(dateText);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// `onResult` only reacts while this activity is the global current activity, so this
		// assignment turns on its roster-driven refreshes.
		GlobalState.currentActivity = this;
		handler.sendEmptyMessage(117);
	}

	/**
	 * Inflates a new row view on every call, with no view reuse. In edit mode, selection state is
	 * shown through the same three backgrounds that `onItemClick` toggles.
	 */
	public final View createFriendItemView(MessageItem data){
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = null;
		view = inflater.inflate(R.layout.recommendfriend_adapter, null, false);
		
		RelativeLayout recommendItem = (RelativeLayout)view.findViewById(R.id.recommend_item);
		LinearLayout itemLayout = (LinearLayout)view.findViewById(R.id.recommend_item_layout);
		ImageView avatar = (ImageView)view.findViewById(R.id.recommendfriend_item_image);
		TextView name = (TextView)view.findViewById(R.id.recommendfriend_item_name);
		TextView number = (TextView)view.findViewById(R.id.recommendfriend_item_phone);
		TextView chat = (TextView)view.findViewById(R.id.recommendfriend_item_chat);
		
		if(editMode){
			if(selectedFriends.containsKey(data.sender)){
				recommendItem.setBackgroundResource(R.drawable.delete_list_button_on);
				itemLayout.setBackgroundResource(R.drawable.chat_bubble_receive_on);
				chat.setBackgroundResource(R.drawable.button_gray_on);
			}else{
				recommendItem.setBackgroundResource(R.color.transparent);
				itemLayout.setBackgroundResource(R.drawable.recommendfriend_item_selector);
				chat.setBackgroundResource(R.drawable.dialog_button);
			}
		}
		
		avatar.setTag(data);
		
		ProfileInfo profile = ContactInfoManager.getInstance(this).getContactByPhone(data.sender);
		String solnoraId = data.sender;
        String displayName = "";
        // Name priority: the sort-key display name first, then a local contact nickname overrides
        // it, and the profile nickname is used only if the name is still empty.
        ContactSortKey sortKey = CardStore.getInstance(this).getSortKey(data.sender);
		if(sortKey != null && !TextUtils.isEmpty(sortKey.displayName)){
			displayName = sortKey.displayName;
		}
		if (profile!=null){
			// 填充显示名
			String phone = profile.phone; // 对方号码
			ContactRecord contactInfo = LocalContactCache.getInstance(GlobalState.currentActivity).findContactBySolnoraId(solnoraId);
			if(contactInfo != null && !TextUtils.isEmpty(contactInfo.nickname)){
				displayName = contactInfo.nickname;
			}
			
			if (TextUtils.isEmpty(displayName)){
				if (!TextUtils.isEmpty(profile.nickName)) {
					displayName = profile.nickName;
				}
			}
     		// An empty profile phone leaves the number view as it is. Then `owner` gets the raw
     		// value.
     		if (!TextUtils.isEmpty(profile.phone)) {
     			phone = profile.phone;
     			phone = StringUtil.normalizePhone(phone);
    			phone = StringUtil.formatPhone(phone);
    			
     			number.setText(phone);
     		}
     		
     		data.owner = phone;
	         
     		/**
	         * 获取联系人的头像
	         */
			ContactRecord contact = LocalContactCache.getInstance(this).findContactBySolnoraId(solnoraId);
			// With no local contact, a bare record aliasing the phone to the solnora id is built so
			// the avatar cache can still look the user up.
			if ( contact == null ){
				contact = new ContactRecord();
				String key = phone;
				contact.aliases.put(key, solnoraId);
			} 
	        // This check always passes, because a record was just created when none was found. Any
	        // contact therefore reaches the avatar cache.
	        if ( contact != null ) {
	        	avatarBitmap = AvatarCache.getInstance(getApplicationContext()).getAvatar(contact);
	        }
	        
	        if ( avatarBitmap != null ) {
	        	// The avatar is scaled to a square of GlobalState.avatarSize. If resizing returns
	        	// null, no image is set on the view.
	        	BitmapDrawable bd = (BitmapDrawable) (StringUtil.resizeBitmap(avatarBitmap, GlobalState.avatarSize, GlobalState.avatarSize));
	        	if(bd!=null){
	        		decodedAvatar = bd.getBitmap();
	        		if ( decodedAvatar != null ) {
		        		avatar.setImageBitmap(decodedAvatar);
		        	} else {
		        		avatar.setImageResource(R.drawable.icon_avatar_list);
		        	}
	        	}
	        } else {
	        	avatar.setImageResource(R.drawable.icon_avatar_list);
	        }
		}else{
			avatar.setImageResource(R.drawable.icon_avatar_list);
		}
		
		if (!TextUtils.isEmpty(displayName)){
			name.setText(displayName);
			name.setVisibility(View.VISIBLE);
			
		}else{
			name.setVisibility(View.GONE);
			
		}
		
		// Replaces the MessageItem tag set earlier, so listeners reading the avatar tag get the
		// sender id.
		avatar.setTag(data.sender);
		// Click listeners are attached only outside edit mode. In edit mode, taps on these views
		// are not routed to the card or profile listeners.
		if (!editMode){
			avatar.setOnClickListener(new ContactCardClickListener(this, solnoraId));
			
			ChatProfileClickListener chatProfileClickListener = new ChatProfileClickListener(this, solnoraId, data);
			name.setOnClickListener(chatProfileClickListener);
			number.setOnClickListener(chatProfileClickListener);
			chat.setOnClickListener(chatProfileClickListener);
		}
	
		return view;
	}
	
	/**
	 * Nothing happens unless an item was selected and a draft-box chat exists. The item's date is
	 * compared as decimal text with the draft signature; for example, dateMillis 1000 becomes
	 * "1000". On a match, the draft entry takes the text and date of the last remaining row, or is
	 * blanked when no rows remain.
	 */
	public final void removeSelectedFriend(){
		if(selectedItem != null){
			ChatListManager chatListMgr = ChatListManager.getInstance(this);
			ContactItem draftChat = chatListMgr.getDraftChat();
			if(draftChat != null){
				/**
				 * 删除草稿箱数据，需要判断dateMillis与草稿箱中日期是否相同，
				 * 如相同，则返回上个聊天框中的最新的信息和日期
				 */
				long time = selectedItem.dateMillis;
				String dateMillis = time+"";
				if(dateMillis.equals(draftChat.signature)){
					friendItems.remove(selectedItem);
					ChatManager.getInstance(this).removeConversationById(selectedItem.sender);
			
						if(friendItems!=null && friendItems.size()>0){
							MessageItem chatItem = (MessageItem)friendItems.get(friendItems.size()-1);
							draftChat.avatarUrl = chatItem.text;//草稿箱显示的信息
							long theTime = chatItem.dateMillis;
							String dateMilliss = theTime+"";
							draftChat.signature = dateMilliss;//草稿箱信息的日期
						}else{
							draftChat.avatarUrl = "";//草稿箱显示的信息
							draftChat.signature = "";//草稿箱信息的日期
						}
						chatListMgr.updateSpecialChat(draftChat);
					}else{
						// No draft match: only the row and its conversation are removed, and the
						// draft entry is left unchanged.
						friendItems.remove(selectedItem);
						ChatManager.getInstance(this).removeConversationById(selectedItem.sender);
					}
					handler.sendEmptyMessage(2);
			}	
		}
	}
	
	/**
	 * Does nothing for a null or empty list, or when there is no draft-box chat. Nulls inside the
	 * list are skipped in both passes.
	 */
	public final void removeFriends(ArrayList friendlist){
		if(friendlist!=null && friendlist.size() != 0){
			ChatListManager chatListMgr = ChatListManager.getInstance(this);
			ContactItem draftChat = chatListMgr.getDraftChat();
			if(draftChat != null){
				// Every listed item is removed before any draft check. That way the last remaining
				// row, used to refill the draft entry, is never one of the rows being deleted.
				Iterator iterator = friendlist.iterator();
				while(iterator.hasNext()){
					MessageItem item = (MessageItem)iterator.next();
					if(item != null){
						// `ArrayList.remove(Object)` drops only the first equal element, so each
						// listed item removes at most one row.
						friendItems.remove(item);
						ChatManager.getInstance(this).removeConversationById(item.sender);
					}
				}
				
				Iterator it = friendlist.iterator();
				while(it.hasNext()){
					MessageItem item = (MessageItem)it.next();
					if(item == null){
						continue;
					}
					long time = item.dateMillis;
					String dateMillis = time+"";
					// Each deleted item whose date text matches the draft signature rewrites the
					// draft entry. After the first rewrite the signature changes, so later items
					// are compared with the new value.
					if(dateMillis.equals(draftChat.signature)){
						if(friendItems != null && friendItems.size()>0){
							MessageItem chatItem = (MessageItem)friendItems.get(friendItems.size()-1);
							draftChat.avatarUrl = chatItem.text;
							long theTime = chatItem.dateMillis;
							String dateMilliss = theTime+"";
							draftChat.signature = dateMilliss;
						}else{
							draftChat.avatarUrl = "";//草稿箱显示的信息
							draftChat.signature = "";//草稿箱信息的日期
						}
						chatListMgr.updateSpecialChat(draftChat);
					}
				}
				handler.sendEmptyMessage(2);
				return;
			}
		}
	}

	@Override
	public void onResult(int result, RequestState state) {
		// Only roster requests in state 2 that return result 0 while this activity is current are
		// handled. Every other state is ignored.
		if (state!=null&&state instanceof RosterWorker){
			RosterWorker worker = (RosterWorker)state;
			switch (state.getState()){
			case 2:
				if ((this == (GlobalState.currentActivity)) && (result == 0)) {
					Iterator it = friendItems.iterator();
					while( it.hasNext() ) {
						MessageItem item = (MessageItem) it.next();
						if ( item == null || item.sender == null)continue;
						if (worker.listener != null) {
							// Posts message 143 once for each row whose sender matches the roster
							// listener's id, so duplicate senders post it more than once.
							if (item.sender.equals(worker.listener.solnoraId)){
								 handler.sendEmptyMessage(143);
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
}
