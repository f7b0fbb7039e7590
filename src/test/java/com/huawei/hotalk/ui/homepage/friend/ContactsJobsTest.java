/*
 * Robolectric tests of the contacts tab in list, picker and group modes. Each test gets an
 * application from JobSession.phoneBook(), adds contacts through JobSession.addContact(), calls
 * JobSession.start(), then opens ContactsActivity and waits until its phone book is loaded. Small
 * helpers drive the list and input dialogs the screen shows, read groups and memberships straight
 * from the provider, and read the activity's group tabs, so each step is checked both on screen
 * and in the stored contacts. Clicks on the list use position 1 for the first contact in name
 * order.
 */
package com.huawei.hotalk.ui.homepage.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.contactedit.ui.AddContactActivity;
import com.huawei.hotalk.contactedit.ui.EditContactActivity;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.chat.singleChat.SingleChatActivity;
import com.huawei.hotalk.ui.homepage.JobSession;
import com.huawei.hotalk.ui.homepage.card.ContactCardActivity;
import com.huawei.hotalk.ui.message.NewMessageActivity;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.solnora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts tab, its pickers, groups and actions. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Loading is asynchronous: setup() returns before the contacts are read, so the helper waits
     * for contactData and at least one adapter row.
     */
    static ContactsActivity open(Application app) throws Exception {
        final ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
            public boolean holds() {
                return contacts.contactData != null && contacts.contactsAdapter.getCount() > 0;
            }
        });
        return contacts;
    }

    // The tab lists the phone book's contacts with numbers, sorted; the search narrows it.
    @Test
    public void listsAndFiltersThePhoneBook() throws Exception {
        // The contacts go in as Zhou, then Li; the adapter lists Li Lei first, so it sorts by
        // name, not by insertion order.
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Zhou Jie", "13900000002");
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        ContactsActivity contacts = open(app);
        assertEquals(2, contacts.contactsAdapter.getCount());
        assertEquals("Li Lei", ((ContactRecord) contacts.contactsAdapter.getItem(0)).nickname);
        // The search is case-insensitive: "zhou" keeps only "Zhou Jie".
        contacts.searchEdit.setText("zhou");
        JobSession.idle();
        assertEquals(1, contacts.contactsAdapter.getCount());
        assertEquals("Zhou Jie", ((ContactRecord) contacts.contactsAdapter.getItem(0)).nickname);
        assertTrue(JobSession.shows(contacts.contactListView, "Zhou Jie"));
    }

    // A tap on a contact opens its card with the name and the number from the phone book.
    @Test
    public void contactOpensItsCard() throws Exception {
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        ContactsActivity contacts = open(app);
        ListView list = contacts.contactListView;
        // With one contact, list position 1 is Li Lei's row; the id is read from that same
        // position.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent card = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        ContactCardActivity shown = Robolectric.buildActivity(ContactCardActivity.class, card).setup().get();
        JobSession.idle();
        View window = shown.getWindow().getDecorView();
        // The card's whole window is searched for both the name and the number from the phone
        // book.
        assertTrue(JobSession.shows(window, "Li Lei"));
        assertTrue(JobSession.shows(window, "13900000001"));
    }

    // The vCard picker returns the tapped contact's name and numbers to the screen that asked.
    @Test
    public void vcardPickerReturnsTheContact() throws Exception {
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        // come_page "singleChatSendVcard" makes the screen a picker: a tap finishes it with the
        // contact as its result, the name in "name" and the numbers in the "phones" list.
        Intent pick = new Intent(app, ContactsActivity.class).putExtra("come_page", "singleChatSendVcard");
        final ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        JobSession.waitUntil("the phone book loaded", new JobSession.Condition() {
            public boolean holds() {
                return picker.contactsAdapter.getCount() > 0;
            }
        });
        picker.contactListView.performItemClick(null, 1, picker.contactListView.getItemIdAtPosition(1));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Li Lei", result.getStringExtra("name"));
        assertEquals("13900000001", result.getStringArrayListExtra("phones").get(0));
    }

    /**
     * Idles first, so a dialog posted to the main looper is shown before it is taken.
     */
    static Dialog latestDialog() {
        JobSession.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Picks the given row of the latest list dialog and lets the resulting work run.
     */
    private static void pickItem(int index) {
        ListView items = (ListView) latestDialog().findViewById(R.id.ListDialog_Listview);
        shadowOf(items).performItemClick(index);
        JobSession.idle();
    }

    /**
     * Fills the name into the latest input dialog and confirms with button1; it does not wait for
     * the change.
     */
    private static void confirmName(String name) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.bcard_input_editview)).setText(name);
        dialog.findViewById(R.id.button1).performClick();
    }

    private static String groupTitle(ContentResolver cr, long id) {
        // deleted = 0 is needed because the provider only marks a deleted group; a marked or
        // missing group gives null.
        Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, new String[] {"title"}, "_id = " + id + " AND deleted = 0", null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void waitForGroup(final ContactsActivity contacts, final String name) throws Exception {
        JobSession.waitUntil("group " + name + " shown", new JobSession.Condition() {
            public boolean holds() {
                // Both must hold: the group is the current one and is listed among the tabs.
                return name.equals(contacts.currentGroupName) && contacts.groupNames.contains(name);
            }
        });
    }

    // A group is created in the phone book, filled through the member picker, renamed and deleted.
    @Test
    public void localGroupLifecycle() throws Exception {
        Application app = JobSession.phoneBook();
        ContentResolver cr = app.getContentResolver();
        long li = JobSession.addContact(cr, "Li Lei", "13900000001");
        JobSession.addContact(cr, "Zhou Jie", "13900000002");
        JobSession.start();
        final ContactsActivity contacts = open(app);
        contacts.findViewById(R.id.add_group_btn).performClick();
        confirmName("Friends");
        waitForGroup(contacts, "Friends");
        // The cache's id for the group, less 10, is used as the provider row id, whose title must
        // be the one just typed.
        long group = LocalContactCache.getSource().getGroupId("Friends") - 10;
        assertEquals("Friends", groupTitle(cr, group));

        // add a member through the picker
        contacts.groupTitleView.performLongClick();
        pickItem(0);
        Intent pick = shadowOf(contacts).getNextStartedActivity();
        assertEquals("groupAddMemeber_page", pick.getStringExtra("come_page"));
        final ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        JobSession.waitUntil("the picker loaded", new JobSession.Condition() {
            public boolean holds() {
                // The picker must list more than one row before position 1 is used.
                return picker.contactsAdapter.getCount() > 1;
            }
        });
        // Position 1 ticks Li Lei, the first contact by name. selected_ok ends the picker, and its
        // result code and intent are handed to the group screen as the answer to pick.
        picker.contactListView.performItemClick(null, 1, picker.contactListView.getItemIdAtPosition(1));
        picker.findViewById(R.id.selected_ok).performClick();
        shadowOf(contacts).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JobSession.waitUntil("the member stored", new JobSession.Condition() {
            public boolean holds() {
                return shown(contacts, "Friends") == 1;
            }
        });
        // Exactly one membership row exists, for Li Lei's raw contact id.
        assertEquals("" + li, members(cr, group));

        // rename; the renamed tab shows the group again
        contacts.groupTitleView.performLongClick();
        // Row 2 renames; the provider keeps the same group row under the new title.
        pickItem(2);
        confirmName("Family");
        JobSession.waitUntil("the renamed tab", new JobSession.Condition() {
            public boolean holds() {
                return contacts.groupNames.contains("Family");
            }
        });
        assertEquals("Family", groupTitle(cr, group));
        // The pause honours the 500 ms click rule noted below; the "Family" tab is found by its
        // index in groupNames, since the tabs and the names share one order.
        Thread.sleep(500L);
        contacts.groupTabs.getChildAt(contacts.groupNames.indexOf("Family")).performClick();
        waitForGroup(contacts, "Family");

        // take the member out: tick it, confirm
        contacts.groupTitleView.performLongClick();
        // Row 1 puts the list into tick mode; position 1 ticks the only member, and selected_ok
        // removes it.
        pickItem(1);
        contacts.contactListView.performItemClick(null, 1, contacts.contactListView.getItemIdAtPosition(1));
        Thread.sleep(500L); // the buttons take no second click within 500 ms
        contacts.findViewById(R.id.selected_ok).performClick();
        JobSession.waitUntil("the member taken out", new JobSession.Condition() {
            public boolean holds() {
                return shown(contacts, "Family") == 0;
            }
        });
        // Membership rows are removed outright, so the query finds none and gives the empty
        // string.
        assertEquals("", members(cr, group));

        // delete the group
        contacts.groupTitleView.performLongClick();
        // Row 3 asks for confirmation. button1 deletes, and the provider marks the group, so
        // groupTitle gives null.
        pickItem(3);
        latestDialog().findViewById(R.id.button1).performClick();
        JobSession.waitUntil("the group gone", new JobSession.Condition() {
            public boolean holds() {
                return !contacts.groupNames.contains("Family");
            }
        });
        assertEquals(null, groupTitle(cr, group));
    }

    /** The members a tab lists, or -1 without the tab. */
    private static int shown(ContactsActivity contacts, String group) {
        // groupContacts is index-aligned with groupNames: the list at a name's index holds that
        // tab's members.
        int index = contacts.groupNames.indexOf(group);
        return index < 0 ? -1 : ((java.util.List) contacts.groupContacts.get(index)).size();
    }

    /** The raw contact ids of the group's membership rows in the provider, comma-separated. */
    private static String members(ContentResolver cr, long group) {
        // Data.CONTENT_URI reaches the provider's data view. Membership rows are found by their
        // mimetype, with data1 holding the group id, which gives for example "4" for one member or
        // "4,5" for two.
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {"raw_contact_id"}, "mimetype = ? AND data1 = " + group,
                new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) {
            ids.append(ids.length() > 0 ? "," : "").append(c.getLong(0));
        }
        c.close();
        return ids.toString();
    }

    // A second group of a taken name is refused: the provider keeps one.
    @Test
    public void groupNameTakenIsRefused() throws Exception {
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        final ContactsActivity contacts = open(app);
        contacts.findViewById(R.id.add_group_btn).performClick();
        confirmName("Friends");
        waitForGroup(contacts, "Friends");
        // Pause for the 500 ms click rule before the second create.
        Thread.sleep(500L);
        contacts.findViewById(R.id.add_group_btn).performClick();
        // Creating a group with the same name again shows the group_existed toast, and the
        // provider still holds one row titled Friends.
        confirmName("Friends");
        assertEquals(app.getString(R.string.group_existed), ShadowToast.getTextOfLatestToast());
        Cursor groups = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, "title = 'Friends'", null, null);
        assertEquals(1, groups.getCount());
        groups.close();
    }

    /**
     * Calls the long-click listener on position 1, picks the given action and returns the next
     * started activity. The delete action's result is not used; a confirm dialog follows it.
     */
    private static Intent longPressAction(ContactsActivity contacts, int action) {
        ListView list = contacts.contactListView;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        pickItem(action);
        return shadowOf(contacts).getNextStartedActivity();
    }

    // A long press on a contact: call, message, send card, edit, delete (the phone book loses it).
    @Test
    public void longPressActions() throws Exception {
        Application app = JobSession.phoneBook();
        ContentResolver cr = app.getContentResolver();
        JobSession.addContact(cr, "Li Lei", "13900000001");
        JobSession.addContact(cr, "Zhou Jie", "13900000002");
        JobSession.start();
        final ContactsActivity contacts = open(app);
        Intent call = longPressAction(contacts, 0);
        // Position 1 is Li Lei, the first by name, so every action concerns 13900000001: 0 dials,
        // 1 opens the chat, 2 sends the card through NewMessageActivity, and 3 edits.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        Intent chat = longPressAction(contacts, 1);
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13900000001", chat.getStringExtra("phone"));
        Intent card = longPressAction(contacts, 2);
        assertEquals(NewMessageActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("Li Lei", card.getStringExtra("name"));
        assertEquals("13900000001", card.getStringArrayListExtra("phones").get(0));
        Intent edit = longPressAction(contacts, 3);
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Action 4 deletes after the button1 confirm; the list then holds only Zhou Jie.
        longPressAction(contacts, 4);
        latestDialog().findViewById(R.id.button1).performClick();
        JobSession.waitUntil("the contact gone", new JobSession.Condition() {
            public boolean holds() {
                return contacts.contactsAdapter.getCount() == 1;
            }
        });
        assertEquals("Zhou Jie", ((ContactRecord) contacts.contactsAdapter.getItem(0)).nickname);
        // The contacts view hides marked raw contacts, so one contact is left in the phone book.
        Cursor left = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(1, left.getCount());
        left.close();
    }

    // The menu key, signed in: group message to the shown contacts, import, invite, search, scan.
    @Test
    public void menuOpensItsScreens() throws Exception {
        Application app = JobSession.phoneBook();
        JobSession.addContact(app.getContentResolver(), "Li Lei", "13900000001");
        JobSession.start();
        // The stored solnora_base64_sid_uid value is what puts the user in the signed-in state for
        // this menu test.
        app.getSharedPreferences("SolnoRa_Properties", 0).edit().putString("solnora_base64_sid_uid", "c2lk").commit();
        ContactsActivity contacts = open(app);
        String[] screens = {NewMessageActivity.class.getName(), AddContactActivity.class.getName(),
                ContactsActivity.class.getName(), SearchFriendActivity.class.getName(), MaybeFriendActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            // The menu is opened again for each item with a KEYCODE_MENU key-down, and item i must
            // start screens[i].
            contacts.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            pickItem(i);
            Intent next = shadowOf(contacts).getNextStartedActivity();
            assertEquals(screens[i], next.getComponent().getClassName());
            if (i == 0) {
                // Group message puts the shown contacts in GlobalState.pendingList; item 2 reopens
                // ContactsActivity with come_page "findfriend_page".
                assertEquals("13900000001", ((RecipientItem) GlobalState.pendingList.get(0)).phone);
            } else if (i == 2) {
                assertEquals("findfriend_page", next.getStringExtra("come_page"));
            }
        }
    }
}
