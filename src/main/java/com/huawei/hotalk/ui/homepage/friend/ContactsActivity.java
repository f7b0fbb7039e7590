/*
 * Shows the phone book as tabs of groups, either as the home tab or, when a "come_page" extra is
 * given, as a picker. Loading runs off the UI thread: refreshContacts schedules
 * ContactsRefreshTask, and reloadPhoneBook rereads LocalContactCache and then posts message 4 to
 * the handler. reloadContacts sorts the contacts into contactData, and reloadGroups rebuilds the
 * parallel per-group lists, arrays and tabs from it. Taps in onItemClick go to one of three
 * stores: groupSelections on the home tab, the static chosenMembers on the member picker, and
 * selectedContacts on the other pickers. Group changes set isUpdatingGroup, which makes a reload
 * wait. The cache, avatar and roster listeners only post messages to the handler.
 */
package com.huawei.hotalk.ui.homepage.friend;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.contactedit.ui.EditContactActivity;
import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.roster.RosterWorker;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.contact.group.ContactGroup;
import com.huawei.hotalk.logic.contact.group.ContactGroupManager;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.alertdialog.SolnoraDialogBuilder;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.CommonUtil;
import com.huawei.hotalk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The contacts screen: a home tab that lists the phone book by group, and a picker for other
 * screens. The "come_page" extra names the picking page; without it the screen is the home tab.
 * Pages ending in "SendVcard" pick one contact and return its "name" and "phones"; the others
 * pick several contacts and leave them in GlobalState.pendingList.
 */
public class ContactsActivity extends SolnoraActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnLongClickListener, Callback, AvatarListener, ResultCallback {
    /**
     * Contacts picked on the "groupAddMemeber_page" picker, keyed by "" + hash. Static, so the
     * screen that started the picker reads them when the picker returns.
     */
    static HashMap chosenMembers = new HashMap();
    /**
     * Contacts waiting to be added to the current group by ContactsSyncTask, keyed by "" + hash.
     */
    static HashMap pendingContacts = new HashMap();

    /** Request code of the group member picker. */
    private final int requestAddMembers = 1;
    /** At most this many members in a group, the owner included. */
    private final int maxGroupSize = 50;

    Context context;
    Handler handler;
    InputMethodManager inputMethodManager;
    /**
     * Null means the home tab. Every method that acts differently for pickers tests it first.
     */
    String fromPage;
    /** True on the vCard pages: a tap returns the contact, no choose icons. */
    boolean browseMode = false;
    /** True while this screen reloads the phone book. */
    boolean busy = false;
    /**
     * Set before ContactsSyncTask or ContactsLoadTask starts a group change. reloadPhoneBook polls
     * it and waits before rereading the phone book.
     */
    boolean isUpdatingGroup = false;
    long lastClickTime = 0L;

    /** The phone book of the last load, or null before it. */
    ArrayList contactData;
    /**
     * Raw group names from ContactGroupManager. They are index-parallel to groupContacts and to
     * the per-group arrays below, and getGroupLabel turns the built-in ones into labels.
     */
    ArrayList groupNames = new ArrayList();
    /** The contacts of each group; groupContactLists is the unfiltered list the search reads. */
    ArrayList groupContacts = new ArrayList();
    /**
     * reloadGroups assigns the same list object here as to groupContacts.
     */
    ArrayList groupContactLists = new ArrayList();
    /** One map per group of the contacts ticked in multi-select mode, keyed by "" + hash. */
    ArrayList groupSelections = new ArrayList();
    /**
     * The five per-group arrays are indexed like groupNames. They are reallocated together only
     * when the number of groups changes, so a reload with the same count keeps each group's modes
     * and saved scroll position.
     */
    boolean[] groupEditMode = new boolean[0];
    boolean[] multiSelectModes = new boolean[0];
    boolean[] groupShown = new boolean[0];
    int[] groupPositions = new int[0];
    int[] initialPositions = new int[0];
    /**
     * currentGroupIndex is set equal to currentGroup by reloadGroups and resetGroupView;
     * selectAllContacts reads the index rather than currentGroup.
     */
    int currentGroup = 0;
    int currentGroupIndex = 0;
    /**
     * Compared with the built-in names in resetGroupView and refreshContactList, and sent as
     * "group_name" to the member picker.
     */
    String currentGroupName = "";
    /** Name of a group just created; the screen shows it after the next reload. */
    String pendingGroupName;

    /** Picker state: contacts chosen here, keyed by getContactKey. */
    HashMap selectedContacts = new HashMap();
    /**
     * The same map object as selectedContacts, so a change through either name shows in both.
     */
    HashMap chosenContacts = selectedContacts;
    /** Contacts already in the group being filled ("" + hash), shown as members. */
    HashMap selectedMembers = new HashMap();
    /** Accounts that are already in the group the picker adds to. */
    ArrayList invitedContacts;
    /**
     * The running count on the plain pickers, kept in step with selectedContacts by onItemClick;
     * the other modes overwrite it from map sizes.
     */
    int selectedCount = 0;
    /**
     * 50 unless the group chat pickers lower it in onCreate.
     */
    int maxSelectCount = maxGroupSize;
    /**
     * When true, updateChooseBar and refreshSelectionState leave the select-all icon alone.
     */
    boolean selectAllLocked = false;

    ListView contactListView;
    ContactsAdapter contactsAdapter;
    View listHeaderView;
    EditText searchEdit;
    ImageView clearSearchButton;
    int searchPadding;
    FastSearchBar_AllKey indexBar;
    TextView groupTitleView;
    LinearLayout groupTabs;
    View groupSwitchLayout;
    View bottomBar;
    private View chooseBar;
    ImageView selectAllCheckBox;
    TextView selectedCountText;
    Drawable defaultAvatar;
    private ContactsClickListener clickListener;
    private ContactLongClickListener longClickListener;

