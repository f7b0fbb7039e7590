/*
 * Lets the user tick several groups and leave them after a confirmation dialog. It loads and sorts
 * the conversations the same way as the group list, but tapping a row only adds or removes the
 * group name in selectedIds. selectedIds is the same list object given to the adapter, so the
 * adapter reads each change directly. The delete button opens a dialog whose listeners use the
 * package-private progress and busy helpers. A successful group state 9 result closes the screen.
 * GlobalState.inGroupDelete is true from onCreate until back or onDestroy.
 */
package com.huawei.hotalk.ui.homepage.group;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.group.GroupRequest;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.broadcast.BroadcastStatusUpdater;
import com.huawei.hotalk.logic.broadcast.ChatListener;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

public class GroupListDeleteActivity extends SolnoraActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        ResultCallback, AvatarListener, Callback, ChatListener {
    private ListView listView;

    public GroupListAdapter adapter;
    ArrayList groups;
    private SessionItem selectedGroup;
    ProgressDialog progressDialog;
    TimerTask timerTask;

    View emptyView = null;

    private RelativeLayout titleLayout;
    private RelativeLayout deleteLayout;
    private TextView deleteButton;
    private TextView chooseCount;
    private TextView alertText;

    private int scrollFirstVisible = -1;
    private int scrollVisibleCount = -1;
    private BroadcastStatusUpdater loader = null;

    private boolean canLoadOnScroll = true;

    boolean resumed = false;
    private boolean refreshing = true;
    /**
     * Cleared through busyDone, which is package-private so the dialog listeners can reach it.
     */
    boolean busy = false;
    private final int requestCode = 10000;

    private boolean firstResume = true;
    private boolean needsRefresh = true;
    /**
     * Set when a state-64 update arrives while another activity is in front; onResume then posts
     * 8801 instead of 8804.
     */
    boolean deleteRefresh=false;
    /**
     * Holds the name of each ticked group. It is the same list object given to the adapter, and
     * the back key clears it.
     */
    ArrayList selectedIds = new ArrayList();
    
    private Handler handler;

    public GroupListDeleteActivity() {
        // The handler is built in the constructor, so it exists before onCreate registers it under
        // key 23.
        handler = new DeleteActivityHandler(this);
    }

