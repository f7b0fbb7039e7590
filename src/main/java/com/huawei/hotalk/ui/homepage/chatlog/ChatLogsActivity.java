/*
 * Shows the home list of conversations and routes taps on them. loadChatLogs fetches chat entries
 * and drafts and sorts the entries by date, and refreshList hands both lists to the adapter.
 * onCreate registers this activity with the contact cache, contact manager, group chat, the global
 * message vector and handler slot 5, and onDestroy removes each of these. Background results reach
 * onResult and onComplete, which post numeric codes to the handler instead of touching views. Taps
 * pick a screen by the entry's sortOrder, a long tap opens a delete dialog, and Back moves the app
 * to the home screen instead of finishing.
 */
package com.huawei.hotalk.ui.homepage.chatlog;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.group.handler.GroupChatImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.RecommendFriendActivity;
import com.huawei.hotalk.ui.chat.broadcastChat.BroadcastChatActivity;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.system.SettingsActivity;
import com.huawei.hotalk.ui.system.SettingsExitDialog;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.SolnoRaPrefs;
import com.huawei.hotalk.util.ImageAlternateButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimerTask;
import java.util.Vector;

public class ChatLogsActivity extends SolnoraActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, ResultCallback, Callback {

    /**
     * Taken from the tapped row's tag under key R.layout.invite_friend_item on both click and long
     * click; the long-click dialog title is built from it.
     */
    public ContactItem selectedItem;
    TimerTask refreshTask;
    /**
     * Set only in onItemSelected, so it follows keyboard or trackball selection, not taps.
     */
    private int selectedPosition;
    TextView titleView;
    private RelativeLayout titleBar;
    private View noSayLayout = null;
    boolean resumed = false;
    /**
     * True while no load is running; refreshList clears it around loadChatLogs so a nested refresh
     * skips the load.
     */
    private boolean refreshing = true;
    boolean firstLoad = false;
    private final int MSG_MENU_CHANGED = 10000;
    /**
     * Its value 10001 matches the code posted from onCreate and onResult when a nickname needs
     * setting.
     */
    private final int MSG_MENU_UPDATE = 10001;
    ProgressDialog progressDialog;
    /**
     * 负责各项布局，数据的设置
     */
    public ChatLogsAdapter adapter;
    /**
     * 装有聊天记录的集合
     */
    private ArrayList chatLogs;
    /**
     * 装有草稿的集合
     */
    private ArrayList drafts = new ArrayList();
    private ArrayList tempList = new ArrayList();
    private ArrayList tempList2 = new ArrayList();
    /**
     * listview
     */
    ListView listView;
    GroupDao chatLogManager = null;
    /**
     * 邀请好友，写一条新短信按钮
     */
    private ImageAlternateButton inviteButton;
    /**
     * 是否是第一次加载
     */
    private boolean firstResume = true;
    /**
     * 是否要重新加载数据
     */
    private boolean needReload = true;
    /**
     * updateEmptyView changes the empty view only once this is true.
     */
    boolean listLoaded = false;
    boolean showEmpty = true;
    boolean loadingMore = false;
    Date startDate = null;
    Date endDate = null;
    /**
     * When set, onResume posts 8801 instead of 8804.
     */
    boolean returning = false;
    
    private final int DELETE_CHAT_DONE = 10002;

    /**
     * Created with the activity, so codes posted from listener callbacks are handled by
     * ChatLogsHandler on that thread.
     */
    Handler handler = new ChatLogsHandler(this);

    boolean pending = false;