    boolean wideLayout = false;
    int maxWidthWithIndex;
    int maxWidthNoIndex;
    int maxWidthChoosePage;
    int maxPhoneWidthChoosePage;
    int maxWidthFindPage;
    int maxWidthGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        context = this;
        // The handler exists before anything can post to it; the end of onCreate already sends it
        // message 4.
        handler = new ContactsHandler(this);
        defaultAvatar = getResources().getDrawable(R.drawable.icon_avatar_list);
        clickListener = new ContactsClickListener(this);
        longClickListener = new ContactLongClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromPage = extras.getString("come_page");
        }
        if (fromPage != null) {
            // Any page name ending in "SendVcard" turns browse mode on, and select-all is then
            // locked as well.
            browseMode = fromPage.endsWith("SendVcard");
            selectAllLocked = browseMode;
            if ("multichat_page".equals(fromPage) || "grouplist_page".equals(fromPage)) {
                // the group's members, the owner first
                invitedContacts = extras.getStringArrayList("solnora_id");
                if (invitedContacts == null) {
                    invitedContacts = new ArrayList();
                }
                // "owner_num" defaults to the member count. With 3 members and no extra, 50 - 3 =
                // 47 more can be picked. Math.max keeps the limit at 0 once the number passed
                // reaches 50.
                maxSelectCount = Math.max(0, maxGroupSize - extras.getInt("owner_num", invitedContacts.size()));
            } else if ("groupAddMemeber_page".equals(fromPage)) {
                // chosenMembers is static and outlives each screen, so the picker starts from an
                // empty map.
                chosenMembers.clear();
            }
        }
        initWidths();

        groupTitleView = (TextView) findViewById(R.id.contact_list_title_text);
        groupSwitchLayout = findViewById(R.id.contacts_group_switch_layout);
        groupTabs = (LinearLayout) findViewById(R.id.contacts_group_tabs);
        bottomBar = findViewById(R.id.contacts_bottom_bar);
        chooseBar = findViewById(R.id.contacts_choose_bar);
        selectAllCheckBox = (ImageView) findViewById(R.id.contacts_select_all_check);
        selectedCountText = (TextView) findViewById(R.id.contacts_selected_count);
        indexBar = (FastSearchBar_AllKey) findViewById(R.id.contacts_index_bar);
        contactListView = (ListView) findViewById(R.id.contacts_list);

        int[] clickable = new int[] { R.id.contact_list_title_switch, R.id.contact_list_title_add,
                R.id.add_group_btn, R.id.add_group_iamge_right, R.id.btn_group_send, R.id.contact_guidelines,
                R.id.select_all_layout, R.id.selected_ok };
        // Every button in the title, group and picker bars shares the one ContactsClickListener.
        for (int i = 0; i < clickable.length; i++) {
            findViewById(clickable[i]).setOnClickListener(clickListener);
        }
        groupTitleView.setOnLongClickListener(this);
        // Starts unticked, which also sets the "no" tag that the select-all methods read to decide
        // which way to go.
        setSelectAllChecked(this, false);

        listHeaderView = LayoutInflater.from(this).inflate(R.layout.contacts_search_header, null);
        searchEdit = (EditText) listHeaderView.findViewById(R.id.friend_list_title_condition);
        clearSearchButton = (ImageView) listHeaderView.findViewById(R.id.friend_delete_search_button);
        clearSearchButton.setOnClickListener(clickListener);
        searchPadding = searchEdit.getPaddingLeft();
        searchEdit.addTextChangedListener(new ContactFilterWatcher(this));
        // The header is added before setAdapter, which older platform versions require for list
        // headers.
        contactListView.addHeaderView(listHeaderView);
        // the search shows once the contacts are there
        setHeaderVisibility(this, View.GONE);

        contactsAdapter = new ContactsAdapter(this);
        contactListView.setAdapter(contactsAdapter);
        contactListView.setOnItemClickListener(this);
        contactListView.setOnScrollListener(this);
        indexBar.setListAndSearchEdit(contactListView, searchEdit);

        // Pickers hide the bottom bar and the add button, and only the home tab gets the
        // long-press menu.
        if (fromPage != null) {
            bottomBar.setVisibility(View.GONE);
            findViewById(R.id.contact_list_title_add).setVisibility(View.GONE);
        } else {
            contactListView.setOnItemLongClickListener(longClickListener);
        }
        updateSelectionViews();

        // These three are registered here and removed in onDestroy; each callback only posts a
        // message and leaves the view work to the handler.
        LocalContactCache.getInstance(appContext).addListener(this);
        AvatarCache.getInstance(appContext).addListener(this);
        ContactManagerImpl.getInstance().addListener(this);

        // A null source means the phone book has never been loaded in this process; otherwise
        // message 4 reuses what is already loaded.
        if (LocalContactCache.getSource() == null) {
            // first load of the phone book, off the UI thread
            refreshContacts();
        } else {
            handler.sendEmptyMessage(4);
        }
    }

    /** Text widths of the rows, from the screen width. */
    private void initWidths() {
        // For example, on a screen 480 px wide at density 1.5, no index gives 480 - 135 = 345,
        // with index gives 480 - 180 = 300, and the choose page gets (480 - 195) / 2 = 142 after
        // integer division.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int width = dm.widthPixels;
        wideLayout = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        maxWidthNoIndex = width - (int) (90 * density);
        maxWidthWithIndex = width - (int) (120 * density);
        maxWidthChoosePage = (width - (int) (130 * density)) / 2;
        maxPhoneWidthChoosePage = maxWidthChoosePage;
        maxWidthFindPage = width - (int) (160 * density);
        maxWidthGroup = width - (int) (190 * density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first load there is nothing to refresh, so 9900 is posted only once
        // contactData is set.
        if (contactData != null) {
            handler.sendEmptyMessage(9900);
        }
    }

    @Override
    protected void onDestroy() {
        LocalContactCache.getInstance(appContext).removeListener(this);
        AvatarCache.getInstance(appContext).removeListener(this);
        ContactManagerImpl.getInstance().removeListener(this);
        // The listeners are removed first so no new messages arrive. Then every queued message is
        // dropped, so none reaches the handler after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        indexBar.release();
        super.onDestroy();
    }

    /** The phone book was loaded again. */
    @Override
    public final void onComplete() {
        handler.sendEmptyMessage(4);
    }

    @Override
    public final void onAvatarChanged() {
        handler.sendEmptyMessage(9900);
    }

    /** A roster change may turn a contact into an app user. */
    @Override
    public final void onResult(int resultCode, RequestState state) {
        // Only a successful reply (result 0) from a RosterWorker posts 9900; every other request
        // result from ContactManagerImpl is ignored.
        if (state instanceof RosterWorker && resultCode == 0) {
            handler.sendEmptyMessage(9900);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a member picker result with at least one pick acts; a cancelled or empty pick
        // leaves the group as it was.
        if (requestCode == requestAddMembers && resultCode == RESULT_OK && chosenMembers.size() > 0) {
            // add the picked contacts to the current group
            pendingContacts.clear();
            // The picks move to pendingContacts and chosenMembers is emptied before the thread
            // starts, so the sync works on its own copy and the next picker starts empty.
            pendingContacts.putAll(chosenMembers);
            chosenMembers.clear();
            showDialog(8);
            // Set before ContactsRefreshTask is scheduled, so reloadPhoneBook waits for the sync
            // thread before rereading the phone book.
            isUpdatingGroup = true;
            new Thread(new ContactsSyncTask(this)).start();
            GlobalState.timer.schedule(new ContactsRefreshTask(this), 0L);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // On the home tab, back in multi-select mode leaves that mode instead of the screen.
            // The length check guards the arrays, which are empty before the first load.
            if (fromPage == null && multiSelectModes.length > currentGroup && multiSelectModes[currentGroup]) {
                finishGroupEdit();
                return true;
            }
            // On any picker, back returns RESULT_CANCELED with no data.
            if (fromPage != null) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && fromPage == null) {
            showOptionsDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The screen's options: with a sign-in all five, else the three that need none. */
    private void showOptionsDialog() {
        // Any login state other than -1 gets all five options.
        if (-1 != CommonUtil.getLoginState(appContext)) {
            String[] items = new String[] { getString(R.string.notification_groupmessage_title),
                    getString(R.string.contact_add_title), getString(R.string.findfirend),
                    getString(R.string.search_friend), getString(R.string.maybe_friend) };
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(items, new FiveOptionDialogListener(this)).create().show();
        } else {
            String[] items = new String[] { getString(R.string.contact_add_title),
                    getString(R.string.search_friend), getString(R.string.maybe_friend) };
            new SolnoraDialogBuilder(this).setTitleRes(R.string.chat_text_title)
                    .setItemsList(items, new ThreeOptionDialogListener(this)).create().show();
        }
    }

    /**
     * The group's options: a group of the phone book can be filled, emptied, renamed and deleted;
     * the built-in groups only offer a group message.
     */
    final void showGroupMenu() {
        if (fromPage != null || currentGroupName == null) {
            return;
        }
        // A group the phone book knows (getGroupId of 0 or more) gets the five editing options;
        // the built-in groups and the ungrouped list get only the group message.
        if (LocalContactCache.getSource() != null
                && LocalContactCache.getSource().getGroupId(currentGroupName) >= 0) {
            String[] items = new String[] { getString(R.string.contact_add_title),
                    getString(R.string.menu_deleteContact), getString(R.string.put_group_name),
                    getString(R.string.delete_string), getString(R.string.group_create) };
            new SolnoraDialogBuilder(this).setTitle(groupTitleView.getText().toString())
                    .setItemsList(items, new ContactsMenuListener(this)).create().show();
        } else {
            String[] items = new String[] { getString(R.string.notification_groupmessage_title) };
            new SolnoraDialogBuilder(this).setTitle(groupTitleView.getText().toString())
                    .setItemsList(items, new SingleOptionDialogListener(this)).create().show();
        }
    }

    /** A long press on the group title opens the group's options. */
    @Override
    public boolean onLongClick(View v) {
        showGroupMenu();
        return true;
    }

    // ------------------------------------------------------------------ list

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The list is indexed by id, not position. The search header takes position 0, and
        // ListView gives header rows id -1, which this check turns away.
        if (id < 0 || contactsAdapter.items == null || id >= contactsAdapter.items.size()) {
            return;
        }
        ContactRecord record = (ContactRecord) contactsAdapter.items.get((int) id);
        if (fromPage == null) {
            if (multiSelectModes[currentGroup]) {
                HashMap selection = (HashMap) groupSelections.get(currentGroup);
                // Home-tab ticks are keyed by the contact's hash as a string, so the same contact
                // ticked twice toggles rather than duplicates.
                String key = "" + record.hash;
                if (selection.containsKey(key)) {
                    selection.remove(key);
                } else {
                    selection.put(key, record);
                }
                updateSelectedCount(this, selection.size());
                refreshGroupSelection();
                contactsAdapter.notifyDataSetChanged();
            } else {
                openContactCard(record);
            }
        } else if (browseMode) {
            // a vCard: the name and every number
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("name", record.nickname);
            bundle.putStringArrayList("phones", getPhoneNumbers(record));
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else if ("groupAddMemeber_page".equals(fromPage)) {
            String key = "" + record.hash;
            // Contacts already in the group cannot be toggled; a tap on them does nothing.
            if (selectedMembers.containsKey(key)) {
                return;
            }
            if (chosenMembers.containsKey(key)) {
                chosenMembers.remove(key);
            } else {
                chosenMembers.put(key, record);
            }
            selectedCount = chosenMembers.size();
            selectedCountText.setText(selectedCount + "");
            refreshSelectionState();
            contactsAdapter.notifyDataSetChanged();
        } else {
            // A contact with no number (null key), or one already in the group chat, cannot be
            // picked.
            String key = getContactKey(record);
            if (key == null || isGroupMember(getContactNumber(record))) {
                return;
            }
            if (selectedContacts.containsKey(key)) {
                selectedContacts.remove(key);
                selectedCount--;
            } else if (selectedCount < maxSelectCount) {
                selectedContacts.put(key, record);
                selectedCount++;
            } else {
                showLimitToast(this, getString(R.string.max_member_num_multi_all, Integer.valueOf(maxSelectCount)));
                return;
            }
            selectedCountText.setText(selectedCount + "");
            refreshSelectionState();
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first visible row is saved only while groupShown is set for the group;
        // reloadCurrentGroup clears the flag together with the saved position. The length check
        // covers the empty arrays before the first load.
        if (currentGroup < groupPositions.length && groupShown[currentGroup]) {
            groupPositions[currentGroup] = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void openContactCard(ContactRecord record) {
        Bundle bundle = new Bundle();
        bundle.putInt("contact_id", record.hash);
        // True when any of the contact's numbers carries a non-empty account.
        bundle.putBoolean("isSolnoraUser", getContactAccount(record) != null);
        launchActivity(this, ContactCardActivity.class, bundle, false);
    }

    // ------------------------------------------------------------------ loading

    /** Reloads the phone book off the UI thread; the listeners then post message 4. */
    final void refreshContacts() {
        // The loading dialog shows only on the first load; later reloads run without it.
        if (contactData == null) {
            showDialog(8);
        }
        GlobalState.timer.schedule(new ContactsRefreshTask(this), 0L);
    }

    /**
     * Runs on the timer thread, after a running group change (up to 30 s). Message 4 follows once
     * the phone book is read.
     */
    static void reloadPhoneBook(ContactsActivity activity) {
        // busy covers the wait and the reread. The finally block clears it and posts 4 even when
        // reload throws.
        activity.busy = true;
        try {
            // The wait ends early as soon as isUpdatingGroup clears. An interrupt during a sleep
            // lands in the catch and skips the reread.
            for (int i = 0; i < 300 && activity.isUpdatingGroup; i++) {
                Thread.sleep(100L);
            }
            LocalContactCache.getInstance(activity.appContext).reload();
        } catch (Exception e) {
            Logger.error("ContactsActivity", "reload failed: " + e);
        } finally {
            activity.busy = false;
            activity.handler.sendEmptyMessage(4);
        }
    }

    static void reloadContacts(ContactsActivity activity) {
        if (LocalContactCache.getSource() == null) {
            return;
        }
        // The list getContacts returns is sorted in place by ContactRecord's natural order before
        // it becomes contactData.
        ArrayList contacts = (ArrayList) LocalContactCache.getInstance(activity.appContext).getContacts();
        Collections.sort(contacts);
        activity.contactData = contacts;
    }

    /**
     * Rebuilds the group lists from the last load: the built-in groups first (all, app users,
     * recent), then the phone book's groups and the ungrouped contacts.
     */
    static void reloadGroups(ContactsActivity activity) {
        if (activity.contactData == null) {
            return;
        }
        // the group the last load chose: its message 0 may still be queued
        String previous = activity.currentGroup < activity.groupNames.size()
                ? (String) activity.groupNames.get(activity.currentGroup) : activity.currentGroupName;
        ArrayList names = new ArrayList();
        ArrayList lists = new ArrayList();
        ContactGroupManager source = LocalContactCache.getSource();
        if (source != null) {
            // Contacts with an account fill the app-user group through setContactsOfGroup2 before
            // the groups are merged and their infos reloaded.
            ArrayList appUsers = new ArrayList();
            for (Iterator it = activity.contactData.iterator(); it.hasNext();) {
                ContactRecord record = (ContactRecord) it.next();
                if (getContactAccount(record) != null) {
                    appUsers.add(record);
                }
            }
            source.setContactsOfGroup2(appUsers);
            source.mergeDuplicateGroups();
            source.loadGroupInfos();
            ArrayList groups = source.getGroupContacts();
            // the recent group is filled, and the others sorted, once per load
            for (int i = 0; i < groups.size(); i++) {
                ContactGroup group = (ContactGroup) groups.get(i);
                if (group != null && "最近".equals(group.getName()) && group.getContacts().size() == 0) {
                    source.sortAllGroups();
                    break;
                }
            }
            ArrayList groupNames = source.getGroupNames();
            for (int i = 0; i < groups.size(); i++) {
                ContactGroup group = (ContactGroup) groups.get(i);
                // A null group adds neither a name nor a list, so names and lists stay parallel to
                // each other.
                if (group == null) {
                    continue;
                }
                ArrayList members = group.getContacts();
                // The "全部" tab gets a copy of contactData, so it holds every contact in sorted
                // order. "最近" keeps its own order, and every other group is sorted.
                if ("全部".equals(groupNames.get(i))) {
                    members = new ArrayList(activity.contactData);
                } else if (!"最近".equals(groupNames.get(i))) {
                    Collections.sort(members);
                }
                names.add(groupNames.get(i));
                lists.add(members);
            }
        }
        // With no source or no groups, a single "全部" tab of every contact is added, so there is
        // always at least one tab.
        if (names.size() == 0) {
            names.add("全部");
            lists.add(new ArrayList(activity.contactData));
        }
        int count = names.size();
        // A change in the number of groups resets every group's modes, ticks and scroll positions
        // together.
        if (activity.groupEditMode.length != count) {
            activity.groupEditMode = new boolean[count];
            activity.multiSelectModes = new boolean[count];
            activity.groupShown = new boolean[count];
            activity.groupPositions = new int[count];
            activity.initialPositions = new int[count];
            activity.groupSelections = new ArrayList();
            for (int i = 0; i < count; i++) {
                activity.groupSelections.add(new HashMap());
            }
        }
        activity.groupNames = names;
        activity.groupContacts = lists;
        activity.groupContactLists = lists;

        // stay on the same group, or go to the one just created
        int index = -1;
        // The group just created comes first, then the previous group by name, then "天天聊" for the
        // group chat pickers, else tab 0. Matching by name keeps the same group shown when tabs
        // are added or removed before it. pendingGroupName is used only once.
        if (activity.pendingGroupName != null) {
            index = names.indexOf(activity.pendingGroupName);
            activity.pendingGroupName = null;
        }
        if (index < 0 && previous != null && previous.length() > 0) {
            index = names.indexOf(previous);
        }
        if (index < 0 && ("multichat_page".equals(activity.fromPage) || "grouplist_page".equals(activity.fromPage))) {
            // only app users can join a group chat
            index = names.indexOf("天天聊");
        }
        activity.currentGroup = index < 0 ? 0 : index;
        activity.currentGroupIndex = activity.currentGroup;
        // The member picker then marks existing members and goes back to tab 0 inside
        // loadGroupMembers.
        if ("groupAddMemeber_page".equals(activity.fromPage)) {
            activity.loadGroupMembers();
        }
        buildGroupTabs(activity);
    }

    /** On the member picker: the members the group already has, from the "group_name" extra. */
    private void loadGroupMembers() {
        selectedMembers.clear();
        String name = getIntent().getStringExtra("group_name");
        // The extra is matched against the raw group names; a missing or unknown name leaves no
        // members marked.
        int index = name == null ? -1 : groupNames.indexOf(name);
        if (index < 0) {
            return;
        }
        for (Iterator it = ((ArrayList) groupContacts.get(index)).iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            selectedMembers.put("" + record.hash, record);
        }
        // the picker lists every contact
        currentGroup = 0;
        currentGroupIndex = 0;
    }

    private static void buildGroupTabs(ContactsActivity activity) {
        activity.groupTabs.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < activity.groupNames.size(); i++) {
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.contacts_group_item, activity.groupTabs, false);
            TextView name = (TextView) item.findViewById(R.id.contacts_group_name);
            name.setText(getGroupLabel(activity, (String) activity.groupNames.get(i)));
            name.setTextColor(activity.getResources().getColor(R.color.contacts_group));
            item.setBackgroundResource(R.drawable.contact_list_selected);
            // The tab's index is stored in its tag as an Integer for the shared click listener to
            // read.
            item.setTag(Integer.valueOf(i));
            item.setOnClickListener(activity.clickListener);
            activity.groupTabs.addView(item);
        }
    }

    private static String getGroupLabel(ContactsActivity activity, String name) {
        // Three built-in names map to string resources; every other name, "最近" included, shows as
        // it is stored.
        if ("全部".equals(name)) {
            return activity.getString(R.string.all_contacts);
        } else if ("天天聊".equals(name)) {
            return activity.getString(R.string.production_name);
        } else if ("未分组".equals(name)) {
            return activity.getString(R.string.weifenzu);
        }
        return name;
    }

    /** Dismisses the loading dialog, if it shows. */
    static void dismissProgressDialog(ContactsActivity activity) {
        // removeDialog rather than dismiss, so the next showDialog(8) builds the dialog again; it
        // does nothing if none is showing.
        activity.removeDialog(8);
    }

    /** Called by the handler when it switches to currentGroup. */
    static void resetGroupView(ContactsActivity activity) {
        activity.currentGroupIndex = activity.currentGroup;
        activity.groupSwitchLayout.setVisibility(View.GONE);
        // The search is cleared so the new group starts unfiltered.
        if (activity.searchEdit.getText().length() > 0) {
            activity.searchEdit.setText("");
        }
        if (activity.fromPage == null) {
            // On the home tab the search header is hidden while the group is in edit mode.
            setHeaderVisibility(activity, activity.groupEditMode[activity.currentGroup] ? View.GONE : View.VISIBLE);
        }
        ArrayList items = (ArrayList) activity.groupContacts.get(activity.currentGroup);
        // The index bar is hidden for "最近", which reloadGroups leaves unsorted, and for an empty
        // group.
        if ("最近".equals(activity.currentGroupName) || items.size() == 0) {
            activity.indexBar.setVisibility(View.GONE);
        } else {
            activity.indexBar.setVisibility(View.VISIBLE);
        }
        updateSectionIndex(activity, items);
        activity.updateSelectionViews();
    }

    /** Shows the current group again from the top, leaving search and select modes. */
    final void reloadCurrentGroup() {
        // The saved position goes back to the top before the switch; message 0 carries the group
        // index in arg1.
        groupPositions[currentGroup] = 0;
        groupShown[currentGroup] = false;
        Message message = handler.obtainMessage(0);
        message.arg1 = currentGroup;
        handler.sendMessage(message);
    }

    /**
     * Marks the first contact of each letter (its row shows the letter) and hands the letter
     * sections to the index bar.
     */
    static void updateSectionIndex(ContactsActivity activity, ArrayList items) {
        ArrayList sections = new ArrayList();
        String previous = null;
        SectionIndex section = null;
        for (int i = 0; i < items.size(); i++) {
            ContactRecord record = (ContactRecord) items.get(i);
            // The list must already be sorted by pinyin, or one letter splits into several
            // sections. For example, pinyin "zhang", "zhao", then null gives section Z (start 0,
            // count 2) and section # at 2, with hidden set on rows 0 and 2. hidden lives on the
            // shared record, so it only holds for the group last passed here.
            String letter = (record.pinyin != null && record.pinyin.length() > 0)
                    ? record.pinyin.substring(0, 1).toUpperCase() : "#";
            if (!letter.equals(previous)) {
                record.hidden = true;
                section = new SectionIndex(letter, i, 1);
                sections.add(section);
                previous = letter;
            } else {
                record.hidden = false;
                section.count++;
            }
        }
        activity.indexBar.setFriendList(sections);
    }

    static void setHeaderVisibility(ContactsActivity activity, int visibility) {
        // Does nothing until the header has been inflated.
        if (activity.listHeaderView != null) {
            activity.listHeaderView.setVisibility(visibility);
            activity.searchEdit.setVisibility(visibility);
        }
    }

    /** After a search on the home tab: the index bar only for a sorted, non-empty list. */
    static void refreshContactList(ContactsActivity activity) {
        // Any search text, the "最近" group or an empty result hides the index bar.
        boolean searching = activity.searchEdit.getText().toString().trim().length() > 0;
        if (searching || "最近".equals(activity.currentGroupName) || activity.contactsAdapter.items.size() == 0) {
            activity.indexBar.setVisibility(View.GONE);
        } else {
            activity.indexBar.setVisibility(View.VISIBLE);
        }
        updateNormalBar(activity);
    }

    // ------------------------------------------------------------------ bars and selection

    /** The picker bar with its count; the bottom bar hides. */
    static void updateChooseBar(ContactsActivity activity, int count) {
        activity.bottomBar.setVisibility(View.GONE);
        activity.chooseBar.setVisibility(View.VISIBLE);
        // Browse mode hides select-all, since one tap there returns a single contact.
        activity.findViewById(R.id.select_all_layout).setVisibility(activity.browseMode ? View.GONE : View.VISIBLE);
        activity.selectedCountText.setText(count + "");
        if (!activity.selectAllLocked) {
            setSelectAllChecked(activity, activity.isAllSelected());
        }
    }

    /** The home tab's bars: the picker bar in multi-select mode, else the bottom bar. */
    static void updateNormalBar(ContactsActivity activity) {
        // The length check covers the empty arrays before the first load.
        if (activity.multiSelectModes.length > activity.currentGroup && activity.multiSelectModes[activity.currentGroup]) {
            updateChooseBar(activity, activity.getSelectedCount());
        } else {
            activity.chooseBar.setVisibility(View.GONE);
            activity.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    final void updateSelectionViews() {
        if (fromPage != null) {
            if (browseMode) {
                chooseBar.setVisibility(View.GONE);
            } else {
                updateChooseBar(this, getSelectedCount());
            }
            return;
        }
        updateNormalBar(this);
        boolean multi = multiSelectModes.length > currentGroup && multiSelectModes[currentGroup];
        // While contacts are being ticked there is no long-press menu.
        contactListView.setOnItemLongClickListener(multi ? null : longClickListener);
    }

    static void updateSelectedCount(ContactsActivity activity, int count) {
        activity.selectedCount = count;
        activity.selectedCountText.setText(count + "");
    }

    final int getSelectedCount() {
        // The count comes from a different source in each mode: the current group's ticks on the
        // home tab, the static chosenMembers on the member picker, and the running selectedCount
        // on the other pickers.
        if (fromPage == null) {
            if (groupSelections.size() > currentGroup) {
                return ((HashMap) groupSelections.get(currentGroup)).size();
            }
            return 0;
        }
        if ("groupAddMemeber_page".equals(fromPage)) {
            return chosenMembers.size();
        }
        return selectedCount;
    }

    static void setSelectAllChecked(ContactsActivity activity, boolean checked) {
        // The "yes"/"no" tag is the state that select-all reads back; the image only shows it.
        activity.selectAllCheckBox.setTag(checked ? "yes" : "no");
        activity.selectAllCheckBox.setImageResource(checked ? R.drawable.ico_choose_on : R.drawable.ico_choose);
    }

    /** True when every contact shown that can be picked is picked. */
    final boolean isAllSelected() {
        ArrayList items = contactsAdapter.items;
        if (items == null || items.size() == 0) {
            return false;
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            // A contact counts as picked when, on the home tab, it is ticked in the group; on the
            // member picker, it is a member or chosen; on the other pickers, it is chosen or
            // already in the group chat. One miss returns false, and an empty list also returns
            // false.
            if (fromPage == null) {
                if (!((HashMap) groupSelections.get(currentGroup)).containsKey("" + record.hash)) {
                    return false;
                }
            } else if ("groupAddMemeber_page".equals(fromPage)) {
                String key = "" + record.hash;
                if (!selectedMembers.containsKey(key) && !chosenMembers.containsKey(key)) {
                    return false;
                }
            } else if (!selectedContacts.containsKey(getContactKey(record))
                    && !isGroupMember(getContactNumber(record))) {
                return false;
            }
        }
        return true;
    }

    final void refreshSelectionState() {
        findViewById(R.id.selected_ok).setEnabled(getSelectedCount() > 0);
        if (!selectAllLocked) {
            setSelectAllChecked(this, isAllSelected());
        }
    }

    /**
     * Unlike refreshSelectionState, this updates the select-all icon even when selectAllLocked is
     * set.
     */
    final void refreshGroupSelection() {
        findViewById(R.id.selected_ok).setEnabled(getSelectedCount() > 0);
        setSelectAllChecked(this, isAllSelected());
    }

    /** Multi-select on the home tab: ticks every contact shown, or clears them all. */
    static void selectAllContacts(ContactsActivity activity) {
        HashMap selection = (HashMap) activity.groupSelections.get(activity.currentGroupIndex);
        // A "no" tag means tick everything; any other tag clears. Only the rows the adapter shows
        // are touched, so under a search filter the ticks on hidden contacts stay as they are.
        boolean select = "no".equals(activity.selectAllCheckBox.getTag());
        for (Iterator it = activity.contactsAdapter.items.iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            if (select) {
                selection.put("" + record.hash, record);
            } else {
                selection.remove("" + record.hash);
            }
        }
        activity.selectedCount = selection.size();
    }

    /** The member picker: picks every contact shown that is not a member yet, or none. */
    static void selectAllMembers(ContactsActivity activity) {
        boolean select = "no".equals(activity.selectAllCheckBox.getTag());
        for (Iterator it = activity.contactsAdapter.items.iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            String key = "" + record.hash;
            // Ticking skips existing members; clearing only removes from chosenMembers and never
            // touches selectedMembers.
            if (select && !activity.selectedMembers.containsKey(key)) {
                chosenMembers.put(key, record);
            } else if (!select) {
                chosenMembers.remove(key);
            }
        }
        activity.selectedCount = chosenMembers.size();
        setSelectAllChecked(activity, select);
    }

    static void showLimitToast(ContactsActivity activity, String text) {
        Toast.makeText(activity.context, text, Toast.LENGTH_SHORT).show();
    }

    static void showToast(ContactsActivity activity, String text) {
        Toast.makeText(activity.appContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves the picked contacts for the screen that opened the picker, in
     * GlobalState.pendingList.
     */
    final void saveSelectedContacts() {
        ArrayList list = new ArrayList();
        for (Iterator it = selectedContacts.values().iterator(); it.hasNext();) {
            // Each pick takes its preferred number from getPhoneNumber, the normalized form of it
            // as phone, and its account as address and solnoraId. isSolnoraUser is true exactly
            // when an account exists. The list follows the HashMap's order, which is not fixed.
            ContactRecord record = (ContactRecord) it.next();
            String number = getPhoneNumber(record);
            RecipientItem item = new RecipientItem();
            item.number = number;
            item.phone = number != null ? StringUtil.normalizePhone(number) : null;
            item.displayName = record.nickname;
            item.address = getContactAccount(record);
            item.solnoraId = item.address;
            item.isSolnoraUser = item.address != null;
            item.pinyin = record.pinyin;
            item.sortKey = record.sortKey;
            list.add(item);
        }
        GlobalState.pendingList = list;
    }

    /**
     * Both checks are false on every page except the group chat pickers, since invitedContacts
     * stays null elsewhere.
     */
    final boolean isGroupMember(String number) {
        return number != null && invitedContacts != null && invitedContacts.contains(number);
    }

    final boolean isInvited(String account) {
        return account != null && invitedContacts != null && invitedContacts.contains(account);
    }

    // ------------------------------------------------------------------ contact fields

    /** The contact's first number, preferring one bound to an app account. */
    static String getPhoneNumber(ContactRecord record) {
        // aliases maps each number to an account. The first number with a non-null account is
        // returned at once, else the first number seen, in the map's own order. For example, {a:
        // null, b: "x"} gives b and {a: null} gives a; null or empty aliases give null. An
        // empty-string account still counts here, unlike in getContactAccount.
        String first = null;
        if (record.aliases != null) {
            for (Iterator it = record.aliases.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() != null) {
                    return (String) entry.getKey();
                }
                if (first == null) {
                    first = (String) entry.getKey();
                }
            }
        }
        return first;
    }

    private static ArrayList<String> getPhoneNumbers(ContactRecord record) {
        // Every key of aliases, never null: a null map gives an empty list.
        ArrayList<String> phones = new ArrayList<String>();
        if (record.aliases != null) {
            for (Iterator it = record.aliases.keySet().iterator(); it.hasNext();) {
                phones.add((String) it.next());
            }
        }
        return phones;
    }

    /** The contact's app account, or null when none of its numbers has one. */
    static String getContactAccount(ContactRecord record) {
        // The first non-empty account in the map's order wins, so with several accounts the result
        // depends on that order.
        if (record.aliases != null) {
            for (Iterator it = record.aliases.values().iterator(); it.hasNext();) {
                String account = (String) it.next();
                if (account != null && account.length() > 0) {
                    return account;
                }
            }
        }
        return null;
    }

    /** The key the picker keeps a contact under. */
    static String getContactKey(ContactRecord record) {
        // A contact with no number gets a null key, and the pickers skip it.
        return getPhoneNumber(record);
    }

    /** What a group knows a member by: the account, else the number. */
    static String getContactNumber(ContactRecord record) {
        // For example, a contact whose number carries account "x" gives "x", and one with no
        // account gives its preferred number.
        String account = getContactAccount(record);
        return account != null ? account : getPhoneNumber(record);
    }

    static ArrayList<ContactRecord> toContactIds(Map contacts) {
        // A new list of the map's values in the map's order; the map itself is not changed.
        ArrayList<ContactRecord> list = new ArrayList<ContactRecord>();
        Collection values = contacts.values();
        for (Iterator it = values.iterator(); it.hasNext();) {
            list.add((ContactRecord) it.next());
        }
        return list;
    }

    final ArrayList<ContactRecord> getSelectedContactIds() {
        // The contacts ticked in the current group on the home tab.
        return toContactIds((HashMap) groupSelections.get(currentGroup));
    }

    // ------------------------------------------------------------------ actions

    static void launchActivity(ContactsActivity activity, Class cls, Bundle bundle, boolean finish) {
        // false and request code 0 start the screen without a result; addGroupMembers instead
        // passes true and requestAddMembers so that onActivityResult is called back.
        activity.launchActivity(cls, bundle, false, 0, finish);
    }

    /** A new message to every contact the current group shows, up to maxSelectCount. */
    static void sendGroupMessage(ContactsActivity activity) {
        ArrayList items = activity.contactsAdapter.items;
        if (activity.fromPage != null || items == null || items.size() == 0) {
            return;
        }
        // Either every shown contact or none: above the limit it only shows the toast.
        if (items.size() > activity.maxSelectCount) {
            showLimitToast(activity, activity.getString(R.string.max_member_num_multi_all,
                    Integer.valueOf(activity.maxSelectCount)));
            return;
        }
        // selectedContacts is used as scratch here. It is filled, saved to GlobalState.pendingList
        // and emptied again, so the home tab keeps no picker state.
        activity.selectedContacts.clear();
        for (Iterator it = items.iterator(); it.hasNext();) {
            ContactRecord record = (ContactRecord) it.next();
            String key = getContactKey(record);
            // Contacts with no number are left out of the message.
            if (key != null) {
                activity.selectedContacts.put(key, record);
            }
        }
        activity.saveSelectedContacts();
        activity.selectedContacts.clear();
        Bundle bundle = new Bundle();
        bundle.putString("from", "invite_friend");
        launchActivity(activity, NewMessageActivity.class, bundle, false);
    }

    /** Adds a contact to the phone book. */
    static void importContacts(ContactsActivity activity) {
        launchActivity(activity, AddContactActivity.class, null, false);
    }

    static void openInvite(ContactsActivity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("come_page", "findfriend_page");
        launchActivity(activity, ContactsActivity.class, bundle, false);
    }

    static void openSearch(ContactsActivity activity) {
        launchActivity(activity, SearchFriendActivity.class, null, false);
    }

    static void openScan(ContactsActivity activity) {
        launchActivity(activity, MaybeFriendActivity.class, null, false);
    }

    /** Dials the contact's number, asking which one when it has several. */
    static void callContact(ContactsActivity activity, ContactRecord record) {
        // With one number, DialPhoneListener is called directly with index 0 and a null dialog, as
        // if that item were picked. With several, the user picks from a list whose indexes match
        // phones.
        String[] phones = getPhoneNumbers(record).toArray(new String[0]);
        if (phones.length == 0) {
            return;
        }
        DialPhoneListener listener = new DialPhoneListener(activity, phones);
        if (phones.length == 1) {
            listener.onClick(null, 0);
        } else {
            new SolnoraDialogBuilder(activity).setTitleRes(R.string.card_choose_phonenumber)
                    .setItemsList(phones, listener).create().show();
        }
    }

    /** Opens a chat with one of the contact's numbers. */
    static void sendMessageTo(ContactsActivity activity, ContactRecord record) {
        String[] phones = getPhoneNumbers(record).toArray(new String[0]);
        if (phones.length == 0) {
            return;
        }
        // Same choice as callContact, but ContactFieldListener also gets the record.
        ContactFieldListener listener = new ContactFieldListener(activity, record, phones);
        if (phones.length == 1) {
            listener.onClick(null, 0);
        } else {
            new SolnoraDialogBuilder(activity).setTitleRes(R.string.card_choose_phonenumber)
                    .setItemsList(phones, listener).create().show();
        }
    }

    /** The chat with the number; account is its app account, or null for SMS. */
    static void openChat(ContactsActivity activity, String account, String phone) {
        Bundle bundle = new Bundle();
        if (account != null) {
            // With no account the key is left out, and only "phone" is passed.
            bundle.putString("solnora_id", account);
        }
        bundle.putString("phone", phone);
        launchActivity(activity, SingleChatActivity.class, bundle, false);
    }

    /** A new message carrying the contact as a vCard. */
    static void sendContactCard(ContactsActivity activity, ContactRecord record) {
        Bundle bundle = new Bundle();
        bundle.putString("name", record.nickname);
        bundle.putStringArrayList("phones", getPhoneNumbers(record));
        bundle.putString("from", "contactcardactivity");
        launchActivity(activity, NewMessageActivity.class, bundle, false);
    }

    static void editContact(ContactsActivity activity, ContactRecord record) {
        // The contact's hash serves as its contacts-provider id, both here and as "contact_id" in
        // openContactCard.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, record.hash);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        intent.setClass(activity.appContext, EditContactActivity.class);
        activity.startActivity(intent);
    }

    static void deleteContact(ContactsActivity activity, ContactRecord record) {
        // Nothing is deleted here; DeleteContactListener runs only on the positive button.
        new SolnoraDialogBuilder(activity).setTitleRes(R.string.dialog_title)
                .setMessageRes(R.string.delete_contact)
                .setPositiveButtonRes(R.string.business_ok, new DeleteContactListener(activity, record))
                .setNegativeButtonRes(R.string.business_cancel, new ContactsCancelListener(activity)).create().show();
    }

    /** Picks contacts to add to the current group. */
    static void addGroupMembers(ContactsActivity activity) {
        // Cleared before launch and again in the picker's onCreate. The picker reads "group_name"
        // to mark existing members.
        chosenMembers.clear();
        Bundle bundle = new Bundle();
        bundle.putString("come_page", "groupAddMemeber_page");
        bundle.putString("group_name", activity.currentGroupName);
        // Started for a result with requestAddMembers, so onActivityResult can add the picks.
        activity.launchActivity(ContactsActivity.class, bundle, true, activity.requestAddMembers, false);
    }

    /** Ticks the members to take out of the current group; selected_ok removes them. */
    static void removeGroupMembers(ContactsActivity activity) {
        int group = activity.currentGroup;
        // Both flags are set only for this group, its ticks start empty and the search header
        // hides; confirmSelection later acts on the ticks.
        activity.groupEditMode[group] = true;
        activity.multiSelectModes[group] = true;
        ((HashMap) activity.groupSelections.get(group)).clear();
        updateSelectedCount(activity, 0);
        setHeaderVisibility(activity, View.GONE);
        activity.updateSelectionViews();
        setSelectAllChecked(activity, false);
        activity.contactsAdapter.notifyDataSetChanged();
    }

    static void renameGroup(ContactsActivity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.business_card_input, null);
        EditText input = (EditText) view.findViewById(R.id.bcard_input_editview);
        prepareNameInput(activity, input);
        // The field opens with the current name, and LengthLimitWatcher, added just before,
        // already watches it.
        input.setText(activity.currentGroupName);
        bindNameInput(activity, input);
        new SolnoraDialogBuilder(activity).setTitleRes(R.string.put_group_name).setCustomView(view)
                .setPositiveButtonRes(R.string.business_ok, new RenameGroupListener(activity, input))
                .setNegativeButtonRes(R.string.business_cancel, new ContactsNoopListener(activity)).create().show();
    }

    static void deleteGroup(ContactsActivity activity) {
        new SolnoraDialogBuilder(activity).setTitleRes(R.string.dialog_title)
                .setMessage(activity.getString(R.string.delete_group_map, Integer.valueOf(1)))
                .setPositiveButtonRes(R.string.business_ok, new DeleteGroupListener(activity))
                .setNegativeButtonRes(R.string.business_cancel, new DismissDialogListener(activity)).create().show();
    }

    static void createGroup(ContactsActivity activity) {
        // Goes through the same click path as a tap on add_group_btn.
        activity.clickListener.onClick(activity.findViewById(R.id.add_group_btn));
    }

    /** The group-name field: at most 20 characters. */
    static void prepareNameInput(ContactsActivity activity, EditText input) {
        input.setSingleLine(true);
        input.addTextChangedListener(new LengthLimitWatcher(activity));
    }

    /** Brings up the keyboard once the dialog shows. */
    static void bindNameInput(ContactsActivity activity, EditText input) {
        input.requestFocus();
        // ShowKeyboardTask runs on the shared GlobalState.timer thread after 300 ms.
        GlobalState.timer.schedule(new ShowKeyboardTask(activity, input), 300L);
    }

    static void hideSoftInput(ContactsActivity activity) {
        if (activity.inputMethodManager != null && activity.getWindow() != null) {
            activity.inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** Takes the ticked members out of the current group, off the UI thread. */
    static void confirmSelection(ContactsActivity activity) {
        // With nothing ticked there is no dialog and no thread.
        if (activity.getSelectedCount() == 0) {
            return;
        }
        activity.showDialog(8);
        // The same order as in onActivityResult: the flag is set before the refresh task is
        // scheduled, so the reload waits for ContactsLoadTask.
        activity.isUpdatingGroup = true;
        new Thread(new ContactsLoadTask(activity)).start();
        GlobalState.timer.schedule(new ContactsRefreshTask(activity), 0L);
    }

    /** Leaves multi-select mode; message 8 clears the ticks. */
    final void finishGroupEdit() {
        // groupEditMode clears at once, while multiSelectModes is not touched here.
        groupEditMode[currentGroup] = false;
        if (fromPage == null) {
            setHeaderVisibility(this, View.VISIBLE);
        }
        handler.sendEmptyMessage(8);
    }
}