    @SuppressWarnings("unchecked")
    private synchronized void sortGroups() {
        groups = ConversationManager.getInstance(this.appContext).loadItems();
        DeleteGroupDateComparator comparator = new DeleteGroupDateComparator(this);
        try {
            if (groups != null && groups.size() != 0) {
                Collections.sort(groups, comparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called directly from onCreate, so this screen shows its groups straight away instead of
     * waiting for a handler message. The adapter is pointed at the new list because sortGroups
     * replaces the object.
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

    final void dismissProgress() {
        // Does nothing when no dialog has been created or the dialog is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    final void busyDone() {
        busy = false;
    }

    final void updateEmptyView() {
        if (groups != null) {
            if (groups.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    final void showExitingProgress() {
        // Each call builds a new dialog and overwrites the field, so dismissProgress can close
        // only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.chat_exiting));
        progressDialog.setOnKeyListener(GlobalState.dialogKeyListener);
        progressDialog.show();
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
            case 9:
            	// A failed exit posts 1012346, even when this screen is not in front. A successful
            	// exit hides the progress dialog and finishes the screen directly, without going
            	// through the handler.
            	if (resultCode != 0) {
                    handler.sendEmptyMessage(1012346);
                }
                if (resultCode == 0) {
                    dismissProgress();
                    this.finish();
                }
                break;
            case 64:
            	if (this == GlobalState.currentActivity) {
                    handler.sendEmptyMessage(8801);
                }else{
                	// A state-64 update that arrives in the background sets deleteRefresh, and
                	// onResume posts the refresh later.
                	deleteRefresh=true;
                }
            	break;
            }
        } else if (state instanceof RosterWorker) {
            switch (state.getState()) {
            case 2:
                if (this == GlobalState.currentActivity)
                    handler.sendEmptyMessage(8804);
                break;
            case 51:
                handler.sendEmptyMessage(10019);
                break;
            case 52:
                if (this == GlobalState.currentActivity)
                    handler.sendEmptyMessage(8801);
                break;
            }
        }
    }

    @Override
    public final void onAvatarChanged() {
        handler.sendEmptyMessage(8804);
    }

    @Override
    public final void onComplete() {
        handler.sendEmptyMessage(8801);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.delete_msg_button:
            int groupNum = selectedIds.size();
            SolnoraDialogBuilder dialogRadio = new SolnoraDialogBuilder(this);
            dialogRadio.setTitleRes(R.string.dialog_title);
            dialogRadio.setMessage(appContext.getResources().getString(
                    R.string.delete_group_map, groupNum));
            dialogRadio.setPositiveButton(getString(R.string.business_ok),
                    new ExitGroupClickListener(this));
            dialogRadio.setNegativeButton(getString(R.string.business_cancel),
                    new DialogDismissListener(this));
            dialogRadio.create().show();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reuses the chat-log layout, hiding its title bar and showing the delete bar. The button
        // starts disabled and the count starts at 0 until a row is tapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatlogs_main);

        LocalContactCache.getInstance(this.appContext).addListener((Callback) this);
        ContactManagerImpl.getInstance().addListener(this);
        GroupChatImpl.getInstance().addListener(this);
        // This screen also listens for avatar changes; the listener is removed in both onDestroy
        // and the back-key handler.
        AvatarCache.getInstance(this.appContext).addListener((AvatarListener) this);
        GlobalState.inGroupDelete = true;

        if (loader == null)
            loader = new BroadcastStatusUpdater();
        loader.setListener(this);
        emptyView = findViewById(R.id.chat_no_say_layout);
        listView = (ListView) findViewById(R.id.chatlogs_list);
        titleLayout = (RelativeLayout) findViewById(R.id.chatlogs_title_layout);
        deleteLayout = (RelativeLayout) findViewById(R.id.chatlog_delete_msg_layout);
        deleteButton = (TextView) findViewById(R.id.delete_msg_button);
        chooseCount = (TextView) findViewById(R.id.delete_msg_choose_number);
        alertText = (TextView) findViewById(R.id.delete_msg_alert_msg);

        titleLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);
        chooseCount.setText(String.valueOf(0));
        chooseCount.setTextColor(this.getResources().getColor(R.color.delete_statr_color));
        listView.setDividerHeight(2);
        alertText.setText(R.string.group_delete_msg_txt);
        groups = new ArrayList();
        adapter = new GroupListAdapter(this, groups, selectedIds);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(this);
        listView.setOnScrollListener(this);
        refreshList();

        // Registered under key 23, and unregistered again in onDestroy.
        HandlerRegistry.register(23, handler);

    }

    @Override
    protected void onDestroy() {
        AvatarCache.getInstance(this.appContext).removeListener(this);
        ContactManagerImpl.getInstance().removeListener(this);
        GroupChatImpl.getInstance().removeListener(this);
        LocalContactCache.getInstance(this.appContext).removeListener(this);
        HandlerRegistry.unregister(23);
        GlobalState.inGroupDelete = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id) {
        selectedGroup = (SessionItem) view.getTag(R.layout.invite_friend_item);
        GroupItemViewHolder holder = (GroupItemViewHolder) view.getTag();
        if (holder != null) {
            // Membership is tested by name, so two rows with the same name share one entry.
            if (!selectedIds.contains(selectedGroup.name)) {
                selectedIds.add(selectedGroup.name);
                holder.itemLayout.setVisibility(View.VISIBLE);
            } else {
                selectedIds.remove(selectedGroup.name);
                holder.itemLayout.setVisibility(View.GONE);
            }
            String groupNum = String.valueOf(selectedIds.size());
            chooseCount.setText(groupNum);
            if (selectedIds.size() > 0) {
                chooseCount.setTextColor(this.getResources().getColor(R.color.white));
                deleteButton.setTextColor(this.getResources().getColor(R.color.white));
                deleteButton.setEnabled(true);
            } else {
                chooseCount.setTextColor(this.getResources().getColor(R.color.delete_statr_color));
                deleteButton.setTextColor(this.getResources().getColor(R.color.delete_statr_color));
                deleteButton.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            AvatarCache.getInstance(this.appContext).removeListener(this);
            ContactManagerImpl.getInstance().removeListener(this);
            GroupChatImpl.getInstance().removeListener(this);
            LocalContactCache.getInstance(this.appContext).removeListener(this);
            GlobalState.inGroupDelete = false;
            selectedIds.clear();
            finish();
            return true;
        } else
            return super.onKeyDown(key, event);
    }

    @Override
    public void onItemSelected(AdapterView adapterview, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView adapterview) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deleteRefresh) {
            handler.sendEmptyMessage(8801);
        } else if(!firstResume) {
            handler.sendEmptyMessage(8804);
        }
        CommonUtil.startSolnoraService(this.appContext, "0");
        resumed = true;
        firstResume = false;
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
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && GlobalState.currentActivity == this) {
            if (groups == null || groups.size() <= 0)
                return;
            if (loader == null)
                loader = new BroadcastStatusUpdater();
            if (scrollFirstVisible != -1 && scrollVisibleCount != -1) {
                // update the visible items plus one neighbour on each side
                int last = scrollFirstVisible + scrollVisibleCount - 1;
                // At the top edge, scrollFirstVisible stays 0, so the window starts at the first
                // group.
                if (scrollFirstVisible - 1 >= 0)
                    scrollFirstVisible--;
                // last grows only while it is below groups.size() - 1. Example: first 3, count 5
                // and 20 groups give subList(2, 9). With 8 groups last stays 7, giving subList(2,
                // 8).
                if (last < (groups.size() - 1)) {
                    last++;
                }
                // Copies the window so the updater does not keep a view backed by groups, which
                // the next refresh replaces.
                ArrayList tempList = new ArrayList(groups.subList(scrollFirstVisible, last + 1));
                loader.setEnabled(true);
                loader.startUpdate(tempList);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            canLoadOnScroll = false;
            if (loader != null) {
                loader.setEnabled(false);
            }
        }
    }

}
