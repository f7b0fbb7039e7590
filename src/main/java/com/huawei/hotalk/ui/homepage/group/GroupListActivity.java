/*
 * Shows the user's group conversations as a sorted list and opens a group chat when one is tapped.
 * Contact, roster and group-chat callbacks do no UI work themselves; onResult and onComplete only
 * post numeric codes to a GroupListHandler built around this activity. refreshList reloads the
 * conversations through sortGroups and points the adapter at the new list. Scroll callbacks pass
 * the visible rows, plus one neighbour on each side, to a BroadcastStatusUpdater. The invite
 * button and the options menu open the contact picker, the multi-select delete screen, settings or
 * the exit dialog.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.broadcast.BroadcastStatusUpdater;
import com.huawei.hotalk.logic.broadcast.ChatListener;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.groupChat.GroupChatActivity;
import com.huawei.hotalk.ui.homepage.friend.ContactsActivity;
import com.huawei.hotalk.ui.system.SettingsActivity;
import com.huawei.hotalk.ui.system.SettingsExitDialog;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.ImageAlternateButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;
import java.util.Vector;

public class GroupListActivity extends SolnoraActivity implements
    View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
    ResultCallback, Callback, ChatListener {
    private ListView listView;

    /**
     * Public so other classes can reach the adapter; refreshList replaces its groups field on
     * every reload.
     */
    public GroupListAdapter adapter;
    /**
     * Raw list of SessionItem that sortGroups replaces wholesale, so any list reference taken
     * earlier goes stale after a refresh.
     */
    ArrayList groups;
    SessionItem selectedGroup;
    ProgressDialog progressDialog;
    TimerTask timerTask;

    private View emptyView = null;
    private TextView emptyText = null;

    private TextView titleName;
    private ImageAlternateButton inviteButton;
    private RelativeLayout titleLayout;

    /**
     * Both scroll fields stay -1 until the first onScroll; onScrollStateChanged starts no status
     * update while either is -1.
     */
    private int scrollFirstVisible = -1;
    private int scrollVisibleCount = -1;
    BroadcastStatusUpdater loader = null;

    /**
     * True until the first touch scroll or fling, and only ever set to false. While true, every
     * onScroll is handled as if the list had gone idle, so the first rows get their statuses
     * without any scrolling.
     */
    private boolean canLoadOnScroll = true;

    boolean resumed = false;
    /**
     * Cleared while refreshList is sorting, so a nested call made during the sort returns without
     * doing anything.
     */
    boolean refreshing = true;
    boolean clearing = false;
    private final int requestCode = 10000;

    private boolean firstResume = true;
    boolean needsRefresh = true;
    /**
     * Set when a state-64 group result arrives while another activity is in front; onResume then
     * posts 8801 instead of 8804.
     */
    boolean inviteRefresh=false;
    /**
     * Built in the field initializer so that it exists before onCreate posts its first message and
     * registers it under key 20.
     */
    Handler handler = new GroupListHandler(this);
    private boolean busy = false;

    @SuppressWarnings("unchecked")
    final synchronized void sortGroups() {
        groups = ConversationManager.getInstance(appContext).loadItems();
        GroupListDateComparator comparator = new GroupListDateComparator(this);
        try {
            // A null or empty list is left as loaded. If the comparator throws, the exception is
            // printed and the list keeps whatever order it ends up in.
            if (groups != null && groups.size() != 0) {
                Collections.sort(groups, comparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void updateEmptyView() {
        // A null list leaves the empty view's visibility unchanged.
        if (null == groups) {
            return;
        }

        if (groups.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    final void clearingDone() {
        clearing = false;
    }

    /**
     * The refreshing flag stops a nested call during the sort from reloading again. The adapter
     * must be given the newly loaded list because sortGroups replaces the groups object rather
     * than filling it.
     */
    final void refreshList() {
        if (refreshing) {
            refreshing = false;
            sortGroups();
            refreshing = true;
            if (needsRefresh)
                needsRefresh = false;
            adapter.groups = groups;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onResult(int resultCode, RequestState state) {
        if (state == null) {
            return;
        }
        if (state instanceof GroupRequest) {
            switch (state.getState()) {
            case 3:
            case 53:
            case 65:
                if (this == GlobalState.currentActivity) {
                	handler.sendEmptyMessage(8804);
                }
                break;

            case 4:
                // On resultCode 0 the message carries the request message's ident as its obj. Any
                // other code posts 1012346, and only while this activity is in front.
                if (resultCode == 0) {
                	handler.sendMessage(handler.obtainMessage(
                                1012345,
                                ((GroupRequest) state).getMessage().ident));
                } else {
                    if (this == GlobalState.currentActivity)
                    	handler.sendEmptyMessage(1012346);
                }
                break;
                
            case 64:
            	// A state-64 update that arrives in the background is not dropped: it sets
            	// inviteRefresh, and onResume posts the refresh later.
            	if (this == GlobalState.currentActivity) {
                    handler.sendEmptyMessage(8801);
                }else{
                	inviteRefresh=true;
                }
            	break;
            }
        } else if (state instanceof RosterWorker) {
            switch (state.getState()) {
            case 2:
                if (this == GlobalState.currentActivity)
                    handler.sendEmptyMessage(8804);
                break;
            
            case 52:
                if (this == GlobalState.currentActivity)
                    handler.sendEmptyMessage(8801);
                break;
                
            case 51:
                // Posted whether or not this activity is in front.
                handler.sendEmptyMessage(10019);
                break;
                
            }
        }
    }

    @Override
    public final void onComplete() {
        // Posts the same code that onCreate posts once its views are ready.
        handler.sendEmptyMessage(8801);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.chatlogs_invite_friend:
            // Login state -1 only shows a toast. Any other state opens the contact picker with a
            // one-element id list holding the user's own id, an owner count of 1 and a page tag.
            // Menu item 1 builds the same bundle.
            if (-1 != CommonUtil.getLoginState(this.appContext)) {
                Bundle bundle = new Bundle();
                ArrayList<String> ownerIds = new ArrayList<String>();
                ownerIds.add(GlobalState.solnoraId);
                bundle.putStringArrayList("solnora_id", ownerIds);
                bundle.putInt("owner_num", ownerIds.size());
                bundle.putString("come_page", "grouplist_page");
                launchActivity(ContactsActivity.class, bundle, true, 0, false);
            } else {
                Toast.makeText(this.appContext,
                        R.string.not_yanzheng,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with three listener sources that onDestroy removes again, and adds itself to
        // the shared messageVector, creating the vector on first use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatlogs_main);
        LocalContactCache.getInstance(this.appContext).addListener((Callback) this);
        ContactManagerImpl.getInstance().addListener(this);
        GroupChatImpl.getInstance().addListener(this);
        if (loader == null)
            loader = new BroadcastStatusUpdater();
        loader.setListener(this);
        if (GlobalState.messageVector == null) {
            GlobalState.messageVector = new Vector<Object>();
        }
        GlobalState.messageVector.add(this);
        titleLayout = (RelativeLayout) findViewById(R.id.chatlogs_title);
        // The title height scales with density, with 1.5 as the baseline. Density 1.5 gives 65 px;
        // density 2.0 gives 2/1.5 × 65 = 86.67, which the cast truncates to 86.
        double height = (GlobalState.density / 1.5);
        ViewGroup.LayoutParams params = titleLayout.getLayoutParams();
        params.height = (int) (height * 65.0);
        titleLayout.setLayoutParams(params);

        // The top-bar bitmap is repeated on both axes so that it fills the resized title bar.
        Bitmap mSeaElephantBt = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
        BitmapDrawable mSeaElephant = new BitmapDrawable(mSeaElephantBt);
        mSeaElephant.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mSeaElephant.setDither(true);
        titleLayout.setBackgroundDrawable(mSeaElephant);
        emptyView = findViewById(R.id.chat_no_say_layout);
        emptyText = (TextView) findViewById(R.id.chat_no_say_text);
        emptyText.setText(R.string.group_nogroup);

        listView = (ListView) findViewById(R.id.chatlogs_list);
        titleName = (TextView) findViewById(R.id.chatlogs_title_name);
        titleName.setText(R.string.mygroup);
        inviteButton = (ImageAlternateButton) findViewById(R.id.chatlogs_invite_friend);
        inviteButton.setNormalDrawable(this.getResources().getDrawable(R.drawable.icon_top_bar_group));
        inviteButton.setPressedDrawable(this.getResources().getDrawable(R.drawable.icon_top_bar_group_on));
        // The adapter starts out empty, with an empty selection list. Content arrives only after
        // the 8801 message posted below is handled.
        groups = new ArrayList();
        ArrayList selectedIds = new ArrayList();
        adapter = new GroupListAdapter(this, groups, selectedIds);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnScrollListener(this);
        inviteButton.setOnClickListener(this);

        handler.sendEmptyMessage(8801);

        // Registers the handler in HandlerRegistry under key 20.
        HandlerRegistry.register(20, handler);

    }

    @Override
    protected void onDestroy() {
        ContactManagerImpl.getInstance().removeListener(this);
        GroupChatImpl.getInstance().removeListener(this);
        LocalContactCache.getInstance(this.appContext).removeListener(this);
        if (GlobalState.messageVector != null) {
            GlobalState.messageVector.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id) {
        // selectedGroup comes from the row's tag, but the extras are read from groups at the
        // tapped position. refreshList keeps the adapter and groups on the same list object, so
        // the position matches the row shown.
        selectedGroup = (SessionItem) view.getTag(R.layout.invite_friend_item);
        Bundle extras = new Bundle();
        extras.putString("room_id", ((SessionItem) groups.get(position)).name);
        extras.putString("room_name", ((SessionItem) groups.get(position)).nick);
        extras.putInt("group_chat_type", 0);
        launchActivity(GroupChatActivity.class, extras, false, 0, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View view, int position, long id) {
        // Returns true to consume the long press, so onItemClick does not fire as well. The dialog
        // is titled with the group's nick, and its items come from the delete_group array.
        selectedGroup = (SessionItem) view.getTag(R.layout.invite_friend_item);
        new SolnoraDialogBuilder(this).setTitle(selectedGroup.nick)
                .setItems(R.array.delete_group, new ExitGroupListener(this)).create().show();
        return true;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            // Back does not finish the activity. It starts the background service with "1"
            // (onResume passes "0") and brings the resolved home-screen activity to the front in a
            // new task.
            CommonUtil.startSolnoraService(this.appContext, "1");
            ResolveInfo resolveInfo = getPackageManager()
                    .resolveActivity(
                            new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME), 0);

            ActivityInfo mainActivity = resolveInfo.activityInfo;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(new ComponentName(
                    mainActivity.packageName, mainActivity.name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A failed launch is swallowed, and isInBackground is still set to true afterwards.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException noFound) {
                // the home screen could not be started; stay silent
            } catch (SecurityException ex) {
                // the home screen could not be started; stay silent
            }

            GlobalState.isInBackground = true;
            return true;
        }

        return super.onKeyDown(key, event);
    }

    @Override
    public void onItemSelected(AdapterView adapterview, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView adapterview) {
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: 
			if (-1 != CommonUtil.getLoginState(this.appContext)) {
				Bundle bundle = new Bundle();
				ArrayList<String> ownerIds = new ArrayList<String>();
				ownerIds.add(GlobalState.solnoraId);
				bundle.putStringArrayList("solnora_id", ownerIds);
				bundle.putInt("owner_num", ownerIds.size());
				bundle.putString("come_page", "grouplist_page");
				launchActivity(ContactsActivity.class, bundle, true, 0, false);
			} else {
				Toast.makeText(this.appContext,
						R.string.not_yanzheng,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:

			// Item 2 clears the chat cache and the conversation state, posts 8801 so the list is
			// rebuilt, and clears the group reminder messages.
			ChatManager.getInstance(this.appContext).clearCache();
			ConversationManager.getInstance(this.appContext).reset();
			handler.sendEmptyMessage(8801);  
			RemindMessageManager.getInstance(this.appContext).clearGroupMessages();
			break;
		case 3:
			// Item 3 exists only while at least one group is listed; see onPrepareOptionsMenu.
			launchActivity(GroupListDeleteActivity.class, null, false, 0, false);
			break;

		case 4:// 设置
			launchActivity(SettingsActivity.class, null, false, 0, false);
			break;
		case 5: // 退出
			launchActivity(SettingsExitDialog.class, null, false, 0, false);
			break;
		
		default:
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		menu.add(0, 1, 0, R.string.group_create).setIcon(R.drawable.icon_group_menu);
		menu.add(0, 2, 0, R.string.set_all_message_readed).setIcon(R.drawable.icon_all_readed);
		if (groups != null && groups.size() > 0)
		{
			menu.add(0, 3, 0, getString(R.string.chat_menu_delete_group)).setIcon(R.drawable.icon_leave_talk_menu);
		}
		menu.add(0, 4, 0, R.string.setting_title).setIcon(R.drawable.icon_setting_menu);
		menu.add(0, 5, 0, R.string.exit_title).setIcon(R.drawable.icon_leave_menu);
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (inviteRefresh) {
        	handler.sendEmptyMessage(8801);
    	} else if(!firstResume) {
    		handler.sendEmptyMessage(8804);
    	}
        CommonUtil.startSolnoraService(this.appContext, "0");
        resumed = true;
        firstResume = false;
        // Uses groups as currently held, which may not yet include the refresh posted just above.
        updateEmptyView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollFirstVisible = firstVisibleItem;
        scrollVisibleCount = visibleItemCount;
        if (canLoadOnScroll)
            onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs only while this activity is GlobalState.currentActivity, so a background list never
        // starts status updates.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && GlobalState.currentActivity == this) {
            if (groups == null || groups.size() <= 0)
                return;
            if (loader == null)
                loader = new BroadcastStatusUpdater();
            if (scrollFirstVisible != -1 && scrollVisibleCount != -1) {
                // update the visible items plus one neighbour on each side
                int last = scrollFirstVisible + scrollVisibleCount - 1;
                // Widening stops at the list edges. For example, first 0, count 4 and 4 groups
                // give last 3; first stays 0 and last stays 3, so the window is subList(0, 4).
                if (scrollFirstVisible - 1 >= 0)
                    scrollFirstVisible--;
                // The end index of subList is exclusive, so it is last + 1. Example: first 3,
                // count 5 and 20 groups give last 8, then subList(2, 9), covering indices 2 to 8.
                if (last < (groups.size() - 1)) {
                    last++;
                }
                // Copies the window into a new list so the updater does not keep a view backed by
                // groups, which the next refresh replaces.
                ArrayList tempList = new ArrayList(groups.subList(scrollFirstVisible, last + 1));
                // Re-enables the updater, which a previous drag or fling disabled.
                loader.setEnabled(true);
                loader.startUpdate(tempList);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            // Once the user drags or flings, plain onScroll calls stop starting updates, and the
            // running update is disabled until the list is idle again.
            canLoadOnScroll = false;
            if (loader != null) {
                loader.setEnabled(false);
            }
        }
    }
}
