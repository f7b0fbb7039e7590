/*
 * Shows the chat list in a multi-select delete mode. The normal title bar is hidden and the delete
 * bar is shown, and each tap on a row toggles that entry in one of two static selection maps,
 * keeping the count and the delete button's state in step. onCreate registers this activity with
 * the contact-cache, contact, group-chat and avatar singletons, and onDestroy removes it from
 * each. Callbacks from those sources never touch views; they post message codes to the handler
 * built in the constructor. The delete button opens a confirmation dialog, and back clears the
 * selection and finishes.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.BroadcastStatusUpdater;
import com.huawei.hotalk.logic.broadcast.ChatListener;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

public class ChatLogsDeleteActivity extends SolnoraActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, ResultCallback, AvatarListener,
		Callback, ChatListener {

	private ListView listView;

	/**
	 * Replaced with a new list object by loadChatLogs on every refresh, so refreshList must hand
	 * the new object to the adapter afterwards.
	 */
	private ArrayList chatLogs;
	private View noSayLayout = null;
	public ChatLogsAdapter adapter;
	private RelativeLayout titleLayout;
	private RelativeLayout deleteLayout;
	public TextView deleteButton;
	/**
	 * Static, so the selection outlives any one instance; onCreate and resetAndFinish both clear
	 * it. Keyed by ContactItem name.
	 */
	public static HashMap selectedItems = new HashMap();
	/**
	 * Selection for entries keyed by their position value, which MemberClickListener passes on as
	 * a thread id, instead of by name.
	 */
	public static HashMap selectedThreads = new HashMap();
	public TextView selectedCountView;

	/**
	 * Updated from onScroll; -1 means no scroll callback has arrived yet, and onScrollStateChanged
	 * then does nothing.
	 */
	private int firstVisibleItem = -1;
	private int visibleItemCount = -1;

	private BroadcastStatusUpdater loadingController = null;
	private boolean scrollEnabled = true;
	boolean resumed = false;
	/**
	 * Re-entry guard for refreshList: false while a load runs, so a nested call returns at once.
	 */
	private boolean loading = true;
	TimerTask refreshTask;
	ProgressDialog progressDialog;
	boolean pending = false;
	private final int refreshWhat = 10000;
	/**
	 * Message code posted from onResult when the logged-in user's own profile has an empty
	 * nickname.
	 */
	private final int loginWhat = 10001;
	private ArrayList pendingLogs;
	private ArrayList tempChats = new ArrayList();
	private ArrayList tempGroups = new ArrayList();
	private GroupDao deleteHelper = null;
	/**
	 * Lets onResume skip posting anything on the first resume, right after onCreate has loaded the
	 * list.
	 */
	private boolean firstResume = true;
	private boolean initialLoad = true;
	boolean loaded = false;
	boolean refreshAllowed = true;
	boolean busy = false;
	Date startTime = null;
	Date lastLoadTime = null;
	/**
	 * When set, onResume posts 8801 instead of the 8804 a later resume would post.
	 */
	boolean pendingReload = false;
	private final int firstMode = 1;
	private final int secondMode = 2;
	Handler handler;

	public ChatLogsDeleteActivity() {
		// Built here, before onCreate runs, so it already exists when listeners registered in
		// onCreate call back.
		handler = new ChatLogsDeleteHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatlogs_main);
		// Each of the four registrations here has a matching removal in onDestroy; a new listener
		// added here needs one there too.
		LocalContactCache.getInstance(appContext).addListener((Callback) this);

		ContactManagerImpl.getInstance().addListener(this); // 添加联系人监听

		GroupChatImpl.getInstance().addListener(this); // 添加群聊监听

		AvatarCache.getInstance(appContext).addListener((AvatarListener) this);

		// Stays set while this screen is open; resetAndFinish clears it.
		GlobalState.chatLogOpen = true;
		// An existing controller is reused; either way this activity becomes its listener.
		if (loadingController == null)
			loadingController = new BroadcastStatusUpdater();
		loadingController.setListener(this);
		noSayLayout = findViewById(R.id.chat_no_say_layout);
		listView = (ListView) this.findViewById(R.id.chatlogs_list);
		titleLayout = (RelativeLayout) findViewById(R.id.chatlogs_title_layout);
		deleteLayout = (RelativeLayout) findViewById(R.id.chatlog_delete_msg_layout);
		deleteButton = (TextView) findViewById(R.id.delete_msg_button);
		selectedCountView = (TextView) findViewById(R.id.delete_msg_choose_number);
		// Delete mode: the normal title is hidden and the bar with the count and delete button is
		// shown.
		titleLayout.setVisibility(View.GONE);
		deleteLayout.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(this);
		// Stays disabled until onItemClick finds at least one selected entry.
		deleteButton.setClickable(false);
		// The maps are static, so a selection left over from an earlier visit must be cleared
		// before the list is shown.
		selectedItems.clear();
		selectedThreads.clear();
		selectedCountView.setText("0");
		listView.setOnItemSelectedListener(null);
		// Starts empty; refreshList below fills it and points the adapter at the loaded list.
		chatLogs = new ArrayList();

		adapter = new ChatLogsAdapter(this, chatLogs, pendingLogs);
		if (listView != null) {
			listView.setAdapter(adapter);
		}
		if ((chatLogs != null) && loaded) {
			if (chatLogs.size() > 0) {
				noSayLayout.setVisibility(View.GONE);
			} else {
				noSayLayout.setVisibility(View.VISIBLE);
			}
		}
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		// Loads synchronously before the first draw, then posts 8806 so further work runs after
		// onCreate returns.
		refreshList();
		handler.sendMessage(handler.obtainMessage(8806));
	}

	void openActivity(Class activityClass) {
		launchActivity(activityClass, null, false, 0, false);
	}

	/**
	 * Replaces chatLogs with a fresh list from ChatListManager and sorts it with
	 * ChatLogDeleteDateComparator. Synchronized so two callers cannot interleave the replacement
	 * and the sort. A sort failure is only logged, leaving the list in the order it was loaded.
	 */
	private synchronized void loadChatLogs() {
		chatLogs = ChatListManager.getInstance(this).loadChatList();
		ChatLogDeleteDateComparator comparator = new ChatLogDeleteDateComparator(this);
		try {
			if (chatLogs != null && chatLogs.size() != 0) {
				Collections.sort(chatLogs, comparator);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void showDeletingProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(
				R.string.chat_deleteing));
		// Key presses on the dialog go to the shared GlobalState.backKeyListener.
		progressDialog.setOnKeyListener(GlobalState.backKeyListener);
		progressDialog.show();
	}

	/**
	 * Does nothing if no dialog was created or it is already closed.
	 */
	void dismissDeletingProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		AvatarCache.getInstance(appContext).removeListener(this);
		// 删除联系人监听
		ContactManagerImpl.getInstance().removeListener(this);
		// 删除群聊监听
		GroupChatImpl.getInstance().removeListener(this);
		LocalContactCache.getInstance(appContext).removeListener(this);
		super.onDestroy();
	}

	/**
	 * Refresh list.
	 */
	final void refreshList() {
		// loading doubles as a lock: it is cleared for the duration of the load so a re-entrant
		// call returns at once, then restored.
		if (!loading) {
			return;
		}
		loading = false;
		loadChatLogs();
		loading = true;
		if (initialLoad) {
			initialLoad = false;
		}
		// loadChatLogs made a new list object, so the adapter must be pointed at it before
		// notifying; otherwise it would keep drawing the old list.
		adapter.items = chatLogs;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chatlogs_invite_friend:
			Intent inviteIntent = new Intent();
			inviteIntent.setClass(this, NewMessageActivity.class);
			try {
				startActivity(inviteIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.delete_msg_button:
			// Only asks for confirmation; the count in the message is the sum of both maps, e.g. 2
			// named chats plus 1 thread shows 3. Deletion runs only from
			// ConfirmDeleteClickListener on the positive button.
			new SolnoraDialogBuilder(this)
					.setTitleRes(R.string.dialog_title)
					.setMessage(
							appContext.getResources().getString(
									R.string.delete_msg_map,
									selectedItems.size()
											+ selectedThreads.size()))
					.setPositiveButtonRes(R.string.business_ok,
							new ConfirmDeleteClickListener(this))
					.setNegativeButtonRes(R.string.business_cancel,
							new NoOpClickListener(this)).create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the static selection and resets the count display before finishing, so the next open
	 * starts with nothing selected.
	 */
	public final void resetAndFinish() {
		selectedItems.clear();
		selectedThreads.clear();
		selectedCountView.setText("0");
		selectedCountView.setTextColor(getResources().getColor(
				R.color.delete_statr_color));
		deleteButton.setClickable(false);
		GlobalState.chatLogOpen = false;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the selection and finishes; the key event is still passed to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetAndFinish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles the tapped entry in one selection map and shows or hides the row's check icon to
	 * match. sortOrder 2 uses selectedThreads (keyed by position) when name is null, and
	 * selectedItems (keyed by name) otherwise. sortOrder 1 uses selectedItems when count is 0, and
	 * selectedThreads when count is 1 or 2 and position is not -1. sortOrder 3 and 4 use
	 * selectedItems. Any other sortOrder, and rows with no view holder tag, change nothing.
	 */
	@Override
	public void onItemClick(AdapterView parent,
			View v, int position, long id) {
		ChatLogViewHolder holder = (ChatLogViewHolder) v.getTag();
		if (holder != null) {
			// Indexes chatLogs directly; this matches the adapter because refreshList keeps the
			// adapter pointed at the same list.
			ContactItem item = (ContactItem) chatLogs.get(position);
			if (item.sortOrder == 2) {
				if (item.name == null) {
					if (selectedThreads.containsKey(item.position)) {
						selectedThreads.remove(item.position);
						holder.checkIcon.setVisibility(View.GONE);
					} else {
						selectedThreads.put(item.position, item);
						holder.checkIcon.setVisibility(View.VISIBLE);
					}

				} else {
					if (selectedItems.containsKey(item.name)) {
						selectedItems.remove(item.name);
						holder.checkIcon.setVisibility(View.GONE);
					} else {
						selectedItems.put(item.name, item);
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
				}
			} else if (item.sortOrder == 1) {
				if (item.count == 0) {
					if (selectedItems.containsKey(item.name)) {
						selectedItems.remove(item.name);
						holder.checkIcon.setVisibility(View.GONE);
					} else {
						selectedItems.put(item.name, item);
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
				} else if (item.position != -1
						&& (item.count == 2 || item.count == 1)) {
					if (selectedThreads.containsKey(item.position)) {
						selectedThreads.remove(item.position);
						holder.checkIcon.setVisibility(View.GONE);
					} else {
						selectedThreads.put(item.position, item);
						holder.checkIcon.setVisibility(View.VISIBLE);
					}
				}
			} else if (item.sortOrder == 3) {
				if (selectedItems.containsKey(item.name)) {
					selectedItems.remove(item.name);
					holder.checkIcon.setVisibility(View.GONE);
				} else {
					selectedItems.put(item.name, item);
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
			} else if (item.sortOrder == 4) {
				if (selectedItems.containsKey(item.name)) {
					selectedItems.remove(item.name);
					holder.checkIcon.setVisibility(View.GONE);
				} else {
					selectedItems.put(item.name, item);
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
			}
			// Recomputes the total from both maps, e.g. 2 names plus 1 thread gives 3, which turns
			// the count and button white and enables the button; at 0 both revert to
			// delete_statr_color and the button is disabled.
			int size = selectedThreads.size() + selectedItems.size();
			selectedCountView.setText(size + "");
			if (size > 0) {
				selectedCountView.setTextColor(getResources().getColor(
						R.color.white));
				deleteButton.setTextColor(getResources()
						.getColor(R.color.white));
				deleteButton.setClickable(true);
			} else {
				selectedCountView.setTextColor(getResources().getColor(
						R.color.delete_statr_color));
				deleteButton.setTextColor(getResources().getColor(
						R.color.delete_statr_color));
				deleteButton.setClickable(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pending reload posts 8801; otherwise every resume after the first posts 8804, and the
		// first posts neither because onCreate has just loaded.
		if (pendingReload) {
			handler.sendEmptyMessage(8801);
		} else if (!firstResume) {
			handler.sendEmptyMessage(8804);
		}
		CommonUtil.startSolnoraService(this, "0");
		resumed = true;
		firstResume = false;
	}

	@Override
	public final void onResult(int resultCode, RequestState requestState) {
		if (requestState == null) {
			return;
		}

		if (requestState instanceof GroupRequest) {
			if (this != GlobalState.currentActivity) {
				return;
			}

			int state = requestState.getState();
			switch (state) {
			case 3:
			case 53:
				handler.sendEmptyMessage(8804);
				break;
			case 4:
				if (resultCode == 0) {
					handler.sendMessage(handler.obtainMessage(1012345,
							((GroupRequest) requestState).getMessage().messageId));
				} else {
					handler.sendEmptyMessage(1012346);
				}
				break;
			case 64:
				if (this == GlobalState.currentActivity) {
					handler.sendEmptyMessage(8801);
				}
				break;
			default:
				break;
			}
		} else if (requestState instanceof RosterWorker) {
			int state = requestState.getState();
			switch (state) {
			case 2:
				// After a successful roster load with the init flag set, a profile matching the
				// logged-in id clears the flag and, if its nickname is empty, triggers loginWhat;
				// result -24 clears the flag without checking the profile.
				if ((resultCode == 0) && SolnoRaPrefs.initialized) {
					ProfileInfo ownInfo = GlobalState.selfProfile;
					if (ownInfo != null
							&& GlobalState.solnoraId
									.equals(ownInfo.jabberId)) {
						if (TextUtils.isEmpty(ownInfo.nickName)) {
							handler.sendEmptyMessage(loginWhat);
						}
						SolnoRaPrefs.initialized = false;
					}
				} else if (-24 == resultCode) {
					SolnoRaPrefs.initialized = false;
				}
				if (this == GlobalState.currentActivity) {
					handler.sendEmptyMessage(8804);
				}
				break;
			case 52:
				if (this == GlobalState.currentActivity) {
					handler.sendEmptyMessage(8801);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onAvatarChanged() {
		handler.sendEmptyMessage(8804);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		if (scrollEnabled) {
			onScrollStateChanged(view,
					AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				&& (GlobalState.currentActivity == this)) {
			if (chatLogs == null || chatLogs.size() <= 0) {
				return;
			}
			if (loadingController == null)
				loadingController = new BroadcastStatusUpdater();
			if (this.firstVisibleItem == -1 || this.visibleItemCount == -1) {
				return;
			}
			// Steps the first visible index back by one but not below 0, e.g. 5 becomes 4 while 0
			// stays 0.
			if (this.firstVisibleItem - 1 >= 0) {
				this.firstVisibleItem--;
			}

			int len = chatLogs.size();
			loadingController.setEnabled(true);
		} else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				|| (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
			scrollEnabled = false;
			if (loadingController != null)
				loadingController.setEnabled(false);
		}
		return;
	}

	@Override
	public final void onComplete() {
		handler.sendEmptyMessage(8801);
	}
}