    /**
     * 加载聊天记录
     */
    final void showDeletingProgress() {
        // The dialog is built once and reused; later calls only show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.chat_deleteing));
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    final void dismissDeletingProgress() {
        // Does nothing if the dialog was never built or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Synchronized so two callers cannot interleave replacing chatLogs and drafts. Both fields get
     * new references, so the adapter still holds the old lists until refreshList reassigns them.
     */
    synchronized void loadChatLogs() {
        chatLogs = ChatListManager.getInstance(this).loadChatList();
        ChatLogDateComparator comparator = new ChatLogDateComparator(this);
        try {
            // Sorting is skipped for a null or empty list; any exception from the comparator is
            // printed and the list keeps whatever order sort left.
            if (null != chatLogs && 0 != chatLogs.size() ) {
                Collections.sort(chatLogs, comparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        drafts = ChatManager.getInstance(this).getConversations();
    }

    private void startTargetActivity(Class cls, Bundle bundle) {
        // A null class does nothing, and a failed start is printed instead of ending the activity.
        if (cls != null) {
            Intent intent = new Intent();
            intent.setClass(this, cls);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onComplete() {
        // Posts 8801, the same code used by "mark all read" and by onResume when returning.
        handler.sendEmptyMessage(8801);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.chatlogs_invite_friend:
                startTargetActivity(NewMessageActivity.class, null);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatlogs_main);
        // Each registration here has a matching removal in onDestroy; without it the singletons
        // would keep calling a destroyed activity.
        LocalContactCache.getInstance(appContext).addListener((Callback) this);
        ContactManagerImpl.getInstance().addListener(this);
        GroupChatImpl.getInstance().addListener(this);
        // The shared vector is created by the first activity that needs it.
        if (null == GlobalState.messageVector) {
            GlobalState.messageVector = new Vector<>();
        }
        GlobalState.messageVector.add(this);
        titleBar = (RelativeLayout) findViewById(R.id.chatlogs_title);
        // Scales the bar against a density of 1.5: at density 2.0, shrinking is 1.333 and the
        // height becomes (int)(65 * 1.333) = 86 px; at 1.5 it stays 65.
        double shrinking = GlobalState.density / 1.5;
        final ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        params.height = (int) (65 * shrinking);
        titleBar.setLayoutParams(params);
        final Bitmap resourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_bar_top);
        final BitmapDrawable titleDrawable = new BitmapDrawable(resourceBitmap);
        // Tiling in both directions lets the small bitmap fill the resized bar.
        titleDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        titleDrawable.setDither(true);
        titleBar.setBackgroundDrawable(titleDrawable);
        noSayLayout = findViewById(R.id.chat_no_say_layout);
        listView = (ListView) findViewById(R.id.chatlogs_list);
        titleView = (TextView) findViewById(R.id.chatlogs_title_name);
        inviteButton = (ImageAlternateButton) findViewById(R.id.chatlogs_invite_friend);
        // The adapter starts on empty lists; refreshList below swaps in the loaded ones.
        chatLogs = new ArrayList();
        if (drafts == null) {
            drafts = new ArrayList();
        }
        adapter = new ChatLogsAdapter(this, chatLogs, drafts);

        if (listView != null) {
            listView.setAdapter(adapter);
        }
        // listLoaded is still false here, so this leaves the empty view as the layout set it.
        updateEmptyView();
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemSelectedListener(this);
        inviteButton.setOnClickListener(this);
        // Loads the list directly on this thread before the handler is registered.
        refreshList();
        // Makes the handler reachable through slot 5; onDestroy unregisters it.
        HandlerRegistry.register(5, handler);
        // Queued rather than handled at once, so it runs after onCreate returns.
        handler.sendMessage(handler.obtainMessage(8806));
        // Code 10001 is posted only when the preferences are not yet initialized and a forced
        // refresh is flagged.
        if (!SolnoRaPrefs.initialized){
            if (SolnoRaPrefs.forceRefresh) {
                handler.sendEmptyMessage(10001);
            }
        }

        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
        HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1111);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item IDs 1 to 5 are the case labels in onOptionsItemSelected; changing one means
        // changing both.
        menu.add(0, 1, 0, R.string.new_chat).setIcon(R.drawable.icon_new_dialogue_menu);
        menu.add(0, 2, 0, R.string.set_all_message_readed).setIcon(R.drawable.icon_all_readed);
        menu.add(0, 3, 0, getString(R.string.chatlog_menu_delete_msg)).setIcon(R.drawable.icon_empty_menu);
        menu.add(0, 4, 0, R.string.setting_title).setIcon(R.drawable.icon_setting_menu);
        menu.add(0, 5, 0, R.string.exit_title).setIcon(R.drawable.icon_leave_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ContactManagerImpl.getInstance().removeListener(this);
        GroupChatImpl.getInstance().removeListener(this);
        LocalContactCache.getInstance(appContext).removeListener(this);
        HandlerRegistry.unregister(5);
        if (null != GlobalState.messageVector) {
            GlobalState.messageVector.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// position is used as a direct index into chatLogs, so each row position must equal its
    	// index there.
    	selectedItem = (ContactItem) (view.getTag(R.layout.invite_friend_item));
        Bundle bundle = new Bundle();
        // For broadcasts, is_from_mmsdb and the phone list are added only when count is positive;
        // is_from_mmsdb is true when hidden is non-zero. Room name comes from pinyin, the id from
        // name and the thread id from position.
        if (2 == ((ContactItem) chatLogs.get(position)).sortOrder){//go to broadcast chat
            ContactItem item = (ContactItem) chatLogs.get(position);
            if (item != null && item.count > 0) {
                bundle.putBoolean("is_from_mmsdb", item.hidden != 0);
                bundle.putStringArrayList("phone_list", (ArrayList<String>) item.groups);
            }
            bundle.putString("room_name", ((ContactItem) chatLogs.get(position)).pinyin);
            bundle.putString("broadcast_id", ((ContactItem) chatLogs.get(position)).name);
            bundle.putInt("thread_id", ((ContactItem) chatLogs.get(position)).position);
            startTargetActivity(BroadcastChatActivity.class, bundle);
        }
        else if(1 == ((ContactItem) chatLogs.get(position)).sortOrder){//go to chat room
            // A non-empty name is passed as the chat id.
            ContactItem item = (ContactItem) chatLogs.get(position);
            if (item.name != null && item.name.length() > 0) {
                bundle.putString("solnora_id", item.name);
            }
            // Only the first entry of groups is used as the phone. If it is missing or empty, this
            // is only logged and the chat still opens, possibly with neither solnora_id nor phone.
            if (item.groups != null && item.groups.size() > 0 && item.groups.get(0) != null && ((String) item.groups.get(0)).length() > 0) {
                bundle.putString("phone", (String) item.groups.get(0));
            } else {
                Logger.log("ChatLogsActivity", "onItemClick to singleChatActivity ：There are no solnoraId and phone in this chatLogsItem!");
            }
            startTargetActivity(SingleChatActivity.class, bundle);
        }
        else if(((ContactItem) chatLogs.get(position)).sortOrder == 3){
            Intent intent = new Intent();
            intent.setClass(this, RecommendFriendActivity.class);
            startActivity(intent);
        }
        else if(4 == ((ContactItem) chatLogs.get(position)).sortOrder ) { //reedit an unsend message.
            ContactItem item = (ContactItem) chatLogs.get(position);

            // title holds the draft as JSON, and each known key is copied only when present. For
            // example, {"draft_type":1,"draft_text":"hi"} yields draft_type 1 and draft_text "hi"
            // and no other draft keys. An empty title opens the editor with an empty bundle.
            if (!TextUtils.isEmpty(item.title)) {
                try {
                    ExtraJson jsonProto = new ExtraJson(item.title);
                    if (jsonProto.has("draft_type")) {
                        bundle.putInt("draft_type", jsonProto.getInt("draft_type"));
                    }
                    if (jsonProto.has("draft_text")) {
                        bundle.putString("draft_text", jsonProto.getString("draft_text"));
                    }
                    if (jsonProto.has("draft_mattachtext")) {
                        bundle.putString("draft_mattachtext", jsonProto.getString("draft_mattachtext"));
                    }
                    if (jsonProto.has("draft_mattachurl")) {
                        bundle.putString("draft_mattachurl", jsonProto.getString("draft_mattachurl"));
                    }
                    if (jsonProto.has("draft_mattachthumurl")) {
                        bundle.putString("draft_mattachthumurl", jsonProto.getString("draft_mattachthumurl"));
                    }
                    if (jsonProto.has("draft_cid")) {
                        bundle.putString("draft_cid", jsonProto.getString("draft_cid"));
                    }
                    if (jsonProto.has("draft_threadid")) {
                        bundle.putInt("draft_threadid", jsonProto.getInt("draft_threadid"));
                    }
                    if (jsonProto.has("draft_phones")) {
                        bundle.putString("draft_phones", jsonProto.getString("draft_phones"));
                    }

                    // Added only when parsing succeeds; on NetException the editor still opens
                    // with whatever keys were copied before the failure.
                    bundle.putString("message_hotalkid", item.name);
                    bundle.putString("from", "ChatlogsActivity");
                } catch (NetException e) {                    
                    e.printStackTrace();
                }
            }
            startTargetActivity(NewMessageActivity.class, bundle);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no normal item click follows it.
        selectedItem = (ContactItem) (view.getTag(R.layout.invite_friend_item));
        //删除确认对话框
        new SolnoraDialogBuilder(this).setTitle(CommonUtil.getDisplayName(selectedItem.pinyin, selectedItem.name)).setItems(R.array.delete_chat,
                    new DeleteConfirmListener(this)).create().show();
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Records the position only; nothing else happens on selection.
        selectedPosition = position;
    }

    final void refreshList(){
        // The flag is restored right after the load, before the adapter is updated.
        if (refreshing) {
            refreshing = false;
            loadChatLogs();
            refreshing = true;
            if (needReload) {
                needReload = false;
            }
            // The adapter must receive the new list objects, because loadChatLogs replaces the
            // lists rather than filling them.
            adapter.chatLogs = chatLogs;
            adapter.drafts = drafts;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Starts the service with "1" here, against "0" in onResume.
            CommonUtil.startSolnoraService(this, "1");
            Intent startMain = null;
            PackageManager packageManager = getPackageManager();
            ResolveInfo resolveActivity = null;
            ActivityInfo activityInfo = null;
            if (null != packageManager){
                // Resolves the default home app so the intent below can target it explicitly; if
                // none resolves, the generic home intent is used.
                resolveActivity = packageManager.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            }
            if (null != resolveActivity){
                activityInfo = resolveActivity.activityInfo;
            }
            startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            if (activityInfo != null){
                startMain.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            }
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed launch is ignored; the activity still reports the key as handled.
            try {
                startActivity(startMain);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
            // Returning true keeps the activity alive instead of letting Back finish it.
            GlobalState.isInBackground = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Losing selection clears the ChatManager cache.
        ChatManager.getInstance(appContext).clearCache();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1: //新对话
                startTargetActivity(NewMessageActivity.class, null);
                break;
            case 2: // 标记全部已读
                // Clears message data and the list cache before posting 8801, so that code runs
                // against cleared data; reminders are cleared after.
                ChatManager.getInstance(appContext).clearAllMessageData();
                ChatListManager.getInstance(appContext).clearCache();
                handler.sendEmptyMessage(8801);
                RemindMessageManager.getInstance(appContext).clearSingleMessages();
                break;
            case 3: //清空消息
                launchActivity(ChatLogsDeleteActivity.class, null, true, 0, false);
                break;
            case 4: //设置
                launchActivity(SettingsActivity.class, null, false, 0, false);
                break;
            case 5: //退出红通
                launchActivity(SettingsExitDialog.class, null, false, 0, false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != titleView) {
            String nickName = SolnoRaPrefs.getNickname();
            if (TextUtils.isEmpty(nickName)) {
                titleView.setText(R.string.chatlog_chat);
            } else {
                titleView.setText(nickName);
            }
        }
        // Returning from another screen posts 8801; otherwise 8804 is posted on every resume
        // except the first.
        if (returning) {
            handler.sendEmptyMessage(8801);
        } else {
            if (!firstResume) {
                handler.sendEmptyMessage(8804);
            }
        }
        CommonUtil.startSolnoraService(this, "0");

        resumed = true;
        firstResume = false;
        // onResult posts 8804 and 8801 only while this stays the current activity.
        GlobalState.currentActivity = this;
    }
    
    @Override
    public final void onResult(int result, RequestState requestState) {
        // Only RosterWorker states are handled, and instanceof is already false for null.
        if (requestState instanceof RosterWorker && null != requestState) {
            switch (requestState.getState()) {
                case 2:
                    // State 2: on success with initialized set and our own profile loaded, an
                    // empty nickname posts 10001 and initialized is cleared. Result -24 also
                    // clears initialized; other results leave it set.
                    if (0 == result && SolnoRaPrefs.initialized) {
                        ProfileInfo profileInfo = GlobalState.selfProfile;
                        if (null != profileInfo && GlobalState.solnoraId.equals(profileInfo.jabberId)){
                            if (TextUtils.isEmpty(profileInfo.nickName)) {
                                handler.sendEmptyMessage(10001);
                            }
                            SolnoRaPrefs.initialized = false;
                        }
                    } else if (-24 == result) {
                        SolnoRaPrefs.initialized = false;
                    }
                    if(this == GlobalState.currentActivity) {
                        handler.sendEmptyMessage(8804);
                    }
                    break;
                // State 52 posts 8801 only while this activity is current; state 51 posts 10019
                // regardless.
                case 52:
                    if(this == GlobalState.currentActivity) {
                        handler.sendEmptyMessage(8801);
                    }
                    break;
                case 51:
                    handler.sendEmptyMessage(10019);
                    break;
            }
        }
    }

    final void updateEmptyView() {
        // Does nothing while chatLogs is null or listLoaded is false; otherwise the empty view
        // shows only for an empty list.
        if (null != chatLogs && listLoaded) {
            if (chatLogs.size() > 0) {
                noSayLayout.setVisibility(View.GONE);
            } else {
                noSayLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
